/*
 * Holds one tile's type and its animated canvas position, which update moves each frame toward
 * mTargetX and mTargetY.
 */
package com.cylafen.tilecollapse;

/**
 * One tile of a board: its type and where it is drawn. It falls toward its target place.
 */
public class Tile {

    public int mType;
    public float mCanvasX;
    public float mCanvasY;
    public float mVY;
    /** Counts up to 10 after a landing; 10 means resting. */
    public int mJiggle = 10;
    float mTargetX;
    float mTargetY;

    public Tile(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public int getCanvasPositionX() {
        return (int) mCanvasX;
    }

    public int getCanvasPositionY() {
        return (int) mCanvasY;
    }

    public void setCanvasPositionX(int x) {
        mCanvasX = x;
    }

    /**
     * Copies position, fall speed, bounce counter and target, so the copy carries on animating
     * from the same point.
     */
    Tile copy() {
        Tile tile = new Tile(mType);
        tile.mCanvasX = mCanvasX;
        tile.mCanvasY = mCanvasY;
        tile.mVY = mVY;
        tile.mJiggle = mJiggle;
        tile.mTargetX = mTargetX;
        tile.mTargetY = mTargetY;
        return tile;
    }

    /**
     * One frame on: sideways it closes a third of the gap, downward it falls faster each frame
     * and bounces on landing.
     */
    void update(float gravity) {
        // Example: moving from 0 toward a target of 90 gives 30, then 50, then about 63.3. Once
        // the gap is under 1 pixel the tile snaps onto the target.
        mCanvasX += (mTargetX - mCanvasX) / 3;
        if (Math.abs(mTargetX - mCanvasX) < 1) {
            mCanvasX = mTargetX;
        }
        if (mCanvasY < mTargetY) {
            // With gravity 2 the speed goes 2, 4, 6, so over three frames the tile has moved 2, 6
            // and then 12 pixels in total.
            mVY += gravity;
            mCanvasY += mVY;
            // Landing clamps the tile onto its target so it never overshoots, and resets mJiggle
            // so the bounce count starts again from 0.
            if (mCanvasY >= mTargetY) {
                mCanvasY = mTargetY;
                mVY = 0;
                mJiggle = 0;
            }
        } else if (mCanvasY > mTargetY) {
            // Upward moves are never animated. A tile above its target is placed on it at once.
            mCanvasY = mTargetY;
        }
        if (mJiggle < 10) {
            mJiggle++;
        }
    }
}
