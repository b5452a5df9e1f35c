/*
 * Draws the in-game interface of a tile puzzle on an Android Canvas: the themed background, the
 * top bar with moves left, score and diamonds, the lower bar with booster costs, floating score
 * pops, tiles chosen by type id, and several animated dialogs. A caller passes screen geometry
 * through setSurfaceSize and per-frame state through setData, then calls the draw methods each
 * frame. initTheme turns a comma-separated theme string into paint colors, a vertical
 * LinearGradient and a background pattern id, which it hands to BitmapManager and the Background
 * object. Dialog animations take their timing from Dialog.mFrame and the shared frame counter.
 * Between frames they keep their state in fields: star bounce, star lift, continue pulse and the
 * counted-up score.
 */
package com.cylafen.tilecollapse.Drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

import com.cylafen.tilecollapse.BitmapManager;
import com.cylafen.tilecollapse.Dialog;
import com.cylafen.tilecollapse.LevelManager;
import com.cylafen.tilecollapse.LocalManager;
import com.cylafen.tilecollapse.Singleton;
import com.cylafen.tilecollapse.User;

import java.util.Random;

/**
 * Holds the layout measures, paints and animation counters that the draw methods read and change.
 * Paints are shared across methods, so a method sets color, style and size before drawing instead
 * of relying on what the previous call left behind.
 */
public class GUI {

    /**
     * Copied from drawBackground's drawFast argument. When true, setData and drawOutroDialog
     * format scores with grouping separators through "%,d"; otherwise they use plain
     * concatenation. setData reads the value stored by the most recent drawBackground call, so
     * formatting follows the previous frame's flag.
     */
    private boolean mFast;
    int mNrTiles;
    int mPar;
    private boolean mLagging;
    /**
     * Frame count from setData. It drives the top-bar fade-in, the tutorial fade and hand blink,
     * and the sine pulse of the outro stars.
     */
    int mFrameCounter;
    /**
     * Read from the level manager at the end of construction and passed to every
     * BitmapManager.initBackground call in initTheme.
     */
    private String mStrBackground = "";
    float textSize;
    float textSizeBig;
    float textY;
    public Background mBackground;
    /**
     * Recomputed by initTheme: true only when theme field 2 is exactly "#ffffff".
     */
    private boolean titlesShadow = true;
    /**
     * Set by the constructor when the level board's type is "customlevel". drawText then shows
     * "LEVEL ID: " plus mLevelId at the right of the title while the level is unsolved.
     */
    private boolean customLevel = false;
    private int mLevelId = 0;
    /**
     * Only setLevelName sets this, and it only ever sets it to true, when a name is longer than 17
     * characters; a later shorter name leaves it true.
     */
    private boolean mSmallerTitle = false;
    boolean drawMovesShadow = true;
    /**
     * setSurfaceSize turns this on when singleton theme color 5 is "#ffffff" and never turns it
     * off.
     */
    boolean mPaintOutroTextShadow = false;
    String strScore = "";
    String strOutroScore = "";
    /**
     * Captured in drawOutroDialog during the first 10 dialog frames, with negative bonuses shown
     * as 0.
     */
    String strOutroBonus = "0";
    String mDisplayScore = "";
    /**
     * Multiplier of the top interface height used for the "great" text size in
     * drawOutroDialogStars. It is 0.27, or 0.25 when the localized job string is longer than 10
     * characters, so longer job strings get a smaller headline.
     */
    float mStrGreatTextsizeScaler = 0.27f;
    /**
     * Semi-transparent black (alpha 0x99 = 153), set in the constructor and used as the
     * drop-shadow color of the outro text.
     */
    public int shadowColor = 0;
    /**
     * Public flag set from outside. When true, setSurfaceSize makes the bottom bar 12.5% of the
     * height instead of 11%, and drawText lowers the top bar by 0.3% of the height and uses a 0.50
     * moves baseline. It only affects the bottom bar height if it is set before setSurfaceSize
     * runs.
     */
    public boolean squareScreen = false;
    OvershootInterpolator overshootInterpolator;
    /**
     * From setData. When true, drawGUI skips the lower bar and drawText hides the custom level id
     * label.
     */
    boolean mSolved = false;

    private Singleton mSingleton = Singleton.getInstance();
    User user = mSingleton.getUser();
    private LocalManager mLM = mSingleton.getLocalManager();
    private LevelManager mLevelManager = mSingleton.getLevelManager();
    /**
     * Both typeface fields take typeface slot 2; initTheme later switches the title paints to slot
     * 4.
     */
    Typeface mTfExistence = mSingleton.getTypeface(2);
    Typeface mTfEd = mSingleton.getTypeface(2);

    /**
     * Scratch rectangles shared by every scaled bitmap draw so no Rect is allocated per frame.
     * Each method sets the ones it uses within the same call before drawing.
     */
    private Rect rectSpriteSrc, rectSpriteDest;

    /**
     * Shared by the top-bar bitmap, dialogs, score pops, tutorial and stars. Methods that change
     * its alpha put it back to 255 at the end so the next draw is not faded.
     */
    public Paint mPaintInterface = new Paint();
    public Paint mPaintTutorial;
    public Paint mPaintBackground;
    public Paint mPaintButtons;
    public Paint mPaintTitles;
    public Paint mPaintTitleBackound;
    public Paint mPaintTitleBackound2;
    public Paint mPaintTitle;
    public Paint mPaintOutroBackound;
    public Paint mPaintBoardBg;
    public Paint mPaintOutroText;

    private BitmapManager mBM;
    /**
     * Tension 2.5, used by renderScore so a score pop grows past full size before settling.
     */
    OvershootInterpolator overshootInterpolator2;
    /**
     * Tension 5 with anticipation: the value first dips below 0 and then overshoots past 1. This
     * gives the restart, more-tiles and outro panels their pull-back-then-slide motion.
     */
    AnticipateOvershootInterpolator overshootInterpolatorExtreme;

    /**
     * continuePulse drives the continue button pulse. The three bounce values hold each outro
     * star's decaying swell and start at the grey star width.
     */
    float continuePulse, star1Bounce, star2Bounce, star3Bounce;
    int mCanvasHeight, mCanvasWidth;
    /**
     * mBoardWidth always equals the canvas width and mBoardX is always 0; setSurfaceSize assigns
     * both.
     */
    int mBoardWidth, mBoardHeight, mBoardX, mBoardY;
    int mTopInterfaceHeight, mBottomInterfaceHeight, mBottomInterfaceY;
    int mTitleHeight, mBoardMargin;
    Rect bounds;

    private String mLevelName;
    /**
     * A comma-separated list of color and option fields parsed by initTheme; null makes initTheme
     * return without changing anything.
     */
    private String mTheme;

    /**
     * Order matters here: the paints and mBM must exist before setSurfaceSize, because it calls
     * initTheme, which writes the paints and reads mBM.backgroundType. mBackground must also
     * exist, because setSurfaceSize forwards the size to it. The 1x1 size gives every layout field
     * a defined value until the real surface size arrives.
     */
    public GUI(BitmapManager bm) {


        mPaintInterface.setFilterBitmap(false);

        mPaintTutorial = new Paint();
        mPaintTutorial.setTextAlign(Paint.Align.CENTER);
        mPaintTutorial.setTypeface(mSingleton.getTypeface(2));

        mPaintBackground = new Paint();
        mPaintBackground.setFilterBitmap(false);

        mPaintButtons = new Paint();
        mPaintButtons.setFilterBitmap(false);

        mPaintTitles = new Paint();
        mPaintTitles.setFilterBitmap(false);
        mPaintTitleBackound = new Paint();
        mPaintTitleBackound.setFilterBitmap(false);
        mPaintTitleBackound2 = new Paint();
        mPaintTitleBackound2.setFilterBitmap(false);
        mPaintTitle = new Paint();

        mPaintTitle.setLetterSpacing(-0.04f);

        mPaintOutroBackound = new Paint();
        mPaintOutroBackound.setFilterBitmap(false);
        mPaintBoardBg = new Paint();
        mPaintBoardBg.setFilterBitmap(false);
        mPaintOutroText = new Paint();

        rectSpriteSrc = new Rect();
        rectSpriteDest = new Rect();
        bounds = new Rect();
        overshootInterpolator2 = new OvershootInterpolator(2.5f);



        // Custom level id
        try {
            // Any exception while reading the level board is swallowed, which leaves customLevel
            // false and mLevelId 0.
            if (mSingleton.getLevelManager().getLevelBoard().getType().equals("customlevel")) {
                customLevel = true;
                mLevelId = mSingleton.getLevelManager().getLevelBoard().getLevelId();
            }
        } catch (Exception ex) {

        }

        // Defaults until setLevelName. The default theme has seven fields, so initTheme takes the
        // two-color gradient branch from field 1 to field 6 and skips the pattern block, which is
        // bypassed for this exact string.
        mLevelName = "Untitled";
        mTheme = "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,#b7f2ff";


        this.mBM = bm;

        mPaintInterface.setTypeface(mTfExistence);
        mPaintTitles.setTypeface(mTfExistence);
        mPaintTitle.setTypeface(mTfExistence);
        mPaintTitle.setAntiAlias(true);
        mPaintTitles.setAntiAlias(true);
        mPaintTitle.setFilterBitmap(false);
        mPaintTitle.setLetterSpacing(-0.04f);

        mPaintTitles.setFilterBitmap(false);
        // Letter spacing
        mPaintInterface.setLetterSpacing(-0.03f);

        // 3 star images width
        try {
            // If the star bitmap is not loaded yet, star1Bounce..star3Bounce stay 0 until
            // drawOutroDialog resets them.
            star1Bounce = star2Bounce = star3Bounce = mBM.mRatingStarGreyBitmap.getWidth();
        } catch (Exception e) {

        }



        // Create background object
        mBackground = new Background(mBM, mLM);
        // With 1x1 input, mTopInterfaceHeight, mTitleHeight and mBottomInterfaceHeight all
        // truncate to 0. The width guard in initTheme (mCanvasWidth > 2) keeps initBackground from
        // building a pattern at this size.
        setSurfaceSize(1, 1,1, 1, 1);
        overshootInterpolator = new OvershootInterpolator(0.3f);
        overshootInterpolatorExtreme = new AnticipateOvershootInterpolator(5f);

        initTheme();
        mStrBackground = mLevelManager.getBackgroundString();
        shadowColor = Color.parseColor("#99000000");

        mStrGreatTextsizeScaler = 0.27f;
        // Picks the smaller "great" scale for long job strings; for example a 12-character mStrJob
        // gives 0.25.
        if (mLM.mStrJob.length() > 10) {
            mStrGreatTextsizeScaler = 0.25f;
        }

    }

