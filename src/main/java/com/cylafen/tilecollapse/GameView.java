/*
 * Runs a tile-clearing puzzle on an Android SurfaceView. resume() starts a thread that calls
 * update() and then render() about every 20 ms, until pause() clears isRunning and joins the
 * thread. The public onTouch entry turns a tap into a flood fill over mBoardArray, removes the
 * matched cells from mBoard and spawns falling sprites. Ten updates later, finishTapAction applies
 * gravity, may spawn bonus tiles and decides whether to finish, offer a restart or show
 * explanations. All these paths share the fields below: the board and its undo stack, score and
 * tap counters, dialog frame counters and a fixed pool of 532 sprites. setSurfaceSize must lay out
 * the screen and setLevelBoard must supply the real level before positions and rules mean
 * anything.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.cylafen.tilecollapse.Drawing.GUI;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements Runnable so resume() can hand this object itself to a new Thread, whose run() is the
 * frame loop.
 */
public class GameView extends SurfaceView implements Runnable {

    /**
     * One generator shared by every random effect here: bonus spawn odds, hint start cells,
     * particle velocities and lifetimes, and the chance of offering the undo dialog.
     */
    protected static final Random RNG = new Random();
    int screenX;
    int screenY;
    Matrix matrix = new Matrix();
    protected GUI mGui;
    protected Singleton mSingleton;
    private Thread gameThread = null;
    private static final int MAX_FPS = 50;
    /**
     * Target milliseconds per frame: 1000 / 20 gives the 50 frames per second named by MAX_FPS,
     * which run() keeps by sleeping whatever part of the 20 ms the frame did not use.
     */
    private static final int FRAME_PERIOD = 20;

    /**
     * update() does its per-frame work only in these two modes. finishLevel switches from
     * STATE_RUNNING to STATE_ANIMATING, which also lets the outro dialog's frame counter advance.
     */
    public static final int STATE_RUNNING = 4;
    public static final int STATE_ANIMATING = 5;
    /**
     * Elapsed-realtime mark set by initGame. The time bonus is (80000 - milliseconds since this
     * mark) / 5, so it falls from 16000 at the start to 0 after 80 seconds.
     */
    long startTime;

    /**
     * shakeBlocks makes drawTiles sway every row continuously. shakeBlocksCounter gives a short
     * burst: it is set to 14 by bombs and counts down once per update.
     */
    protected boolean shakeBlocks = false;
    protected int shakeBlocksCounter = 0;

    protected int mMode;
    private static final int CLICKMODE_NORMAL = 1;
    private static final int CLICKMODE_BOMB = 2;
    private static final int CLICKMODE_MOREMOVES = 3;
    /**
     * Starts NORMAL. CLICKMODE_BOMB is entered from the bottom bar or the booster dialog and makes
     * the next tap bomb the whole level. finishLevel zeroes score and taps while it is still set.
     */
    private int mClickMode = CLICKMODE_NORMAL;
    protected BitmapManager mBM;
    protected TPSoundManager mSM;
    protected LocalManager mLM;
    PorterDuffXfermode mPdMode;
    /**
     * Height-to-width ratio of the scaled tile bitmap, set at the end of setSurfaceSize.
     * drawSprites multiplies mTileWidth by it to get each sprite's height.
     */
    float mTileRatio = 1;

    /**
     * Holds 1 / milliseconds of the last update-plus-render, not frames per second: a 40 ms frame
     * stores 0.025, and multiplying by 1000 gives frames per second.
     */
    public double fps = 0;
    public boolean showFPS = false;
    /**
     * Set once, at frame 50, when the measured rate is at least 18 frames per second. It is passed
     * to the background drawer and gates an extra star burst in the outro.
     */
    boolean mFast;
    public boolean mArcadeMode = false;
    /**
     * Once true, finishTapAction does not show that explanation dialog again. setLevelBoard sets
     * both flags up front for custom levels.
     */
    public boolean showedSingleColorDialog = false;
    public boolean showedMovesLimitDialog = false;
    /**
     * Set by bombLevel. It hides the bomb-mode overlay in render and makes render draw the bomb
     * bitmap, which rises as the white flash fades.
     */
    public boolean mBombing = false;

    /**
     * Extra downward offset added to every tile's y. update multiplies it by 0.4 each frame, so
     * 100 px becomes 40, then 16, then 6.4.
     */
    float shiftY = 0;

    /**
     * While above 0, doMoreUpdates spawns one diamond sprite every fourth frame. spawnDiamonds
     * starts the counter at 1 and sets diamondSpawnLimit (capped at 11) to the number wanted.
     */
    int diamondSpawnCounter = 0;
    int diamondSpawnLimit = 5;

    /**
     * Set for level packs 19 and 15. On these levels a lone tile can be removed, isLevelSolvable
     * always reports true, and removing a single tile does not count as a tap.
     */
    private boolean allowSingleBlocks = false;
    protected int mPlayMode = PLAYMODE_NORMAL;
    public static final int PLAYMODE_NORMAL = 1;
    public static final int PLAYMODE_ARCADE = 2;

    public SurfaceHolder holder;
    Canvas mCanvas;
    Context mContext;

    /**
     * Count of non-empty cells in mBoardArray. setLevelBoard, initTiles and finishTapAction
     * refresh it, and the idle "more tiles" offer in updateDialogs reads it.
     */
    public int nrTilesLeft = 255;

    protected Paint mPaintPlayfieldBg;
    protected Paint mAlphaPaint;
    protected Paint mPaintDialog;
    protected Paint mPaintInterface;
    protected Paint mPaintInterfaceBorders;
    protected Paint mLastTapPaint;
    protected Paint mPaintSprites;
    Typeface mTfExistence;
    Typeface mTfEd;

    /**
     * Sprite codes set above the tile-type values, so drawSprites and drawPrioSprites can tell
     * effect sprites apart from tile sprites, which are selected by tile type.
     */
    private static final int SPRITEPARTICLE = 203;
    private static final int SPRITESTAR1_1 = 202;
    private static final int SPRITESHARD = 210;
    private static final int SPRITESTAR1_SMALL = 211;
    /**
     * Fixed pool. spawnSprite reuses the first inactive slot and never grows the array, so new
     * effects are silently dropped while all 532 slots are active.
     */
    public static final int MAX_SPRITES = 532;
    protected Sprite[] mSprites = new Sprite[MAX_SPRITES];

    protected Board mBoard;
    protected BoardLogic mLogic;
    /**
     * mStartBoard is an untouched clone of the level kept for restartLevel. mPrevBoards is the
     * undo stack, newest at index 0, filled in onTouch before a removal of more than one tile.
     */
    protected Board mStartBoard;
    protected ArrayList<Board> mPrevBoards;

    /**
     * Score shown on screen. update moves it toward mScore by a tenth of the gap each frame and
     * snaps it once the gap is under 10.
     */
    protected int mDisplayScore;
    protected int mScore;
    protected int mTimeBonus;
    protected int mNrTaps;
    protected int mNrUndos;
    /**
     * Boxed Boolean. update unboxes it every frame, so initGame must assign it before the first
     * update; the constructor does so.
     */
    protected Boolean mSolved;
    protected int mBiggestSurface;
    protected Rect rectSpriteSrc;
    protected Rect rectSpriteDest;

    /**
     * These start at 1 rather than 0, so layout maths and RNG.nextInt(mTileWidth) in the sprite
     * helpers get a positive value before the surface reports its size. setSurfaceSize rescales
     * bitmaps only once mCanvasWidth exceeds 1.
     */
    protected int mCanvasHeight = 1;
    protected int mCanvasWidth = 1;
    protected int mBoardHeight = 1;
    protected int mBoardWidth = 1;
    protected int mBoardX = 1;
    protected int mBoardY = 1;
    protected int mBoardMargin = 1;
    protected int mTileWidth = 1;
    protected int mTileHeight = 1;
    protected int mTopInterfaceHeight = 1;
    private int mBottomInterfaceHeight = 1;
    protected int mLevelWidth;
    protected int mLevelHeight;
    protected int mXp;
    /**
     * Frames since the last board tap, capped at 40. render draws the tap ripple while it is below
     * 20, and it is also passed to mGui.drawText.
     */
    private int mLastTapAgo;


    /**
     * The dialogs are created once in initObjects and reused. updateDialogs and onTouch drive
     * their mActive, mFrame, mY and mAlpha fields, and initDialogs resets their frame counts.
     */
    protected Dialog mDialogIntro;
    protected Dialog mDialogOutro;
    protected Dialog mDialogMessage;
    protected Dialog mDialogBooster;
    protected Dialog mDialogTutorial;
    protected Dialog mDialogUndo;
    protected Dialog mDialogRestart;
    protected Dialog mDialogMoreTiles;
    protected Dialog mDialogRocket;

    /**
     * Nothing in this file sets the first three fields. onTouch and handleGUITap read them to
     * choose between showing the rewarded video, starting the mStartRewardVideo wait, or granting
     * diamonds directly.
     */
    public boolean mRewardVideoLoaded = false;
    public boolean mRewardVideoFailed = false;
    public RewardedVideoAd mRewardedVideoAd;
    public int mStartRewardVideo = 0;
    private int mNrAffectedPixels = 0;
    private int mCurrentHintPixels = 0;
    private int mNrAffectedHintPixels = 0;
    /**
     * Runs from -60 up to 200, then wraps to 0; a tap resets it to -120. drawTiles shows the hint
     * sweep only for values 51 to 99, so the first sweep appears after 111 frames.
     */
    private int mHintPixelCounter = -60;
    /**
     * Frames since the last board tap, with no cap. updateDialogs makes its "more tiles" offer
     * only when this equals exactly 200 or 400, so the offer fires once per idle spell.
     */
    private int mLastTapCounter = 0;

    /**
     * 0 while idle. A tap sets each flyout to 1 and update adds 1 per frame after that. The intro
     * is dismissed when its flyout reaches 16, and the activity is finished when the outro's
     * reaches 20.
     */
    protected int mDialogOutroFlyout = 0;
    protected int mDialogIntroFlyout = 0;

    /**
     * mLastTapAgo starts at 0, so render draws the ripple for the first 20 frames before any tap.
     * An x of -100 keeps that ripple off-screen.
     */
    private int mLastTapX = -100;
    private int mLastTapY;

    /**
     * mBoardArray is the type grid from mBoard.getBoardArray(), indexed [x][y] with y growing
     * downward and 0 meaning empty. mAffectedPixels marks the cells the current tap removes.
     * mHintPixels marks the group chosen by updateHintPixels.
     */
    protected int[][] mBoardArray;
    protected boolean[][] mAffectedPixels;
    protected boolean[][] mHintPixels;
    /**
     * Score for the current tap. flood adds 1, 2, 3 and so on per tile, so an n-tile group earns
     * n(n+1)/2: for example 4 tiles earn 10. undo subtracts the last value.
     */
    protected int mAddedScore;
    protected int mAddedXp;
    /**
     * Counts updates since creation and stops at Integer.MAX_VALUE. Several one-shot events test
     * exact values such as 50 and 700.
     */
    protected int mFrameCounter;


    /**
     * initObjects replaces both interpolators: mAi gets tension 1 and mOi gets tension 0.6, and
     * the 0.6 overshoot is what drawPrioSprites uses for the bonus-tile grow effect.
     */
    AnticipateOvershootInterpolator mAi = new AnticipateOvershootInterpolator(1f);
    OvershootInterpolator mOi = new OvershootInterpolator(5f);


    /**
     * Ring of ten score popups. scoreIndex is the next slot to overwrite.
     */
    private Score[] scores;
    private int scoreIndex = 0;


    /**
     * mLagging is true when the last iteration took over 60 ms. After frame 50, mLagCounter counts
     * consecutive slow frames; once it passes 15, mConstLagging is set and nothing here clears it.
     * Several effects then spawn fewer particles.
     */
    boolean mLagging = false;
    boolean mPrevLagging = false;
    boolean mConstLagging = false;
    int mLagCounter = 0;
    long mStarted = 0;
    float mDeltaTime = 0;
    /**
     * Set by update once the outro has run past 5% of its frames. The next tap then only starts
     * the outro flyout.
     */
    private boolean mTapToFinish = false;
    /**
     * Counts taps on the top bar. From the second such tap on, the board's hint message is shown
     * again.
     */
    private int mNrTapsHint = 0;


    /**
     * Both opacities drop by 5 on each rendered frame while a full-screen rectangle is drawn in
     * mBombFlashPaint. Callers set the paint colour just before raising an opacity, so the two
     * flashes share whatever colour was set last.
     */
    protected int mBombFlashOpacity = 0;
    protected int mMoreMovesFlashOpacity = 0;
    private final int FLASHTYPEMOREMOVES = 10;
    private final int FLASHTYPEGIFT = 70;
    private int mMoreMovesFlashType = FLASHTYPEMOREMOVES;
    protected Paint mBombFlashPaint = new Paint();

    /**
     * A board tap sets mHighlightFrameCounter to 0. finishTapAction runs when it reaches 9, and
     * board taps are accepted again only at 10, so the removal animation gets ten frames before
     * gravity is applied.
     */
    private final int NRHIGHLIGHTFRAMES = 10;
    /**
     * Number of frames a score popup is drawn: its counter rises from 0, and render stops drawing
     * it at 70.
     */
    private final int NRDISPLAYSCOREFRAMES = 70;
    private int mHighlightFrameCounter;

    /**
     * mColorBlockColor steps 0, 1, 2, 3, 0 once every 81 frames. It decides which plain type the
     * cycling tile types 91 and 70 count as in taps, flood fills and removal sprites.
     */
    private int mSpriteAnimationCounter = 0;
    private int mColorBlockAnimationCounter = 0;
    private int mColorBlockColor = 0;

    /**
     * Order matters here: initObjects creates the paints, dialogs and score array, and initGame
     * then resets them. The surface callback only forwards size changes; resume() starts the frame
     * thread separately.
     */
    public GameView(Context context) {
        super(context);
        mSingleton = Singleton.getInstance();
        mContext = context;
        // mLevelWidth and mLevelHeight are still 0 at this point, so the board, logic object and
        // hint grid built inside are sized from zeros until setLevelBoard and setSurfaceSize
        // supply real data.
        initObjects();

        initGame();

        mMode = STATE_RUNNING;

        holder = getHolder();

        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(final SurfaceHolder holder) {

            }

            public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
                // Every size change recomputes the whole layout and rescales bitmaps before the
                // canvas size is stored.
                setSurfaceSize(width, height);

                mCanvasWidth = width;
                mCanvasHeight = height;
            }

