/*
 * Holds a position, a counter and the points as text, which setScore writes from an int.
 */
package com.cylafen.tilecollapse;

/**
 * Points floating up from a tap.
 */
public class Score {
    public int counter;
    public int x;
    public int y;
    public String strScore = "";

    public void setScore(int score) {
        strScore = "" + score;
    }
}
