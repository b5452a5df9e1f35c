/*
 * Plain data holder that LevelManager fills from the stored lists for the level grid, and for a
 * fetched level with its extra settings as well.
 */
package com.cylafen.tilecollapse;

/**
 * A level: its place in the packs, its progress and, once loaded, its settings.
 */
public class ObjectItem {
    public int id;
    public int levelnr;
    public int packid;
    public boolean locked;
    /** Best stars, 0 when not played. */
    public int status;
    public boolean ad = true;
    public String theme = "";
    public String hint = "";
    public int hintnrplays;
    public String loadmessage = "";
    public int threestarscore;
}
