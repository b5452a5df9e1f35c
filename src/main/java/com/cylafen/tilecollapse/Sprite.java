/*
 * Moves a single on-screen object one frame per update() call, using its position, velocity and
 * per-frame acceleration fields and switching motion rules on mType. Callers set the public fields
 * directly, and can call setCanvasSize first because the bounds default to 1280 by 1280. They read
 * isActive() to see when motion has ended. While mQueue is positive, each update only counts it
 * down, which delays the start of motion.
 */
package com.cylafen.tilecollapse;

public class Sprite {

	public int mSprite;
	public float mX;
	public float mY;
	public float mW;
	public float mH;
	public Boolean mActive = true;

	public int mCanvasHeight = 1280;
	public int mCanvasWidth = 1280;

	public float mVX, mVY;
	public float mDVX, mDVY;
	public int mType = TYPE_NORMAL;

	public int mLifeTime;
	public int mQueue;

	public int mTargetX;
	public int mTargetY;

	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_ANIMATED = 1;
	public static final int TYPE_LIMITED = 3;
	public static final int TYPE_GROW = 4;
	public static final int TYPE_SLOW = 5;
	public static final int TYPE_SUPERNORMAL = 6;
	public static final int TYPE_DIAMOND = 7;

	public Sprite() {
		mActive = false;
		mX = 0;
		mY = 0;

		mW = 64;
		mH = 64;

		mSprite = 1;
		mLifeTime = 0;
	}

	public Sprite(int spriteType, int x, int y) {
		mX = x;
		mY = y;

		mW = 64;
		mH = 64;
		mSprite = spriteType;
		mActive = true;
		mLifeTime = 0;
	}

	public void setCanvasSize(int w, int h) {
		mCanvasHeight = h;
		mCanvasWidth = w;
	}

	public void setType(int type) {
		mType = type;
	}

	public Boolean isActive() {
		return mActive;
	}

	public int getX() {
		return (int) mX;
	}

	public int getY() {
		return (int) mY;
	}

	public float getWidth() {
		return mW;
	}

	public float getHeight() {
		return mH;
	}

	public void update() {
		// mLifeTime counts every call, including inactive and queued frames, so the TYPE_LIMITED
		// cutoff at 25 includes any queue delay.
		mLifeTime++;

		if (mActive) {

			if (mQueue == 0) {
				if (mType == TYPE_NORMAL || mType == TYPE_LIMITED
						|| mType == TYPE_GROW || mType == TYPE_SLOW) {

					mVX += mDVX;
					mVY += mDVY;
					mX += mVX;
					mY += mVY;

					if (mX < -mW || mY < -mH) {
						mActive = false;
					}

					// stop if we reach end of screen
					if (mX > mCanvasWidth || mY > mCanvasHeight) {
						mActive = false;
					}

				} else if (mType == TYPE_SUPERNORMAL) { // accellerate
					mVX += mDVX;
					mVY += mDVY;
					mX += mVX;
					mY += mVY;
				} else if (mType == TYPE_DIAMOND) { // accellerate
					if (mX < 0.84f * mCanvasWidth)
						mDVX += 0.01;
					if (mY > 0.07f * mCanvasHeight)
						mDVY -= 0.12;
					// Horizontal speed pulls toward 84% of the width in proportion to the gap: on
					// a 1280 canvas at x 1000, mVX is about 4.1 before mDVX is added.
					mVX = 0 - (mX - 0.84f * mCanvasWidth) * 0.055f;

					mVX += mDVX;
					mVY += mDVY;
					mX += mVX;
					mY += mVY;

					// Rising above 7% of the height ends motion and parks the object at the right
					// edge.
					if (mX < -mW || mY < 0.07f * mCanvasHeight) {
						mActive = false;
						mX = mCanvasWidth;
					}

					// stop if we reach end of screen
					if (mX > mCanvasWidth || mY > mCanvasHeight) {
						mActive = false;
					}

				} else {

					mVX += mDVX;
					mVY += mDVY;
					// Eases toward the target by a quarter of the gap, with a cap only on positive
					// moves: a target x of 100 from 0 gives 25, which is cut to 20.
					mVX = (mTargetX - mX) / 4;
					mVY = (mTargetY - mY) / 4;

					if (mVX > 20)
						mVX = 20;
					if (mVY > 10)
						mVY = 10;
					mX += mVX;
					mY += mVY;

					if (Math.abs(mX - mTargetX) < 2) {
						mX = mTargetX;
						mDVX = 0;
						mVX = 0;
					}
					if (Math.abs(mTargetY - mY) < 2) {
						mY = mTargetY;
						mDVY = 0;
						mVY = 0;
					}

				}

				if (mType == TYPE_LIMITED) {
					if (mLifeTime == 25) {
						mActive = false;
					}
				} else if (mType == TYPE_GROW) {
					if (mLifeTime == -8) {
					}
				} else if (mType == TYPE_SLOW) {
					mVX *= 0.9f;
					if (mLifeTime == -1) {
					}
				}

			} else {
				mQueue--;
			}
		}
	}

}
