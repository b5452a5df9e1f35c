/*
 * Runs the arcade play mode on top of GameView. Two Handler runnables are posted in the
 * constructor and repost themselves while isRunning: one pushes a new bottom line onto the board
 * each interval, and the other reveals the next line under the board, one tile per twelfth of that
 * interval. When a push finds the top row occupied, finishLevel marks the level solved and
 * pollingCode sets solvedWaitcounter to 1. doMoreUpdates then advances that counter once per
 * update, and it drives the tile-clearing sweep, the game-over banner and, for scores of 10,000 or
 * more, the prize wheel drawn from render. The wheel's stop angle is fixed in the constructor, and
 * its outcome is paid out on a single update.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

public class ArcadeGameView extends GameView {
	int intervalCounter = 0;
	/**
	 * Zero while playing. It becomes 1 when the game ends and then grows by one per update, and
	 * both runnables, onTouch, the sweep, the banner and the wheel timeline (50, 80, 115, 250,
	 * 260) all key off it.
	 */
	int solvedWaitcounter = 0;
	/**
	 * Milliseconds between pushes, lowered by pollingCode after every push.
	 */
	int interval = 4500;
    protected Handler handler = new Handler() {};

    int[] palette = { 93, 94, 95, 96 };
    /**
     * Set by the first renderWheel call. Once true, render keeps showing the wheel and score and
     * renderOutroDialog keeps skipping the outro, even if mScore later falls below 10,000, as the
     * lost-points slice sets it to 0.
     */
    boolean renderWheel = false;
    int highscore = 0;

    String mDisplayScoreString = "";
    String mHighscoreString = "";

    /**
     * Number of upcoming-line tiles drawn under the board, from 0 to 12, reset to 0 by every push.
     */
    int revealCounter = 0;
    /**
     * Row-major index of the next tile the end-of-game sweep clears.
     */
    int removeTileCounter = 0;

    // Pushes a new line in from the bottom every interval; ends the game once the top row is filled
    private Runnable pollingCode = new Runnable() {
        @Override
        public void run() {
            // Once the game has ended, this branch is skipped and nothing reposts the runnable, so
            // the push chain stops for good.
            if (!mSolved && solvedWaitcounter == 0) {
                intervalCounter = 0;
                // The game ends on a push that finds row 0 already occupied, which is one interval
                // after the warning flash below first fired for that row.
                if (!mLogic.rowEmpty(mBoard.getBoardArray(), 0)) {
                    // Moving the counter off zero stops both runnables and starts the sweep in
                    // updateSolvedWaitCounter before finishLevel records the result.
                    solvedWaitcounter++;
                    finishLevel();
                } else {
                    // Commits the staged line that render has been previewing under the board,
                    // then stages a fresh one for the next reveal.
                    mBoard.addBottomLine();
                    mBoard.createNewBottomLine(palette, RNG);
                }
                // Tiles are rebuilt and mBoardArray is refreshed so that drawing and input use the
                // shifted board.
                initTiles();
                mBoardArray = mBoard.getBoardArray();

                // speed up
                if (interval > 500) {
                    // The second check sees the already reduced value. From 4500, the first push
                    // gives 4477 and then 4410. Near 2200 (for example 2210), only the 23 applies.
                    // Shrinking stops once the value is at or below 500.
                    interval -= 23;
                }
                if (interval > 2200) {
                    interval -= 67;
                }

                // warning flash when the top row is occupied
                if (!mLogic.rowEmpty(mBoard.getBoardArray(), 0)) {
                    // The flash marks the last interval before a push would end the game.
                    mBombFlashPaint.setARGB(100, 255, 246, 220);
                    mBombFlashOpacity = 100;
                }
                revealCounter = 0;
                shiftY = mTileHeight;
                // Reposting uses the interval just lowered, so each push comes sooner than the
                // last.
                if (isRunning) {
                    handler.postDelayed(pollingCode, interval);
                }
            }
        }
    };

    // Reveals the upcoming bottom line tile by tile within one interval
    private Runnable revealPollingCode = new Runnable() {
        @Override
        public void run() {
            if (!mSolved && solvedWaitcounter == 0) {
                // Twelve increments at interval/12 fill the preview within one interval. At 4500
                // ms, a tile appears every 375 ms; at 500 ms, every 41 ms (integer division).
                if (revealCounter < 12) {
                    revealCounter++;
                }
                if (isRunning) {
                    // Reads the current interval on each run, so the reveal keeps pace with the
                    // speed-up.
                    handler.postDelayed(revealPollingCode, interval / 12);
                }
            }
        }
    };

    Dialog mDialogArcadeIntro;


    public ArcadeGameView(Context context) {
    	super(context);
    	mPlayMode = PLAYMODE_ARCADE;
        handler.post(pollingCode);
        handler.post(revealPollingCode);

        mDialogArcadeIntro = new Dialog();
        // renderArcadeIntroDialog slides in over frames 0 to 29, holds, slides out after frame 140
        // and drops its subtitle from frame 170.
        mDialogArcadeIntro.mNrFrames = 150 + 21;

    	wheelPosition = 0;
    	// Target angle in degrees, between 600 and 1599. Its remainder modulo 360 picks the slice.
    	// Any remainder in (135, 180], the slice that zeroes the score, is replaced by 1150, whose
    	// remainder is 70, so the target set here never lands in that slice.
    	desiredWheelPosition = RNG.nextInt(1000) + 600;
    	if (desiredWheelPosition % 360 > 135 && desiredWheelPosition % 360 <= 180) {
    		desiredWheelPosition = 1150;
    	}

        // Read once at construction; the %,d format groups digits with the default locale's
        // separator.
        highscore = Singleton.getInstance().getHighscore();
        mHighscoreString  = String.format("%,d", highscore);
    }


    @Override
    protected void doMoreUpdates() {
    	// Stops at mNrFrames + 1 = 172. At that frame, renderArcadeIntroDialog places the text at
    	// about W/2 - 3.2W, so it is still drawn but off screen.
    	if (mDialogArcadeIntro.mFrame <= mDialogArcadeIntro.mNrFrames) {
    		mDialogArcadeIntro.mFrame += 1;
    	}

        updateSolvedWaitCounter();

        // An outro dialog that has started jumps straight to frame 40, skipping its first 39
        // frames.
        if (mDialogOutro.mFrame > 0 && mDialogOutro.mFrame < 40) {
        	mDialogOutro.mFrame = 40;
        }

        // With the default locale's grouping separator, 12345 shows as "12,345" in fast mode and
        // as "12345" otherwise.
        if (mFast) {
            mDisplayScoreString = String.format("%,d", mDisplayScore);
        } else {
            mDisplayScoreString = "" + mDisplayScore;
        }

        // Uses the same top-row test as the warning flash and the game-over check in pollingCode.
        shakeBlocks = !mLogic.rowEmpty(mBoard.getBoardArray(), 0);
    }

    @Override
    public void setLevelBoard(Board board) {
        // Each pass stages a line and then commits it, so the board starts with two generated rows
        // at the bottom.
        super.setLevelBoard(board);

        // add lines
        for (int i = 0; i < 2; i++) {
            // Add new line at bottom
            mBoard.createNewBottomLine(palette, RNG);
            mBoard.addBottomLine();
        }
    }

    @Override
    public void initDialogs() {
    	super.initDialogs();
    	// The generic intro is dismissed, and renderArcadeIntroDialog draws the arcade one
    	// instead.
    	mDialogIntro.dismiss();
    }


    /**
     * Runs once, from pollingCode, when the top row is occupied at push time. The fixed 10 XP and
     * the stats call go through LevelManager and the singleton.
     */
    protected void finishLevel() {
    	mSM.stopMusic(TPSoundManager.SndMusic1);
        mSM.playSound(TPSoundManager.SndBling1);

    	// Setting mSolved here also keeps render from drawing the preview line, booster images and
    	// tool text.
    	mMode = STATE_ANIMATING;
    	mSolved = true;
    	LevelManager LM = Singleton.getInstance().getLevelManager();
    	LM.setSolved(true);
    	LM.setLastCompletedLevelScore(mScore);
    	LM.setLastCompletedLevelNrTaps(mNrTaps);
    	LM.setLastCompletedLevelPar(mBoard.mPar);
    	LM.setLastCompletedLevelAddedXp(10);
    	mSingleton.updateScore(mScore);
    	mAddedXp = 10;

    	// Any exception from the stats or log calls is swallowed, so the end-of-game sequence
    	// driven by solvedWaitcounter still runs.
    	try {
        	LM.setSolved(true);
	    	LM.updateStatsToServer(9999, mScore, mNrTaps,
	    			mBoard.mPar, 0, 1,
	    			mSingleton.getUser().getDiamonds());
	    	mSingleton.logToServer("END ARCADE " + mScore);
    	} catch (Exception e) {}
    }


	/**
	 * Each update with an active counter clears four tiles in row-major order. With width 8, index
	 * 13 maps to idx 5, idy 1. Coordinates at 12 or beyond are skipped but still counted. The
	 * sweep runs while the counter is between 2 and W*H+1.
	 */
	private void updateSolvedWaitCounter() {
        if (solvedWaitcounter > 0) {
            solvedWaitcounter += 1;
        }

        if (((solvedWaitcounter) > 0) && ((solvedWaitcounter) < ((mBoard.getWidth()*mBoard.getHeight())+2))) {
            for (int i = 0; i < 4; i++) {
                int idy = removeTileCounter / mBoard.getWidth();
                int idx = removeTileCounter % mBoard.getWidth();
                if (idx < 12 && idy < 12) {
                    spawnTileSprite(idx, idy, idx, idy);
                    mBoard.removeTileAt(idx, idy);
                }
                removeTileCounter += 1;
            }
            // Tiles are rebuilt after each batch so that the removals show on the next frame.
            initTiles();
        }
	}


	@Override
	public void onTouch(int x, int y) {
		// Touches are ignored while the sweep runs. On an 8 by 12 board, that is while the counter
		// is between 1 and 93. Afterwards they reach GameView again, for example so the continue
		// button can be pressed.
		if (solvedWaitcounter > 0 && solvedWaitcounter < ((mBoard.getWidth()*mBoard.getHeight())-2)) {
		} else {
			super.onTouch(x, y);
		}
	}


	@Override
	public void render(Canvas canvas) {
		// The base board is drawn first, and every overlay below is painted on top of it.
		super.render(canvas);

    	if (!mSolved) {
	        // Super Arcade game Draw bottom line animated
	        try {
	            // Preview tiles sit in the row just below the board, drawn left to right up to
	            // revealCounter.
	            for (int i = 0; i < revealCounter; i++) {
	                screenX = (mTileWidth) * i + mBoardMargin;
	                screenY = mBoardY + mBoardHeight;
	                if (i < 12) {
	                	mGui.drawTile(canvas, mBoard.bottomLine[i], screenX, screenY, 0, 0, 0, mTileWidth, mTileHeight, mPaintSprites);
	                }
	            }

	            // "More moves" button
	            screenY = mBoardY - mTileWidth;
	            // Source rectangles select regions of one shared sprite sheet,
	            // mIconBoosterMoreMovesBitmap, which all three of these draws use.
	            rectSpriteSrc.set(0, 298, 639, 320);
	            rectSpriteDest.set(0, (int) (screenY + mTileHeight * 0.45f), mCanvasWidth, (int) (screenY + mTileHeight * 1.1f));
	            canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

	            // Draw fast forward arrow
	            mPaintInterface.setAlpha(mGui.clamp(mFrameCounter * 40, 0, 255));
	            // Fades in with the frame counter: alpha 0 at frame 0, 240 at frame 6, capped at
	            // 255 from frame 7.
	            rectSpriteSrc.set(224, 0, 403, 176);
	            rectSpriteDest.set(0, 0, (int) (0.0f + mCanvasWidth * 0.18f), (int) (0.0f + mCanvasWidth * 0.18f));
	            canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
	            mPaintInterface.setAlpha(255);

	            // Draw tool text (Faster!)
	            rectSpriteSrc.set(0, 222, 639, 290);
	            rectSpriteDest.set(mBoardMargin, (int) (mBoardY + mBoardHeight - mBoardMargin - mTileHeight*0.04f), mCanvasWidth - mBoardMargin, (int) (mBoardY + mBoardHeight + mTileHeight*1.0f));
	            canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
	        }
	        catch (Exception e) {}

	    }

        // Drawn on every frame, even after the intro has ended, when it sits off screen to the
        // left.
        renderArcadeIntroDialog(canvas);

        // The wheel appears 50 updates after the game ends, but only for a score of at least
        // 10,000 or once the wheel has already been shown.
        if (mSolved && solvedWaitcounter > 50) {
        	if (mScore >= 10000 || renderWheel) {
        		renderWheel(canvas);
        	}
        }

        // Draw points
        int y = mCanvasHeight;
        int alpha = mGui.clamp(mFrameCounter * 40, 0, 255);
        // The score is drawn near the top while playing, or after the game ends once the wheel is
        // showing.
        if (!mSolved || renderWheel) {
            y = (int) (mCanvasHeight * 0.09f);
            mPaintInterface.setStrokeWidth(6f);
            if (mGui.squareScreen) {
            	y = (int) (mCanvasHeight * 0.060f);
            }
            mPaintInterface.setTypeface(mSingleton.getTypeface(4));
            mPaintInterface.setAntiAlias(true);
            mPaintInterface.setTextAlign(Paint.Align.CENTER);
            mPaintInterface.setTextSize(mTopInterfaceHeight * 0.3f);
            // The black stroke pass and the white fill pass at the same spot give outlined text.
            mPaintInterface.setStyle(Paint.Style.STROKE);
            mPaintInterface.setARGB(alpha, 0, 0, 0);
            canvas.drawText("" + mDisplayScoreString, mCanvasWidth * 0.5f, y, mPaintInterface);
            mPaintInterface.setStyle(Paint.Style.FILL);
            mPaintInterface.setARGB(alpha, 255, 255, 255);
            canvas.drawText("" + mDisplayScoreString, mCanvasWidth * 0.5f, y, mPaintInterface);

            mPaintInterface.setTextSize(mTopInterfaceHeight * 0.12f);
            // The highscore lines are dropped after a game that ends below 10,000. The black
            // copies sit 0.3% of the canvas height below the white ones as a shadow.
            if (!mSolved || mScore >= 10000) {
	            mPaintInterface.setARGB(alpha, 0, 0, 0);
	            canvas.drawText("Highscore: " + mHighscoreString, mCanvasWidth * 0.5f, y + mCanvasHeight * 0.043f, mPaintInterface);
	            canvas.drawText(mLM.mStrWorldHighscore + ": " + mSingleton.mWorldHighscoreString, mCanvasWidth * 0.5f, y + mCanvasHeight * 0.073f, mPaintInterface);
	            mPaintInterface.setARGB(alpha, 255, 255, 255);
	            canvas.drawText("Highscore: " + mHighscoreString, mCanvasWidth * 0.5f, y + mCanvasHeight * 0.04f, mPaintInterface);
	            canvas.drawText(mLM.mStrWorldHighscore + ": " + mSingleton.mWorldHighscoreString, mCanvasWidth * 0.5f, y + mCanvasHeight * 0.07f, mPaintInterface);
            }
        }
        // The banner runs for counter values 1 to 99. The overlay alpha is 20 at 1 and 120 from 6
        // to 80. From 81, the negative product clamps to 0, and the text slides left by 0.1 canvas
        // width per update.
        if (solvedWaitcounter > 0 && solvedWaitcounter < 100 && mScore >= 10000) {
	        int overlayAlpha = mGui.clamp(solvedWaitcounter * 20, 0, 120);
	        if (solvedWaitcounter > 80) {
	        	overlayAlpha = mGui.clamp((80 - solvedWaitcounter) * 20, 0, 120);
	        }
	        mPaintInterface.setARGB(overlayAlpha, 0, 0, 0);
        	canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);

        	int dialogLeftPos = mCanvasWidth / 2;

        	if (solvedWaitcounter < 0) {
        		dialogLeftPos += (int) ((10 - solvedWaitcounter)*(mCanvasWidth)*0.1f);
        	}
        	if (solvedWaitcounter > 80) {
        		dialogLeftPos -= (int) ((solvedWaitcounter - 80)*(mCanvasWidth)*0.1f);
        	}
            mPaintDialog.setTextSize(mTopInterfaceHeight * 0.4f);

        	// The black copy is drawn 0.4% of the canvas height lower, as a shadow under the white
        	// text.
        	y = (int) (mCanvasHeight * 0.504f);
        	mPaintDialog.setStyle(Paint.Style.FILL);
        	mPaintDialog.setARGB(255, 0, 0, 0);
        	canvas.drawText(mLM.mStrGameOver, dialogLeftPos, y, mPaintDialog);
        	y = (int) (mCanvasHeight * 0.5f);
        	mPaintDialog.setStyle(Paint.Style.FILL);
        	mPaintDialog.setARGB(255, 255, 255, 255);
        	canvas.drawText(mLM.mStrGameOver, dialogLeftPos, y, mPaintDialog);
        }


        // Fade from black on first frame of level
        if (mFrameCounter < 20) {
        	// Alpha 255 at frame 0, 135 at frame 10 and 27 at frame 19; from frame 20 on, nothing
        	// is drawn.
        	alpha = mGui.clamp(255 - mFrameCounter * 12, 0, 255);
            mPaintInterface.setARGB(alpha, 0, 0, 0);
            canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);
        }
	}


    /**
     * The text starts off screen to the right: at frame 0 it is at W/2 + 3W, at frame 20 at W/2 +
     * W, and it is centered from frame 30. It leaves to the left, reaching W/2 - W at frame 150.
     */
    public void renderArcadeIntroDialog(Canvas canvas) {
        mPaintDialog.setTextSize(mTopInterfaceHeight * 0.33f);
        mPaintDialog.setTypeface(mSingleton.getTypeface(4));
        mPaintDialog.setTextAlign(Paint.Align.CENTER);
        mPaintDialog.setAntiAlias(true);

        int dialogLeftPos = mCanvasWidth / 2;
        if (mDialogArcadeIntro.mFrame < 30) {
        	dialogLeftPos += (int) ((30 - mDialogArcadeIntro.mFrame)*(mCanvasWidth)*0.1f);
        }
        if (mDialogArcadeIntro.mFrame > 140) {
        	dialogLeftPos -= (int) ((mDialogArcadeIntro.mFrame - 140)*(mCanvasWidth)*0.1f);
        }

    	// Title at 45% of the board height; the white copy is raised 0.4% of the canvas height to
    	// leave a black shadow.
    	int y = mBoardY + (int) (mBoardHeight * 0.45f);
    	mPaintDialog.setARGB(255, 0, 0, 0);
    	canvas.drawText(mLM.mStrFastRound, dialogLeftPos, y, mPaintDialog);
    	y -= (int) (mCanvasHeight * 0.004f);
    	mPaintDialog.setStyle(Paint.Style.FILL);
    	mPaintDialog.setARGB(255, 255, 255, 255);
    	canvas.drawText(mLM.mStrFastRound, dialogLeftPos, y, mPaintDialog);

        // Subtitle, hidden shortly before the intro ends
    	if (mDialogArcadeIntro.mFrame < 170) {
            mPaintDialog.setTextSize(mTopInterfaceHeight * 0.13f);
        	y += (int) (mCanvasHeight * 0.05f);
        	mPaintDialog.setARGB(255, 0, 0, 0);
        	canvas.drawText(mLM.mStrCollectPoints, dialogLeftPos, y, mPaintDialog);
        	y -= (int) (mCanvasHeight * 0.004f);
        	mPaintDialog.setStyle(Paint.Style.FILL);
        	mPaintDialog.setARGB(255, 255, 255, 255);
        	canvas.drawText(mLM.mStrCollectPoints, dialogLeftPos, y, mPaintDialog);
    	}
	}


    @Override
    protected void renderOutroDialog(Canvas canvas) {
    	// When the wheel applies, only the priority sprites (coins and other effects) are drawn in
    	// place of the outro.
    	if (mScore >= 10000 || renderWheel) {
    		// no outro dialog in arcademode
    		drawPrioSprites(canvas, mSprites);
    	} else {
    		super.renderOutroDialog(canvas);
    	}
    }


    float wheelPosition;
    int desiredWheelPosition;
    /**
     * Called from render once the counter passes 50. Its timeline runs on solvedWaitcounter: the
     * wheel fades and zooms in from 80, spins from 115, pays out at 250 and shows its result from
     * 251.
     */
    public void renderWheel(Canvas canvas) {
    	renderWheel = true;
    	boolean showFireworks = false;
    	int alpha;
    	String str = "You win!";

    	// Eight 45-degree slices of the target's remainder choose the text. For example, 1150
    	// leaves 70, which selects the ten-diamond text with fireworks.
    	if (solvedWaitcounter > 250) {
        	if (desiredWheelPosition % 360 >= 0 && desiredWheelPosition % 360 <= 45) {
        		str = "Better luck next time!";
        	} else if (desiredWheelPosition % 360 > 45 && desiredWheelPosition % 360 <= 90) {
        		str = "You win 10 diamonds!";
        		showFireworks = true;
        	} else if (desiredWheelPosition % 360 > 90 && desiredWheelPosition % 360 <= 135) {
        		str = "Bad luck!";
        	} else if (desiredWheelPosition % 360 > 135 && desiredWheelPosition % 360 <= 180) {
        		str = "You lost your points!";
        	} else if (desiredWheelPosition % 360 > 180 && desiredWheelPosition % 360 <= 225) {
        		str = "You win 5 diamonds!";
        		showFireworks = true;
        	} else if (desiredWheelPosition % 360 > 225 && desiredWheelPosition % 360 <= 270) {
        		str = "Bad luck!";
        	} else if (desiredWheelPosition % 360 > 270 && desiredWheelPosition % 360 <= 315) {
        		str = "You win 10.000 Points!";
        		showFireworks = true;
        	} else if (desiredWheelPosition % 360 > 315) {
        		str = "You win 5 diamonds!";
        		showFireworks = true;
        	}
    	}

    	String strTitle = "SPIN THE WHEEL!";

    	// From update 261, a score at or above the world highscore, checked first, or the player's
    	// own highscore replaces the title and clears the result text.
    	if (mScore >= mSingleton.mWorldHighscore && solvedWaitcounter > 260) {
    		showFireworks = true;
    		strTitle = "WORLD HIGHSCORE!";
    		str = "";
    	} else if (mScore >= mSingleton.getHighscore() && solvedWaitcounter > 260) {
    		showFireworks = true;
    		strTitle = "NEW HIGHSCORE!";
    		str = "";
    	}

    	if (showFireworks) {
    		mGui.mBackground.drawFireworks(canvas);
    	}

    	// Zoom
    	float scale = (mGui.clamp(solvedWaitcounter - 80, 0, 10)) / 20.0f;
    	alpha = mGui.clamp((solvedWaitcounter - 80) * 14, 0, 255);
    	mPaintInterface.setAlpha(alpha);

        if (solvedWaitcounter > 115) {
        	// Each update covers one fifteenth of the remaining distance. From 0 toward 1150, the
        	// first step is about 76.7 degrees, and later steps shrink as the wheel nears the
        	// target.
        	if (wheelPosition < desiredWheelPosition) {
        		wheelPosition = wheelPosition + ((desiredWheelPosition - wheelPosition) / 15f);
        	}
        }

        // Post-operations apply in order: center the bitmap on the origin, rotate about that
        // center, scale, then move to the screen point, which mDialogOutroFlyout raises.
        matrix.reset();
        matrix.postTranslate(-mBM.mWheelBitmap.getWidth()/2, -mBM.mWheelBitmap.getHeight()/2);
        matrix.postRotate(wheelPosition % 360f);
        matrix.postScale(0.8f + scale, 0.8f + scale);
        matrix.postTranslate(mCanvasWidth / 2, (int) (mCanvasHeight * 0.53f) - (mDialogOutroFlyout * mTileHeight * 0.4f));
        canvas.drawBitmap(mBM.mWheelBitmap, matrix, mPaintInterface);

        // Diamonds image
        rectSpriteSrc.set(111, 111, 220, 220);
        // The diamond icon sits at the right edge, and its right side moves further out with the
        // flyout.
        rectSpriteDest.set((int) (mCanvasWidth * 0.83 + (mDialogOutroFlyout * mTileWidth * 0.4f)), (int) (mCanvasHeight * 0.5),
        		(int) (mCanvasWidth * 0.93) + (mDialogOutroFlyout * mTileWidth),
        		(int) (mCanvasHeight * 0.56));
        canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

        int y;
        mPaintDialog.setTextSize(mTopInterfaceHeight * 0.3f);
        mPaintDialog.setARGB(255, 0, 0, 0);
        // The title drifts left by half a tile height per flyout step.
        int x = (int) (mCanvasWidth / 2 - (mDialogOutroFlyout * mTileHeight * 0.5f));
        y = (int) (mCanvasHeight * 0.264f );
        mPaintDialog.setTextSize(mTopInterfaceHeight * 0.26f);
        canvas.drawText(strTitle, x, y, mPaintDialog);
        mPaintDialog.setStyle(Paint.Style.FILL);
        mPaintDialog.setARGB(255, 255, 255, 255);
        canvas.drawText(strTitle, x, (int) (mCanvasHeight * 0.26f), mPaintDialog);

    	// The prize is paid on the single update where the counter equals 250. It is keyed to
    	// desiredWheelPosition, not to the animated wheelPosition. A remainder of exactly 0
    	// falls through to the last branch, as the text above shows "Better luck next time!".
    	if (solvedWaitcounter == 250) {
        	if (desiredWheelPosition % 360 > 45 && desiredWheelPosition % 360 <= 90) {
        		mSingleton.rewardUserDiamonds(10);
        		mSingleton.logToServer("rewardDiamonds 10");
                mBombFlashPaint.setARGB(240, 255, 246, 220);
                mBombFlashOpacity = 240;
                // One sprite is spawned per diamond won, with horizontal speed (RNG.nextInt(20) -
                // 10) * 0.05 tile widths, that is -0.5 to 0.45 tiles, all starting upward at half
                // a tile width.
                for (int i = 0; i < 10; i++) {
                    spawnSprite(99, Sprite.TYPE_NORMAL, (int) (mCanvasWidth * 0.5f), (int) (mCanvasHeight * 0.5f),
                    		0.05f*((RNG.nextInt(20) - 10)*mTileWidth),
                    		-mTileWidth*0.5f,
                    		0.0f,
                    		(mTileHeight*0.015f)+(RNG.nextInt(20)*mTileWidth*0.002f),
                    		0, 0, 0, 0);
                }
                mSM.playSound(TPSoundManager.SndDop);
        	} else if (desiredWheelPosition % 360 > 135 && desiredWheelPosition % 360 <= 180) {
        		// The zeroed score goes to updateScore. The renderWheel flag keeps the wheel on
        		// screen although mScore is now below 10,000.
        		mScore = 0;
            	mSingleton.updateScore(mScore);
        		mSingleton.logToServer("wheelLostPoints");
        		mSM.playSound(TPSoundManager.SndWhoosh1);
        	} else if (desiredWheelPosition % 360 > 180 && desiredWheelPosition % 360 <= 225) {
        		mSingleton.rewardUserDiamonds(5);
        		mSingleton.logToServer("rewardDiamonds 5");
                mBombFlashPaint.setARGB(240, 255, 246, 220);
                mBombFlashOpacity = 240;
                for (int i = 0; i < 5; i++) {
                	spawnSprite(99, Sprite.TYPE_NORMAL, (int) (mCanvasWidth * 0.5f), (int) (mCanvasHeight * 0.5f),
                			0.05f*((RNG.nextInt(20) - 10)*mTileWidth),
                			-mTileWidth*0.5f, 0.0f,
                			(mTileHeight*0.015f)+(RNG.nextInt(20)*mTileWidth*0.002f), 0, 0, 0, 0);
                }
                mSM.playSound(TPSoundManager.SndDop);
        	} else if (desiredWheelPosition % 360 > 270 && desiredWheelPosition % 360 <= 315) {
        		// The bonus is added to the score and pushed to updateScore at once.
        		mScore += 10000;
            	mSingleton.updateScore(mScore);
        		mSingleton.logToServer("rewardPoints");
                mBombFlashPaint.setARGB(240, 255, 246, 220);
                mBombFlashOpacity = 240;
                mSM.playSound(TPSoundManager.SndDop);
        	} else if (desiredWheelPosition % 360 > 315) {
        		mSingleton.rewardUserDiamonds(5);
        		mSingleton.logToServer("rewardDiamonds 5");
                mBombFlashPaint.setARGB(240, 255, 246, 220);
                mBombFlashOpacity = 240;
                mSM.playSound(TPSoundManager.SndDop);
                for (int i = 0; i < 5; i++) {
                	spawnSprite(99, Sprite.TYPE_NORMAL, (int) (mCanvasWidth * 0.5f), (int) (mCanvasHeight * 0.5f),
                			0.05f*((RNG.nextInt(20) - 10)*mTileWidth),
                			-mTileWidth*0.5f, 0.0f,
                    		(mTileHeight*0.015f)+(RNG.nextInt(20)*mTileWidth*0.002f), 0, 0, 0, 0);
                }
        	} else {
        		mSingleton.logToServer("rewardNothing");
        		mSM.playSound(TPSoundManager.SndWhoosh1);
        	}
    	}


        // Results appear from update 251. The continue button's alpha is (counter - 220) * 20,
        // already 620 at 251 and clamped to 255, so it shows fully opaque at once.
        if (solvedWaitcounter > 250) {
            mPaintDialog.setTextSize(mTopInterfaceHeight * 0.2f);
        	mPaintDialog.setARGB(255, 0, 0, 0);
        	// y here holds the horizontal center of the result text, shifted right by one tile
        	// height per flyout step.
        	y = mCanvasWidth / 2 + (mDialogOutroFlyout * mTileHeight);
        	canvas.drawText(str, y, (int) (mCanvasHeight * 0.823f), mPaintDialog);
        	mPaintDialog.setStyle(Paint.Style.FILL);
        	mPaintDialog.setARGB(255, 255, 255, 255);
        	canvas.drawText(str, y, (int) (mCanvasHeight * 0.82f), mPaintDialog);

        	alpha = mGui.clamp((solvedWaitcounter - 220) * 20, 0, 255);
        	mPaintInterface.setAlpha(alpha);
        	canvas.drawBitmap(mBM.mBtnContinueBitmap, mCanvasWidth / 2 - mBM.mBtnContinueBitmap.getWidth()/2 + (mDialogOutroFlyout * mTileWidth * 0.5f), mCanvasHeight * 0.85f, mPaintInterface);

	        // Fade to black on last frame of level (animated with dialog fly out counter)
            mPaintInterface.setARGB(mGui.clamp(mDialogOutroFlyout * 40, 0, 255), 0, 0, 0);
            canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);

        }
        // The stored world highscore is raised as soon as this score beats it, and the check
        // repeats every update after 250.
        if (solvedWaitcounter > 250 && mScore > mSingleton.mWorldHighscore) {
        	mSingleton.setWorldHighscore(mScore);
        }
    }
}
