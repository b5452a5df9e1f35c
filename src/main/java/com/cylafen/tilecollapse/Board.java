/*
 * Holds one level's tiles in a [x][y] grid, along with the level's data and the layout used to
 * turn a cell into a canvas position. A layout call (initTileCanvasPositions or
 * updateTilesTargetCanvasPosition) stores the tile size and board origin and gives each tile a
 * target position; update then moves each tile toward its target once per frame. Moves, shifts and
 * the fast round's rising line change only the grid, so a layout call is needed afterwards for
 * tiles to head to their new cells. getBoardArray hands out a plain type array for logic code such
 * as BoardLogic, and clone gives a separate board whose tiles are copied.
 */
package com.cylafen.tilecollapse;

import java.util.Random;

/**
 * A level's grid of tiles, indexed [x][y] with y = 0 the top row, and the level's data.
 */
public class Board {

    private final int mWidth;
    private final int mHeight;
    /**
     * Not final because shift swaps in a new array.
     */
    private Tile[][] mTiles;
    /**
     * Tile size and board origin from the last layout call; addTile and update rely on them, and
     * they are 0 until that call.
     */
    private int mTileWidth;
    private int mTileHeight;
    private int mBoardX;
    private int mBoardY;
    /**
     * Only stored and copied by clone in this class.
     */
    private int mCanvasHeight;

    String mLevelName = "";
    int mLevelNr;
    int mLevelId;
    int mBestSolution;
    int mThreeStarScore;
    String mTheme = "";
    String mType = "level";
    /**
     * Never null, because setLoadMessage turns null into "".
     */
    private String mLoadMessage = "";
    /**
     * Set only by setMessage, so assigning the public mMessage directly does not make hasMessage
     * true.
     */
    private boolean mShowMessage;

    public int mPar;
    public int mPackId;
    public boolean mCustomLevel;
    /** The level's hint, "" when it has none. */
    public String mMessage = "";
    /** The next line of the fast round. */
    public int[] bottomLine = new int[12];

