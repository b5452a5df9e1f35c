/*
 * Keeps a player's counts for three boosters, diamonds and experience points, read and written
 * through getters, setters and delta methods.
 */
package com.cylafen.tilecollapse;

public class User {
	
	private int mNrBoosterMoreMoves = 0;
	
	// booster 2 - bomb
	private int mNrBoosterBomb = 0;
	
	// booster 3 - undo
	private int mNrBoosterUndo = 0;
	
	private int mXp = 0;

	private int mDiamonds = 0;

	public int getNrBoosterMoreMoves() { return mNrBoosterMoreMoves; }
	public int getNrBoosterBomb() { return mNrBoosterBomb; }
	public int getNrBoosterUndo() { return mNrBoosterUndo; }
	public int getDiamonds() { return mDiamonds; }
	public void setNrBoosterMoreMoves(int n) { mNrBoosterMoreMoves = n; }
	public void setNrBoosterBomb(int n) { mNrBoosterBomb = n; }
	public void setNrBoosterUndo(int n) { mNrBoosterUndo = n; }
	public void setDiamonds(int n) { mDiamonds = n; }
	
	public void deltaBoosterBomb(int n) { mNrBoosterBomb += n;}
	public void deltaBoosterMoreMoves(int n) { mNrBoosterMoreMoves += n;}
	/**
	 * The undo count is capped at 999 and diamonds at 9999 after each delta. Neither has a lower
	 * bound, and the bomb and more-moves deltas have no cap at all.
	 */
	public void deltaBoosterUndo(int n) { mNrBoosterUndo += n; if (mNrBoosterUndo > 999) mNrBoosterUndo = 999; }
	public void deltaDiamonds(int n) { mDiamonds += n; if (mDiamonds > 9999) mDiamonds = 9999; }

	public int getXp() {
		return mXp;
	}
	
	
}