            public void surfaceDestroyed(final SurfaceHolder holder) {
            }
        });

    }



    /**
     * Builds every long-lived helper once. The constructor is the only caller here. mGui receives
     * the same BitmapManager, so bitmaps scaled in setSurfaceSize are the ones the GUI draws.
     */
    protected void initObjects() {
        mSingleton = Singleton.getInstance();
        mBoard = new Board(mLevelWidth, mLevelHeight);
        mCanvas = new Canvas();
        mBM = mSingleton.getBitmapManager();
        mSM = mSingleton.getSoundManager();
        mLM = mSingleton.getLocalManager();
        // Additive blending. drawPrioSprites installs it on mPaintSprites for its own draws and
        // removes it at the end, so other draws with that paint are unaffected.
        mPdMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);


        // At most ten score popups exist at once; addScore overwrites them in rotation.
        scores = new Score[10];

        mPaintPlayfieldBg = new Paint();
        mPaintPlayfieldBg.setARGB(255, 250, 250, 250);



        mPaintInterface = new Paint();
        mPaintInterface.setARGB(255,240,240,240);
        mPaintInterface.setFilterBitmap(false);

        mPaintInterfaceBorders = new Paint();
        mPaintInterfaceBorders.setARGB(255,230,230,230);
        mPaintInterface.setFilterBitmap(false);

        mAlphaPaint = new Paint();


        mAlphaPaint.setFilterBitmap(false);

        mLastTapPaint = new Paint();
        mLastTapPaint.setStyle(Paint.Style.FILL);
        mLastTapPaint.setFilterBitmap(false);

        mPaintDialog = new Paint();
        mPaintDialog.setARGB(200, 0, 0, 0);
        mPaintDialog.setFilterBitmap(false);


        mPaintSprites = new Paint();
        mPaintSprites.setFilterBitmap(false);

        mTfExistence = mSingleton.getTypeface(2);
        mTfEd = mSingleton.getTypeface(2);


        mDialogIntro = new Dialog();
        mDialogOutro = new Dialog();
        mDialogMessage = new Dialog();
        mDialogBooster = new Dialog();
        mDialogUndo = new Dialog();
        mDialogRestart = new Dialog();
        mDialogMoreTiles = new Dialog();
        mDialogTutorial = new Dialog();
        // The tutorial dialog starts active. On level 1, render draws it instead of the intro
        // until two taps have been counted.
        mDialogTutorial.mActive = true;
        mDialogRocket = new Dialog();
        mPrevBoards = new ArrayList<Board>();

        mBombFlashPaint.setColor(0xFF0000FF);

        mGui = new GUI(mBM);

        // Sized from the placeholder board. setLevelBoard later calls setLevelSize with the real
        // level's dimensions.
        mLogic = new BoardLogic(mBoard.getWidth(), mBoard.getHeight());

       mXp = mSingleton.getUser().getXp();

        rectSpriteSrc = new Rect();
        rectSpriteDest = new Rect();

        mHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];

        // Drives the slide of the message dialog in drawMessageDialog.
        mOvershootInterpolator = new OvershootInterpolator(1f);
        mAi = new AnticipateOvershootInterpolator(1f);
        mOi = new OvershootInterpolator(0.6f);

        msg1 = new String();
        msg2 = new String();


    }

    /**
     * Sets isRunning before start, so run()'s loop condition is already true when the new thread
     * begins.
     */
    public void resume() {
        isRunning = true;
        gameThread = new Thread(this);
        gameThread.start();


    }

    /**
     * Stops the music and asks run() to exit by clearing the volatile flag. It then blocks until
     * the thread ends, retrying the join if interrupted. gameThread is only created in resume(),
     * so pause() must come after a resume().
     */
    public void pause() {
        mSM.stopMusic(TPSoundManager.SndMusic1);
        isRunning = false;
        boolean retry = true;

        while(retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * volatile so that the value cleared by pause() on another thread is seen by the loop in
     * run(), which runs on gameThread.
     */
    protected volatile boolean isRunning = false;

    /**
     * Fixed-step loop: update on every iteration, render unless lagging, then sleep the rest of
     * the 20 ms period. Time is measured with System.currentTimeMillis.
     */
    @Override
    public void run() {
        while(isRunning) {
            // lockCanvas cannot give a drawable canvas without a valid surface, so the iteration
            // skips both update and render.
            if(!holder.getSurface().isValid()) {
                continue;
            }

            // Taken before update, so mDeltaTime covers update plus render.
            mStarted = System.currentTimeMillis();
            update();

            // while lagging, only every 8th frame is drawn
            if(!mLagging || (mLagging && (mFrameCounter % 8 == 1))) {
                mCanvas = holder.lockCanvas();
                if(mCanvas != null) {
                    render(mCanvas);
                    mDeltaTime = System.currentTimeMillis() - mStarted;
                    // fps is 1 / milliseconds: a 40 ms frame gives 0.025. Under float division, a
                    // frame shorter than 1 ms gives mDeltaTime 0 and fps positive infinity.
                    fps = 1 / mDeltaTime;
                    fps = fps * 0.9f + fps * (1 - 0.9f);
                    // Posts the drawn frame. Each lockCanvas that returned a canvas must be paired
                    // with this call before the next lock.
                    holder.unlockCanvasAndPost(mCanvas);

                    // 0.012 corresponds to about 83 ms per frame, roughly 12 frames per second. A
                    // slow frame adds to mLagCounter only if the previous measured frame was slow
                    // too, and any faster frame resets it. Seventeen slow frames in a row are
                    // therefore needed to push the counter past 15.
                    if (mFrameCounter > 50) {
                        if (fps < 0.012 && mPrevLagging == true) {
                            mLagCounter++;
                        }
                        if (fps > 0.012) {
                            mLagCounter = 0;
                        }
                        mPrevLagging = (fps < 0.012);
                    }
                }
            }

            mDeltaTime = System.currentTimeMillis() - mStarted;
            // Milliseconds left in the 20 ms period; it is negative when the frame overran.
            mSleepTime = (int)(FRAME_PERIOD - mDeltaTime);

            // Over 60 ms, three frame periods, counts as lagging for the next iteration's render
            // decision.
            mLagging = (mDeltaTime > FRAME_PERIOD * 3);
            if(mLagCounter > 15) {
                mConstLagging = true;
            }

            if(mSleepTime > 0) {
                try {
                    Thread.sleep(mSleepTime);
                } catch (InterruptedException e) {
                }
            }

            while(mSleepTime < 0) {
                mSleepTime+=FRAME_PERIOD;
            }

        }
    }

    int mSleepTime = 0;

    /**
     * Game logic for one frame, run on gameThread before render. The order inside matters:
     * finishTapAction sees the board before mBoard.update() moves tiles, and the counters advanced
     * here are the clocks for dialogs, hints and animations.
     */
    private void update() {
        if(mMode == STATE_RUNNING || mMode == STATE_ANIMATING) {
            updateSprites();

            // Runs once per tap. The tap set the counter to 0, and it equals 9 here on the tenth
            // update after the tap; gravity and end-of-level checks then act on the board left by
            // the removal.
            if (mHighlightFrameCounter == NRHIGHLIGHTFRAMES-1) {
                finishTapAction();
            }
            mBoard.update();

            // Math.round(fps*10000)/10 converts to frames per second with one decimal. A 40 ms
            // frame gives 0.025, then 250, then 25.0, which is at least 18 and sets mFast.
            if(mFrameCounter == 50 && (Math.round(fps*10000)/10.0f >= 18)) {
                mFast = true;
            }

            if(mDialogOutroFlyout > 0) {
                mDialogOutroFlyout++;
            }
            // The outro flyout starts at 1 on the finishing tap, so the hosting activity is
            // finished 19 updates later.
            if(mDialogOutroFlyout == 20) {
                ((MainActivity)getContext()).finish();
            }
            if(mDialogIntroFlyout > 0) {
                mDialogIntroFlyout++;
            }
            // Sixteen frames into the intro flyout the intro closes. The undo dialog is then
            // offered if Singleton asks for it, or with a one-in-three chance when the player has
            // fewer diamonds than one undo costs.
            if(mDialogIntroFlyout == 16) {
                mDialogIntro.dismiss();
                if(mSingleton.mAskDiamonds || (mSingleton.getUser().getDiamonds() < mSingleton.mDiamondsPerUndo && (RNG.nextInt(3) == 0))) {
                    mSingleton.mAskDiamonds = false;

                    mDialogUndo.mActive = true;
                    // Opens at the board's bottom edge and fully transparent. updateDialogs then
                    // slides it up and fades it in.
                    mDialogUndo.mY = mBoardHeight + mBoardY;
                    mDialogUndo.mAlpha = 0;
                }
            }



            // With mScore 1000 and display 0, the display shows 100, 190, 271 and so on. Integer
            // division alone would stall once the gap is below 10, so the snap finishes the count.
            if (mDisplayScore < mScore) {
                mDisplayScore += ((mScore - mDisplayScore) / 10);
                if (mScore-mDisplayScore < 10) {
                    mDisplayScore = mScore;
                }
            }

            if (mDisplayScore > mScore) {
                mDisplayScore = mScore;
            }

            // undo can drive mScore below 0, so both scores are floored at 0 every frame.
            if (mScore < 0) {
                mScore = 0;
            }

            if (mDisplayScore < 0) {
                mDisplayScore = 0;
            }


            // Wraps from 300 back to 160, so after the first 300 frames it cycles over 160 to 300.
            tileAnimationCounter++;
            if (tileAnimationCounter > 300) {
                tileAnimationCounter = 160;
            }

            mLastTapCounter++;
            // Capped at 40 so it cannot overflow while the player is idle; only values below 20
            // matter to the ripple.
            if (mLastTapAgo < 40) {
                mLastTapAgo++;
            }

            updateDialogs();



            // Guarded so the counter stops at Integer.MAX_VALUE instead of wrapping to a negative
            // value.
            if(mFrameCounter < Integer.MAX_VALUE) {
                mFrameCounter++;
            }

            if (mHighlightFrameCounter < NRHIGHLIGHTFRAMES) {
                mHighlightFrameCounter++;
            }

            // Closes the intro automatically after 700 frames, 14 seconds at 50 frames per second,
            // even without a tap.
            if (mFrameCounter == 700) {
                mDialogIntro.dismiss();
            }

            // Each popup counts up to NRDISPLAYSCOREFRAMES and then stays there. initSprites parks
            // unused popups at 1000, which is never drawn.
            for (int i = 0; i < 10; i++) {
                if (scores[i] != null && scores[i].counter < NRDISPLAYSCOREFRAMES) {
                    scores[i].counter++;
                }
            }

            mHintPixelCounter++;
            if (mHintPixelCounter > 200) {
                mHintPixelCounter = 0;
            }

            mSpriteAnimationCounter++;
            if (mSpriteAnimationCounter > 40) {
                mSpriteAnimationCounter = 0;
            }

            // mColorBlockColor changes every 81 frames, so a full cycle through its four values
            // takes 324 frames.
            mColorBlockAnimationCounter++;
            if (mColorBlockAnimationCounter > 80) {
                mColorBlockAnimationCounter = 0;
                mColorBlockColor++;
                if (mColorBlockColor > 3) {
                    mColorBlockColor = 0;
                }
            }

            // undo decrements mNrTaps without a check, so it is floored at 0 here.
            if (mNrTaps < 0) {
                mNrTaps = 0;
            }


            // Fireworks update only after the level is solved, with the persistent lag flag passed
            // along.
            if (mSolved) {
                mGui.mBackground.updateFireworks(mConstLagging);
            }

            if (shiftY > 0) {
                shiftY *= 0.4f;
            }

            if (shakeBlocksCounter > 0) {
                shakeBlocksCounter--;
            }

            // Pushes this frame's counters to the GUI, which draws the HUD from them in render.
            mGui.setData(mNrTaps, mBoard.getPar(), mDisplayScore, mScore, mSolved, mBoard.countTilesNoBricks(), mFrameCounter);

            doMoreUpdates();
        }

        // This sits outside the mode check above but has its own gate: the outro advances only
        // after finishLevel has set STATE_ANIMATING and mSolved. With 300 frames, frame 16 is the
        // first past 300 × 0.05 = 15, and from then on a tap starts the outro flyout.
        if(mMode == STATE_ANIMATING && mSolved) {
            mDialogOutro.mFrame++;
            if(mDialogOutro.mFrame > mDialogOutro.mNrFrames * 0.05f) {
                mTapToFinish = true;
            }
        }

        // Runs every frame whatever the mode. Its effects fire on exact outro frame numbers.
        doSounds();

    }

    /**
     * Advances the frame counters and positions of all dialogs. It is called once per update while
     * running or animating.
     */
    private void updateDialogs() {
        if(mDialogIntro.mFrame <= mDialogIntro.mNrFrames) {
            mDialogIntro.mFrame++;
        }
        // When the intro's frame reaches its frame count and the level has a hint message, the
        // message dialog is armed with that text and a hint sound plays.
        if (mDialogIntro.mFrame == mDialogIntro.mNrFrames && mBoard.hasMessage()) {
            mDialogMessage.setMessage(mBoard.getMessage());
            mSM.playSound(TPSoundManager.SndHint1);
        }


        if (mDialogMessage != null && mDialogMessage.mActive) {
            if(mDialogMessage.mFrame <= mDialogMessage.mNrFrames) {
                mDialogMessage.mFrame++;
            }
        }


        mDialogRestart.update();
        mDialogMoreTiles.update();

        // restartLevel swaps in a fresh board when the restart dialog reaches one third of its
        // frames, frame 40 of 120. After that, drawTiles shifts tiles by an offset that shrinks to
        // 0 by frame 80.
        if(mDialogRestart.mFrame == mDialogRestart.mNrFrames/3) {
            restartLevel();
        }


        // Fires once per idle spell: the counter equals 200 (or 400 from level 10) only for one
        // frame. The offer needs tiles left, fewer than 70 of them or a board
        // mLogic.boardOnlyWhite accepts, an unsolved level and normal mode.
        if((mBoard.getLevelNr() < 10 && mLastTapCounter == 200) || (mBoard.getLevelNr() >= 10 && mLastTapCounter == 400)) {
            if(nrTilesLeft > 0 && (nrTilesLeft < 70 || mLogic.boardOnlyWhite(mBoardArray)) && mSolved == false && !mArcadeMode) {
                mDialogMoreTiles.start(mLM.mStrMoreBlocks1, mLM.mStrMoreBlocks2, mLM.mStrMoreBlocks3);
            }
        }


        // Slides the booster dialog toward vertical centre by a third of the gap per frame. On a
        // 1920 px screen with a 1152 px dialog the target is 384, so a start at 1728 moves to
        // 1280, then 982. Alpha rises 10 per frame up to 160.
        if(mDialogBooster.mY > (mCanvasHeight - mDialogBooster.mHeight)/2) {
            mDialogBooster.mY -= (mDialogBooster.mY - (mCanvasHeight - mDialogBooster.mHeight)/2)/3;
            mDialogBooster.mAlpha += 10;
            if (mDialogBooster.mAlpha > 160) {
                mDialogBooster.mAlpha = 160;
            }
        }

        // While the rocket animation runs, every second frame spawns a particle at the dialog's
        // lower edge, unless lagging.
        if(mDialogRocket.mFrame > 0) {
            mDialogRocket.mFrame++;
            if (mFrameCounter % 2 == 0 && ! mLagging) {
                spawnSprite(SPRITEPARTICLE, Sprite.TYPE_SLOW, (int) (mCanvasWidth * 0.5f), mDialogRocket.mY + mDialogRocket.mHeight, ((RNG.nextInt(12) - 5) * mTileWidth) * 0.05f, -(RNG.nextInt(8) / 10f), 0, -(RNG.nextInt(8) / 25f), 0, 0, 0, RNG.nextInt(30) + 10);
            }
        }
        // The dialog closes after mNrFrames, set to 200 by initDialogs.
        if (mDialogRocket.mFrame > mDialogRocket.mNrFrames) {
            mDialogRocket.dismiss();
        }

        // Frame 60 of the rocket animation grants the booster: three extra moves through mPar, a
        // charge of mDiamondsPerBooster diamonds and a report to the server. The frame only
        // increases, so this happens once per launch.
        if(mDialogRocket.mFrame == 60) {
            mDialogMessage.showMessage("You now have three more moves!");
            mSingleton.sendBoosterToServer("boostermoremoves");
            mSingleton.getUser().deltaDiamonds(0  - mSingleton.mDiamondsPerBooster);
            mBoard.mPar += 3;

            spawnStarCircle((int)(mCanvasWidth * 0.5f), mDialogRocket.mY + mDialogRocket.mHeight, true);
            for(int p = 0; p < 5; p++) {
                spawnSprite(99, Sprite.TYPE_NORMAL, (int) (mCanvasWidth * 0.5f), mDialogRocket.mY + mDialogRocket.mHeight, ((RNG.nextInt(20) - 10) * mTileWidth) * 0.05f, -mTileWidth * 0.5f, 0, (mTileHeight * 0.015f) + (RNG.nextInt(20) * mTileWidth * 0.002f), 0, 0, 0, 0);
            }
        }


        // Runs every frame even when the undo dialog is inactive, so callers only reset mY and
        // mAlpha when opening it. Each frame closes 80% of the remaining gap, so 1000 px becomes
        // 200, then 40.
        mDialogUndo.mAlpha +=10;
        if (mDialogUndo.mAlpha > 120) {
            mDialogUndo.mAlpha = 120;
        }
        int targetDialogY = (int) (mCanvasHeight * 0.5f - mBM.mDialogBoosterBitmap.getHeight()*0.5f);
        if(mDialogUndo.mY > targetDialogY) {
            mDialogUndo.mY -= (mDialogUndo.mY - targetDialogY) * 0.8f;
        }
    }

    /**
     * Second half of the per-frame update, called at the end of update's running block. It is
     * protected, so a subclass can override it.
     */
    protected void doMoreUpdates() {
        updateHintPixels();

        // Logs the measured rate to the server once, at frame 50, using the same conversion as the
        // mFast check.
        if(mFrameCounter == 50) {
            String str = "FPS: " + (Math.round(fps*10000)/10.0f);
            mSingleton.logToServer(str);
        }

        // Both slide-in offsets lose 20% per frame, so 360 px becomes 288, 230 and so on, easing
        // the intro and the board into place.
        if(mFrameCounter > 2) {
            dialogAddY *= 0.8f;
        }
        if(mFrameCounter > 10) {
            boardYanimationMargin *= 0.8f;
        }

        // Spawns exactly the requested number of diamonds. For spawnDiamonds(3), the counter goes
        // 1, 2, 3, 4 on successive fourth frames, spawning at each step, and is reset when it
        // equals 3 + 1.
        if (diamondSpawnCounter > 0 && mFrameCounter % 4 == 0) {
            diamondSpawnCounter++;
            spawnSprite(99, Sprite.TYPE_DIAMOND, (int) (mCanvasWidth * 0.5), (int) (mCanvasHeight * 1), (mTileWidth*5) * 0.05f, -mTileWidth * 0.5f, 0, mTileHeight * 0.015f, 0, 0, 0, 0);
        }
        if (diamondSpawnCounter == diamondSpawnLimit+1) {
            diamondSpawnCounter = 0;
        }


        // Counts frames while a delayed video start is pending and gives up after 1000 frames, 20
        // seconds at 50 frames per second.
        if (mStartRewardVideo > 0) {
            mStartRewardVideo++;
            if (mStartRewardVideo > 1000) {
                mStartRewardVideo = 0;
            }
        }

    }

    /**
     * Runs every 40th frame. It picks random cells until it hits a non-empty one, flood-fills that
     * cell's group, and keeps the group as the hint if it is at least as large as the current one.
     */
    private void updateHintPixels() {
        if (mFrameCounter % 40 != 0) {
            return;
        }

        mNrAffectedHintPixels = 0;
        // A fresh matches grid for each attempt. Because replacement needs a group at least as
        // large as mCurrentHintPixels, the hint tends toward the largest group sampled since the
        // last removal reset that count.
        boolean[][] matches = new boolean[mBoard.getWidth()][mBoard.getHeight()];
        mBoardArray = mBoard.getBoardArray();

        int counter = 0;

        // up to 10 random tries to find a tile to start the hint from
        while (true) {
            int randX = RNG.nextInt(mBoard.getWidth());
            int randY = RNG.nextInt(mBoard.getHeight());

            // An empty cell costs one of ten tries. After ten misses the method gives up until the
            // next 40-frame slot.
            if (mBoardArray[randX][randY] > 0) {
                floodHint(matches, randX, randY, mBoardArray[randX][randY], 0);
                if (mNrAffectedHintPixels >= mCurrentHintPixels) {
                    for (int i = 0; i < mBoard.getWidth(); i++) {
                        for (int j = 0; j < mBoard.getHeight(); j++) {
                            mHintPixels[i][j] = matches[i][j];
                        }
                    }
                    mCurrentHintPixels = mNrAffectedHintPixels;
                }
                return;
            }

            counter++;
            if (counter == 10) {
                return;
            }
        }
    }


    /**
     * Derives the whole layout from the surface size. For a 1080 × 1920 screen and a board 9 tiles
     * wide and 12 high: no margin, 120 px tiles, board height 1467, bottom bar 192, so the board's
     * top is at y 261.
     */
    public void setSurfaceSize(int width, int height) {

        Log.v("", "setSurfaceSize");

        mCanvasWidth = width;
        mCanvasHeight = height;

        mBoardMargin = 0;

        // Screens no taller than 1.37 × their width count as square. 1920 / 1080 = 1.78 is not
        // square; 2048 / 1536 = 1.33 is, and gets a 92 px side margin.
        mGui.squareScreen = ((float)mCanvasHeight/mCanvasWidth) <= 1.37;

        if(mGui.squareScreen) {

            mBoardMargin = (int) (mCanvasWidth * 0.06f);
        }


        mBoardWidth = mCanvasWidth-(mBoardMargin*2);
        // Integer division, so any leftover pixels from mBoardWidth % columns stay unused at the
        // right.
        mTileWidth = mBoardWidth / mBoard.getWidth();
        mTileHeight = (mBoardWidth / mBoard.getWidth()) * 1;
        // Adds 23% of a tile under the last row, for example int(27.6) = 27 px with 120 px tiles.
        mBoardHeight = ((mTileHeight * mBoard.getHeight()) + (int)(mTileHeight*0.23));
        mTopInterfaceHeight = (int) (mCanvasHeight*0.20f);

        mBottomInterfaceHeight = (int) (mCanvasHeight*0.10f);
        if(mGui.squareScreen) {
            mBottomInterfaceHeight = (int) (mCanvasHeight*0.11f);
        }

        mBoardX = 0;
        // Bottom-aligns the board just above the bottom bar. In arcade mode a one-tile gap takes
        // the bar's place.
        mBoardY = mCanvasHeight - mBottomInterfaceHeight - mBoardHeight;
        if(mArcadeMode) {
            mBoardY = mCanvasHeight - mBoardHeight - mTileHeight;
        }

        mDialogIntro.mWidth = mCanvasWidth;
        mDialogOutro.mWidth = mCanvasWidth;
        mDialogBooster.mWidth = mCanvasWidth;
        mDialogUndo.mWidth = mCanvasWidth;
        mDialogRestart.mWidth = mCanvasWidth;

        mDialogOutro.mHeight = 0;

        mDialogRestart.mHeight = (int)(mBoardHeight*0.6f);
        mDialogMessage.mHeight = (int)(mBoardHeight*0.2f);
        mDialogBooster.mHeight = (int)(mCanvasHeight*0.60f);
        mDialogUndo.mHeight = (int)(mCanvasHeight*0.44f);
        if(mGui.squareScreen) {
            mDialogBooster.mHeight = (int)(mCanvasHeight*0.84f);
        }


        mDialogMessage.mFrame = mDialogMessage.mNrFrames;

        mDialogIntro.mX = 0;
        mDialogOutro.mX = 0;
        mDialogBooster.mX = 0;
        mDialogUndo.mX = 0;
        mDialogRestart.mY = (mBoardHeight - mDialogRestart.mHeight)/2 + mBoardY;

        mDialogOutro.mY = mCanvasHeight/2;

        mDialogBooster.mY = mBoardHeight + mBoardY;
        mDialogUndo.mY = mBoardHeight + mBoardY;


        // The initial placeholder width of 1 skips bitmap scaling until a real surface size
        // arrives.
        if(mCanvasWidth > 1) {
            mSingleton.surfaceWidth = width;
            mBM.initialize();
            // The first argument is one sixteenth of the board width, for example 67 px on a 1080
            // px board.
            mBM.scaleBitmaps(mBoardWidth / 16, mBoardWidth, mBoardHeight, mDialogMessage, mBottomInterfaceHeight, mCanvasWidth);
            Log.v("", "setSurfaceSize mCanvasWidth " + width);
        }

        if(mBM.mDialogTutBitmap != null) {
            mDialogTutorial.mHeight = mBM.mDialogTutBitmap.getHeight();
        }

        if(mBM.mDialogBoosterBitmap != null) {
            mDialogUndo.mHeight = mBM.mDialogBoosterBitmap.getHeight();
        }

        mDialogTutorial.mY = (int) (mBoardHeight * 0.7f) + mBoardY - mDialogTutorial.mHeight;


        mBoard.setCanvasHeight(mCanvasHeight);

    mSingleton.previousBoardWidth = mBoard.getWidth();

        mGui.setSurfaceSize(width, height, mBoardHeight, mBoardMargin, mBoardY);

        if(mBM.mDialogBgBitmap != null) {
            mDialogIntro.mHeight = mBM.mDialogBgBitmap.getHeight();
        }
        mDialogIntro.mY = mCanvasHeight/2 - mDialogIntro.mHeight/2;

        // Runs after the tile size is known, so initTiles computes canvas positions at the new
        // scale.
        initTiles();

        // Starts the slide-in offsets: three tiles for the intro text and the full distance from
        // the board's top to the screen bottom for the board. doMoreUpdates then shrinks both.
        dialogAddY = mTileWidth * 3;
        boardYanimationMargin = mCanvasHeight - mBoardY;

        // Needs the tile bitmaps already scaled by mBM.scaleBitmaps above, so it must stay last.
        mTileRatio =( (float)mBM.mTileDarkblueBitmap.getHeight() / (float)mBM.mTileDarkblueBitmap.getWidth());
    }

    /**
     * Installs the level to play and applies per-level rules. The game state reset happens
     * separately in initGame and initDialogs.
     */
    public void setLevelBoard(Board board) {
        mBoard = board;
        // The clone is kept for restartLevel, so moves on mBoard cannot change the restart copy.
        mStartBoard = mBoard.clone();
        mLevelWidth = mBoard.getWidth();
        mLevelHeight = mBoard.getHeight();

        mGui.setLevelName(mBoard.getLevelName(), mBoard.getLevelNr(), mBoard.getTheme());

        mLogic.setLevelSize(mLevelWidth, mLevelHeight);
        mHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];

        if(mBoard.getType().equals("customlevel")) {
            showedMovesLimitDialog = true;
            showedSingleColorDialog = true;
        }

        // Counts the last fetched mBoardArray; this method does not refresh it from the new board.
        nrTilesLeft = nrTilesLeft();

        if(mBoard.mPackId == 19 || mBoard.mPackId == 15) {
            allowSingleBlocks = true;
        }

        // Level number 9999 marks arcade mode, which skips solvability checks, tutorial dialogs
        // and finishing on a cleared board.
        if(mBoard.getLevelNr() == 9999) {
            mArcadeMode = true;
        }

        // Level 1 opens the welcome text in the "more tiles" dialog and skips the intro.
        if(mBoard.getLevelNr() == 1) {
            mDialogIntro.dismiss();
            mDialogMoreTiles.start(mLM.mStrWelcome, mLM.mStrMoreBlocks2, mLM.mStrMoreBlocks3);
        }
    }


    /**
     * Resets the per-attempt state. Only the constructor calls it here; restartLevel resets its
     * own subset.
     */
    public void initGame() {
        initSprites();

        mNrTaps = 0;
        mScore = 0;
        mDisplayScore = 0;
        mTimeBonus = 0;
        mSolved = false;
        mTapToFinish = false;
        mBiggestSurface = 0;

        initDialogs();

        // Starting at NRHIGHLIGHTFRAMES means no tap is pending, so board taps are accepted at
        // once.
        mHighlightFrameCounter = NRHIGHLIGHTFRAMES;


        startTime = SystemClock.elapsedRealtime();

        if(mSingleton.getSoundManager().mSoundEnabled == true) {
            mSM.playMusic(TPSoundManager.SndMusic1);
        }

    }


    /**
     * The intro's 10000 frames keep it up until a tap, or until update dismisses it at frame 700.
     * The restart and "more tiles" dialogs start at their last frame, which leaves them idle until
     * started.
     */
    public void initDialogs() {
        mDialogIntro.mNrFrames = 10000;
        mDialogOutro.mNrFrames = 300;
        mDialogOutro.mFrame = 0;
        mDialogOutro.mActive = false;

        // The message dialog is armed only when the level has a message; otherwise it keeps its
        // earlier settings.
        if (!mBoard.getMessage().equals("")) {
            mDialogMessage.setMessage(mBoard.getMessage());
            mDialogMessage.mNrFrames = 180;
            mDialogMessage.mActive = false;
        }

        mDialogBooster.mActive = false;
        mDialogUndo.mActive = false;

        mDialogRestart.mNrFrames = 120;
        mDialogRestart.mFrame = 120;
        mDialogMoreTiles.mNrFrames = 300;
        mDialogMoreTiles.mFrame = 300;
        mDialogRocket.mNrFrames = 200;
        mDialogRocket.mActive = false;
    }

    /**
     * Replaces all 532 sprites with new inactive ones, which cancels every running effect.
     * shiftLeft, shiftRight, undo and restartLevel call it after rearranging tiles. Score popups
     * are recreated too, hidden with counter 1000.
     */
    public void initSprites() {
        int i;
        for (i = 0; i < MAX_SPRITES; i++) {
            mSprites[i] = new Sprite(0, 0, 0 );
            mSprites[i].mActive = false;
        }

        for (i = 0; i < 10 ; i++) {
            scores[i] = new Score();
            scores[i].counter = 1000;
        }
    }

    /**
     * Places every tile at its grid position for the current tile size and recounts the tiles
     * left.
     */
    public void initTiles() {
        mBoard.initTileCanvasPositions(mTileWidth, mTileHeight, mBoardX, mBoardY);
        nrTilesLeft = nrTilesLeft();
    }

    /**
     * Despite its name, plays outro effects keyed to exact outro frames. The star rule: within par
     * with at least the three-star score gives 3 stars, within par otherwise gives 2, over par
     * gives 1.
     */
    private void doSounds() {
        int nrStars;
        if (mNrTaps <= mBoard.getPar()) {
            if (mScore >= mBoard.getThreeStarScore()) {
                nrStars = 3;
            } else {
                nrStars = 2;
            }
        } else {
            nrStars = 1;
        }

        if(!mArcadeMode) {
            if (mDialogOutro.mFrame == 70) {
                spawnStarCircle((int) (mCanvasWidth * 0.25f), (int) (mCanvasHeight * 0.4f), true);
            }
            if (nrStars >= 2 && mDialogOutro.mFrame == 90) {
                spawnStarCircle((int) (mCanvasWidth * 0.5f), (int) (mCanvasHeight * 0.35f), true);
            }
            if (nrStars >= 3 && mDialogOutro.mFrame == 118) {
                spawnStarCircle((int) (mCanvasWidth * 0.75f), (int) (mCanvasHeight * 0.4f), true);
                // At frame 118, a three-star result credits mDiamondsPerLevel diamonds to the user
                // and starts that many diamond sprites.
                mSingleton.getUser().deltaDiamonds(mSingleton.mDiamondsPerLevel);
                spawnDiamonds(mSingleton.mDiamondsPerLevel);
            }


            // The 10000 popup only shows the best-solution bonus that finishLevel has already
            // added; addScore does not change mScore.
            if (mNrTaps <= mBoard.getBestSolution() && mScore > 0 && mDialogOutro.mFrame == 120) {
                if (mFast) {
                    spawnStarCircle((int) (mCanvasWidth * 0.5f), (int) (mCanvasHeight * 0.25f), true);
                }

                mSM.playSound(TPSoundManager.SndDop);
                addScore(10000, mCanvasWidth / 2, (int) (mCanvasHeight * 0.15));
                mBombFlashPaint.setARGB(140, 255, 246, 220);
                mBombFlashOpacity = 140;
            }
        }
    }

    OvershootInterpolator mOvershootInterpolator;


    /**
     * Draws one frame, back to front: background, arcade backdrop, sprites, tiles, bomb overlay,
     * message, flashes, HUD, dialogs, tap ripple, outro, intro, score popups, bomb and rocket.
     */
    protected void render(Canvas canvas) {
        try {
            mGui.drawBackground(canvas, mConstLagging, mFast, mArcadeMode == false);

            mPaintInterface.setARGB(255, 0, 0, 0);
            // The arcade backdrop fades in with alpha 100 + 5 per frame, reaching its cap of 220
            // at frame 24.
            if(mArcadeMode && !mSolved) {

                mPaintInterface.setARGB(mGui.clamp(100 + (mFrameCounter * 5), 0, 220), 20, 20, 20);
                int margin = 0;
                canvas.drawRoundRect(margin, mBoardY, mCanvasWidth - margin, mCanvasHeight, mTileWidth * 0.1f, mTileWidth * 0.1f, mPaintInterface);
            }

            // Ordinary sprites are drawn before the tiles, so they appear behind the board.
            drawSprites(canvas, mSprites);

            drawTiles(canvas);


            // Bomb mode dims the screen and draws the instruction twice: a 7 px dark stroke, then
            // a white fill on top for contrast.
            if (mClickMode == CLICKMODE_BOMB && !mBombing) {
                mPaintInterface.setARGB(140, 0, 0, 0);
                canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);

                mPaintInterface.setTextSize(mTopInterfaceHeight * 0.22f);
                mPaintInterface.setTextAlign(Paint.Align.CENTER);
                mPaintInterface.setARGB(255, 24, 24, 24);
                mPaintInterface.setStyle(Paint.Style.STROKE);
                mPaintInterface.setStrokeWidth(7);
                canvas.drawText(mLM.mStrBomb1, mCanvasWidth * 0.5f, mCanvasHeight * 0.482f, mPaintInterface);
                canvas.drawText(mLM.mStrBomb2, mCanvasWidth * 0.5f, mCanvasHeight * 0.542f, mPaintInterface);
                mPaintInterface.setStyle(Paint.Style.FILL);
                mPaintInterface.setARGB(255, 255, 255, 255);
                canvas.drawText(mLM.mStrBomb1, mCanvasWidth * 0.5f, mCanvasHeight * 0.482f, mPaintInterface);
                canvas.drawText(mLM.mStrBomb2, mCanvasWidth * 0.5f, mCanvasHeight * 0.542f, mPaintInterface);

                mGui.drawTutorialHand(canvas);
                float boosterPosX = mCanvasWidth * 0.8f;
                float boosterPosY = mCanvasWidth * 0.2f;
                // Picks the second 110 px cell of the booster icon sheet.
                rectSpriteSrc.set(110 * 1, 0, 110 * 2, 110);
                rectSpriteDest.set((int) boosterPosX, (int) boosterPosY, (int) (boosterPosX + mBoardWidth * 0.13), (int) (boosterPosY + mBoardWidth * 0.13f));
                canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
            }

            if (mDialogMessage != null) {
                drawMessageDialog(canvas);
            }

            // The flash fades by 5 per rendered frame, so 255 lasts 51 rendered frames.
            if (mMoreMovesFlashOpacity > 0) {
                mMoreMovesFlashOpacity -= 5;
                mBombFlashPaint.setAlpha(mMoreMovesFlashOpacity);
                canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mBombFlashPaint);
            }

            // Recomputed every frame until the level is solved. finishLevel then clamps it and
            // credits it, and the outro shows that value.
            if (!mSolved) mTimeBonus = (int) ((80000 - (SystemClock.elapsedRealtime() - startTime)) / 5);

            if (!mArcadeMode) {
                mGui.drawText(canvas, mLastTapAgo, mSM.mSoundEnabled, mArcadeMode == false);
            }

            if (mDialogBooster.mActive) {
                drawBoosterDialog(canvas);
            }

            if (mDialogUndo.mActive) {
                mGui.drawUndoDialog(canvas, mDialogUndo);
            }

            mGui.drawRestartDialog(canvas, mDialogRestart);
            mGui.drawMoreTilesDialog(canvas, mDialogMoreTiles);

            // The ripple grows by 0.16 tile per frame on each side while its alpha is clamped to
            // at most 200. With 120 px tiles, at frame 10 it extends 192 px and alpha is still
            // 200; at frame 16 alpha is 100.
            if (mLastTapAgo < 20) {
                float lastTapSpriteSize = mLastTapAgo * mTileWidth * 0.16f;
                int alpha = mGui.clamp((20 - mLastTapAgo) * 25, 0, 200);
                mPaintSprites.setAlpha(alpha);

                rectSpriteSrc.set(0, 0, mBM.mTouchBitmap.getWidth() - 1, mBM.mTouchBitmap.getHeight() - 1);
                rectSpriteDest.set((int) (mLastTapX - lastTapSpriteSize), (int) (mLastTapY - lastTapSpriteSize), (int) (mLastTapX + mTileWidth * 0.3f + lastTapSpriteSize), (int) (mLastTapY + mTileWidth * 0.3f + lastTapSpriteSize));
                canvas.drawBitmap(mBM.mTouchBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                mPaintSprites.setAlpha(255);
            }

            if (mBombFlashOpacity > 0) {
                mBombFlashOpacity -= 5;
                mBombFlashPaint.setAlpha(mBombFlashOpacity);
                canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mBombFlashPaint);
            }

            // Drawn after the HUD and flashes so the outro covers them.
            renderOutroDialog(canvas);

            // On level 1 the tutorial replaces the intro until two taps have been counted, and the
            // intro is dismissed each frame in the meantime.
            if (mBoard.getLevelNr() == 1 && mNrTaps < 2) {
                mGui.drawTutorialDialog(canvas, mDialogTutorial);
                mDialogIntro.dismiss();
            } else {
                drawIntroDialog(canvas);
            }

            for (int i = 0; i < 10; i++) {
                if (scores[i] != null && scores[i].counter < NRDISPLAYSCOREFRAMES) {
                    mGui.renderScore(canvas, scores[i].counter, NRDISPLAYSCOREFRAMES, scores[i].strScore, scores[i].x, scores[i].y);
                }
            }

            // The bomb rises by a tenth of the flash opacity as the flash fades, for example 16 px
            // at 160.
            if (mBombing) {
                int bombBitmapSize = mBM.mBoosterBomb.getWidth();
                canvas.drawBitmap(mBM.mBoosterBomb, mBoardWidth / 2 - bombBitmapSize / 2, mBoardWidth / 2 - bombBitmapSize / 2 + mBoardY - (int) (mBombFlashOpacity * 0.1), mBombFlashPaint);
            }
            if (mDialogRocket.mFrame > 0) {
                mGui.drawRocketDialog(canvas, mDialogRocket, RNG);
            }

            // Shown while a delayed rewarded video is pending. The text is drawn stroked, then
            // filled white.
            if (mStartRewardVideo > 0) {
                mPaintInterface.setTextSize(mTileHeight * 0.66f);
                mPaintInterface.setTypeface(mSingleton.getTypeface(4));
                mPaintInterface.setStyle(Paint.Style.STROKE);
                mPaintInterface.setARGB(255, 0,0,0);
                canvas.drawText("Loading Video..", mCanvasWidth * 0.5f, mCanvasHeight * 0.8f, mPaintInterface);

                mPaintInterface.setStyle(Paint.Style.FILL);
                mPaintInterface.setARGB(255, 255,255,255);
                canvas.drawText("Loading Video..", mCanvasWidth * 0.5f, mCanvasHeight * 0.8f, mPaintInterface);

            }

        } catch(Exception e) {
            // Any drawing exception is logged locally and to the server, and the hosting activity
            // is finished.
            Log.v("doDraw", e.toString() );
            Singleton.getInstance().logToServer("CRASH render 593" + e.toString());
            ((MainActivity)getContext()).finish();
        }
    }

    /**
     * Uses the same star rule as doSounds, so the effects and the drawn outro agree.
     */
    protected void renderOutroDialog(Canvas canvas) {
        int nrStars;
        if (mNrTaps <= mBoard.getPar()) {
            if (mScore >= mBoard.getThreeStarScore()) {
                nrStars = 3;
            } else {
                nrStars = 2;
            }

        } else {
            nrStars = 1;
        }

        mGui.drawOutroDialog(canvas, mDialogOutro, mBoard.getPar(), mTimeBonus, mDialogOutroFlyout, nrStars);
        // Additive sprites go between the outro panel and its stars, so star bursts glow over the
        // panel and under the star icons.
        drawPrioSprites(canvas, mSprites);

        mGui.drawOutroDialogStars(canvas, mDialogOutro, mBoard.getPar(), 3000, mBoard.getBestSolution(), nrStars);

    }

    /**
     * Shows a score popup only; mScore is unchanged. It overwrites the oldest slot, wrapping after
     * index 9.
     */
    private void addScore(int score, int x, int y) {
        scores[scoreIndex].x = x;
        scores[scoreIndex].y = y;
        scores[scoreIndex].setScore(score);
        scores[scoreIndex].counter = 0;
        scoreIndex++;
        if (scoreIndex > 9) {
            scoreIndex = 0;
        }
    }


    /**
     * Draws the booster chooser. Positions are in units of the bomb icon's width measured from
     * rectY, which lies 0.6 icon below the dialog's top.
     */
    private void drawBoosterDialog(Canvas canvas) {
        int margin = (int) (mTileWidth*0.5f);

        mLastTapPaint.setARGB(mDialogBooster.mAlpha, 0, 0, 0);
        canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mLastTapPaint);

        mPaintInterface.setARGB(200, 40, 42, 123);
        mPaintInterface.setStyle(Paint.Style.STROKE);
        // The dark outline is a tenth of a tile larger on every side, drawn stroked before the
        // fill.
        canvas.drawRoundRect(margin - (int)(mTileWidth * 0.1f), mDialogBooster.mY - (int)(mTileWidth * 0.1f), mCanvasWidth - (margin) + (int)(mTileWidth * 0.1f), mDialogBooster.mY + mDialogBooster.mHeight + (int)(mTileWidth * 0.1f), mCanvasWidth * 0.061f, mCanvasWidth * 0.061f, mPaintInterface);

        mPaintInterface.setStyle(Paint.Style.FILL);
        mPaintInterface.setARGB(255, 113, 162, 255);
        canvas.drawRoundRect(margin, mDialogBooster.mY, mCanvasWidth - (margin), mDialogBooster.mY + mDialogBooster.mHeight, mCanvasWidth * 0.06f, mCanvasWidth * 0.06f, mPaintInterface);

        float iconSize = mBM.mIconBoosterBombBitmap.getWidth();

        float sideMargin = iconSize * 0.8f;
        float rectY = iconSize * 0.6f + mDialogBooster.mY;
        float rectSizeDiffX = sideMargin * 0.5f;

        mPaintInterface.setARGB(255, 244, 250, 251);
        // The two rows span 1.0 to 2.3 and 2.42 to 3.72 icons below rectY. onTouch tests the same
        // spans measured from 0.40 icon below the dialog's top instead of 0.60, so the two must
        // change together.
        canvas.drawRoundRect(margin + rectSizeDiffX, rectY + iconSize * 1.0f, mCanvasWidth - (margin) - (rectSizeDiffX), rectY + iconSize * 2.3f, mCanvasWidth * 0.03f, mCanvasWidth * 0.03f, mPaintInterface);
        canvas.drawRoundRect(margin + rectSizeDiffX, rectY + iconSize * 2.42f, mCanvasWidth - (margin) - (rectSizeDiffX), rectY + iconSize * 3.72f, mCanvasWidth * 0.03f, mCanvasWidth * 0.03f, mPaintInterface);

        canvas.drawBitmap(mBM.mIconBoosterBombBitmap, sideMargin, rectY + iconSize * 1.15f, null);
        rectSpriteSrc.set(0, 0, 110, 110);
        float moreMovesIconY = rectY + iconSize * 2.57f;
        rectSpriteDest.set((int)sideMargin, (int)moreMovesIconY, (int)(sideMargin + mCanvasWidth * 0.14f), (int)(moreMovesIconY + mCanvasWidth * 0.14f));
        canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, null);

        mPaintInterface.setARGB(255, 255, 255, 255);
        mPaintInterface.setTypeface(mSingleton.getTypeface(4));
        mPaintInterface.setAntiAlias(true);
        float startTextX = sideMargin + iconSize * 1.2f;
        mPaintInterface.setTextAlign(Paint.Align.CENTER);

        mPaintInterface.setTextSize(iconSize * 0.65f);
        mPaintInterface.setLetterSpacing(-0.04f);
        mPaintInterface.setARGB(255, 0,0,0);
        // The title is drawn black 0.02 icon lower, then white, to give a drop shadow.
        canvas.drawText(mLM.mStrBoosters, mCanvasWidth * 0.5f, rectY + iconSize * 0.47f, mPaintInterface);
        mPaintInterface.setARGB(255, 255,255,255);
        mPaintInterface.setStyle(Paint.Style.FILL);
        canvas.drawText(mLM.mStrBoosters, mCanvasWidth * 0.5f, rectY + iconSize * 0.45f, mPaintInterface);

        mPaintInterface.setTextAlign(Paint.Align.LEFT);
        mPaintInterface.setTextSize(0.36f * iconSize);
        mPaintInterface.setTypeface(mSingleton.getTypeface(4));
        mPaintInterface.setARGB(255, 30, 30, 30);
        canvas.drawText("SKIP LEVEL", startTextX, rectY + iconSize * 1.6f, mPaintInterface);
        canvas.drawText("MORE MOVES", startTextX, rectY + iconSize * 3.0f, mPaintInterface);
        mPaintInterface.setTextSize(0.25f * iconSize);
        mPaintInterface.setTextSize(0.25f * iconSize);
        mPaintInterface.setTypeface(mSingleton.getTypeface(2));
        canvas.drawText("Skip the level with a bomb.", startTextX, rectY + iconSize * 2.0f, mPaintInterface);
        canvas.drawText("Get 3 more moves.", startTextX, rectY + iconSize * 3.4f, mPaintInterface);


        // The video button appears only once a reward video has loaded; until then a loading
        // string takes its place.
        if (mRewardVideoLoaded) {
            canvas.drawBitmap(mBM.mBoosterVideoBitmap, mCanvasWidth / 2 - mBM.mBoosterVideoBitmap.getWidth() / 2, rectY + iconSize * 4.0f, null);
        } else {
            mPaintInterface.setTextAlign(Paint.Align.CENTER);
            mPaintInterface.setARGB(255, 255, 255, 255);

            canvas.drawText(mLM.mStrLoading, mCanvasWidth/2, rectY + iconSize * 4.5f, mPaintInterface);
        }
    }

    /**
     * Vertical offset of the intro content. setSurfaceSize starts it at three tiles, doMoreUpdates
     * shrinks it, and the flyout below pushes it upward.
     */
    float dialogAddY = 0;
    /**
     * Draws the intro card: a dimmed background, the level name, and either the level's load
     * message or the solve-within-par text.
     */
    private void drawIntroDialog(Canvas canvas) {
        float margin = mCanvasWidth*0.025f;
        // The step grows with the flyout frame: 96, 192, 288 px with 120 px tiles. doMoreUpdates
        // also scales the offset by 0.8 each frame, so the card accelerates off the top.
        dialogAddY -= mDialogIntroFlyout * mTileWidth * 0.8f;
        int bg;

        if (mDialogIntro.mFrame < mDialogIntro.mNrFrames) {
            // The dimming fades from 255 toward its floor of 140, for example 155 at frame 30.
            // During the flyout it loses 25 per frame, so flyout frame 3 gives 65.
            bg = 255 - ((mFrameCounter - 5)*4);
            bg = mGui.clamp(bg, 140, 255);
            bg = mGui.clamp(bg - mDialogIntroFlyout*25, 0, 255);
            if (bg > 0) {
                mPaintInterface.setARGB(bg, 0, 0, 0);
                canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);
            }

            // Text alpha reaches full at frame 25: frame 20 gives 180, frame 25 gives 270, clamped
            // to 255.
            int alpha = (mFrameCounter-10)*18;
            alpha = mGui.clamp(alpha, 0, 255);
            mPaintInterface.setAlpha(alpha);
            mPaintInterface.setARGB(alpha, 20, 20, 20);
            mPaintInterface.setAntiAlias(true);
            mPaintInterface.setTextAlign(Paint.Align.CENTER);
            int centerTextX = mDialogIntro.mWidth/2;
            float level1TextY = mDialogIntro.mY + mDialogIntro.mHeight*0.48f + dialogAddY;


            canvas.drawBitmap(mBM.mDialogBgBitmap, margin, mDialogIntro.mY + dialogAddY, mPaintInterface);
            mPaintInterface.setTypeface(mSingleton.getTypeface(2));
            mPaintInterface.setTextSize(mCanvasWidth * 0.045f);

                mPaintInterface.setTypeface(mSingleton.getTypeface(4));

                mPaintInterface.setLetterSpacing(-0.04f);
                float levelNameTextSize = mCanvasWidth * 0.09f;
                // Names longer than 13 characters use 0.08 of the width instead of 0.09.
                if(mBoard.getLevelName().length() > 13) {
                    levelNameTextSize = mCanvasWidth * 0.08f;
                }
                mPaintInterface.setTextSize(levelNameTextSize);
                float nameTextY = mDialogIntro.mY + mDialogIntro.mHeight * 0.30f + dialogAddY;
                canvas.drawText(mBoard.getLevelName(), centerTextX, nameTextY, mPaintInterface);

                mPaintInterface.setStrokeWidth(2);
                mPaintInterface.setARGB(alpha, 50, 50, 50);
                float levelDescTextSize = mCanvasWidth * 0.055f;
                if(mBoard.getLoadMessage().length() > 33) {
                    levelDescTextSize = mCanvasWidth * 0.053f;
                }
                mPaintInterface.setTextSize(levelDescTextSize);
                mPaintInterface.setTypeface(mSingleton.getTypeface(2));
                mPaintInterface.setLetterSpacing(-0.03f);
                if(mBoard.hasLoadMessage()) {
                    // Messages longer than 23 characters break at the first space at or after
                    // index 22. If that space is at 25, the first line is characters 0 to 24 and
                    // the second starts with the space. With no such space, one line is drawn.
                    if (mBoard.getLoadMessage().length() > 23) {
                        int breakPoint = mBoard.getLoadMessage().indexOf(" ", 22);
                        if (breakPoint > 0) {
                            msg1 = mBoard.getLoadMessage().substring(0, breakPoint);
                            msg2 = mBoard.getLoadMessage().substring(breakPoint);
                            canvas.drawText(msg1, centerTextX, level1TextY, mPaintInterface);
                            canvas.drawText(msg2, centerTextX, level1TextY + levelDescTextSize * 1.3f, mPaintInterface);
                        } else {
                            canvas.drawText(mBoard.getLoadMessage(), centerTextX, level1TextY, mPaintInterface);
                        }
                    } else {
                        canvas.drawText(mBoard.getLoadMessage(), centerTextX, level1TextY, mPaintInterface);
                    }
                } else {
                    float levelDescTextSize2 = mCanvasWidth * 0.056f;
                    mPaintInterface.setTextSize(levelDescTextSize2);
                    canvas.drawText(mLM.getStrSolveThisLevel1(mBoard.getPar()), centerTextX, level1TextY, mPaintInterface);
                    canvas.drawText(mLM.mStrSolveThisLevel2, centerTextX, level1TextY + levelDescTextSize2*1.25f, mPaintInterface);
                }

                mPaintInterface.setLetterSpacing(0.00f);
                // blinking booster icon on levels that allow single blocks
                if (allowSingleBlocks && (mFrameCounter % 16 > 8 || mFrameCounter > 56)) {
                    float rectX = mDialogIntro.mWidth*0.82f;
                    float rectY = mDialogIntro.mY + mDialogIntro.mHeight*0.415f + dialogAddY;
                    rectSpriteSrc.set(0, 110, 110, 220);
                    rectSpriteDest.set((int)rectX, (int)rectY, (int)(rectX + mBoardWidth * 0.13), (int)(rectY + mBoardWidth * 0.13f));
                    canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

                }
        }

        mPaintInterface.setAlpha(255);
    }


    /**
     * Cycles 160 to 300 in update.
     */
    private int tileAnimationCounter;

    /**
     * Draws the hint message bar under the board. It slides up during the first 10% of its frames,
     * holds until 95%, then slides back down.
     */
    private void drawMessageDialog(Canvas canvas) {
        if (!mDialogMessage.mActive) {
            return;
        }

        if(mDialogMessage.mFrame >= mDialogMessage.mNrFrames) {
            return;
        }

        // With 180 frames: frames 0 to 17 rise, 18 to 170 hold, and 171 to 179 fall. The fall
        // scales progress by 10 over 5%, so it reaches only 0.44 on the last frame drawn.
        float frameProgress = (float)mDialogMessage.mFrame / (float)mDialogMessage.mNrFrames;

        float addY = 0;

        if(frameProgress >= 0 && frameProgress < 0.10) {
            float scaledProgess = frameProgress * 10f;
            addY = mDialogMessage.mHeight * mOvershootInterpolator.getInterpolation(scaledProgess);
        } else if (frameProgress >= 0.10 && frameProgress < 0.95) {
            addY = mDialogMessage.mHeight;
        } else if (frameProgress >= 0.95) {
            float scaledProgess = (frameProgress - 0.95f) * 10f;
             addY = ( mDialogMessage.mHeight * (1 - mOvershootInterpolator.getInterpolation(scaledProgess)));
        }

        // Anchored to the board's bottom edge each frame; addY lifts the bar from there.
        mDialogMessage.mY = mBoardY + mBoardHeight;

        mPaintDialog.setARGB(200, 0, 0, 0);

        float cornerRadii = mCanvasWidth * 0.01f;
        int borderMargin = 0;

        canvas.drawRoundRect(mBoardX + borderMargin, mDialogMessage.mY - addY, mCanvasWidth - borderMargin, mCanvasHeight, cornerRadii, cornerRadii, mPaintDialog);


        float textSize = mDialogMessage.mHeight * 0.22f;
        mPaintInterface.setARGB(255, 255, 255, 255);
        mPaintInterface.setTextSize(textSize);
        mPaintInterface.setTypeface(mTfEd);
        mPaintInterface.setAntiAlias(true);
        mPaintInterface.setTextAlign(Paint.Align.CENTER);

        int iconMargin = mBM.mIconHintBitmap.getWidth();
        // Text is centred in the width left of the hint icon: two icon widths plus half of the
        // remaining board width.
        float centeringXmove = (iconMargin * 2 + (mBoardWidth-iconMargin*2)/2);
        float textY = mDialogMessage.mY - addY + mDialogMessage.mHeight * 0.60f;
        if(mDialogMessage.mMessage.length() > 31) {
            int breakPoint = mDialogMessage.mMessage.indexOf(" ", 30);
            if (breakPoint > 0) {
                msg1 = mDialogMessage.mMessage.substring(0, breakPoint);
                msg2 = mDialogMessage.mMessage.substring(breakPoint);
                canvas.drawText(msg1, centeringXmove, textY-textSize*0.6f, mPaintInterface);
                canvas.drawText(msg2, centeringXmove, textY+textSize*0.6f, mPaintInterface);
            } else {
                canvas.drawText(mDialogMessage.mMessage, centeringXmove, textY, mPaintInterface);
            }

        } else {
            canvas.drawText(mDialogMessage.mMessage, centeringXmove, textY, mPaintInterface);
        }


        canvas.drawBitmap(mBM.mIconHintBitmap, iconMargin, mDialogMessage.mY - addY + mDialogMessage.mHeight * 0.3f, null);

    }

    /**
     * Reused across frames to hold the two halves of a split line.
     */
    private String msg1 = new String();
    private String msg2 = new String();


    /**
     * Draws every tile with its per-frame offsets: restart slide, sway or shake, jiggle, shift and
     * the board slide-in. It adds shadows and hint highlights, and spawns particles from falling
     * bonus tiles.
     */
    private void drawTiles(Canvas canvas) {

        int restartAddX = 0;

        // After frame 40 of the restart dialog, the offset is 2 × board width − (board width / 40)
        // × frame. With a 1000 px board, frame 41 gives 975 and frame 80 gives 0; later frames are
        // clamped to 0. It is added to the tiles' y.
        if(mDialogRestart.mFrame > mDialogRestart.mNrFrames/3 && mDialogRestart.isActive()) {
            restartAddX = (int)(mBoardWidth - (mBoardWidth/ (mDialogRestart.mNrFrames/3)) * mDialogRestart.mFrame) + mBoardWidth;
            if (restartAddX < 0) {
                restartAddX = 0;
            }
        }

        // Arcade level 9999 skips the board slide-in.
        if(mBoard.getLevelNr() == 9999) {
            boardYanimationMargin = 0;
        }


        int addX = 0;
        int jiggleY = 0;
        Tile currTile;
        // Rows are drawn bottom-up, so each upper tile is drawn over the one below it.
        for (int y = mBoard.getHeight()-1; y >= 0; y--) {
            for (int x = 0; x < mBoard.getWidth(); x++) {
                currTile = mBoard.getTileAt(x, y);
                addX = 0;

                if(shakeBlocks) {
                    // The continuous sway is stronger on higher rows, since its amplitude scales
                    // with 12 − y.
                    addX = (int)(Math.sin((mFrameCounter/2 +(y*14))) * mTileWidth*(12-y) * 0.008f);
                }

                if(shakeBlocksCounter > 0) {
                    // With 120 px tiles the sine term truncates to at most 4 px, which is then
                    // multiplied by the counter: up to 56 px at 14, decaying to 0.
                    addX = (int)(Math.sin((shakeBlocksCounter*2)) * mTileWidth*0.04f) * shakeBlocksCounter;
                }



                if (currTile != null) {
                    // Bounce height from the tile's mJiggle: with 120 px tiles and mJiggle 5 it is
                    // |sin(1) × 5 × 13.2| ≈ 55 px. It is 0 at mJiggle 10.
                    jiggleY = Math.abs((int)(Math.sin(currTile.mJiggle*0.2f) * (10-currTile.mJiggle) * mTileHeight * 0.11f));
                    int tileX = currTile.getCanvasPositionX()+mBoardMargin+addX;
                    int tileY = (int)(currTile.getCanvasPositionY() - jiggleY + (restartAddX + boardYanimationMargin));
                    if (shiftY > 0) {
                        tileY += shiftY;
                    }

                    // A shadow goes above any tile whose upper neighbour is empty, except in row
                    // 0, arcade mode and type 59.
                    if(!mArcadeMode && y != 0 && mBoard.getTileAt(x, y-1) == null && currTile.getType() != 59) {
                        canvas.drawBitmap(mBM.mShadowBitmap, tileX, tileY - mTileHeight*0.2f, mPaintSprites);
                    }

                    mGui.drawTile(canvas, currTile.getType(), tileX, tileY, mSpriteAnimationCounter, mColorBlockColor, mColorBlockAnimationCounter, mTileWidth, mTileHeight, mPaintSprites);

                    // The sweep shows only while the hint counter is between 51 and 99.
                    if (mHintPixelCounter > 50 &&  mHintPixelCounter < 100 && mHintPixels.length > 0) {
                        if (mHintPixels[x][y]) {
                            // diagonal sweep over the hinted tiles
                            int alpha = ((y- (mHintPixelCounter * 2) + 160) + (x) ) * 2;
                            // With s = x + y − 2 × counter + 160, cells light for s from 31 to 61
                            // and peak at s = 46. At counter 60, tile (3, 3) has s = 46, base 32
                            // and alpha 224. Each frame the band moves two diagonals.
                            alpha -= 60;
                            if(alpha > 32) {
                                alpha = 64 - alpha;
                            }
                            alpha = mGui.clamp(alpha, 0, 64);
                            alpha *= 7;

                            int maxTransparency = 255;
                            // Type 8 tiles get at most half strength.
                            if (currTile.getType() == 8) {
                                maxTransparency = 128;
                            }

                            alpha = mGui.clamp(alpha, 0, maxTransparency);

                            if (alpha > 0) {
                                mPaintSprites.setAlpha(alpha);
                                canvas.drawBitmap(mBM.mTileLightwhiteBitmap, tileX, tileY, mPaintSprites);
                                mPaintSprites.setAlpha(255);
                            }
                        }
                    }

                    // Falling bonus tiles leave a particle trail. These spawn from the draw path,
                    // so only rendered frames add particles.
                    if (currTile.mType == 54 || currTile.mType == 56) {
                        if (currTile.mVY > 0) {
                            spawnSprite(SPRITEPARTICLE, Sprite.TYPE_SLOW, (int) (currTile.mCanvasX + (RNG.nextInt(mTileWidth)-3)/2), (int) (currTile.mCanvasY + (RNG.nextInt(mTileWidth)-3)/2), ((RNG.nextInt(12) - 5) * mTileWidth) * 0.05f, -(RNG.nextInt(8) / 10f), 0, -(RNG.nextInt(8) / 25f), 0, 0, 0, RNG.nextInt(30)+10);
                        }
                    }

                }

            }
        }

    }


    /**
     * Downward offset applied to all tiles for the board's slide-in. setSurfaceSize sets it, and
     * doMoreUpdates shrinks it after frame 10.
     */
    float boardYanimationMargin = 0;



    /**
     * Draws the ordinary sprite layer behind the tiles, choosing the bitmap by sprite type and
     * shrinking sprites that are still queued.
     */
    private void drawSprites(Canvas canvas, Sprite[] sprites) {
    for (int i = 0; i < MAX_SPRITES; i++) {

        if (sprites[i] != null && sprites[i].mActive == true) {
            screenX = sprites[i].getX();
            screenY = sprites[i].getY();

            int type = sprites[i].mSprite;
            // The shrink depends on mQueue: 9 or more gives 0%, 1 gives 46% and 0 gives 52%. That
            // percentage of the bitmap's size is trimmed from each side of the destination.
            float sizeDecrease = 100 - mGui.clampF((sprites[i].mQueue + 8) * 6, 0, 100);
            float sizeDecreaseX = mBM.mTileDarkblueBitmap.getWidth() / 100f * sizeDecrease;
            float sizeDecreaseY = mBM.mTileDarkblueBitmap.getHeight() / 100f * sizeDecrease;
            rectSpriteDest.set(screenX + (int)sizeDecreaseX, screenY + (int)sizeDecreaseY, screenX + mTileWidth - (int)sizeDecreaseX, (int) (screenY + mTileWidth * mTileRatio - (int)sizeDecreaseY));
            rectSpriteSrc.set(0, 0, mBM.mTileDarkblueBitmap.getWidth() - 1, mBM.mTileDarkblueBitmap.getHeight() - 1);

            if (sprites[i].mSprite == 1) {
                canvas.drawBitmap(mBM.mTileDarkblueBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 9) {
                canvas.drawBitmap(mBM.mTileBlueBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 2) {
                canvas.drawBitmap(mBM.mTileGreenBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 3) {
                canvas.drawBitmap(mBM.mTileCyanBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 4) {
                canvas.drawBitmap(mBM.mTileRedBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 5) {
                canvas.drawBitmap(mBM.mTilePinkBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 14) {
                canvas.drawBitmap(mBM.mTileYellowBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 7) {
                canvas.drawBitmap(mBM.mTileWhiteBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 15) {
                canvas.drawBitmap(mBM.mTileLightwhiteBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 6) {
                canvas.drawBitmap(mBM.mTileBrownBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 8) {
                canvas.drawBitmap(mBM.mTileBlackBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 16) {
                canvas.drawBitmap(mBM.mTileOrangeBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 13) {
                canvas.drawBitmap(mBM.mTileLightPinkBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 17) {
                canvas.drawBitmap(mBM.mTileDarkGreyBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 19) {
                canvas.drawBitmap(mBM.mTileDarkGreenBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 18) {
                canvas.drawBitmap(mBM.mTileDarkRedBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 20) {
                canvas.drawBitmap(mBM.mTileSkinBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 23) {
                canvas.drawBitmap(mBM.mTilePurpleBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 50) {
                canvas.drawBitmap(mBM.mTileHorBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 51) {
                canvas.drawBitmap(mBM.mTileVerBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 52) {
                canvas.drawBitmap(mBM.mTileHorVerBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 53) {
                canvas.drawBitmap(mBM.mTileBombBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == 55) {
                // Type 55 is drawn at its bitmap's own size, without the shrink.
                canvas.drawBitmap(mBM.mTileBrick, screenX, screenY, mPaintSprites);
            } else if (type == 21) {
                canvas.drawBitmap(mBM.mTileStyleRed, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 24) {
                canvas.drawBitmap(mBM.mTileStyleGrey, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 25) {
                canvas.drawBitmap(mBM.mTileStyleGreen, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 26) {
                canvas.drawBitmap(mBM.mTileStyleBlue, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 10) {
                canvas.drawBitmap(mBM.mTileStylePurple, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 11) {
                canvas.drawBitmap(mBM.mTileStyleOrange, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 12) {
                canvas.drawBitmap(mBM.mTileStyleCyan, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 22) {
                canvas.drawBitmap(mBM.mTileStyleYellow, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 72) {
                canvas.drawBitmap(mBM.mTileBgGreen, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 71) {
                canvas.drawBitmap(mBM.mTileBgBlue, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 74) {
                canvas.drawBitmap(mBM.mTileBgRed, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 75) {
                canvas.drawBitmap(mBM.mTileBgPink, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 84) {
                canvas.drawBitmap(mBM.mTileBgYellow, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 85) {
                canvas.drawBitmap(mBM.mTileHotPink, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 81) {
                canvas.drawBitmap(mBM.mTileHotBlue, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 86) {
                canvas.drawBitmap(mBM.mTilePalePurple, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 82) {
                canvas.drawBitmap(mBM.mTilePaleGreen, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 90) {
                canvas.drawBitmap(mBM.mTilePaleDarkGreen, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 83) {
                canvas.drawBitmap(mBM.mTileSteel, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 87) {
                canvas.drawBitmap(mBM.mTileChocolate, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 88) {
                canvas.drawBitmap(mBM.mTileSand, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 89) {
                canvas.drawBitmap(mBM.mTileJungle, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 92) {
                canvas.drawBitmap(mBM.mTileLime, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 59 && sprites[i].mQueue > 0) {
                canvas.drawBitmap(mBM.mTileGlass, screenX, screenY, mPaintSprites);

            } else if (type == 58) {
                canvas.drawBitmap(mBM.mTileShiftRightBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 40) {
                canvas.drawBitmap(mBM.mTileStripeBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 41) {
                canvas.drawBitmap(mBM.mTileGooBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 42) {
                canvas.drawBitmap(mBM.mTilePGooBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 43) {
                canvas.drawBitmap(mBM.mTileFireBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 45) {
                canvas.drawBitmap(mBM.mTileWaterBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 93 && sizeDecrease < 50) {
                canvas.drawBitmap(mBM.mTileArcade1Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 94 && sizeDecrease < 50) {
                canvas.drawBitmap(mBM.mTileArcade2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 95 && sizeDecrease < 50) {
                canvas.drawBitmap(mBM.mTileArcade3Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (type == 96 && sizeDecrease < 50) {
                canvas.drawBitmap(mBM.mTileArcade4Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
            } else if (sprites[i].mSprite == SPRITESHARD && sprites[i].mQueue == 0) {
                matrix.reset();
                matrix.postTranslate(-mBM.mShardBitmap.getWidth() / 2, -mBM.mShardBitmap.getHeight() / 2);
                matrix.postRotate(360 - (mFrameCounter + i * 50) % 360);
                matrix.postTranslate(screenX, screenY);
                canvas.drawBitmap(mBM.mShardBitmap, matrix, mPaintSprites);
            }
        }
    }
    }

    /**
     * Draws the glowing sprite layer with additive blending: particles, stars, growing bonus tiles
     * and diamonds. It also damps small-star motion, so that effect runs only on rendered frames.
     */
    public void drawPrioSprites(Canvas canvas, Sprite[] sprites) {
        int screenX; // store the new X value of a sprite here for passing to render
        int screenY; // store the new Y value of a sprite here for passing to render
        mPaintSprites.setXfermode(mPdMode);

        for (int i = 0; i < MAX_SPRITES; i++) {
            if (sprites[i] != null) {
                screenX = sprites[i].getX();
                screenY = sprites[i].getY();

                if (sprites[i].mSprite == SPRITEPARTICLE && sprites[i].mQueue == 0) {
                    // Particles grow as their lifetime runs down: from 0 at lifetime 55 to 0.9
                    // tile per side at 0. With 120 px tiles, lifetime 30 gives about 49 px.
                    float pLostTotal = 0.9f*mTileWidth * (55 - sprites[i].mLifeTime)/55f;
                    rectSpriteSrc.set(0, 0, mBM.mParticleBitmap.getWidth()-1, mBM.mParticleBitmap.getHeight()-1);
                    rectSpriteDest.set( (int) (screenX - pLostTotal), (int) (screenY - pLostTotal), (int) (screenX+mTileWidth * 0.3f + pLostTotal ), (int) (screenY+mTileWidth * 0.3f + pLostTotal));
                    canvas.drawBitmap(mBM.mParticleBitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                }
                else if (sprites[i].mSprite == SPRITESTAR1_1 && sprites[i].mQueue == 0) {
                    rectSpriteSrc.set(0, 0, mBM.mSpriteStar2Bitmap.getWidth()-1, mBM.mSpriteStar2Bitmap.getHeight()-1);
                    float pLostTotal = mTileWidth * 0.5f * (40 - sprites[i].mLifeTime)/40f;
                    // The +500 offset keeps large stars fully opaque for any lifetime up to 40.
                    int alpha = (40 - sprites[i].mLifeTime)*255/40+500;
                    alpha = mGui.clamp(alpha, 0, 255);
                    mPaintSprites.setAlpha(alpha);
                    if (mTileWidth - pLostTotal > 0) {
                        rectSpriteDest.set((int) (screenX - pLostTotal), (int) (screenY - pLostTotal), (int) (screenX + mTileWidth + pLostTotal), (int) (screenY + mTileWidth + pLostTotal));
                        canvas.drawBitmap(mBM.mSpriteStar2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    }
                    mPaintSprites.setAlpha(255);
                }
                else if (sprites[i].mSprite == SPRITESTAR1_SMALL && sprites[i].mQueue == 0) {
                    // Small stars lose 10% of their velocity per drawn frame, so bursts slow and
                    // gather.
                    sprites[i].mVY *= 0.9f;
                    sprites[i].mDVY *= 0.9f;
                    sprites[i].mVX *= 0.9f;
                    rectSpriteSrc.set(0, 0, mBM.mSpriteStar2Bitmap.getWidth()-1, mBM.mSpriteStar2Bitmap.getHeight()-1);
                    float pLostTotal = mTileWidth * 0.5f * (40 - sprites[i].mLifeTime)/40f;
                    int alpha = (40 - sprites[i].mLifeTime)*255/40+100;
                    alpha = mGui.clamp(alpha, 0, 255);
                    mPaintSprites.setAlpha(alpha);
                    if (mTileWidth - pLostTotal > 0) {
                        rectSpriteDest.set((int) (screenX - pLostTotal), (int) (screenY - pLostTotal), (int) (screenX + mTileWidth * 0.5f + pLostTotal), (int) (screenY + mTileWidth * 0.5f + pLostTotal));
                        canvas.drawBitmap(mBM.mSpriteStar2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    }
                    mPaintSprites.setAlpha(255);
                }
                else if (sprites[i].mSprite == 56) {
                    rectSpriteSrc.set(0, 0, mBM.mTileBooster.getWidth()-1, mBM.mTileBooster.getHeight()-1);
                    // Growth follows the 0.6-tension overshoot over the first 15 lifetime steps.
                    // Alpha is (30 − lifetime) × 20: full at lifetime 17 or less, 200 at 20,
                    // invisible from 30.
                    float aniProg = sprites[i].mLifeTime/15f;
                    if(aniProg > 1) {
                        aniProg=1;
                    }
                    float pLostTotal = mTileWidth * mOi.getInterpolation(aniProg) * 0.8f;
                    rectSpriteDest.set( (int) (screenX - pLostTotal), (int) (screenY - pLostTotal*1.23f), (int) (screenX+mTileWidth  + pLostTotal ), (int) (screenY+mTileWidth * 1.23f + pLostTotal * 1.23f));

                    int alpha = (30 - sprites[i].mLifeTime)*20;
                    if(alpha > 255) alpha = 255;
                    if(alpha < 0) alpha = 0;
                    mPaintSprites.setAlpha(alpha);
                    canvas.drawBitmap(mBM.mTileBooster, rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    mPaintSprites.setAlpha(255);
                }
                else if (sprites[i].mSprite == 54) {
                    rectSpriteSrc.set(0, 0, mBM.mTileBonus[1].getWidth()-1, mBM.mTileBonus[1].getHeight()-1);
                    float aniProg = sprites[i].mLifeTime/15f;
                    if (aniProg > 1) {
                        aniProg = 1;
                    }
                    float pLostTotal = mTileWidth * mOi.getInterpolation(aniProg) * 0.8f;
                    rectSpriteDest.set( (int) (screenX - pLostTotal), (int) (screenY - pLostTotal*1.23f), (int) (screenX+mTileWidth  + pLostTotal ), (int) (screenY+mTileWidth * 1.23f + pLostTotal * 1.23f));

                    int alpha = (30 - sprites[i].mLifeTime)*20;
                    if(alpha > 255) alpha = 255;
                    if(alpha < 0) alpha = 0;
                    mPaintSprites.setAlpha(alpha);
                    canvas.drawBitmap(mBM.mTileBonus[1], rectSpriteSrc, rectSpriteDest, mPaintSprites);
                    mPaintSprites.setAlpha(255);
                }
                else if (sprites[i].mSprite == 99) {
                    // Diamond sprites (type 99) use a 110 × 102 region of the booster icon sheet.
                    rectSpriteSrc.set(408, 0, 518, 102);
                    rectSpriteDest.set(screenX, screenY, (int) (mTileWidth * 1.4f) + screenX, (int) (mTileWidth * 1.42f) + screenY);
                    canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
                }
            }
        }
        // Removes additive blending, so later draws with mPaintSprites blend normally.
        mPaintSprites.setXfermode(null);
    }


    /**
     * Advances each active sprite once per update. Exceptions are logged to the server, and the
     * rest of the pool is skipped for that frame.
     */
    public void updateSprites() {
        int i = 0;

        try {
            while (i < MAX_SPRITES) {
                if (mSprites[i] != null && (mSprites[i].isActive())) {
                    mSprites[i].update();
                    // Diamonds leave a trail, one particle every fifth frame.
                    if(mSprites[i].mSprite == 99 && mFrameCounter % 5 == 0) {
                        spawnSprite(SPRITEPARTICLE, Sprite.TYPE_SLOW, (int) (mSprites[i].mX), (int) (mSprites[i].mY), ((RNG.nextInt(12) - 5) * mTileWidth) * 0.05f, -(RNG.nextInt(8) / 10f), 0, -(RNG.nextInt(8) / 25f), 0, 0, 0, RNG.nextInt(30)+10);

                    }
                }
                i++;
            }
        } catch(Exception e) {
            mSingleton.logToServer("CRASH: updateSprites " + e.toString());
        }

    }


    /**
     * Reuses the first inactive slot and sets all motion fields. new_queue delays the sprite, and
     * the shrink in drawSprites depends on it. Returns false with nothing spawned when all 532
     * slots are in use.
     */
    public Boolean spawnSprite(int new_sprite, int new_type, int new_x, int new_y, float new_vx, float new_vy, float new_dvx, float new_dvy, int new_targetx, int new_targety, int new_queue, int new_lifetime) {
        Boolean result = false;
        int i = 0;
        while (i < MAX_SPRITES) {
            if (mSprites[i] != null && mSprites[i].mActive == false) {
                mSprites[i].mX = new_x;
                mSprites[i].mY = new_y;
                mSprites[i].mSprite = new_sprite;
                mSprites[i].mVX = new_vx;
                mSprites[i].mVY = new_vy;
                mSprites[i].mDVX = new_dvx;
                mSprites[i].mDVY = new_dvy;
                mSprites[i].mQueue = new_queue;
                mSprites[i].mTargetX = new_targetx;
                mSprites[i].mTargetY = new_targety;
                mSprites[i].mActive = true;
                mSprites[i].mLifeTime = new_lifetime;
                mSprites[i].setType(new_type);
                mSprites[i].setCanvasSize(mCanvasWidth, mCanvasHeight);

                result = true;
                break;
            }
            i++;
        }
        return result;
    }


    /**
     * True while a delayed rewarded-video start is pending, counted by mStartRewardVideo.
     */
    public boolean checkPlayRewardedVideo() {
        boolean playResult = false;

        if (mStartRewardVideo > 0) {
            playResult = true;
        }

        return playResult;
    }


    /**
     * Handles one tap. Dialogs take priority in order: outro, intro, restart, "more tiles",
     * message. Then come bomb mode, the top bar, the booster and undo dialogs, and finally the
     * board; taps below the board go to handleGUITap.
     */
    public void onTouch(int x, int y) {
        mDialogTutorial.mStatus++;
        // Pushes the hint sweep back 171 frames after any tap.
        mHintPixelCounter = -120;

        if (mTapToFinish) {
            mDialogOutroFlyout++;
            return;
        }

        if (mDialogIntro.isActive() && mDialogIntroFlyout == 0) {
            mDialogIntroFlyout++;
            initTiles();

            if(mBoard.hasMessage()) {
                mDialogMessage.setMessage(mBoard.getMessage());
            }

            return;
        }

        // Tapping before the restart dialog's own swap at frame 40 restarts at once. Any tap
        // closes the dialog.
        if (mDialogRestart.isActive()) {
            if (mDialogRestart.mFrame < mDialogRestart.mNrFrames/3) {
                restartLevel();
            }

            mDialogRestart.dismiss();
            return;
        }

        if (mDialogMoreTiles.isActive()) {
            mDialogMoreTiles.dismiss();
            return;
        }

        if (mDialogMessage != null) {
            if(mDialogMessage.isActive()) {
                if(mClickMode == CLICKMODE_NORMAL) {
                    mDialogMessage.dismiss();
                    return;
                }
            }
        }

        // Set when the tap only left bomb mode, so the top-bar branch below does not open the undo
        // dialog for the same tap.
        boolean bIgnoreTap = false;
        // A tap in the top-right corner leaves bomb mode without bombing. Any other tap bombs the
        // whole level, once.
        if (mClickMode == CLICKMODE_BOMB && !mBombing) {
            if (x > mCanvasWidth * 0.8f && y < mCanvasHeight * 0.2f) {
                mClickMode = CLICKMODE_NORMAL;
                bIgnoreTap = true;
            } else {
                bombLevel();
            }
        }

        // The integer ratio is 1 for any margin below a quarter of the width, which covers the 0
        // and 6% margins used. With 120 px tiles and no margin, x = 500 maps to column 4.
        int px = (x - mBoardMargin) / mTileWidth * (mCanvasWidth/(mCanvasWidth-(mBoardMargin*2)));
        int py = (y - mBoardY) / mTileHeight;


        boolean checkGUIActionOnly = false; //GUI button tapped?

        // In the top bar, the right 30% opens the undo dialog. Elsewhere, the second and later
        // taps repeat the level's hint message.
        if(y < mBM.mTopbarBitmap.getHeight()) {
            if (x > mCanvasWidth * 0.7f && !bIgnoreTap) {
                mDialogUndo.mActive = true;
                mDialogUndo.mY = mBoardHeight + mBoardY;
                mDialogUndo.mAlpha = 0;
                checkGUIActionOnly = true;
            } else {
                mNrTapsHint++;
                if(mNrTapsHint >= 2) {
                    mSM.playSound(TPSoundManager.SndHint1);
                    if (mBoard.getMessage().equals("") == false) {
                        Singleton.getInstance().logToServer("TAP for hint");
                        mDialogMessage.setMessage(mBoard.getMessage());
                    }
                }

                // Reached only when bIgnoreTap is set, because any x above 0.85 of the width
                // otherwise takes the undo branch above.
                if (x > mCanvasWidth * 0.85f) {
                    showFPS = !showFPS;
                }
            }
        }

        // Taps outside the dialog close it. The bomb, more-moves and video rows are tested 0.40
        // icon below the dialog's top, matching the layout in drawBoosterDialog.
        if (mDialogBooster.mActive) {
            int iconSize = mBM.mIconBoosterBombBitmap.getWidth();

            float buttonUseMarginY = iconSize * 0.40f;

            if(y < mDialogBooster.mY || y > mDialogBooster.mY+mDialogBooster.mHeight) {
                mDialogBooster.mActive = false;
                return;
            } else if(y > mDialogBooster.mY + buttonUseMarginY + iconSize*1f && y < mDialogBooster.mY + buttonUseMarginY + iconSize*2.3f) {
                if(mSingleton.getUser().getNrBoosterBomb() > 0) {
                    mClickMode = CLICKMODE_BOMB;
                    bombLevel();
                } else {
                    if(mRewardedVideoAd != null && mRewardVideoLoaded) {
                        mDialogMessage.showMessage("Watch a video to get more free boosters!");
                    } else {
                        mDialogMessage.showMessage("You don't have any bombs!");
                    }
                }
                mDialogBooster.mActive = false;
                return;
            } else if(y > mDialogBooster.mY + buttonUseMarginY + iconSize*2.42f && y < mDialogBooster.mY + buttonUseMarginY + iconSize*3.72f) {
                if(mSingleton.getUser().getNrBoosterMoreMoves() > 0) {
                    mDialogRocket.mFrame = 1;

                    mSM.playSound(TPSoundManager.SndBooster1);
                } else {
                    if(mRewardedVideoAd != null && mRewardVideoLoaded) {
                        mDialogMessage.showMessage("Watch a video to get more free boosters!");
                    } else {
                        mDialogMessage.showMessage("You don't have any move boosters!");
                    }
                }
                mDialogBooster.mActive = false;
                return;
            } else if(y > mDialogBooster.mY + buttonUseMarginY + iconSize*3.73f && y < mDialogBooster.mY + mDialogBooster.mHeight*0.9f) {
                // use reward video
                try {
                    if (mRewardedVideoAd != null && mRewardVideoLoaded) {
                        mRewardedVideoAd.show();
                    }
                } catch(Exception e) {
                }
                mDialogBooster.mActive = false;
                return;
            }
        } else if(mDialogUndo.mActive && checkGUIActionOnly == false) {
            if(y > mDialogUndo.mY && y < mDialogUndo.mY + mDialogUndo.mHeight) {
                if (x > mCanvasWidth * 0.5f) {
                    try {
                        if(mRewardedVideoAd != null) {
                            if(mRewardVideoLoaded) {
                                mRewardedVideoAd.show();
                            } else if(mRewardVideoFailed == false) {
                                // The video has not loaded and has not failed, so a wait starts;
                                // mStartRewardVideo counts it and render shows the loading text.
                                mStartRewardVideo++;
                                Singleton.getInstance().logToServer("Start rewarded ad delayed!");

                            } else {
                                // Without a video, diamonds are granted directly only to players
                                // holding fewer than 100.
                                if (mSingleton.getUser().getDiamonds() < 100) {
                                    mSingleton.rewardUser();
                                    rewardUser();
                                    Singleton.getInstance().logToServer("InGame rewarded for free!");
                                } else {
                                    mDialogMessage.showMessage("Couldn't connect to video server.");
                                }
                            }
                        } else {

                            if (mSingleton.getUser().getDiamonds() < 100) {
                                mSingleton.rewardUser();
                                rewardUser();
                                Singleton.getInstance().logToServer("InGame rewarded for free!");
                            } else {
                                mDialogMessage.showMessage("Couldn't load video.");
                            }
                        }
                    } catch(Exception e) {
                    }
                } else {
                    mDialogUndo.mActive = false;
                }
            } else {
                mDialogUndo.mActive = false;
            }


            mDialogUndo.mActive = false;
            return;
        } else if (px >= 0 && px < mBoard.getWidth() && py >= 0 && py < mBoard.getHeight() && mHighlightFrameCounter == NRHIGHLIGHTFRAMES){

            // Reached only for taps inside the grid while no earlier tap is pending.
            mBoardArray = mBoard.getBoardArray();
            boolean[][] matches = new boolean[mBoard.getWidth()][mBoard.getHeight()];

            mNrAffectedPixels = 0;
            // Cleared for each tap. flood, the row and column clears, bomb and the bonus branches
            // all mark cells here before checkFlood removes them.
            mAffectedPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];
            for (int i = 0; i < mBoard.getWidth(); i++) {
                for (int j = 0; j < mBoard.getHeight(); j++) {
                    mAffectedPixels[i][j] = false;
                }
            }

            int tileTapType = mBoardArray[px][py];
            mLastTapCounter = 0;

            // colour-cycling blocks count as their current colour
            if (tileTapType == 91) {
                if (mColorBlockColor == 0) {
                    tileTapType = 9;
                } else if (mColorBlockColor == 1) {
                    tileTapType = 2;
                } else if (mColorBlockColor == 2) {
                    tileTapType = 4;
                } else if (mColorBlockColor == 3) {
                    tileTapType = 14;
                }
            } else if (tileTapType == 70) {
                if (mColorBlockColor == 0) {
                    tileTapType = 5;
                } else if (mColorBlockColor == 1) {
                    tileTapType = 15;
                } else if (mColorBlockColor == 2) {
                    tileTapType = 16;
                } else if (mColorBlockColor == 3) {
                    tileTapType = 17;
                }
            }


            // Types 1 to 98 can be tapped; 0 is empty.
            if (tileTapType > 0 && tileTapType < 99) {
                mAddedScore = 0;

                try {
                    flood(matches, px, py, tileTapType, 0);
                } catch(Exception e) {
                }

                // Types 50 and 52 mark the whole row. mAddedScore is set to 150 here, replacing
                // the flood score.
                if (tileTapType == 50 || tileTapType == 52) {
                    for (int i = 0; i < mBoard.getWidth(); i++) {
                        mAffectedPixels[i][py] = true;
                        mNrAffectedPixels++;
                        mAddedScore = 150;
                        mSM.playSound(TPSoundManager.SndLaser);
                    }
                }

                // Types 51 and 52 mark the whole column, also setting mAddedScore to 150.
                if (tileTapType == 51 || tileTapType == 52) {
                    for (int i = 0; i < mBoard.getHeight(); i++) {
                        mAffectedPixels[px][i] = true;
                        mNrAffectedPixels++;
                        mAddedScore = 150;
                        mSM.playSound(TPSoundManager.SndLaser);
                    }
                }

                // Type 53 marks a diamond-shaped area, shakes the board for 14 frames and plays a
                // blast.
                if (tileTapType == 53) {
                    bomb(px, py);

                    mSM.playSound(TPSoundManager.SndBlast);
                    shakeBlocksCounter = 14;
                }

                 // Types 57 and 58 rotate the tapped row left or right. The tap still goes through
                 // the counting and message logic below.
                 if (tileTapType == 57) {
                    shiftLeft(py);
                }

                if (tileTapType == 58) {
                    shiftRight(py);
                }

                // Type 54 removes itself and earns 10% of the current score, for example 800 at
                // 8000. Type 56 earns 20% plus 3 diamonds.
                if (tileTapType == 54) {
                    mAffectedPixels[px][py] = true;
                    mNrAffectedPixels++;
                    mSM.playSound(TPSoundManager.SndBonus);
                    mAddedScore = (int)(mScore * 0.10f);
                } else if (tileTapType == 56) {
                    mAffectedPixels[px][py] = true;
                    mNrAffectedPixels++;
                    mSM.playSound(TPSoundManager.SndBonus);
                    mAddedScore = (int)(mScore * 0.2f);
                    mSingleton.getUser().deltaDiamonds(3);
                    mDialogMessage.setMessage(mLM.mStrFoundDiamonds);
                    spawnDiamonds(3);
                } else if(mBoard.getLevelNr() == 9999) {
                    if(mAddedScore < 2000 && tileTapType != 53) {
                        mAddedScore *= 25;
                    }
                }

                // The snapshot is taken before removal, so undo restores the board as it was
                // before this tap.
                if (mNrAffectedPixels > 1) {
                    mPrevBoards.add(0, mBoard.clone());
                }

                if (mNrAffectedPixels > mBiggestSurface) {
                    mBiggestSurface = mNrAffectedPixels;
                }

                // Removes the marked cells and spawns their sprites, unless the tap marked too
                // few.
                checkFlood(px, py, tileTapType);


                // The tap counts as a move unless it hit type 54 or 59, or removed a lone tile on
                // a single-block level.
                if (mNrAffectedPixels > 1 || tileTapType == 54 || tileTapType == 56 || allowSingleBlocks) {
                    if (tileTapType != 54 && tileTapType != 59 && (!allowSingleBlocks || mNrAffectedPixels != 1)) {
                        mNrTaps++;
                    }
                    mHighlightFrameCounter = 0;
                    mScore += mAddedScore;

                    if(tileTapType == 54) {
                        mSM.playSound(TPSoundManager.SndBonus);
                    } else if(tileTapType == 56) {
                        mSM.playSound(TPSoundManager.SndBonus);
                    } else {
                        mSM.playSound(TPSoundManager.SndClick1);
                    }

                } else {
                    mSM.playSound(TPSoundManager.SndTick2);

                    // A lone tile that cannot be removed gets an explanation. Types 55, 36 and 49
                    // have their own messages, and shift tiles get none.
                    if(tileTapType == 55) {
                        mDialogMessage.setMessage("Bricks can only be removed with special blocks!");
                    } else if(tileTapType == 36) {
                        mDialogMessage.setMessage("Plus tiles can only by removed with a Minus tile!");
                    } else if(tileTapType == 49) {
                        mDialogMessage.setMessage("Minus tiles can only by removed with a Plus tile!");
                    } else if(tileTapType != 57 && tileTapType != 58) {
                        if(mPlayMode == PLAYMODE_NORMAL) {
                            mDialogMessage.setMessage(mLM.mStrConnectedBlocks);
                        }
                    }
                }

                mLastTapAgo = 0;
                mLastTapX = x;
                mLastTapY = y;


                // Score popups need more than 25 points on the arcade level and more than 1 point
                // elsewhere.
                if(mBoard.getLevelNr() == 9999) {
                    if(mAddedScore > 25) {
                        addScore(mAddedScore, mLastTapX, mLastTapY);
                    }

                } else {
                    if (mAddedScore > 1) {
                        addScore(mAddedScore, mLastTapX, mLastTapY);
                    }
                }
            }

        }

        // Taps below the board reach the bottom bar even after the board branches above have run.
        if (y > mBoardY + mBoardHeight) {
            handleGUITap(x, y);
        }


        // In arcade play, the top-left 16% corner finishes the activity.
        if (mPlayMode == PLAYMODE_ARCADE && x < mCanvasWidth * 0.16 && y < mCanvasHeight * 0.16) {
            ((MainActivity) getContext()).finish();
        }

    }

    /**
     * Maps bottom-bar taps to zones from the right edge. On a 1080 × 1920 screen (iconSize 76,
     * margin1 86): bomb for x > 776, rocket for x > 548, undo for 249 to 548, exit for x < 248.
     * Only rows 57 px below the board's bottom count.
     */
    private void handleGUITap(int x, int y) {

        int guiStartY = (int) (mBoardY + mBoardHeight + mBottomInterfaceHeight * 0.3f);

        if (!mSolved && y > guiStartY) {
            int margin1 = (int) (mCanvasWidth * 0.08f);
            int iconSize = (int) (mBottomInterfaceHeight * 0.40f);

            if (x > mCanvasWidth - (iconSize * 4) && mPlayMode == PLAYMODE_NORMAL) {
                if (mSingleton.getUser().getDiamonds() >= mSingleton.mDiamondsPerBooster) {
                    // Only arms bomb mode. The next tap calls bombLevel, which charges the
                    // diamonds.
                    mClickMode = CLICKMODE_BOMB;
                } else {
                    if (mRewardVideoLoaded) {
                        mDialogUndo.mActive = true;
                        mDialogUndo.mY = mBoardHeight + mBoardY;
                        mDialogUndo.mAlpha = 0;
                    } else {
                        mDialogMessage.showMessage("You don't have enough diamonds!");
                    }
                }
            }
            else if (x > mCanvasWidth - (iconSize * 7) && mPlayMode == PLAYMODE_NORMAL) {
                if (mSingleton.getUser().getDiamonds() >= mSingleton.mDiamondsPerBooster) {
                    // Starts the rocket animation. updateDialogs charges diamonds and adds moves
                    // at frame 60.
                    mDialogRocket.mFrame = 1;

                    mSM.playSound(TPSoundManager.SndBooster1);
                } else {
                    if (mRewardVideoLoaded) {
                        mDialogUndo.mActive = true;
                        mDialogUndo.mY = mBoardHeight + mBoardY;
                        mDialogUndo.mAlpha = 0;
                    } else {
                        mDialogMessage.showMessage("You don't have enough diamonds!");
                    }
                }
            } else if (x > margin1 * 2 + iconSize && x < mCanvasWidth - iconSize - margin1 && mPlayMode == PLAYMODE_NORMAL) {

                if (mDialogRestart.isActive() == false) {
                    mDialogBooster.mActive = false;
                    if (mSingleton.getUser().getDiamonds() >= mSingleton.mDiamondsPerUndo) {
                        undo();
                    } else {
                        if (mRewardVideoLoaded) {
                            mDialogUndo.mActive = true;
                            mDialogUndo.mY = mBoardHeight + mBoardY;
                            mDialogUndo.mAlpha = 0;
                        } else {
                            mDialogMessage.showMessage("You don't have enough diamonds!");
                        }
                    }

                }
            } else if (x < margin1 * 2 + iconSize && mPlayMode == PLAYMODE_NORMAL) {

                ((MainActivity) getContext()).finish();
            }
        }
    }

    /**
     * Runs ten updates after a removal. It settles the board, may spawn bonus tiles, plays a sound
     * sized to the removal, then checks for a finish, a dead end or tutorial explanations.
     */
    private void finishTapAction() {

        // Five passes, each refetching the array, let tiles freed by one step fall or close gaps
        // in the next.
        for(int i=0; i < 5; i++) {
            mBoardArray = mBoard.getBoardArray();
            checkGravityVertical();
            checkPlusMinus();
            // Columns close sideways only on boards without bricks.
            if(!mLogic.boardHasBricks(mBoardArray)) {
                checkGravityHorizontal();
            }
            mBoardArray = mBoard.getBoardArray();
            centerBoard();
        }


        // A type 54 bonus spawns with a 1-in-270 chance per tap, and a type 56 with 1 in 240
        // outside arcade.
        if(RNG.nextInt(270) == 1) {
            trySpawnBonus(1);
        }

        if(RNG.nextInt(240) == 1 && !mArcadeMode) {
            trySpawnBonus(2);
        }

        // On levels 5 and 9, the third tap without undos always tries to spawn a type 56.
        if(mBoard.getLevelNr() == 5 || mBoard.getLevelNr() == 9) {
            if(mNrTaps == 3 && mNrUndos == 0) {
                trySpawnBonus(2);
            }
        }



        // Gives tiles new target positions after gravity, for the board to move them toward.
        mBoard.updateTilesTargetCanvasPosition(mTileWidth, mTileHeight, mBoardX,  mBoardY);

        // Sounds grow with the removal size: 1, 2 to 20, 21 to 52, 53 to 70, and anything else,
        // including 0.
        if(mNrAffectedPixels == 1) {
            mSM.playSound(TPSoundManager.SndTick3);
        } else if(mNrAffectedPixels > 1 && mNrAffectedPixels <= 20) {
            mSM.playSound(TPSoundManager.SndStabShort);
        } else if(mNrAffectedPixels > 20 && mNrAffectedPixels <= 52) {
            mSM.playSound(TPSoundManager.SndPickup);
        } else if(mNrAffectedPixels > 52 && mNrAffectedPixels <= 70) {
            mSM.playSound(TPSoundManager.SndStab2);
        } else {
            mSM.playSound(TPSoundManager.SndStab3);
        }

        nrTilesLeft = nrTilesLeft();

        if (mBoard.isBoardCleared() && !mArcadeMode) {
            finishLevel();
        }


        // A dead end starts the restart dialog, which swaps the board on its own at frame 40
        // unless a tap comes first.
        if (! isLevelSolvable() && !mArcadeMode) {
            mDialogRestart.start();
            mSM.playSound(TPSoundManager.SndRestart);
        }

        if(mLogic.checkSingleColorBlock(mBoardArray) && mBoard.getLevelNr() < 10 && !allowSingleBlocks && !showedSingleColorDialog && !mArcadeMode) {
            mDialogMoreTiles.start(mLM.mStrNoMoreMovesExpl1, mLM.mStrNoMoreMovesExpl2, mLM.mStrNoMoreMovesExpl3);
            showedSingleColorDialog = true;
        }

        if(mNrTaps > mBoard.getPar() && mBoard.getLevelNr() < 7 && !showedMovesLimitDialog && !mArcadeMode) {
            mDialogMoreTiles.start(mLM.mStrNoMoreMovesExpl4, mLM.getStrSolveThisLevel1(mBoard.getPar()), mLM.mStrSolveThisLevel2);
            showedMovesLimitDialog = true;
        }
    }

    /**
     * Drops a bonus tile (type 54 when nr is 1, otherwise 56) into a random column whose top cell
     * is empty. Nothing happens if every column is full at the top.
     */
    private void trySpawnBonus(int nr) {


        ArrayList<Integer> spawnPositions = new ArrayList<Integer>();

        mBoardArray = mBoard.getBoardArray();
        for(int x=0; x < mLevelWidth; x++) {
            if(mBoardArray[x][0] == 0) {
                spawnPositions.add(x);
            }
        }

        if(spawnPositions.size() > 0) {
            int column = spawnPositions.get(RNG.nextInt(spawnPositions.size()));

            // Searches bottom-up and fills the lowest empty cell, so after gravity the tile lands
            // on top of the column.
            for(int y= mLevelHeight-1; y >= 0; y--) {
                if (mBoardArray[column][y] == 0) {
                    if(nr == 1) {
                        mBoardArray[column][y] = 54;
                        Tile newTile = new Tile(54);
                        newTile.setCanvasPositionX(column * mTileWidth);
                        mBoard.addTile(column, y, newTile);
                    } else {
                        mBoardArray[column][y] = 56;
                        Tile newTile = new Tile(56);
                        newTile.setCanvasPositionX(column * mTileWidth);
                        mBoard.addTile(column, y, newTile);
                    }

                    mSM.playSound(TPSoundManager.SndSparkle);
                    return;
                }
            }
        }
    }


    /**
     * Recursive 4-way fill from (x, y) over cells equal to newColorType. It marks mAffectedPixels
     * and matches and adds the running count to mAddedScore. Out-of-range and visited cells stop
     * the fill.
     */
    private void flood(boolean[][] matches, int x, int y, int newColorType, int cnt) {
        if (x < 0) {
            return;
        }
        if (y < 0) {
            return;
        }
        try {
            if (x >= mLevelWidth) {
                return;
            }
            if (y >= mLevelHeight) {
                return;
            }
            if (matches[x][y] == true) {
                return;
            }

            // colour-cycling blocks are compared with their current colour, then restored
            int nextTileType = mBoardArray[x][y];
            // A cycling tile is briefly rewritten to its current plain colour, so it matches that
            // colour. Its stored type is restored before any return.
            if (nextTileType == 91) {
                if (mColorBlockColor == 0) {
                    mBoardArray[x][y] = 9;
                } else if (mColorBlockColor == 1) {
                    mBoardArray[x][y] = 2;
                } else if (mColorBlockColor == 2) {
                    mBoardArray[x][y] = 4;
                } else if (mColorBlockColor == 3) {
                    mBoardArray[x][y] = 14;
                }
            } else if (nextTileType == 70) {
                if (mColorBlockColor == 0) {
                    mBoardArray[x][y] = 5;
                } else if (mColorBlockColor == 1) {
                    mBoardArray[x][y] = 15;
                } else if (mColorBlockColor == 2) {
                    mBoardArray[x][y] = 16;
                } else if (mColorBlockColor == 3) {
                    mBoardArray[x][y] = 17;
                }
            }

            // Types 50 to 69 except 59, plus 36, 49, 27 and 28, never join a group. A tapped
            // special tile marks nothing here; its own branch in onTouch handles it.
            boolean stopFill = mBoardArray[x][y] != newColorType;
            boolean specialBlock = ((mBoardArray[x][y] >= 50 && mBoardArray[x][y] < 70) || mBoardArray[x][y] == 36 || mBoardArray[x][y] == 49 || mBoardArray[x][y] == 27 || mBoardArray[x][y] == 28) && mBoardArray[x][y] != 59;
            if (mBoardArray[x][y] != newColorType) {
                stopFill = true;
            }
            if (specialBlock) {
                stopFill = true;
            }

            mBoardArray[x][y] = nextTileType;

            if (stopFill == true) {
                return;
            }

            // The n-th matched tile adds n, giving the triangular score noted at mAddedScore.
            mNrAffectedPixels++;
            mAddedScore += mNrAffectedPixels;

            mAffectedPixels[x][y] = true;
            matches[x][y] = true;

            // Recursion stops 256 steps from the start, which limits stack depth.
            if (cnt < 256) {
                flood(matches, x - 1, y, newColorType, cnt+1);
                flood(matches, x + 1, y, newColorType, cnt+1);
                flood(matches, x, y - 1, newColorType, cnt+1);
                flood(matches, x, y + 1, newColorType, cnt+1);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Same fill as flood, but it only counts into mNrAffectedHintPixels. It does not convert
     * cycling tiles, and unlike flood it also stops at type 59.
     */
    private void floodHint(boolean[][] matches, int x, int y, int newColorType, int cnt) {
        if (x < 0) {
            return;
        }
        if (y < 0) {
            return;
        }

        try {
            if (x >= mLevelWidth) {
                return;
            }
            if (y >= mLevelHeight) {
                return;
            }
            if (matches[x][y] == true) {
                return;
            }

            boolean stopFill = mBoardArray[x][y] != newColorType;

            boolean specialBlock = (mBoardArray[x][y] >= 50 && mBoardArray[x][y] < 70) || mBoardArray[x][y] == 36 || mBoardArray[x][y] == 49 || mBoardArray[x][y] == 27 || mBoardArray[x][y] == 28;
            if (mBoardArray[x][y] != newColorType) {
                stopFill = true;
            }
            if (specialBlock) {
                stopFill = true;
            }

            if (stopFill == true) {
                return;
            }

            matches[x][y] = true;
            mNrAffectedHintPixels++;

            if (cnt < 256) {
                floodHint(matches, x - 1, y, newColorType, cnt+1);
                floodHint(matches, x + 1, y, newColorType, cnt+1);
                floodHint(matches, x, y - 1, newColorType, cnt+1);
                floodHint(matches, x, y + 1, newColorType, cnt+1);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Marks cells within Manhattan distance 3 inside the 5 × 5 square around (x, y), which drops
     * only the four corners. That is up to 21 cells at 250 each, 5250, and empty cells count too.
     */
    private void bomb(int x, int y) {

        for (int i = x - 2; i <= x + 2; i++) {
            for (int j = y - 2; j <= y + 2; j++) {
                if (i >= 0 && i < mBoard.getWidth() && j >= 0 && j < mBoard.getHeight() && Math.abs(i - x) + Math.abs(j - y) < 4) {
                    mAffectedPixels[i][j] = true;
                    mNrAffectedPixels++;
                    mAddedScore += 250;
                }
            }
        }
    }


    /**
     * Rotates row y one step left with wrap-around: the first tile moves to the last column.
     * Positions and sprites are then reset.
     */
    private void shiftLeft(int y) {
        Tile tile1 = mBoard.getTileAt(0, y);
        for(int x = 1; x < mLevelWidth; x++) {
            mBoard.setTileFromPositionToPosition(x, y, x-1, y);
        }
        mBoard.setTileAt(mLevelWidth-1, y, tile1);
        initTiles();
        initSprites();
        mBoardArray = mBoard.getBoardArray();
    }

    /**
     * Rotates row y one step right with wrap-around.
     */
    private void shiftRight(int y) {

        Tile tile1 = mBoard.getTileAt(mLevelWidth-1, y);
        for(int x = mLevelWidth-2; x >= 0; x--) {
            mBoard.setTileFromPositionToPosition(x, y, x+1, y);
        }
        mBoard.setTileAt(0, y, tile1);

        initTiles();
        initSprites();
        mBoardArray = mBoard.getBoardArray();
    }

    /**
     * Removes vertically adjacent 36 and 49 pairs. Each pair found in one call scores 100 × its
     * order: three pairs score 100 + 200 + 300 = 600, added to both mAddedScore and mScore.
     */
    private void checkPlusMinus() {
        int cnt = 0;
        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = 0; y < mLevelHeight; y++) {
                if (y < mBoard.getHeight() - 1 && ((mBoardArray[x][y] == 36 && mBoardArray[x][y+1] == 49) || (mBoardArray[x][y] == 49 && mBoardArray[x][y+1] == 36))) {
                    mBoard.removeTileAt(x, y);
                    mBoard.removeTileAt(x, y+1);
                    spawnTileSprite(x, y, x, y);
                    spawnTileSprite(x, y+1, x, y+1);
                    mBoardArray[x][y] = 0;
                    mBoardArray[x][y+1] = 0;
                    mAddedScore += 100 * (++cnt);
                    mScore += 100 * cnt;
                }
            }
        }
    }

    /**
     * Removes the marked cells. A single-cell tap on a normal level removes nothing unless it hit
     * a 54 or 56. The hint is cleared, because the group it showed may be gone.
     */
    private void checkFlood(int px, int py, int tileTapType) {
        if (mNrAffectedPixels <= 1 && tileTapType != 54 && tileTapType != 56 && !allowSingleBlocks) {
            return;
        }
        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = mLevelHeight-1; y >= 0; y--) {
                if (mAffectedPixels[x][y] == true) {
                    mBoard.removeTileAt(x, y);

                    spawnTileSprite(x, y, px, py);
                }
            }
        }

        mCurrentHintPixels = 0;
        mHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];

    }

    /**
     * Spawns the removal sprite for cell (x, y), flying away from the tapped cell (pcx, pcy). It
     * reads the type from mBoardArray, so it must be called before that array is refetched.
     */
    protected void spawnTileSprite(int x, int y, int pcx, int pcy) {

        try {
            int screenX = mTileWidth * x + mBoardX + mBoardMargin;
            int screenY = mTileHeight * y + mBoardY             ;

            int cx = x - pcx;
            int cy = y - pcy;
            // Farther cells start later: 2 right and 1 up from the tap gives delay 9.
            int delay = (int) ((Math.abs(cx) + Math.abs(cy)) * 1 + 6);
            // With 120 px tiles and cx 2, cy −1: x speed 6 plus −10 to 9.8, y speed −3 plus −20 to
            // −0.2. The y term is biased upward.
            float effMoveX = (cx * mTileWidth) / 40 + (((RNG.nextInt(mTileWidth) - mTileWidth / 2) / 6f));
            float effMoveY = (cy * mTileWidth) / 40 + (((RNG.nextInt(mTileWidth) - mTileWidth) / 6f));

            int tileType = mBoardArray[x][y];

            if (tileType == 91) {
                if (mColorBlockColor == 0) {
                    tileType = 9;
                } else if (mColorBlockColor == 1) {
                    tileType = 2;
                } else if (mColorBlockColor == 2) {
                    tileType = 4;
                } else if (mColorBlockColor == 3) {
                    tileType = 14;
                }
            } else if (mBoardArray[x][y] == 70) {
                if (mColorBlockColor == 0) {
                    tileType = 5;
                } else if (mColorBlockColor == 1) {
                    tileType = 15;
                } else if (mColorBlockColor == 2) {
                    tileType = 16;
                } else if (mColorBlockColor == 3) {
                    tileType = 17;
                }
            }

            // Bonus tiles grow in place with a star burst. Type 59 shatters into a shard. Other
            // tiles fall and add a particle unless the game is lagging.
            if (mBoardArray[x][y] == 54 || mBoardArray[x][y] == 56) {
                spawnSprite(tileType, Sprite.TYPE_GROW, screenX, screenY, 0, -1, 0, -0.2f, 0, 0, delay, 0);
                spawnStarCircle(screenX, screenY, true);

            } else if (mBoardArray[x][y] == 59) {
                spawnSprite(tileType, Sprite.TYPE_NORMAL, screenX, screenY, effMoveX, effMoveY, 0, 1.6f, 0, 0, delay, 0);
                spawnSprite(SPRITESHARD, Sprite.TYPE_NORMAL, screenX, screenY, effMoveX, effMoveY, 0, 1.6f, 0, 0, delay, 0);
            } else {
                spawnSprite(tileType, Sprite.TYPE_LIMITED, screenX, screenY, effMoveX, effMoveY, 0, mTileHeight*0.2f, 0, 0, delay, 0);

                if(!mConstLagging) {
                    spawnSprite(SPRITEPARTICLE, Sprite.TYPE_SLOW, (int) (screenX + (RNG.nextInt(mTileWidth)-3)/2), (int) (screenY + (RNG.nextInt(mTileWidth)-3)/2), ((RNG.nextInt(12) - 5) * mTileWidth) * 0.05f, -(RNG.nextInt(8) / 8f), 0, -(RNG.nextInt(8) / 25f), 0, 0, delay, RNG.nextInt(30));
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Drops each movable tile onto the tile below it or onto the bottom row. Rows are processed
     * from the second-lowest upward, so lower tiles settle first.
     */
    private void checkGravityVertical() {
        int tileType;

        for (int y = mLevelHeight-2; y >= 0; y--) {
            for (int x = 0; x < mLevelWidth; x++) {
                // Type 55 and types 60 to 69 never fall; types 56 to 59 do.
                if (mBoardArray[x][y] > 0 && (mBoardArray[x][y] < 55 || mBoardArray[x][y] >= 70 || mBoardArray[x][y] == 57 || mBoardArray[x][y] == 58 || mBoardArray[x][y] == 59 || mBoardArray[x][y] == 56)) {
                    tileType = mBoardArray[x][y];

                    // Setting y2 to 255 ends the scan after the move. A tile already resting on
                    // another moves onto itself, which leaves it in place.
                    for (int y2 = y; y2 < mLevelHeight; y2++) {
                        if (y2 == mLevelHeight - 1) {
                            mBoardArray[x][y] = 0;
                            mBoardArray[x][y2] = tileType;
                            mBoard.setTileFromPositionToPosition(x, y, x, y2);
                            y2 = 255;
                        }

                        if (y2 < mLevelHeight - 1) {
                            if (mBoardArray[x][y2+1] != 0) {
                                mBoardArray[x][y] = 0;
                                mBoardArray[x][y2] = tileType;
                                mBoard.setTileFromPositionToPosition(x, y, x, y2);
                                y2 = 255;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each pass finds the first empty column at or right of mLogic.searchFirstNonEmptyColumn and
     * shifts every column left of it one step right. A pass fixes at most one gap, so width passes
     * can close them all.
     */
    private void checkGravityHorizontal() {
        int tileType;
        for (int q = 0; q < mLevelWidth; q++) {
            mBoardArray = mBoard.getBoardArray();

            for(int x = mLogic.searchFirstNonEmptyColumn(mBoardArray); x < mLevelWidth-1; x++) {

                tileType = mBoardArray[x][mLevelHeight - 1];

            if (mLogic.columnEmpty(mBoardArray, x)) {
                for(int x2 = x-1; x2 >= 0; x2--) {
                    for(int y = 0; y < mLevelHeight; y++) {
                        mBoardArray[x2][y] = 0;
                        mBoardArray[x2 + 1][y] = tileType;
                        mBoard.setTileFromPositionToPosition(x2, y, x2+1, y);
                    }
                }
                x = 255;
            }

            }

        }

    }

    /**
     * Shifts the board by half the empty columns on the left, rounded down. If the first filled
     * column is 5, it passes (5 − 1) / 2 = 2 to mBoard.shift; columns 0 to 2 give 0 and no shift.
     */
    private void centerBoard() {
        int firstColumnNotEmpty = 0;

        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = 0; y < mLevelHeight; y++) {
                if (mBoardArray[x][y] > 0) {
                    firstColumnNotEmpty = x - 1;
                    y = 255;
                    x = 255;
                }
            }
        }

        int x2 = firstColumnNotEmpty / 2;

        if (x2 > 0) {
            mBoard.shift(x2, 0);
        }
    }

    /**
     * Reports whether a move remains. It is true for single-block levels, the arcade level, an
     * empty board, any type 50 to 69 tile, or any two orthogonal neighbours of equal type below 50
     * or from 70 up.
     */
    private Boolean isLevelSolvable() {
        if(allowSingleBlocks) {
            return true;
        }

        if(mBoard.getLevelNr() == 9999) {
            return true;
        }

        int tileType = 0;

        if(nrTilesLeft() == 0) {
            return true;
        }


        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = 0; y < mLevelHeight; y++) {
                if (mBoardArray[x][y] >= 50 && mBoardArray[x][y] < 70) {
                    return true;
                }
            }
        }

        for (int x = 0; x < mLevelWidth; x++) {
            for (int y = 0; y < mLevelHeight; y++) {
                if (mBoardArray[x][y] > 0 && mBoardArray[x][y] < 50 || mBoardArray[x][y] >= 70) {
                    tileType = mBoardArray[x][y];
                    if (x > 0) {
                        if (mBoardArray[x-1][y] == tileType) {
                            return true;
                        }
                    }

                    if (x < mLevelWidth-1) {
                        if (mBoardArray[x+1][y] == tileType) {
                            return true;
                        }
                    }

                    if (y > 0) {
                        if (mBoardArray[x][y-1] == tileType) {
                            return true;
                        }
                    }

                    if (y < mLevelHeight-1) {
                        if (mBoardArray[x][y+1] == tileType) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;

    }

    /**
     * Counts non-empty cells in mBoardArray; it returns 0 before any array has been fetched.
     */
    private int nrTilesLeft() {
        int nrTiles = 0;

        if (mBoardArray != null) {
            for (int x = 0; x < mLevelWidth; x++) {
                for (int y = 0; y < mLevelHeight; y++) {
                    if (mBoardArray[x][y] > 0) {
                        nrTiles++;

                    }
                }
            }
        }

        return nrTiles;
    }

    /**
     * Restores the most recent snapshot, charges mDiamondsPerUndo and penalises the score. Does
     * nothing when the stack is empty.
     */
    private void undo() {
        if (mPrevBoards.size() > 0) {
            mBoard = mPrevBoards.get(0);
            mPrevBoards.remove(0);

            initTiles();
            initSprites();
            mBoardArray = mBoard.getBoardArray();
            mNrTaps--;

            mSM.playSound(TPSoundManager.SndTick2);
            mBombFlashOpacity = 125;
            mBombFlashPaint.setARGB(255, 255, 255, 255);

            // With mScore 5000 and a last gain of 1000: (4000 × 0.5) − 250 = 1750. update floors a
            // negative result at 0.
            mScore = (int)((mScore - mAddedScore) * 0.50) - 250;

            mNrUndos++;

            mCurrentHintPixels = 0;
            mHintPixels = new boolean[mBoard.getWidth()][mBoard.getHeight()];

            mSingleton.getUser().deltaDiamonds(0 - mSingleton.mDiamondsPerUndo);
        }
    }


    /**
     * Ends the level: stops the music, switches to the animating mode, adds bonuses, then stores
     * the results in the level manager and sends stats unless it is a custom level.
     */
    private void finishLevel() {
        mSM.stopMusic(TPSoundManager.SndMusic1);
        mMode = STATE_ANIMATING;
        mSolved = true;
        mSM.playSound(TPSoundManager.SndBling1);

        hitBonusTiles();

        LevelManager lm = Singleton.getInstance().getLevelManager();

        int movesUnderPar = mBoard.getPar()-mNrTaps;

        if(movesUnderPar < 0) {
            movesUnderPar = 0;
        }

        // Each move under par is worth 15000: par 10 finished in 7 taps gives 45000.
        mScore += movesUnderPar * 15000;
        // XP is par + 1, plus 3 without undos and 3 more within par: par 10 gives 17. Custom
        // levels give 0.
        mAddedXp = mBoard.getPar() + 1;

        if(mNrUndos == 0) {
            mAddedXp += 3;
        }

        if(mNrTaps <= mBoard.getPar()) {
            mAddedXp += 3;
        }

        if(mBoard.getType().equals("customlevel")) {
            mAddedXp = 0;
        }


        // The same formula render shows, clamped at 0 here: a solve after 30 seconds adds 10000.
        mTimeBonus = (int) ((80000 - (SystemClock.elapsedRealtime() - startTime))/5);
        if(mTimeBonus < 0) {
            mTimeBonus = 0;
        }
        mScore += mTimeBonus;

        if(mNrTaps <= mBoard.getBestSolution()) {
            mScore += 10000;
        }

        // A bomb finish keeps 1 XP but zeroes the score and the tap count.
        if(mClickMode == CLICKMODE_BOMB) {
            mScore = 0;
            mNrTaps = 0;
            mAddedXp = 1;
        }

        lm.setLastCompletedLevelScore(mScore);
        lm.setLastCompletedLevelNrTaps(mNrTaps);
        lm.setLastCompletedLevelPar(mBoard.mPar);
        lm.setLastCompletedLevelAddedXp(mAddedXp);


        // A three-star result reports the diamond total plus mDiamondsPerLevel, which doSounds
        // credits later during the outro.
        if(mBoard.getType().equals("customlevel") == false) {
            lm.setSolved(true);

            if (mNrTaps <= mBoard.getPar() && mScore >= mBoard.getThreeStarScore()) {
                lm.updateStatsToServer(lm.getObjectItem().levelnr, mScore, mNrTaps, mBoard.mPar, lm.getObjectItem().packid, lm.getObjectItem().threestarscore, mSingleton.getUser().getDiamonds() + mSingleton.mDiamondsPerLevel);
            } else {
                lm.updateStatsToServer(lm.getObjectItem().levelnr, mScore, mNrTaps, mBoard.mPar, lm.getObjectItem().packid, lm.getObjectItem().threestarscore, mSingleton.getUser().getDiamonds());
            }
        }
    }

    /**
     * Every bonus tile left at the finish adds 10% of the running score, compounding: 10000
     * becomes 11000, then 12100.
     */
    private void hitBonusTiles() {
        mBoardArray = mBoard.getBoardArray();
        for(int x=0;x<mBoard.getWidth();x++) {
            for(int y=0;y<mBoard.getHeight();y++) {
                if(mBoardArray[x][y] == 54 || mBoardArray[x][y] == 56) {
                    int screenX = mTileWidth * x + mBoardX;
                    int screenY = mTileHeight * y + mBoardY             ;
                    spawnSprite(54, Sprite.TYPE_GROW, screenX, screenY, 0, -1, 0, -0.2f, 0, 0, 10, 0);

                    spawnStarCircle(screenX, screenY, true);
                    mScore += (int)(mScore*0.10f);
                    mBoard.removeTileAt(x, y);

                }
            }
        }
    }


    /**
     * Charges mDiamondsPerBooster, removes every tile with sprites flying out from the centre, and
     * finishes the level at once.
     */
    private void bombLevel() {
        mSingleton.sendBoosterToServer("boosterbomb");
        mSingleton.getUser().deltaDiamonds(0  - mSingleton.mDiamondsPerBooster);
        mBombFlashOpacity = 160;
        mBombFlashPaint.setARGB(255, 255, 255, 255);
        mSM.playSound(TPSoundManager.SndBoom1);

        for (int x = 0; x < mBoard.getWidth(); x++) {
            for (int y = 0; y < mBoard.getHeight(); y++) {
                mBoard.removeTileAt(x, y);
                spawnTileSprite(x, y, mBoard.getWidth()/ 2, mBoard.getHeight() / 2);
            }
        }
        shakeBlocksCounter = 14;
        mBombing = true;
        finishLevel();
    }

    /**
     * Resets to the level's start and clears the undo stack. The display score is not reset;
     * update snaps it down to mScore.
     */
    private void restartLevel() {
        mPrevBoards = new ArrayList<Board>();

        mBoard = mStartBoard;
        // The live board is the stored start board, and a new clone becomes the start copy, so
        // later moves cannot alter the copy.
        mStartBoard = mBoard.clone();

        initTiles();
        initSprites();
        mBoardArray = mBoard.getBoardArray();

        mNrTaps = 0;
        mScore = 0;
        mNrUndos = 0;
        mBombFlashOpacity = 255;
        mBombFlashPaint.setARGB(255, 255, 255, 255);

        mClickMode = CLICKMODE_NORMAL;

    }

    /**
     * Bursts 16 small stars (big) or 15 large ones from (px, py). Horizontal speed spreads across
     * about ±half a tile, vertical speed is upward, and gravity is a thirtieth of a tile per
     * update.
     */
    private void spawnStarCircle(int px, int py, boolean big) {
        if (big) {

            for(int q=0;q<16;q++) {
                spawnSprite(SPRITESTAR1_SMALL, Sprite.TYPE_NORMAL, px, py, (((RNG.nextInt(mTileWidth) - mTileWidth/2)) * 0.9f), (((RNG.nextInt(mTileWidth) - mTileWidth)) * 0.7f), 0, mTileWidth / 30f, 0, 0, 0, RNG.nextInt(40));
            }

        } else {
            for (int q=0;q<15;q++) {
                spawnSprite(SPRITESTAR1_1, Sprite.TYPE_NORMAL, px, py, (((RNG.nextInt(mTileWidth) - mTileWidth/2)) * 0.5f), (((RNG.nextInt(mTileWidth) - mTileWidth)) * 0.6f), 0, mTileWidth / 30f, 0, 0, 0, RNG.nextInt(20));
            }
        }
    }


    /**
     * Celebrates a granted reward: a light-blue flash, a message, a sound and
     * mDiamondsPerRewardedVideo diamond sprites. Crediting the diamonds is left to the caller.
     */
    public void rewardUser() {
        mMoreMovesFlashType = FLASHTYPEGIFT;
        mDialogMessage.showMessage("You received more diamonds!");
        mMoreMovesFlashOpacity = 255;
        mBombFlashPaint.setARGB(255, 115, 204, 255);
        mSM.playSound(TPSoundManager.SndBooster1);

        spawnDiamonds(mSingleton.mDiamondsPerRewardedVideo);

    }

    /**
     * Starts the diamond stream in doMoreUpdates. Requests above 11 are capped, so at most 11
     * diamonds fly however many were credited.
     */
    public void spawnDiamonds(int nr) {
        diamondSpawnCounter = 1;
        diamondSpawnLimit = nr;
        if (diamondSpawnLimit > 11) {
            diamondSpawnLimit = 11;
        }
    }

}