    /**
     * Every cell starts null, that is empty.
     */
    public Board(int width, int height) {
        mWidth = width;
        mHeight = height;
        mTiles = new Tile[width][height];
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * A fresh array of the tile types, 0 for an empty cell.
     */
    public int[][] getBoardArray() {
        // A new array on each call, so changing it does not change the board.
        int[][] array = new int[mWidth][mHeight];
        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                array[x][y] = mTiles[x][y] == null ? 0 : mTiles[x][y].mType;
            }
        }
        return array;
    }

    public Tile getTileAt(int x, int y) {
        return mTiles[x][y];
    }

    public void setTileAt(int x, int y, Tile tile) {
        mTiles[x][y] = tile;
    }

    /**
     * Puts a new tile in and gives it its target place, so it falls there.
     */
    public void addTile(int x, int y, Tile tile) {
        // Uses the last stored layout; before any layout call the target is origin 0 plus cell
        // times size 0, so (0, 0).
        mTiles[x][y] = tile;
        tile.mTargetX = mBoardX + x * mTileWidth;
        tile.mTargetY = mBoardY + y * mTileHeight;
    }

    public void removeTileAt(int x, int y) {
        mTiles[x][y] = null;
    }

    /**
     * Moves the tile (or the empty cell) at (x1, y1) to (x2, y2); the same cell stays as it is.
     */
    public void setTileFromPositionToPosition(int x1, int y1, int x2, int y2) {
        // Without this guard a move onto the same cell would copy the tile and then null it,
        // losing the tile.
        if (x1 == x2 && y1 == y2) {
            return;
        }
        // Overwrites whatever is at the target, so the caller must know that cell may be replaced.
        mTiles[x2][y2] = mTiles[x1][y1];
        mTiles[x1][y1] = null;
    }

    /**
     * Moves every tile dx columns left and dy rows up.
     */
    public void shift(int dx, int dy) {
        // A tile whose new cell would fall outside the grid is dropped. With dx = 1, column 0 is
        // lost and column 3 moves to column 2; negative values move right or down. Targets are not
        // updated here.
        Tile[][] shifted = new Tile[mWidth][mHeight];
        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                if (mTiles[x][y] != null && x - dx >= 0 && x - dx < mWidth && y - dy >= 0 && y - dy < mHeight) {
                    shifted[x - dx][y - dy] = mTiles[x][y];
                }
            }
        }
        mTiles = shifted;
    }

    @Override
    public Board clone() {
        // Each tile is replaced by its copy(), so moving tiles on the clone leaves this board's
        // grid as it was.
        Board board = new Board(mWidth, mHeight);
        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                board.mTiles[x][y] = mTiles[x][y] == null ? null : mTiles[x][y].copy();
            }
        }
        board.mTileWidth = mTileWidth;
        board.mTileHeight = mTileHeight;
        board.mBoardX = mBoardX;
        board.mBoardY = mBoardY;
        board.mCanvasHeight = mCanvasHeight;
        board.mLevelName = mLevelName;
        board.mLevelNr = mLevelNr;
        board.mLevelId = mLevelId;
        board.mBestSolution = mBestSolution;
        board.mThreeStarScore = mThreeStarScore;
        board.mTheme = mTheme;
        board.mType = mType;
        board.mLoadMessage = mLoadMessage;
        board.mShowMessage = mShowMessage;
        board.mPar = mPar;
        board.mPackId = mPackId;
        board.mCustomLevel = mCustomLevel;
        board.mMessage = mMessage;
        // Copied so that filling the next line on one board does not change the other.
        board.bottomLine = bottomLine.clone();
        return board;
    }

    /**
     * Moves each tile one frame toward its target place.
     */
    public void update() {
        // The per-frame pull grows with tile height: 100 px tiles pass 4.5 to Tile.update.
        float gravity = mTileHeight * 0.04f + 0.5f;
        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                if (mTiles[x][y] != null) {
                    mTiles[x][y].update(gravity);
                }
            }
        }
    }

    /**
     * Places every tile at its cell at once.
     */
    public void initTileCanvasPositions(int tileWidth, int tileHeight, int boardX, int boardY) {
        // Stores the layout and the targets first, then snaps each tile onto its target with no
        // vertical speed, so nothing falls in.
        updateTilesTargetCanvasPosition(tileWidth, tileHeight, boardX, boardY);
        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                Tile tile = mTiles[x][y];
                if (tile != null) {
                    tile.mCanvasX = tile.mTargetX;
                    tile.mCanvasY = tile.mTargetY;
                    tile.mVY = 0;
                    tile.mJiggle = 10;
                }
            }
        }
    }

    /**
     * Sets where every tile goes; update() moves them there.
     */
    public void updateTilesTargetCanvasPosition(int tileWidth, int tileHeight, int boardX, int boardY) {
        // Kept for later addTile and update calls.
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;
        mBoardX = boardX;
        mBoardY = boardY;
        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                if (mTiles[x][y] != null) {
                    mTiles[x][y].mTargetX = boardX + x * tileWidth;
                    mTiles[x][y].mTargetY = boardY + y * tileHeight;
                }
            }
        }
    }

    public void setCanvasHeight(int canvasHeight) {
        mCanvasHeight = canvasHeight;
    }

    /**
     * Tiles left, bricks (55) not counted.
     */
    public int countTilesNoBricks() {
        // Goes through getBoardArray, so each call builds a new array.
        int count = 0;
        for (int[] column : getBoardArray()) {
            for (int type : column) {
                if (type != 0 && type != 55) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * No tile is left but bricks.
     */
    public boolean isBoardCleared() {
        // A board that holds only bricks, or nothing at all, counts as cleared.
        return countTilesNoBricks() == 0;
    }

    public int getPar() {
        return mPar;
    }

    public int getBestSolution() {
        return mBestSolution;
    }

    public int getThreeStarScore() {
        return mThreeStarScore;
    }

    public String getLevelName() {
        return mLevelName;
    }

    public int getLevelNr() {
        return mLevelNr;
    }

    public int getLevelId() {
        return mLevelId;
    }

    public String getTheme() {
        return mTheme;
    }

    public String getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Sets the hint and marks it to be shown.
     */
    public void setMessage(String message) {
        mMessage = message;
        // Assigning the hint through this setter is what marks it to be shown.
        mShowMessage = true;
    }

    public boolean hasMessage() {
        return mShowMessage;
    }

    public String getLoadMessage() {
        return mLoadMessage;
    }

    public void setLoadMessage(String loadMessage) {
        // Null becomes "", which keeps hasLoadMessage's equals call from seeing null.
        mLoadMessage = loadMessage == null ? "" : loadMessage;
    }

    public boolean hasLoadMessage() {
        return !mLoadMessage.equals("");
    }

    /**
     * Fills the next fast-round line from the palette.
     */
    public void createNewBottomLine(int[] palette, Random random) {
        for (int i = 0; i < bottomLine.length; i++) {
            // The palette must not be empty, since nextInt(0) throws; a type listed twice is
            // picked twice as often.
            bottomLine[i] = palette[random.nextInt(palette.length)];
        }
    }

    /**
     * Moves every row up one and puts the next line in the bottom row.
     */
    public void addBottomLine() {
        for (int x = 0; x < mWidth; x++) {
            // The top row's tiles are overwritten and lost. With height 10, row 0 takes row 1, row
            // 8 takes row 9, and row 9 gets the new line. Targets are not updated here.
            for (int y = 0; y < mHeight - 1; y++) {
                mTiles[x][y] = mTiles[x][y + 1];
            }
            if (mHeight > 0) {
                // An entry of 0 or less in bottomLine leaves that cell empty.
                mTiles[x][mHeight - 1] = x < bottomLine.length && bottomLine[x] > 0 ? new Tile(bottomLine[x]) : null;
            }
        }
    }
}