    /**
     * Called each frame with game state. The display score string uses the format flag stored by
     * the last drawBackground. mDisplayNrTiles moves down by only one per call but jumps up at
     * once: with mDisplayNrTiles 20 and nrTiles 15, five calls show 19, 18, 17, 16, 15; if nrTiles
     * then becomes 25, the next call sets it to 25. The frame counter and solved state also go on
     * to the Background.
     */
    public void setData(int nrTaps, int par, int displayScore, int score, boolean solved, int nrTiles, int frameCounter) {
        mNrTaps = nrTaps;
        mPar = par;
        if (mFast) {
            mDisplayScore = String.format("%,d", displayScore);
        } else {
            mDisplayScore = "" + displayScore;
        }

        mScore = score;
        mSolved = solved;
        mNrTiles = nrTiles;
        mFrameCounter = frameCounter;

        if (mDisplayNrTiles > nrTiles) {
            mDisplayNrTiles--;
        }
        if (mDisplayNrTiles < nrTiles) {
            mDisplayNrTiles = nrTiles;
        }
        mBackground.setData(frameCounter, solved);
    }


    /**
     * Replaces the name, level number and theme, then reruns initTheme. The gradient positions
     * therefore come from the current surface size, and a size change afterwards rebuilds them
     * again through setSurfaceSize. mLevelNr 9999 changes the outro: no hint line and a game-over
     * title.
     */
    public void setLevelName(String levelName, int levelNr, String theme) {
        mLevelName = levelName;
        mLevelNr = levelNr;
        mTheme = theme;
        initTheme();
        if (mLevelName.length() > 17) {
            mSmallerTitle = true;
        }
    }



    /**
     * Derives the layout from the canvas size. For a 1080x1920 canvas: top interface int(537.6) =
     * 537, title height int(537 * 0.492) = 264, bottom bar int(211.2) = 211 (240 on a square
     * screen), bottom bar y 1709. mTopInterfaceHeight scales most text sizes; the title height and
     * bottom bar set the gradient ends.
     */
    public void setSurfaceSize(int width, int height, int boardHeight, int boardMargin, int boardY) {
        mCanvasWidth = width;
        mCanvasHeight = height;
        mBoardWidth = mCanvasWidth;
        mBoardHeight = boardHeight;

        mTopInterfaceHeight = (int) (mCanvasHeight * 0.28f);
        mTitleHeight =  (int) (mTopInterfaceHeight * 0.492f);
        mBottomInterfaceHeight = (int) (mCanvasHeight * 0.11f);
        if (squareScreen) {
            mBottomInterfaceHeight = (int) (mCanvasHeight * 0.125f);
        }
        mBottomInterfaceY = mCanvasHeight - mBottomInterfaceHeight;
        mBoardMargin = boardMargin;
        mBoardX = 0;
        mBoardY = boardY;

        // The theme's gradient spans from the title to the bottom bar, so it follows their heights.
        initTheme();

        // Pass on new size
        mBackground.setSurfaceSize(mCanvasWidth, mCanvasHeight, mBoardHeight, mBoardY, mBottomInterfaceY, mTitleHeight, mBottomInterfaceHeight, mBoardMargin);

        mPaintTitleBackound.setAntiAlias(true);
        mPaintTitleBackound2.setAntiAlias(true);

        // Outro colors come from the singleton's active theme colors 4 and 5, not from mTheme.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
        // nothing here catches it.
        mPaintOutroBackound.setColor(Color.parseColor(mSingleton.getThemeColor(4)));
        mPaintOutroText.setColor(Color.parseColor(mSingleton.getThemeColor(5)));
        if (mSingleton.getThemeColor(5).equals("#ffffff")) {
            mPaintOutroTextShadow = true;
        }
    }

