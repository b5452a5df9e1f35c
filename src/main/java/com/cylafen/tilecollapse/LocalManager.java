/*
 * Holds the game screen's English strings as public fields, plus two methods that build the texts
 * carrying a number.
 */
package com.cylafen.tilecollapse;

/**
 * The texts the game screen draws.
 */
public class LocalManager {
    public String mStrBestSolution = "Best solution!";
    public String mStrBomb1 = "Tap anywhere to";
    public String mStrBomb2 = "blow up the level!";
    public String mStrBoosters = "BOOSTERS";
    public String mStrCollectPoints = "Collect as many points as you can!";
    public String mStrConnectedBlocks = "Tap two or more connected blocks!";
    /**
     * Also names the fast-round board that LevelManager builds.
     */
    public String mStrFastRound = "FAST ROUND";
    /**
     * The count 3 is fixed in this text, unlike the count in getStrDiamonds.
     */
    public String mStrFoundDiamonds = "You found 3 diamonds!";
    public String mStrGameOver = "GAME OVER";
    public String mStrGreat = "GREAT!";
    public String mStrJob = "GOOD JOB!";
    public String mStrLoading = "Loading...";
    public String mStrMoreBlocks1 = "Clear more blocks!";
    public String mStrMoreBlocks2 = "Tap groups of the same colour";
    public String mStrMoreBlocks3 = "to clear the whole board.";
    public String mStrNewLevelUnlocked = "New level unlocked!";
    public String mStrNoMoreMoves = "No more moves!";
    public String mStrNoMoreMovesExpl1 = "A single block is left!";
    public String mStrNoMoreMovesExpl2 = "A block alone can't be removed.";
    public String mStrNoMoreMovesExpl3 = "Tap Undo or start again.";
    public String mStrNoMoreMovesExpl4 = "You are over par!";
    public String mStrScore = "Score";
    /**
     * Completes getStrSolveThisLevel1's sentence: with par 12 the two read "Clear the board in 12
     * moves" and "to earn all three stars."
     */
    public String mStrSolveThisLevel2 = "to earn all three stars.";
    public String mStrTryAgain = "Try again!";
    public String mStrWelcome = "Welcome!";
    public String mStrWorldHighscore = "World highscore";

    public String getStrDiamonds(int diamonds) {
        // Example: 5 gives "You earned 5 diamonds!"; the count goes in as given.
        return "You earned " + diamonds + " diamonds!";
    }

    public String getStrSolveThisLevel1(int par) {
        return "Clear the board in " + par + " moves";
    }
}
