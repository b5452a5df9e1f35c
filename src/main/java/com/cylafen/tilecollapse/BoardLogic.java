/*
 * Answers questions about a plain array of tile types such as Board.getBoardArray returns, where 0
 * is an empty cell. The stored width and height bound every loop, so they must match the arrays
 * passed in; setLevelSize changes them for a new level without a new object. All checks go through
 * plain loops or the private count helper, and none of them changes the array.
 */
package com.cylafen.tilecollapse;

/**
 * Questions about a board's array of tile types (0 is empty).
 */
public class BoardLogic {

    /**
     * Loops use these, not the array's own length; a larger array is only partly read and a
     * smaller one fails with an index error.
     */
    private int mWidth;
    private int mHeight;

    public BoardLogic(int width, int height) {
        setLevelSize(width, height);
    }

    public void setLevelSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public boolean rowEmpty(int[][] board, int y) {
        for (int x = 0; x < mWidth; x++) {
            if (board[x][y] != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean columnEmpty(int[][] board, int x) {
        for (int y = 0; y < mHeight; y++) {
            if (board[x][y] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The level width when every column is empty.
     */
    public int searchFirstNonEmptyColumn(int[][] board) {
        // Scans from the left; the first column with any tile wins.
        for (int x = 0; x < mWidth; x++) {
            if (!columnEmpty(board, x)) {
                return x;
            }
        }
        return mWidth;
    }

    public boolean boardHasBricks(int[][] board) {
        // Counts tiles of type 55, the brick type also left out by Board.countTilesNoBricks.
        return count(board, 55) > 0;
    }

    /**
     * Tiles are left and all of them are white (7).
     */
    public boolean boardOnlyWhite(int[][] board) {
        // count with -1 counts every non-empty cell, so equal counts mean every tile is white; an
        // empty board gives false through the white > 0 check.
        int white = count(board, 7);
        return white > 0 && white == count(board, -1);
    }

    /**
     * Some plain colour has exactly one tile left, so it can never be cleared by a group.
     */
    public boolean checkSingleColorBlock(int[][] board) {
        int[] counts = new int[100];
        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                int type = board[x][y];
                // These types are left out of the single-tile check.
                boolean special = (type >= 50 && type < 70) || type == 36 || type == 49 || type == 27 || type == 28
                        || type == 70 || type == 91;
                if (type > 0 && type < 99 && !special) {
                    counts[type]++;
                }
            }
        }
        // E.g. two tiles of type 3 and one of type 4 give counts[4] == 1, so the answer is true.
        for (int count : counts) {
            if (count == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tiles of the type, or all tiles for -1.
     */
    private int count(int[][] board, int type) {
        int n = 0;
        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                // Empty cells are never counted, even for type 0.
                if (board[x][y] != 0 && (type == -1 || board[x][y] == type)) {
                    n++;
                }
            }
        }
        return n;
    }
}