    // Decides color scheme
    public void initTheme() {

        // Theme
        if (mTheme == null) {
            return;
        }

        // String.split drops trailing empty strings, so a theme ending in ",," yields fewer
        // fields, and the length checks below see the shorter count.
        String[] themeFields = mTheme.split(",");

        /*
        0: title background
        1: board background / first gradient color
        2: white enables title shadows
        4: button color
        6: second gradient color
        7: background pattern type
        8: third gradient color
        9: second title background
        10: fourth gradient color
        */

        try {


            // Theme field 1 is the board background color, forced opaque and handed to the
            // Background with the translucent board paint.
            mPaintBackground.setColor(Color.parseColor(themeFields[1]));
            mPaintBackground.setAlpha(255);
            mBackground.setPaint(mPaintBackground, mPaintBoardBg);



            mPaintTitleBackound.setColor(Color.parseColor(themeFields[0]));

            // Subtracts 0x333333 from the packed ARGB value to darken each RGB channel by 0x33.
            // For field "#ffffff" this gives 0xFFCCCCCC. Theme field 9, if present, replaces this
            // color further down.
            int titleColor2 = Color.parseColor(themeFields[0]) - 0x333333;
            mPaintTitleBackound2.setColor(titleColor2);

            mPaintTitles.setARGB(255, 0x2C, 0x2C, 0x2C);

            // Board background
            mPaintBoardBg.setARGB(40, 255, 255, 255);

            mPaintButtons.setColor(Color.parseColor(themeFields[4]));

            mPaintTitle.setARGB(255, 0x2C, 0x2C, 0x2C);

            // Gradient choice by field count. More than 8 fields gives three stops at 0, 0.6 and
            // 0.9 from fields 1, 6 and 8; the CLAMP mode keeps the last color past 0.9. Otherwise
            // a non-empty field 6 gives a two-color gradient. Otherwise a flat gradient of field
            // 1. A theme with more than 10 fields is rebuilt further down with four stops.
            if (themeFields.length > 8) {
                int startColor = Color.parseColor(themeFields[1]);
                int color1 = Color.parseColor(themeFields[6]);
                int color2 = Color.parseColor(themeFields[8]);
                // For a 1080x1920 canvas the gradient runs from y 264 (title bottom) to y 1709
                // (bottom bar top).
                LinearGradient lg = new LinearGradient(0, mTitleHeight, 0, mCanvasHeight - mBottomInterfaceHeight,
                        new int[]{startColor, color1, color2}, new float[]{0, 0.6f, 0.9f}, Shader.TileMode.CLAMP);
                mBackground.setShader(lg);

            } else if (themeFields.length > 6 && !themeFields[6].equals("")) {
                // The 1.1 factors pull both ends inward. At 1080x1920 it runs from y 290.4 to 1920
                // - 232.1 = 1687.9.
                LinearGradient lg = new LinearGradient(0, mTitleHeight*1.1f, 0, mCanvasHeight-mBottomInterfaceHeight*1.1f,
                        Color.parseColor(themeFields[1]), Color.parseColor(themeFields[6]), Shader.TileMode.CLAMP);
                mBackground.setShader(lg);

            } else {
                LinearGradient lg = new LinearGradient(0, mTitleHeight, 0, mCanvasHeight-mBottomInterfaceHeight*1.1f,
                        Color.parseColor(themeFields[1]), Color.parseColor(themeFields[1]), Shader.TileMode.CLAMP);
                mBackground.setShader(lg);

            }
            // The gradient is on by default; several pattern choices below turn it off so only the
            // pattern shows.
            mBackground.mDrawGradient = true;


            // Background - pattern
            if (!mTheme.equals("#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,#b7f2ff")) {
                if (themeFields.length > 7) {

                    if (mCanvasWidth > 2) {

                        if (themeFields[7].equals("no")) {
                            mBM.initBackground(0, mCanvasWidth, mCanvasHeight, mStrBackground);
                        } else if (themeFields[7].equals("starsdark")) {
                            mBM.initBackground(3, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("starslight")) {
                            mBM.initBackground(4, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("stripes")) {
                            mBM.initBackground(5, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("flowers")) {
                            mBM.initBackground(6, mCanvasWidth, mCanvasHeight, mStrBackground);
                        } else if (themeFields[7].equals("hex")) {
                            mBM.initBackground(7, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("diamonds")) {
                            mBM.initBackground(8, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("skyline")) {
                            mBM.initBackground(9, mCanvasWidth, mCanvasHeight, mStrBackground);
                        } else if (themeFields[7].equals("clouds")) {
                            mBM.initBackground(10, mCanvasWidth, mCanvasHeight, mStrBackground);
                        } else if (themeFields[7].equals("noise")) {
                            mBM.initBackground(11, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("stars2")) {
                            mBM.initBackground(12, mCanvasWidth, mCanvasHeight, mStrBackground);
                        } else if (themeFields[7].equals("swirl")) {
                            mBM.initBackground(13, mCanvasWidth, mCanvasHeight, mStrBackground);
                        } else if (themeFields[7].equals("polygon")) {
                            mBM.initBackground(14, mCanvasWidth, mCanvasHeight, mStrBackground);
                        } else if (themeFields[7].equals("diagonals")) {
                            mBM.initBackground(15, mCanvasWidth, mCanvasHeight, mStrBackground);
                        } else if (themeFields[7].equals("rainbow")) {
                            mBM.initBackground(16, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("hairspray")) {
                            mBM.initBackground(17, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("park")) {
                            mBM.initBackground(18, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("park2")) {
                            mBM.initBackground(19, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("rocket")) {
                            mBM.initBackground(20, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        }  else if (themeFields[7].equals("pyramids")) {
                            mBM.initBackground(21, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("stones")) {
                            mBM.initBackground(22, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("blue")) {
                            mBM.initBackground(23, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("arcade")) {
                            mBM.initBackground(24, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else if (themeFields[7].equals("ice")) {
                            mBM.initBackground(25, mCanvasWidth, mCanvasHeight, mStrBackground);
                            mBackground.mDrawGradient = false;
                        } else {

                            mBM.initBackground(1, mCanvasWidth, mCanvasHeight, mStrBackground);

                        }

                    }
                }
            }

            // Reads the type back from BitmapManager even when initBackground was skipped above,
            // so it keeps whatever the last initBackground call left. The bottom-aligned types 3,
            // 11, 7, 16, 10 and 25 are the ids chosen above for "starsdark", "noise", "hex",
            // "rainbow", "clouds" and "ice".
            mBackground.backgroundType = mBM.backgroundType;
            mBackground.mBackgroundAlignBottom = mBackground.backgroundType == 3 || mBackground.backgroundType == 11
                    || mBackground.backgroundType == 7 || mBackground.backgroundType == 16
                    || mBackground.backgroundType == 10 || mBackground.backgroundType == 25;

            // Second title background color
            if (themeFields.length > 9) {
                mPaintTitleBackound2.setColor(Color.parseColor(themeFields[9]));
            }
            // Four stops at 0, 0.3, 0.6 and 0.9 from fields 1, 6, 8 and 10 replace any shader set
            // earlier. If field 6 or 8 cannot be parsed, the exception stops the rest of
            // initTheme.
            if (themeFields.length > 10) {
                int startColor = Color.parseColor(themeFields[1]);
                int color1 = Color.parseColor(themeFields[6]);
                int color2 = Color.parseColor(themeFields[8]);
                int color3 = Color.parseColor(themeFields[10]);
                LinearGradient lg = new LinearGradient(0, mTitleHeight, 0, mCanvasHeight-mBottomInterfaceHeight,
                        new int[]{startColor, color1, color2, color3}, new float[]{0, 0.3f, 0.6f, 0.9f}, Shader.TileMode.CLAMP);
                mBackground.setShader(lg);

            }

            // Reset first so that switching to a theme whose field 2 is not white turns the title
            // shadows off again.
            titlesShadow = false;
            if (themeFields[2].equals("#ffffff")) {
                titlesShadow = true;
            }

            mPaintTitleBackound.setAlpha(255);

            // Typeface slot 4 replaces the slot-2 face the constructor gave these paints, and
            // center alignment is set for all three text paints.
            mPaintTitle.setTypeface(mSingleton.getTypeface(4));
            mPaintTitles.setTypeface(mSingleton.getTypeface(4));

            mPaintTitles.setTextAlign(Align.CENTER);
            mPaintTitle.setTextAlign(Align.CENTER);
            mPaintInterface.setTextAlign(Align.CENTER);


            drawMovesShadow = true;
            // The moves shadow is off when the second title colour has any transparency, which
            // only an alpha in themeFields[9] can give.
            if (mPaintTitleBackound2.getAlpha() < 255) {
                drawMovesShadow = false;
            }


        } catch (Exception e) { }

    }

    /**
     * Background draws first so the interface draws over it. The two flags are stored afterwards,
     * so setData and drawOutroDialog use them on their next calls.
     */
    public void drawBackground(Canvas canvas, boolean lagging, boolean drawFast, boolean mDrawBoardBackground) {
        mBackground.drawBackground(canvas, lagging, mDrawBoardBackground);
        mLagging = lagging;
        mFast = drawFast;
    }

    /**
     * Draws the top bar when asked and always calls drawGUI afterwards. The nrTaps argument only
     * sizes the moves number; the number shown is mPar minus the mNrTaps from setData.
     */
    public void drawText(Canvas canvas, int nrTaps, boolean showDialog, boolean drawTopInterface) {



        // Top interface
        if (drawTopInterface) {


            if (squareScreen) {
                canvas.drawBitmap(mBM.mTopbarBitmap, 0f, mCanvasHeight * 0.003f, mPaintInterface);

            } else {
                canvas.drawBitmap(mBM.mTopbarBitmap, 0f, 0f, mPaintInterface);
            }



            // Fade-in by frame: frames 0 to 3 give 0 (frame 3: 45 - 50 = -5), frame 4 gives 10,
            // frame 20 gives 250, and frame 21 onward 255.
            int titleAlpha = mBackground.clamp(mFrameCounter * 15 - 50, 0, 255);
            mPaintTitle.setAlpha(titleAlpha);
            // At this point textSize still holds the value computed later in the previous call (0
            // before the first), so the level id label is sized from that.
            mPaintTitle.setTextSize(textSize);

            if (customLevel && !mSolved) {
                mPaintTitle.setTextAlign(Align.RIGHT);
                mPaintTitle.setTextSize(textSize * 0.5f);
                mPaintTitle.setARGB(titleAlpha, 24, 24, 24);
                // Outline text: a dark stroke is drawn first and the white fill on top, so only
                // the rim of the stroke shows. The moves, score and diamond numbers below repeat
                // this pattern.
                mPaintTitle.setStyle(Style.STROKE);
                canvas.drawText("LEVEL ID: "+mLevelId, mCanvasWidth * 0.96f, mTitleHeight * 1.05f, mPaintTitle);
                mPaintTitle.setARGB(titleAlpha, 255, 255, 255);
                mPaintTitle.setStyle(Style.FILL);
                canvas.drawText("LEVEL ID: "+mLevelId, mCanvasWidth * 0.96f, mTitleHeight * 1.05f, mPaintTitle);

            }

            mPaintTitle.setTextAlign(Align.CENTER);
            // Scores above 100000 get a smaller font, 13% instead of 14.5% of the top interface
            // height, so longer numbers fit the bar.
            textSize = mTopInterfaceHeight * 0.145f;
            if (mScore > 100000) {
                textSize = mTopInterfaceHeight * 0.13f;
            }
            textY = mTopInterfaceHeight * 0.21f;

            mPaintTitle.setTypeface(mSingleton.getTypeface(4));


            // Enlarges the moves number while few taps are made: nrTaps 0 gives 40/300 = 0.133
            // (13.3% larger), nrTaps 3 gives 20.2/300 = 0.067, and 7 or more gives 0 (46.2 > 40).
            float shiftX = clampF((40 - (float) nrTaps * 6.6f) / 300.0f, 0, 1.0f);

            // Once the player is past par, the moves count shows 0 instead of a negative number.
            int nrTapsLeft = mPar - mNrTaps;
            if (nrTapsLeft < 0) {
                nrTapsLeft = 0;
            }
            mPaintTitle.setTextSize(textSize);

            // Text positions in the bar are fractions of the top bar bitmap's height, not of the
            // canvas, so they follow the bitmap's size.
            int scoreBarHeight = mBM.mTopbarBitmap.getHeight();
            textSizeBig = (mTopInterfaceHeight * 0.18f);
            mPaintTitles.setTextSize(textSizeBig * (shiftX + 1));
            int MovesY = (int) (scoreBarHeight * 0.505f);
            if (squareScreen) {
                MovesY = (int) (scoreBarHeight * 0.50f);
            }

            // Moves left
            mPaintTitles.setARGB(255, 24, 24, 24);
            mPaintTitles.setStyle(Style.STROKE);
            mPaintTitles.setStrokeWidth(8.0f);
            canvas.drawText("" + nrTapsLeft, mCanvasWidth * 0.300f, MovesY, mPaintTitles);
            mPaintTitles.setStyle(Style.FILL);
            mPaintTitles.setARGB(255, 255, 255, 255);
            canvas.drawText("" + nrTapsLeft, mCanvasWidth * 0.300f, MovesY, mPaintTitles);

            // Score
            mPaintTitle.setTextSize(textSize);
            mPaintTitle.setARGB(titleAlpha, 24, 24, 24);
            mPaintTitle.setStyle(Style.STROKE);
            mPaintTitle.setStrokeWidth(7.0f);
            canvas.drawText("" + mDisplayScore, mCanvasWidth * 0.583f, scoreBarHeight * 0.482f, mPaintTitle);
            mPaintTitle.setStyle(Style.FILL);
            mPaintTitle.setARGB(titleAlpha, 255, 255, 255);
            canvas.drawText("" + mDisplayScore, mCanvasWidth * 0.583f, scoreBarHeight * 0.482f, mPaintTitle);


            // Diamonds
            if (user != null) {
                mPaintTitle.setTextSize(textSize * 0.8f);
                mPaintTitle.setARGB(titleAlpha, 24, 24, 24);
                mPaintTitle.setStyle(Style.STROKE);
                mPaintTitle.setStrokeWidth(7.0f);
                canvas.drawText("" + user.getDiamonds(), mCanvasWidth * 0.918f, scoreBarHeight * 0.522f, mPaintTitle);
                mPaintTitle.setStyle(Style.FILL);
                mPaintTitle.setARGB(titleAlpha, 255, 255, 255);
                canvas.drawText("" + user.getDiamonds(), mCanvasWidth * 0.918f, scoreBarHeight * 0.522f, mPaintTitle);
            }
        }

        // Gui
        drawGUI(canvas);
    }


    /**
     * Draws the lower bar only while the level is unsolved. The three cost labels use a size 40%
     * of the textSize left by the last drawText call, placed at 64% of the lower bar bitmap's
     * height. The booster cost appears at both 74% and 88.8% of the width.
     */
    public void drawGUI(Canvas canvas) {

        mPaintInterface.setARGB(255, 255, 255, 255);

        if (!mSolved) {
            canvas.drawBitmap(mBM.mLowerGuiBitmap, mCanvasWidth * 0.025f, mBottomInterfaceY, mPaintInterface);

            mPaintTitle.setTextSize(textSize * 0.4f);
            int offsetY = (int) (mBottomInterfaceY + mBM.mLowerGuiBitmap.getHeight() * 0.64f);

            mPaintTitle.setARGB(255, 24, 24, 24);
            mPaintTitle.setStyle(Style.STROKE);
            mPaintTitle.setStrokeWidth(5.0f);
            canvas.drawText("" + mSingleton.mDiamondsPerUndo, mCanvasWidth * 0.325f, offsetY, mPaintTitle);
            canvas.drawText("" + mSingleton.mDiamondsPerBooster, mCanvasWidth * 0.740f, offsetY, mPaintTitle);
            canvas.drawText("" + mSingleton.mDiamondsPerBooster, mCanvasWidth * 0.888f, offsetY, mPaintTitle);

            mPaintTitle.setStyle(Style.FILL);
            mPaintTitle.setARGB(255, 255, 255, 255);
            canvas.drawText("" + mSingleton.mDiamondsPerUndo, mCanvasWidth * 0.325f, offsetY, mPaintTitle);
            canvas.drawText("" + mSingleton.mDiamondsPerBooster, mCanvasWidth * 0.740f, offsetY, mPaintTitle);
            canvas.drawText("" + mSingleton.mDiamondsPerBooster, mCanvasWidth * 0.888f, offsetY, mPaintTitle);
        }
    }

    /**
     * Draws only while dialog.mFrame is below mNrFrames. Easing t reaches 1 at frame 12. Text
     * alpha is 0 up to frame 8, 25 at frame 9, 250 at frame 18 and 255 from frame 19.
     */
    public void drawRestartDialog(Canvas canvas, Dialog dialog) {
        if (dialog.mFrame < dialog.mNrFrames) {

            // Calculate panel movement based on easing
            float t = clampF(dialog.mFrame / 12f, 0, 1);
            int startAlpha = 8;
            int alpha =  clamp( ( dialog.mFrame - startAlpha)  * 25, 0, 255);
            float panelShiftX = mBoardWidth * 0.10f;
            // For width 1080 at t = 1: panelX = 54 - 108 = -54. The panel width below is then 1080
            // - 216 + 54 = 918; at t = 0 it is 810. The panel is centered, and its height is the
            // width times the bitmap's aspect ratio.
            int panelX = (int)(0.05 * mCanvasWidth - panelShiftX * overshootInterpolatorExtreme.getInterpolation(t));

            // Draw panel
            int panelWidth = (int) (mCanvasWidth - mBoardWidth * 0.10f * 2.0f) - panelX;
            float ratio = (float) mBM.mDialogBg2Bitmap.getHeight() / mBM.mDialogBg2Bitmap.getWidth();
            rectSpriteDest.set(mCanvasWidth/2 - panelWidth/2, (int) (mCanvasHeight/2 - panelWidth * ratio / 2),
                    mCanvasWidth/2 + panelWidth/2, (int) (mCanvasHeight/2 + panelWidth * ratio / 2));
            rectSpriteSrc.set(0, 0, mBM.mDialogBg2Bitmap.getWidth() - 1, mBM.mDialogBg2Bitmap.getHeight() - 1);
            canvas.drawBitmap(mBM.mDialogBg2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintOutroBackound);

            // Text 1
            float textSize1 = mBM.mDialogBg2Bitmap.getHeight() * 0.150f;
            mPaintInterface.setTextSize(textSize1);
            mPaintInterface.setTypeface(mSingleton.getTypeface(4));
            mPaintInterface.setARGB(alpha, 20, 20, 20);
            float textX = mCanvasWidth/2;
            float textY = mCanvasHeight/2 - mBM.mDialogBg2Bitmap.getHeight() * 0.080f;
            canvas.drawText(mLM.mStrNoMoreMoves, textX, textY, mPaintInterface);

            // Text 2
            textY = mCanvasHeight/2 + mBM.mDialogBg2Bitmap.getHeight() * 0.150f;
            float textSize2 = mBM.mDialogBg2Bitmap.getHeight() * 0.110f;
            mPaintInterface.setTextSize(textSize2);
            mPaintInterface.setTypeface(mSingleton.getTypeface(2));
            mPaintInterface.setARGB(alpha, 70, 70, 70);
            canvas.drawText(mLM.mStrTryAgain, textX, textY, mPaintInterface);

            // Only alpha is put back; the size and slot-2 typeface set here stay until another
            // method changes them.
            mPaintInterface.setAlpha(255);

        }
    }

    /**
     * Same motion and fade as drawRestartDialog, but the side margin is 5% of the board width
     * instead of 10%, so the panel is wider: 1080 - 108 + 54 = 1026 px at t = 1 for width 1080. It
     * shows the three dialog strings.
     */
    public void drawMoreTilesDialog(Canvas canvas, Dialog dialog) {
        if (dialog.mFrame < dialog.mNrFrames) {

            // Calculate panel movement based on easing
            float t = clampF(dialog.mFrame / 12f, 0, 1);
            int startAlpha = 8;
            int alpha =  clamp( ( dialog.mFrame - startAlpha)  * 25, 0, 255);
            float panelShiftX = mBoardWidth * 0.10f;
            int panelX = (int)(0.05 * mCanvasWidth - panelShiftX * overshootInterpolatorExtreme.getInterpolation(t));

            // Draw panel
            int panelWidth = (int) (mCanvasWidth - mBoardWidth * 0.05f * 2.0f) - panelX;
            float ratio = (float) mBM.mDialogBg2Bitmap.getHeight() / mBM.mDialogBg2Bitmap.getWidth();
            rectSpriteDest.set(mCanvasWidth/2 - panelWidth/2, (int) (mCanvasHeight/2 - panelWidth * ratio / 2),
                    mCanvasWidth/2 + panelWidth/2, (int) (mCanvasHeight/2 + panelWidth * ratio / 2));
            rectSpriteSrc.set(0, 0, mBM.mDialogBg2Bitmap.getWidth() - 1, mBM.mDialogBg2Bitmap.getHeight() - 1);
            canvas.drawBitmap(mBM.mDialogBg2Bitmap, rectSpriteSrc, rectSpriteDest, mPaintOutroBackound);

            // Text 1
            float textSize1 = mBM.mDialogBg2Bitmap.getHeight() * 0.140f;
            // Titles shorter than 22 characters get the larger size (17% instead of 14% of the
            // bitmap height).
            if (dialog.mStr1.length() < 22) {
                textSize1 = mBM.mDialogBg2Bitmap.getHeight() * 0.170f;
            }
            mPaintInterface.setTextSize(textSize1);
            mPaintInterface.setTypeface(mSingleton.getTypeface(4));
            mPaintInterface.setARGB(alpha, 20, 20, 20);
            mPaintInterface.setAntiAlias(true);
            float textX = mCanvasWidth/2;
            float textY = mCanvasHeight/2 - mBM.mDialogBg2Bitmap.getHeight() * 0.080f;
            canvas.drawText(dialog.mStr1, textX, textY, mPaintInterface);

            mPaintInterface.setTypeface(mSingleton.getTypeface(2));
            mPaintInterface.setARGB(alpha, 70, 70, 70);
            // Text 2
            textY = mCanvasHeight/2 + mBM.mDialogBg2Bitmap.getHeight() * 0.140f;
            float textSize2 = mBM.mDialogBg2Bitmap.getHeight() * 0.100f;
            mPaintInterface.setTextSize(textSize2);
            canvas.drawText(dialog.mStr2, textX, textY, mPaintInterface);

            // Text 3
            textY = mCanvasHeight/2 + mBM.mDialogBg2Bitmap.getHeight() * 0.260f;
            canvas.drawText(dialog.mStr3, textX, textY, mPaintInterface);

            mPaintInterface.setAlpha(255);

        }
    }


    /**
     * Draws a floating "+ score" at a board position. The local textSize hides the field of the
     * same name, so drawText's sizes are unaffected. The pop-in input is frame / maxFrames * 5,
     * capped at 1, so full size comes at one fifth of the life. For example maxFrames 30 and frame
     * 3 gives 0.5 into the overshoot curve.
     */
    public void renderScore(Canvas canvas, int frame, int maxFrames, String scoreText, int boardx, int boardy) {

        float alpha, textSize;
        textSize = mTopInterfaceHeight * 0.17f;

        alpha = (float) frame / maxFrames * 5f;
        if (alpha > 1) {
            alpha = 1;
        }
        textSize = textSize * overshootInterpolator2.getInterpolation(alpha);
        // Keeps the pop readable in its first frames, when the interpolated size is near 0.
        if (textSize < 30) {
            textSize = 30;
        }

        mPaintInterface.setAntiAlias(true);
        mPaintInterface.setTextAlign(Align.CENTER);
        mPaintInterface.clearShadowLayer();

        // Pulls the text left so it starts no further right than the board width minus its size.
        if (boardx > mBoardWidth - textSize) {
            boardx = mBoardWidth - (int) textSize;
        }

        alpha = 255;
        // Fade-out in the last six frames, where frame - maxFrames + 12 runs from 6 to 12. At 6:
        // alpha 165 and the size shrinks by 6/25 = 24%; at 12: alpha 75, which the clamp below
        // raises to 80, and the size shrinks by 48%.
        if (frame > maxFrames - 7) {
            alpha = 255 - (frame - maxFrames + 12) * 15;
            textSize = textSize - ((textSize / 25) * (frame-maxFrames+12));
            if (textSize < 2) textSize = 2;
            boardy = (int) (boardy - mTitleHeight * 0.01f);
        }
        strScore = "+ " + scoreText;

        int color = clamp(((int) alpha), 80, 255);
        mPaintInterface.setARGB(color, 0, 0, 0);
        mPaintInterface.setTextSize(textSize);
        mPaintInterface.setTypeface(mSingleton.getTypeface(4));
        mPaintInterface.setStyle(Style.STROKE);
        mPaintInterface.setStrokeWidth(6.0f);
        // The text rises by 0.18% of the canvas height per frame; for height 1920 and frame 10
        // that is 34.6 px.
        canvas.drawText(strScore, boardx, boardy - mCanvasHeight * frame * 0.0018f, mPaintInterface);
        mPaintInterface.setARGB(color, 255, 255, 255);
        mPaintInterface.setStyle(Style.FILL);
        mPaintInterface.setStrokeWidth(0.0f);
        canvas.drawText(strScore, boardx, boardy - mCanvasHeight * frame * 0.0018f, mPaintInterface);
        mPaintInterface.setAlpha(255);

    }

    /**
     * Right-justifies s in a field n wide, then turns every space into '0', including spaces
     * inside s. padLeft("42", 5) gives "00042"; a string longer than n keeps its length.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$"+n+"s", s).replace(' ', '0');
    }

    /**
     * Alpha is 0 until frame 51 (1020 - 1024 < 0), 16 at frame 52, and 255 from frame 64 (1280 -
     * 1024 = 256), so the hand fades in over about 13 frames.
     */
    public void drawTutorialDialog(Canvas canvas, Dialog dialog) {
        if (dialog.mActive) {

            // Calculate alpha
            int alpha = clamp(mFrameCounter * 20 - 1024, 0, 255);
            mPaintInterface.setAlpha(alpha);

            // Draw tutorial bitmap
            drawTutorialHand(canvas);

            mPaintInterface.setAlpha(255);

        }
    }

    /**
     * Alternates the hand between two spots on a 30-frame cycle. Frames 16 to 29 of each cycle
     * draw it at 10% of the width; frames 0 to 15 draw it at 15% and lifted by 5% of the width,
     * which looks like a tap.
     */
    public void drawTutorialHand(Canvas canvas) {
        if (mFrameCounter % 30 > 15) {
            canvas.drawBitmap(mBM.mDialogTutBitmap, mCanvasWidth * 0.10f, mCanvasHeight * 0.75f, mPaintInterface);
        } else {
            canvas.drawBitmap(mBM.mDialogTutBitmap, mCanvasWidth * 0.15f, mCanvasHeight * 0.75f - mCanvasWidth * 0.05f, mPaintInterface);
        }
    }


    /**
     * Draws the outro panel, hint or reward line, score box and continue button. dialog.mY and
     * dialog.mHeight are written here and read by drawOutroDialogStars to place the title and
     * stars, so this must run before it in the same frame.
     */
    public void drawOutroDialog(Canvas canvas, Dialog dialog, int par, int bonus, int bombFrame, int nrStars) {

        // Set bonus for score counting animation
        if (dialog.mFrame < 10) {
            if (bonus < 0) bonus = 0;
            strOutroBonus = String.format("%,d", bonus);
        }

        // Displays score
        if (dialog.mFrame > 80) {
            // After frame 80 the shown score moves up by one fourteenth of the remaining gap each
            // frame. From 0 toward 1000 it shows 71, then 137, and so on. It snaps to the target
            // once the gap drops below 50, which also covers gaps under 14, where integer division
            // would add 0.
            if (mOutroDisplayScore < mScore) {
                mOutroDisplayScore += (mScore - mOutroDisplayScore) / 14;
                if (mScore - mOutroDisplayScore < 50) {
                    mOutroDisplayScore = mScore;
                }
            }
            if (mOutroDisplayScore > mScore) {
                mOutroDisplayScore = mScore;
            }
        }
        strOutroScore = "" + mOutroDisplayScore;
        if (mFast) {
            strOutroScore = String.format("%,d", mOutroDisplayScore);
        }

        // Main body
        if (dialog.mFrame > 0) {

            // t is this dialog's progress from 0 to 1; all the reveal thresholds below are
            // fractions of mNrFrames.
            float t = (float) dialog.mFrame / dialog.mNrFrames;

            // Set bounce animation
            if (t < 0.10f) {
                star1Bounce = mBM.mRatingStarGreyBitmap.getWidth();
            }
            if (t < 0.20f) {
                star2Bounce = mBM.mRatingStarGreyBitmap.getWidth();
            }
            if (t < 0.25f) {
                star3Bounce = mBM.mRatingStarGreyBitmap.getWidth();
            }

            float panelShiftX = mCanvasWidth * 0.2f;
            int alpha,bg_alpha;

            // Draw main panel texts
            mPaintOutroText.setTextSize(mTopInterfaceHeight * 0.190f);
            mPaintOutroText.setTypeface(mSingleton.getTypeface(4));
            mPaintOutroText.setAntiAlias(true);
            mPaintOutroText.setTextAlign(Align.CENTER);

            // Leveltext fade in
            if (t < 0.20f) {
                alpha = 0;
            } else if (t >= 0.20f && t <= 0.30f) {
                alpha = clamp((int) ((t - 0.20f) * 2500), 0, 255);
            } else {
                alpha = 255;
            }
            // Maps alpha to the slide input: alpha 134 gives 201/200, clamped to 1, so the slide
            // ends around t = 0.254, before the text is fully opaque.
            float finalT = clampF(clamp(((int) (alpha * 1.5f)), 0, 255)/200.0f, 0, 1);

            // Position dialog
            int offsetX = (int)(0.05 * mCanvasWidth - panelShiftX * overshootInterpolatorExtreme.getInterpolation(finalT));
            // dialog.mY is set from 1.25 times the width each frame. For 1080x1920: 960 - 675 =
            // 285.
            int dialogSize = (int) (mCanvasWidth * 1.25f);
            dialog.mY = mCanvasHeight/2 - dialogSize/2;
            int bombShift = 0;
            // While the bomb animation runs, the dialog moves up by 1% of the height times
            // bombFrame squared, and a black overlay darkens by 15 alpha per frame. bombFrame 4 at
            // height 1920 gives int(307.2) = 307 px and overlay alpha 60.
            if (bombFrame > 0) {
                bombShift = (int) (mCanvasHeight * 0.01 * bombFrame * bombFrame);
                dialog.mY -= bombShift;
                int bgalpha = clamp(bombFrame * 15, 0, 255);
                mPaintInterface.setARGB(bgalpha, 0,0,0);
                canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);

            }


            // Draw main panel
            bg_alpha = (int) (alpha * 1.90f);
            bg_alpha = clamp(bg_alpha, 0, 150);
            // For width 1080 at the end of the slide, offsetX = 54 - 216 = -162, so panelWidth =
            // 1080 + 162 - 270 = 972 and the panel height is 1215. The rectangle always spans
            // padding to width minus padding; panelWidth only sets its height. The panel rises by
            // 0.7 of the bomb shift.
            int panelWidth = mCanvasWidth - 0 - offsetX - (int) (mCanvasWidth * 0.250f);
            mPaintOutroBackound.setARGB(bg_alpha, 0,0,0);
            int padding = (int) (mCanvasWidth * 0.020f);
            float roundsize = mCanvasWidth * 0.050f;
            float panelHeight = panelWidth * 1.25f;
            int panelShiftY = (int) (bombShift * 0.7);
            canvas.drawRoundRect(padding, (int) (mCanvasHeight/2 - panelHeight/2) - panelShiftY, mCanvasWidth-padding, (int) (mCanvasHeight/2 + panelHeight/2) - panelShiftY, roundsize, roundsize, mPaintOutroBackound );
            dialog.mHeight = (int) (panelHeight);

            mPaintInterface.setAlpha(bg_alpha);
            mPaintInterface.setARGB(255, 0x86, 0x47, 0x05);
            mPaintOutroText.setShadowLayer(1.f, 0, 2.0f, shadowColor);

            float textY, textX;
            textX = dialog.mWidth / 2;
            // The hint line is skipped for custom levels and for level 9999. bg_alpha is reused
            // here with a faster ramp, 5120 per unit of t, full by about t = 0.31; when this
            // branch runs, that value also becomes the score outline alpha below.
            if (t >= 0.26f && !mLevelManager.getLevelBoard().mCustomLevel && mLevelNr != 9999) {
                bg_alpha = (int) ((t - 0.26f) * 5120);
                if (bg_alpha < 0) bg_alpha = 0;
                if (bg_alpha > 255) bg_alpha = 255;
                mPaintInterface.setAlpha(bg_alpha);

                textX = mCanvasWidth * 0.5f;
                // At or under par, the line shows the diamond reward only with 3 stars, t ≥ 0.4
                // and a positive reward. Otherwise it shows the unlocked text.
                if (mNrTaps <= par) {
                    // Diamonds for solution
                    textY = dialog.mY + (0.785f * dialog.mHeight);
                    mPaintOutroText.setTextSize(mTopInterfaceHeight * 0.190f * 0.5f);
                    mPaintOutroText.setTypeface(mSingleton.getTypeface(4));
                    if (nrStars == 3&& t >= 0.4f && mSingleton.mDiamondsPerLevel > 0) {
                        canvas.drawText(mLM.getStrDiamonds(mSingleton.mDiamondsPerLevel), textX, textY, mPaintOutroText);
                    } else {
                        canvas.drawText(mLM.mStrNewLevelUnlocked, textX, textY, mPaintOutroText);
                    }

                } else {
                    // The hint is shown only when par is known, i.e. greater than 0.
                    if (par > 0) {
                        textY = dialog.mY + (0.765f * dialog.mHeight);
                        mPaintOutroText.setTextSize(mTopInterfaceHeight * 0.190f * 0.5f);
                        mPaintOutroText.setTypeface(mSingleton.getTypeface(4));
                        canvas.drawText(mLM.getStrSolveThisLevel1(par), textX, textY, mPaintOutroText);
                        canvas.drawText(mLM.mStrSolveThisLevel2, textX, textY + (mTopInterfaceHeight * 0.190f * 0.5f), mPaintOutroText);
                    }
                }

            }


            // Score
            if (t >= 0.27f) {
                mPaintInterface.setTextSize(mTopInterfaceHeight * 0.190f * 0.9f);
                mPaintInterface.setTypeface(mSingleton.getTypeface(4));
                int boxY = (int) (dialog.mY + 0.68 * dialog.mHeight);
                mPaintInterface.setARGB(80, 0, 0, 0);
                canvas.drawRoundRect(mCanvasWidth * 0.15f, boxY - mCanvasHeight * 0.056f,
                        mCanvasWidth - mCanvasWidth * 0.15f , boxY + mCanvasHeight * 0.026f,
                        mCanvasWidth * 0.04f , mCanvasWidth * 0.04f, mPaintInterface);
                mPaintInterface.setARGB(bg_alpha, 0, 0, 0);
                mPaintInterface.setStyle(Style.STROKE);
                mPaintInterface.setStrokeWidth(7.0f);
                canvas.drawText(mLM.mStrScore+": "+strOutroScore, textX, (int) (dialog.mY + 0.68 * dialog.mHeight), mPaintInterface);
                mPaintInterface.setStyle(Style.FILL);
                mPaintInterface.setARGB(255, 255, 255, 255);
                canvas.drawText(mLM.mStrScore+": "+strOutroScore, textX, (int) (dialog.mY + 0.68 * dialog.mHeight), mPaintInterface);

                // Leaves the outro paint at a smaller slot-2 size; drawOutroDialogStars sets its
                // own size and typeface before drawing.
                mPaintOutroText.setTextSize(mTopInterfaceHeight * 0.190f * 0.45f);
                mPaintOutroText.setTypeface(mSingleton.getTypeface(2));
            }

            // Button
            mPaintInterface.setARGB(bg_alpha, 255, 255, 255);
            if (t >= 0.29f) {
                // The button alpha is 0 through frame 80 and 255 from frame 93 (1860 - 1600 =
                // 260). realY starts (255 - alpha) / 20 = 12 px lower and slides up as alpha
                // grows.
                alpha = clamp(dialog.mFrame * 20 - 1600, 0, 255);
                mPaintInterface.setAlpha(alpha);
                float realY = dialog.mY + 0.835f * dialog.mHeight + ((255-alpha)/20);
                float realX = mBoardWidth * 0.5f - mBM.mBtnContinueBitmap.getWidth() / 2;
                double sizeDiff = continuePulse - 40.0f;
                if (sizeDiff < 0) sizeDiff = 0;
                // continuePulse drives a repeating pulse. It falls by 0.7 each frame and wraps to
                // 50 below zero, which gives a cycle of about 72 frames. Only during the first
                // roughly 14 frames of each cycle, while continuePulse > 40, does the button grow,
                // by up to 10 px on each side.
                continuePulse -= 0.7;
                if (continuePulse < 0) {
                    continuePulse = 50f;
                }

                rectSpriteSrc.set(0, 0, mBM.mBtnContinueBitmap.getWidth() - 1, mBM.mBtnContinueBitmap.getHeight() - 1);
                // The pulse grows the button by sizeDiff on the left and right but only by 0.6 of
                // that above and below, which keeps it wider than tall.
                rectSpriteDest.set(
                        (int) (realX-sizeDiff), (int) (realY - sizeDiff * 0.6f),
                        (int) (realX + mBM.mBtnContinueBitmap.getWidth() - 1 + sizeDiff), (int) (realY + mBM.mBtnContinueBitmap.getHeight() - 1 + sizeDiff * 0.6f));
                canvas.drawBitmap(mBM.mBtnContinueBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

            }

            mPaintInterface.setAlpha(255);
        }

    }

    /**
     * shiftY is the upward lift of the star row. It only grows in drawOutroDialogStars and is not
     * reset in this class.
     */
    float shiftY;
    int mLevelNr;
    int mDisplayNrTiles;
    int mNrTaps;
    int mScore;
    /**
     * Counted up toward mScore in drawOutroDialog and kept between calls.
     */
    int mOutroDisplayScore;
    /**
     * Draws the outro headline and three rating stars inside the panel whose mY and mHeight
     * drawOutroDialog set. Grey stars mark every slot, and gold stars cover them for the stars
     * earned. The headline is "game over" for level 9999, "best solution" for a solve within
     * bestSolution with a positive score from t = 0.40, and otherwise the "great" text plus the
     * job title after frame 75.
     */
    public void drawOutroDialogStars(Canvas canvas, Dialog dialog, int par, int tiles, int bestSolution, int nrStars) {


        if (dialog.mFrame > 0) {

            float t = (float) dialog.mFrame / dialog.mNrFrames;

            // Set bounce animation
            if (t < 0.10f) {
                star1Bounce = mBM.mRatingStarGreyBitmap.getWidth();
            }
            if (t < 0.30f) {
                star2Bounce = mBM.mRatingStarGreyBitmap.getWidth();
            }
            if (t < 0.30f) {
                star3Bounce = mBM.mRatingStarGreyBitmap.getWidth();
            }

            int alpha;

            // Draw main panel texts
            if (t >= 0.24f) {
                alpha = (int) ((t - 0.13f) * 5120);
                if (alpha < 0) alpha = 0;
                if (alpha > 255) alpha = 255;
                mPaintOutroText.setAlpha(alpha);
                mPaintOutroText.clearShadowLayer();
                mPaintOutroText.setLetterSpacing(-0.03f);


                textSize = mTopInterfaceHeight * 0.230f;
                mPaintOutroText.setTypeface(mSingleton.getTypeface(4));
                textY = dialog.mY + 0.18f * dialog.mHeight;

                // Draw text
                if (mLevelNr == 9999) {

                    // Start-up swell: growth stays at 10 up to frame 120, then counts down to 0 at
                    // frame 130. Each step adds 0.2% of the width, so at width 1080 the text
                    // starts 21.6 px larger and eases to its base size.
                    int growth = clamp(130 - dialog.mFrame, 0, 10);
                    textSize = mTopInterfaceHeight * 0.260f + mCanvasWidth * 0.002f * growth;
                    mPaintOutroText.setTextSize(textSize);
                    mPaintOutroText.setARGB(alpha, 0, 0, 0);
                    // The black copy sits 0.5% of the dialog height below the white one and shows
                    // as a drop shadow.
                    textY = dialog.mY + 0.235f * dialog.mHeight;
                    canvas.drawText(mLM.mStrGameOver, mCanvasWidth/2, textY, mPaintOutroText);
                    textY = dialog.mY + 0.230f * dialog.mHeight;
                    mPaintOutroText.setStyle(Style.FILL);
                    mPaintOutroText.setARGB(alpha, 255, 255, 255);
                    canvas.drawText(mLM.mStrGameOver, mCanvasWidth/2, textY, mPaintOutroText);
                } else {

                    // Solved perfectly text
                    if (mNrTaps <= bestSolution && t >= 0.40f && mScore > 0) {
                        int growth = clamp(130 - dialog.mFrame, 0, 10);
                        textSize = mTopInterfaceHeight * 0.220f + mCanvasWidth * 0.002f * growth;
                        mPaintOutroText.setTextSize(textSize);
                        mPaintOutroText.setARGB(alpha, 0, 0, 0);
                        textY = dialog.mY + 0.235f * dialog.mHeight;
                        canvas.drawText(mLM.mStrBestSolution, mCanvasWidth/2, textY, mPaintOutroText);
                        textY = dialog.mY + 0.230f * dialog.mHeight;
                        mPaintOutroText.setStyle(Style.FILL);
                        mPaintOutroText.setARGB(alpha, 255, 255, 255);
                        canvas.drawText(mLM.mStrBestSolution, mCanvasWidth/2, textY, mPaintOutroText);
                    } else {

                        // default great text
                        int growth = clamp(80 - dialog.mFrame, 0, 10);
                        textSize = mTopInterfaceHeight * mStrGreatTextsizeScaler + mCanvasWidth * 0.002f * growth;
                        mPaintOutroText.setTextSize(textSize);
                        mPaintOutroText.setARGB(alpha, 0, 0, 0);
                        textY = dialog.mY + 0.215f * dialog.mHeight;
                        canvas.drawText(mLM.mStrGreat, mCanvasWidth/2, textY, mPaintOutroText);
                        textY = dialog.mY + 0.210f * dialog.mHeight;
                        mPaintOutroText.setStyle(Style.FILL);
                        mPaintOutroText.setARGB(alpha, 255, 255, 255);
                        canvas.drawText(mLM.mStrGreat, mCanvasWidth/2, textY, mPaintOutroText);


                        // Job title
                        if (dialog.mFrame > 75) {
                            growth = clamp(85 - dialog.mFrame, 0, 10);
                            textSize = mTopInterfaceHeight * 0.270f + mCanvasWidth * 0.002f * growth;
                            mPaintOutroText.setTextSize(textSize);
                            mPaintOutroText.setARGB(alpha, 0, 0, 0);
                            textY = dialog.mY + 0.305f * dialog.mHeight;
                            canvas.drawText(mLM.mStrJob, mCanvasWidth/2, textY, mPaintOutroText);
                            textY = dialog.mY + 0.300f * dialog.mHeight;
                            mPaintOutroText.setStyle(Style.FILL);
                            mPaintOutroText.setARGB(alpha, 255, 255, 255);
                            canvas.drawText(mLM.mStrJob, mCanvasWidth/2, textY, mPaintOutroText);
                        }
                    }
                }

                // Stars
                textSize = mTopInterfaceHeight * 0.260f;
                mPaintOutroText.setTextSize(textSize);
                int starWidth = mBM.mRatingStarBitmap.getWidth();
                float starOffsetY = dialog.mY + dialog.mHeight * (0.400f);

                // Solved the level perfectly
                if (mNrTaps <= bestSolution && mScore > 0) {
                    // Stars go to position
                    int starsNewHeigth = (int) (dialog.mHeight * 0.400f - dialog.mHeight * 0.355f);
                    // The stars lift only for a solve within the best solution with a positive
                    // score, and only from t 0.402.
                    if (t >= 0.402f) {
                        if (shiftY < starsNewHeigth) {
                            shiftY += (dialog.mHeight * 0.400f -(starsNewHeigth - shiftY)) / 30.0f;
                        }
                        starOffsetY -= shiftY;
                    }
                }



                // The side stars spread apart by a quarter of the lift as the row rises: a 60 px
                // lift moves each side star 15 px outward.
                float offsetX = dialog.mWidth / 2 - 1.5f * starWidth - shiftY / 4.0f;


                // Star 1
                double bounce = star1Bounce;
                if (bounce < 0) bounce = 0;
                // Each drawn frame multiplies the bounce by 0.44. A width of 100 becomes 44, 19.4,
                // 8.5, 3.7, so the swell dies out within a handful of frames.
                star1Bounce = star1Bounce * 0.44f;
                if (star1Bounce < 0) star1Bounce = 0;
                // This source rectangle, set from the grey star bitmap, is reused for every grey
                // and gold star below, which assumes both bitmaps match in size.
                rectSpriteSrc.set(0, 0, mBM.mRatingStarGreyBitmap.getWidth()-1, mBM.mRatingStarGreyBitmap.getHeight()-1);
                // Side stars are drawn at 80% size, from 0.2 to 1.0 of the star width for the left
                // one; the center star below is full size and raised by 7% of the dialog height.
                rectSpriteDest.set((int) (offsetX + mBM.mRatingStarGreyBitmap.getWidth() *0.2f), (int)(starOffsetY),
                        (int) (offsetX + mBM.mRatingStarGreyBitmap.getWidth()*1.0f), (int)(starOffsetY + mBM.mRatingStarGreyBitmap.getHeight() * 0.8f));
                canvas.drawBitmap(mBM.mRatingStarGreyBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
                // Bounce size: the decaying bounce value plus a share of shiftY, scaled by a sine
                // pulse clamped to 0.5..1. The gold rect grows by speed on each side and by
                // 2*speed upward, so the star swells up from its base line.
                double speed = (bounce + shiftY / 10) * clampF((float) Math.sin(mFrameCounter / 5.0f), 0.5f, 1f) * 1.8f;
                rectSpriteDest.set((int)(offsetX + mBM.mRatingStarGreyBitmap.getWidth() *0.2f-speed), (int) (starOffsetY - speed * 2),
                        (int) (offsetX + mBM.mRatingStarGreyBitmap.getWidth()*1.0f+speed), (int)(starOffsetY + mBM.mRatingStarGreyBitmap.getHeight() * 0.8f));
                canvas.drawBitmap(mBM.mRatingStarBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

                // Grey placeholders for the center and right slots are drawn before any gold star
                // so gold always covers grey.
                offsetX = dialog.mWidth / 2 - starWidth * 0.5f;
                rectSpriteDest.set((int) (offsetX),(int) (starOffsetY - dialog.mHeight * 0.070f),
                        (int) (offsetX + mBM.mRatingStarGreyBitmap.getWidth() - 1),(int) (starOffsetY - dialog.mHeight * 0.070f + mBM.mRatingStarGreyBitmap.getHeight() -1));
                canvas.drawBitmap(mBM.mRatingStarGreyBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

                offsetX = dialog.mWidth / 2 + starWidth * 0.5f + shiftY / 4.0f;
                rectSpriteDest.set((int)(offsetX + mBM.mRatingStarGreyBitmap.getWidth() * 0.0f),(int)(starOffsetY),
                        (int) (offsetX + mBM.mRatingStarGreyBitmap.getWidth() *0.8f),(int) (starOffsetY + mBM.mRatingStarGreyBitmap.getHeight() * 0.8f));
                canvas.drawBitmap(mBM.mRatingStarGreyBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

                // Star 2
                if (nrStars >= 2 && t >= 0.30f) {
                    bounce = star2Bounce;
                    if (bounce < 0) bounce = 0;
                    star2Bounce = star2Bounce * 0.44f;
                    if (star2Bounce < 0) star2Bounce = 0;
                    speed = (bounce + shiftY / 8) * clampF((float) Math.sin((mFrameCounter - 3.0f) / 5.0f), 0.5f, 1f) * 1.8f;
                    offsetX = dialog.mWidth / 2 - starWidth * 0.5f;

                    rectSpriteDest.set((int) (offsetX - speed),(int) (starOffsetY - dialog.mHeight * 0.070f - speed * 2),
                            (int) (offsetX + mBM.mRatingStarGreyBitmap.getWidth() - 1 + speed),(int) (starOffsetY - dialog.mHeight * 0.070f + mBM.mRatingStarGreyBitmap.getHeight() -1));
                    canvas.drawBitmap(mBM.mRatingStarBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
                }

                // Star 3
                if (nrStars >= 3 && t >= 0.35f) {
                    bounce = star3Bounce;
                    if (bounce < 0) bounce = 0;
                    star3Bounce = star3Bounce * 0.44f;
                    if (star3Bounce < 0) star3Bounce = 0;
                    speed = (bounce + shiftY / 10) * (clampF((float) Math.sin((mFrameCounter - 6.0f) / 5.0f), 0.5f, 1f) * 1.8f);
                    offsetX = dialog.mWidth / 2 + starWidth * 0.5f + shiftY / 4.0f;

                    rectSpriteDest.set((int)(offsetX + mBM.mRatingStarGreyBitmap.getWidth() * 0.0f - speed),(int)(starOffsetY  - speed * 2),
                            (int) (offsetX + mBM.mRatingStarGreyBitmap.getWidth() *0.8f + speed),(int) (starOffsetY + mBM.mRatingStarGreyBitmap.getHeight() * 0.8f));
                    canvas.drawBitmap(mBM.mRatingStarBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);
                }

            }

        }
    }

    // Draws the bitmap that belongs to the given tile type id
    public void drawTile(Canvas canvas, int tileType, int realX, int realY, int bonusFrame, int belt, int tapFrame, int tileSize, int tileHeight, Paint spritePaint) {

        spritePaint.setAlpha(255);
        Paint paint = new Paint();
        if (tileType == 1) {
            canvas.drawBitmap(mBM.mTileDarkblueBitmap, realX, realY, paint);
        } else if (tileType == 2) {
            canvas.drawBitmap(mBM.mTileGreenBitmap, realX, realY, paint);
        } else if (tileType == 3) {
            canvas.drawBitmap(mBM.mTileCyanBitmap, realX, realY, paint);
        } else if (tileType == 4) {
            canvas.drawBitmap(mBM.mTileRedBitmap, realX, realY, paint);
        } else if (tileType == 5) {
            canvas.drawBitmap(mBM.mTilePinkBitmap, realX, realY, paint);
        } else if (tileType == 14) {
            canvas.drawBitmap(mBM.mTileYellowBitmap, realX, realY, paint);
        } else if (tileType == 7) {
            canvas.drawBitmap(mBM.mTileWhiteBitmap, realX, realY, paint);
        } else if (tileType == 15) {
            canvas.drawBitmap(mBM.mTileLightwhiteBitmap, realX, realY, paint);
        } else if (tileType == 6) {
            canvas.drawBitmap(mBM.mTileBrownBitmap, realX, realY, paint);
        } else if (tileType == 8) {
            canvas.drawBitmap(mBM.mTileBlackBitmap, realX, realY, paint);
        } else if (tileType == 9) {
            canvas.drawBitmap(mBM.mTileBlueBitmap, realX, realY, paint);
        } else if (tileType == 16) {
            canvas.drawBitmap(mBM.mTileOrangeBitmap, realX, realY, paint);
        } else if (tileType == 13) {
            canvas.drawBitmap(mBM.mTileLightPinkBitmap, realX, realY, paint);
        } else if (tileType == 17) {
            canvas.drawBitmap(mBM.mTileDarkGreyBitmap, realX, realY, paint);
        } else if (tileType == 19) {
            canvas.drawBitmap(mBM.mTileDarkGreenBitmap, realX, realY, paint);
        } else if (tileType == 18) {
            canvas.drawBitmap(mBM.mTileDarkRedBitmap, realX, realY, paint);
        } else if (tileType == 20) {
            canvas.drawBitmap(mBM.mTileSkinBitmap, realX, realY, paint);
        } else if (tileType == 23) {
            canvas.drawBitmap(mBM.mTilePurpleBitmap, realX, realY, paint);
        } else if (tileType == 50) {

            rectSpriteSrc.set(0, 0, mBM.mTileHorBitmap.getWidth()-1, mBM.mTileHorBitmap.getHeight()-1);
            rectSpriteDest.set(realX, realY, realX+tileSize, (int)(realY+tileSize*1.23));
            canvas.drawBitmap(mBM.mTileHorBitmap, rectSpriteSrc, rectSpriteDest, paint);

        } else if (tileType == 51) {

            rectSpriteSrc.set(0, 0, mBM.mTileVerBitmap.getWidth()-1, mBM.mTileVerBitmap.getHeight()-1);
            rectSpriteDest.set(realX, realY, realX+tileSize, (int)(realY+tileSize*1.23));
            canvas.drawBitmap(mBM.mTileVerBitmap, rectSpriteSrc, rectSpriteDest, paint);

        } else if (tileType == 52) {

            rectSpriteSrc.set(0, 0, mBM.mTileHorVerBitmap.getWidth()-1, mBM.mTileHorVerBitmap.getHeight()-1);
            rectSpriteDest.set(realX, realY, realX+tileSize, (int)(realY+tileSize*1.23));
            canvas.drawBitmap(mBM.mTileHorVerBitmap, rectSpriteSrc, rectSpriteDest, paint);

        } else if (tileType == 53) {

            rectSpriteSrc.set(0, 0, mBM.mTileBombBitmap.getWidth()-1, mBM.mTileBombBitmap.getHeight()-1);
            rectSpriteDest.set(realX, realY, realX+tileSize, (int)(realY+tileSize*1.23));
            canvas.drawBitmap(mBM.mTileBombBitmap, rectSpriteSrc, rectSpriteDest, paint);

        } else if (tileType == 55) {

            canvas.drawBitmap(mBM.mTileBrick, realX, realY, paint);

        } else if (tileType == 54) {
            // The bonus tile shows its first frame while bonusFrame is under 20 and the alternate
            // bitmap from 20 on.
            if (bonusFrame < 20) {
                rectSpriteSrc.set(0, 0, mBM.mTileBonus[0].getWidth()-1, mBM.mTileBonus[0].getHeight()-1);
                rectSpriteDest.set(realX, realY, realX+tileSize, (int)(realY+tileSize*1.23));
                canvas.drawBitmap(mBM.mTileBonus[0], rectSpriteSrc, rectSpriteDest, paint);
            } else {
                rectSpriteSrc.set(0, 0, mBM.mTileBonusAlt.getWidth()-1, mBM.mTileBonusAlt.getHeight()-1);
                rectSpriteDest.set(realX, realY, realX+tileSize, (int)(realY+tileSize*1.23));
                canvas.drawBitmap(mBM.mTileBonusAlt, rectSpriteSrc, rectSpriteDest, paint);
            }
        }  else if (tileType == 56) {

            rectSpriteSrc.set(0, 0, mBM.mTileBooster.getWidth()-1, mBM.mTileBooster.getHeight()-1);
            rectSpriteDest.set(realX, realY, realX+tileSize, (int)(realY+tileSize*1.23));
            canvas.drawBitmap(mBM.mTileBooster, rectSpriteSrc, rectSpriteDest, paint);

        } else if (tileType == 21) {

            canvas.drawBitmap(mBM.mTileStyleRed, realX, realY, paint);

        } else if (tileType == 24) {

            canvas.drawBitmap(mBM.mTileStyleGrey, realX, realY, paint);

        } else if (tileType == 25) {

            canvas.drawBitmap(mBM.mTileStyleGreen, realX, realY, paint);

        } else if (tileType == 26) {

            canvas.drawBitmap(mBM.mTileStyleBlue, realX, realY, paint);

        } else if (tileType == 11) {

            canvas.drawBitmap(mBM.mTileStyleOrange, realX, realY, paint);

        } else if (tileType == 10) {

            canvas.drawBitmap(mBM.mTileStylePurple, realX, realY, paint);

        } else if (tileType == 12) {

            canvas.drawBitmap(mBM.mTileStyleCyan, realX, realY, paint);

        } else if (tileType == 22) {

            canvas.drawBitmap(mBM.mTileStyleYellow, realX, realY, paint);

        } else if (tileType == 72) {

            canvas.drawBitmap(mBM.mTileBgGreen, realX, realY, paint);

        } else if (tileType == 71) {

            canvas.drawBitmap(mBM.mTileBgBlue, realX, realY, paint);

        } else if (tileType == 74) {

            canvas.drawBitmap(mBM.mTileBgRed, realX, realY, paint);

        } else if (tileType == 75) {

            canvas.drawBitmap(mBM.mTileBgPink, realX, realY, paint);

        } else if (tileType == 84) {

            canvas.drawBitmap(mBM.mTileBgYellow, realX, realY, paint);

        } else if (tileType == 85) {

            canvas.drawBitmap(mBM.mTileHotPink, realX, realY, paint);
        } else if (tileType == 81) {

            canvas.drawBitmap(mBM.mTileHotBlue, realX, realY, paint);

        } else if (tileType == 86) {

            canvas.drawBitmap(mBM.mTilePalePurple, realX, realY, paint);
        } else if (tileType == 82) {

            canvas.drawBitmap(mBM.mTilePaleGreen, realX, realY, paint);
        } else if (tileType == 90) {

            canvas.drawBitmap(mBM.mTilePaleDarkGreen, realX, realY, paint);
        } else if (tileType == 83) {

            canvas.drawBitmap(mBM.mTileSteel, realX, realY, paint);
        } else if (tileType == 87) {

            canvas.drawBitmap(mBM.mTileChocolate, realX, realY, paint);
        } else if (tileType == 88) {

            canvas.drawBitmap(mBM.mTileSand, realX, realY, paint);
        } else if (tileType == 89) {

            canvas.drawBitmap(mBM.mTileJungle, realX, realY, paint);
        } else if (tileType == 92) {

            canvas.drawBitmap(mBM.mTileLime, realX, realY, paint);
        } else if (tileType == 59) {

            canvas.drawBitmap(mBM.mTileGlass, realX, realY, paint);

        } else if (tileType == 58) {
            rectSpriteSrc.set(0, 0, mBM.mTileShiftRightBitmap.getWidth()-1, mBM.mTileShiftRightBitmap.getHeight()-1);
            rectSpriteDest.set(realX, realY, realX+tileSize, (int)(realY+tileSize*1.23));
            canvas.drawBitmap(mBM.mTileShiftRightBitmap, rectSpriteSrc, rectSpriteDest, paint);

        } else if (tileType == 40) {

            canvas.drawBitmap(mBM.mTileStripeBitmap, realX, realY, paint);

        } else if (tileType == 41) {

            canvas.drawBitmap(mBM.mTileGooBitmap, realX, realY, paint);

        } else if (tileType == 42) {

            canvas.drawBitmap(mBM.mTilePGooBitmap, realX, realY, paint);

        } else if (tileType == 43) {

            canvas.drawBitmap(mBM.mTileFireBitmap, realX, realY, paint);

        } else if (tileType == 45) {

            canvas.drawBitmap(mBM.mTileWaterBitmap, realX, realY, paint);

        }  else if (tileType == 93) {

            canvas.drawBitmap(mBM.mTileArcade1Bitmap, realX, realY, paint);

        } else if (tileType == 94) {

            canvas.drawBitmap(mBM.mTileArcade2Bitmap, realX, realY, paint);

        } else if (tileType == 95) {

            canvas.drawBitmap(mBM.mTileArcade3Bitmap, realX, realY, paint);

        } else if (tileType == 96) {

            canvas.drawBitmap(mBM.mTileArcade4Bitmap, realX, realY, paint);

        } else if (tileType == 91) {

            // Ids 91 and 70 pick their color from belt 0 to 3. Any other belt value draws no
            // bitmap, though the tap flash still draws.
            if (belt == 0) {
                canvas.drawBitmap(mBM.mTileBlueBitmap, realX, realY, paint);
            } else if (belt == 1) {
                canvas.drawBitmap(mBM.mTileGreenBitmap, realX, realY, paint);
            } else if (belt == 2) {
                canvas.drawBitmap(mBM.mTileRedBitmap, realX, realY, paint);
            } else if (belt == 3) {
                canvas.drawBitmap(mBM.mTileYellowBitmap, realX, realY, paint);
            }

            // Flash after tap
            if (tapFrame < 10) {
                paint.setARGB(255-tapFrame*25, 255,255,255);
                canvas.drawRect(realX, realY, realX+tileSize, realY+tileHeight, paint);
                paint.setAlpha(255);

            }
        } else if (tileType == 70) {

            if (belt == 0) {
                canvas.drawBitmap(mBM.mTilePinkBitmap, realX, realY, paint);
            } else if (belt == 1) {
                canvas.drawBitmap(mBM.mTileLightwhiteBitmap, realX, realY, paint);
            } else if (belt == 2) {
                canvas.drawBitmap(mBM.mTileOrangeBitmap, realX, realY, paint);
            } else if (belt == 3) {
                canvas.drawBitmap(mBM.mTileDarkGreyBitmap, realX, realY, paint);
            }

            // Flash after tap
            if (tapFrame < 10) {
                paint.setARGB(255-tapFrame*25, 255,255,255);
                canvas.drawRect(realX, realY, realX+tileSize, realY+tileHeight, paint);
                paint.setAlpha(255);
            }
        }
    }

    /**
     * Dims the whole screen with the dialog's alpha, then draws the booster panel bitmap at
     * dialog.mY and two lines offering diamonds for a rewarded video. Text size and spacing scale
     * with the booster bomb icon width: for a 100 px icon the text is 37 px, with lines at mY +
     * 295 and mY + 339.
     */
    public void drawUndoDialog(Canvas canvas, Dialog dialog) {

        mPaintOutroBackound.setARGB(dialog.mAlpha, 0, 0, 0);
        canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintOutroBackound);
        mPaintOutroBackound.setAlpha(255);

        canvas.drawBitmap(mBM.mDialogBoosterBitmap, mCanvasWidth * 0.025f, dialog.mY, mPaintOutroBackound);


        float textY = dialog.mY + mBM.mIconBoosterBombBitmap.getWidth() *1.4f;

        mPaintInterface.setARGB(255, 60, 60, 60);
        mPaintInterface.setTypeface(mSingleton.getTypeface(4));
        mPaintInterface.setAntiAlias(true);
        mPaintInterface.setTextAlign(Align.CENTER);
        mPaintInterface.setTextSize(mBM.mIconBoosterBombBitmap.getWidth() *0.50f);
        mPaintInterface.setLetterSpacing(-0.04f);


        mPaintInterface.setTextSize(mBM.mIconBoosterBombBitmap.getWidth() *0.37f);
        mPaintInterface.setTypeface(mSingleton.getTypeface(2));
        mPaintInterface.setARGB(255, 20, 20, 20);
        canvas.drawText("Would you like to watch a video", mCanvasWidth * 0.5f, textY + mBM.mIconBoosterBombBitmap.getWidth() *1.55f, mPaintInterface);
        canvas.drawText("to receive "+mSingleton.mDiamondsPerRewardedVideo+" free diamonds?", mCanvasWidth * 0.5f, textY + mBM.mIconBoosterBombBitmap.getWidth() *1.99f, mPaintInterface);
    }

    /**
     * Animates a rocket sprite rising from the bottom of the screen. After frame 60 a white flash
     * fades by 5 alpha per frame: 195 at frame 61, 0 from frame 100. The rocket is a square 20% of
     * the canvas height, centered on the board with a random horizontal shake.
     */
    public void drawRocketDialog(Canvas canvas, Dialog dialog, Random random) {

        // Background
        if (dialog.mFrame > 60) {
            int alpha = 200 - (dialog.mFrame - 60) * 5;
            if (alpha >= 255) alpha = 255;
            if (alpha < 0) alpha = 0;
            mPaintInterface.setARGB(clamp(alpha, 0, 200), 255, 255, 255);
            canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintInterface);
            mPaintInterface.setAlpha(255);
        }

        // Rocket draw
        int dialogHeight = (int) (mCanvasHeight * 0.20f);
        dialog.mHeight = dialogHeight;
        // nextInt(6) - 3 gives -3 to 2, times 0.12% of the width; at width 1080 that is -3.9 to
        // 2.6, truncated to -3 to 2 px.
        int jitterX = (int)(mCanvasWidth * 0.0012 * (random.nextInt(6)-3));
        // The rocket climbs 0.6% of the height per frame until frame 60, then 3% per frame. At
        // height 1920: frame 60 gives int(1920 - 691.2) = 1228, and frame 70 gives 1228 - 576 =
        // 652.
        dialog.mY = (int) (mCanvasHeight - dialog.mFrame * (mCanvasHeight * 0.006f));
        if (dialog.mFrame > 60) {
            dialog.mY = (int) (mCanvasHeight - mCanvasHeight * 0.006f * 60) - ((int)((dialog.mFrame - 60) * (mCanvasHeight * 0.03f)));
        }
        rectSpriteSrc.set(0, 0, 109, 110);
        rectSpriteDest.set(mBoardWidth/2 - dialogHeight/2 + jitterX, dialog.mY,
                mBoardWidth/2 + dialogHeight/2 + jitterX, dialog.mY+dialogHeight);
        canvas.drawBitmap(mBM.mIconBoosterMoreMovesBitmap, rectSpriteSrc, rectSpriteDest, mPaintInterface);

    }

    /**
     * The upper bound is applied first and the lower bound last, so when min is greater than max
     * the result is min.
     */
    public int clamp(int i, int min, int max) {
        if (i > max) i = max;
        if (i < min) i = min;
        return i;
    }

    /**
     * Float form of clamp with the same order: the maximum first, then the minimum, which wins
     * when the bounds cross.
     */
    public float clampF(float i, float min, float max) {
        if (i > max) i = max;
        if (i < min) i = min;
        return i;
    }
}
