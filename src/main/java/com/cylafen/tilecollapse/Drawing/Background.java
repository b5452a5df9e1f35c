/*
 * Draws the game's backdrop layers onto a Canvas: a full-screen fill with mPaint (whose shader
 * comes from setShader), a background bitmap from the BitmapManager, drifting clouds or a single
 * crossing cloud picked by backgroundType, rotating star sprites, and fireworks over a darkened
 * screen. setSurfaceSize stores the layout and rebuilds the stars, clouds and fireworks from the
 * canvas size. setData supplies the frame counter that drives star rotation and cloud pulsing, and
 * the solved flag that gates the fireworks. The drawing methods share mPaint and set its alpha
 * back to 255 when they finish.
 */
package com.cylafen.tilecollapse.Drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;
import android.view.animation.OvershootInterpolator;

import com.cylafen.tilecollapse.BitmapManager;
import com.cylafen.tilecollapse.LocalManager;
import com.cylafen.tilecollapse.Singleton;
import com.cylafen.tilecollapse.Sprite;

import java.util.Random;

/*
Background.
Class that handles all background rendering: gradient, background bitmap, stars, clouds and fireworks.
 */
public class Background
{
    /**
     * One shared generator supplies every random position, speed, cloud type and firework reset.
     */
    private static final Random RNG = new Random();

    //screen customization
    int mBoardWidth;
    int mBoardHeight;
    int mBoardY;
    int mCanvasWidth;
    int mCanvasHeight;
    int mBottomInterfaceY;
    int mTitleHeight;
    int mBoardMargin;
    int mBottomInterfaceHeight;
    Matrix matrix = new Matrix();
    /**
     * initStars sizes the star array from this value, replacing the 20-slot array below, and
     * drawStars caps each slot's speed by nrStars - i.
     */
    int nrStars = 25;

    private Singleton mSingleton;

    private BitmapManager mBM;
    private LocalManager mLM;
     public Paint mPaint;
     public Paint mPaintTitle;
     public Paint mPaintBlip;
     public Paint mPaintBoardBg;

    //background drawing options
    public boolean mDrawGradient = true;
    public boolean mBackgroundAlignBottom = false;

    protected Sprite[] mStars = new Sprite[20];

    protected Sprite[] mClouds = new Sprite[6];
    protected Sprite mCloud5 = new Sprite();
    Firework[] mFirework = new Firework[4];

    //sprite types
    public final int SPRITE_STAR1 = 23;
    public final int SPRITE_STAR2 = 24;
    public final int SPRITE_CLOUD1 = 25;
    public final int SPRITE_CLOUD2 = 26;

    /**
     * This is set by setData and turns the stars by 2 degrees per frame and pulses the alpha of
     * the cloud backdrop.
     */
    int mFrameCounter;

    boolean mSolved = false;
    public int backgroundType = 0;

    OvershootInterpolator interpolator; // used for the star scale-in

    /**
     * Background, handles the background bitmap, star, cloud and firework drawing.
     */

    public Background(BitmapManager aBM, LocalManager aLM)
    {
        try
        {
            mSingleton = Singleton.getInstance();

            mPaint = new Paint();
            mPaintTitle = new Paint();
            mPaintBlip = new Paint();
            mPaintBoardBg = new Paint();

            setSurfaceSize(1, 1, 1, 1, 1, 1, 1, 1);
            mBM = aBM;
            mLM = aLM;
        }
        catch(Exception e)
        {
            Log.v("", e.toString());
        }

        // A tension of 4 makes the interpolated value overshoot past 1 before it settles, so a new
        // star briefly grows larger than its final size.
        interpolator = new OvershootInterpolator(4);
    }


    //stores the screen layout and reinits stars, clouds and fireworks for it
    public void setSurfaceSize(int width, int height, int aBoardHeight, int aBoardY, int aBottomInterfaceY, int aTitleHeight, int aInterfaceHeight, int aBoardMargin)
    {
        try
        {
            mCanvasWidth = width;
            mCanvasHeight = height;
            mBoardWidth = mCanvasWidth;
            mBoardHeight = aBoardHeight;
            mBoardY = aBoardY;
            mBottomInterfaceY = aBottomInterfaceY;
            mTitleHeight = aTitleHeight;

            mBoardMargin = aBoardMargin;
            mBottomInterfaceHeight = aInterfaceHeight;

            initStars();

            // Every firework starts at the bottom centre; the third argument divides as integers
            // first, e.g. width 1080 gives 1080/16 = 67, then 67 * 0.2 = 13.4.
            for(int i = 0; i < mFirework.length; i++)
                mFirework[i] = new Firework(mCanvasWidth / 2, mCanvasHeight, (mCanvasWidth / 16) * 0.2f, RNG);
        }
        catch(Exception e)
        {
            Log.v("", e.toString());
        }
    }

    //reinit all stars and clouds
    public void initStars()
    {
        mStars = new Sprite[nrStars];
        for(int i = 0; i < nrStars; i++)
        {
            int x = RNG.nextInt(mCanvasWidth);
            int y = RNG.nextInt(mCanvasHeight);
            mStars[i] = new Sprite(SPRITE_STAR1, x, y);
            // mVX is one of -0.2, -0.1, 0, 0.1 or 0.2; for width 1000, mVY is -18 and mDVY is
            // 18/24 - 0.2 = 0.55, with the opposite sign.
            mStars[i].mVX = ((RNG.nextInt(5) -2)/10f);
            mStars[i].mVY = -(mCanvasWidth * 0.018f);
            mStars[i].mDVX = 0;
            mStars[i].mDVY = -mStars[i].mVY/24f - 0.2f;
            mStars[i].mQueue = 0;
            mStars[i].mActive = true;
            mStars[i].mLifeTime = 0;
            mStars[i].setType(Sprite.TYPE_NORMAL);
            mStars[i].setCanvasSize(mCanvasWidth, mCanvasHeight);
        }

        mClouds = new Sprite[6];
        for(int i = 0; i < mClouds.length; i++)
        {
            // y falls in [0.2h, h): height 2000 gives nextInt(1600) + 400, which is 400 to 1999,
            // so clouds stay out of the top fifth.
            int y = RNG.nextInt((int)(mCanvasHeight * 0.8)) + (int)(mCanvasHeight * 0.2);
            int x = RNG.nextInt(mCanvasWidth);
            mClouds[i] = new Sprite(SPRITE_CLOUD1 +RNG.nextInt(2), x, y);
            // The speed is always leftward, with a multiplier of 2 to 6; width 1000 gives -0.6 to
            // -1.8 per update.
            mClouds[i].mVX = -((RNG.nextInt(5) +2)*mCanvasWidth * 0.0003f);
            mClouds[i].mVY = 0;
            mClouds[i].mQueue = 0;
            mClouds[i].mActive = true;
            mClouds[i].mLifeTime = 0;
            // mH holds the cloud's alpha (105 to 254), and drawClouds passes it to setAlpha.
            mClouds[i].mH = 105 + RNG.nextInt(150);//alpha
            mClouds[i].setType(Sprite.TYPE_SUPERNORMAL);
        }

        // The crossing cloud starts at the right edge, 0.2h above the top; for width 1000 it moves
        // by -20 in x and +11 in y per update.
        mCloud5 = new Sprite(SPRITE_CLOUD1 +RNG.nextInt(2), mCanvasWidth, (int)(0 - mCanvasHeight*0.2));
        mCloud5.mVX = (float)(0-mCanvasWidth*0.02);
        mCloud5.mVY  = (float)(mCanvasWidth * 0.011);
        mCloud5.setType(Sprite.TYPE_SUPERNORMAL);
    }


    //draw the normal background: gradient, background bitmap, clouds and fireworks
    public void drawBackground(Canvas c, boolean aFastScrolling, boolean aBoardTouched)
    {
        if(mDrawGradient) //gradient fill over the whole screen
            c.drawRect(0, 0,
                    mCanvasWidth, mCanvasHeight, mPaint);

        try
        {
            // The bitmap is drawn at the top, or shifted by its own height so that its bottom edge
            // meets the canvas bottom.
            if(mBM.mBackgroundBitmap != null)
            {
                if(mBackgroundAlignBottom)
                    c.drawBitmap(mBM.mBackgroundBitmap, 0,
                        mCanvasHeight - mBM.mBackgroundBitmap.getHeight(),
                        mPaint);
                else
                    c.drawBitmap(mBM.mBackgroundBitmap, 0, 0, mPaint);
            }

            // Drifting clouds appear only for type 9 and are skipped while fast scrolling.
            if((backgroundType == 9) && (!aFastScrolling))
                drawClouds(c);

            if((backgroundType == 14)||(backgroundType == 4))
            {
                //draw moving cloud across the screen
                mCloud5.update();
                c.drawBitmap(mBM.mCloud1Bitmap, mCloud5.mX, mCloud5.mY, mPaint);

                // The off-screen threshold is redrawn each frame: with width 1000 and a 300-pixel
                // cloud it lies between -5300 and -10299, so the pause before the cloud comes back
                // varies.
                if(mCloud5.mX < (0-mBM.mCloud1Bitmap.getWidth()-RNG.nextInt(mCanvasWidth*5) - mCanvasWidth*5))
                {
                    mCloud5.mX = mCanvasWidth;
                    // The cloud re-enters at y = -0.4h + k * 0.1h for k from 0 to 9, which is
                    // -0.4h to +0.5h.
                    mCloud5.mY = (int)((0 - mCanvasHeight * 0.4) + (RNG.nextInt(10)* mCanvasHeight * 0.1));
                }
            }

            // drawClouds leaves mPaint at a cloud alpha, so full opacity is restored here.
            mPaint.setAlpha(255);


            // Fireworks need both a solved board and a touched board.
            if(mSolved && aBoardTouched)
            {
                mSolvedCounter++;

                if(!aFastScrolling)
                    drawFireworks(c);

            }
        }
        catch(Exception e)
        {
        }


    }

    int mSolvedCounter = 0;

    /**
     * Only this method advances the fireworks, while drawFireworks only renders and relaunches
     * them, so the caller has to call both.
     */
    public void updateFireworks(boolean aFastScrolling)
    {
        for(int i = 0; i < mFirework.length; i++)
        {
            if(mFirework[i] != null)
                mFirework[i].update(RNG, aFastScrolling);
        }
    }

    int drawFireworksCounter = 0;

    public void drawFireworks(Canvas c)
    {
        // The dimming fades in: counter values 0 to 6 give alpha 0, 15, ... 90, and from 7 on the
        // value is capped at 100.
        int opacity = clamp(drawFireworksCounter * 15, 0, 100);

        drawFireworksCounter++;

        //darken the screen, then draw fireworks on top
        mPaintBoardBg.setARGB(opacity, 0, 0, 0);
        c.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaintBoardBg);

        for(int i = 0; i < mFirework.length; i++)
        {
            if(mFirework[i] != null)
            {
                mFirework[i].render(c);
                // A firework is relaunched from the bottom centre once its exploding lifetime
                // passes 40.
                if(mFirework[i].mExplodingLifetime > 40)
                    mFirework[i].reset(mCanvasWidth/2, mCanvasHeight, RNG);
            }
        }
    }


    //draw light growing star dots against background
    public void drawStars(Canvas g, int opacity)
    {
        try
        {
            // Only the upper bound is enforced.
            if(opacity > 255)
                opacity = 255;

            mPaint.setAlpha(opacity);

            for(int i = 0; i < mStars.length; i++)
            {
                mStars[i].update();

                // Caps downward speed per slot, e.g. width 1000: slot 0 is capped at 25, slot 24
                // at 1.
                if(mStars[i].mVY > mCanvasWidth * ((nrStars-i)*0.001f)) mStars[i].mVY = mCanvasWidth * ((nrStars-i)*0.001f);

                // A star that falls below the bottom respawns in the upper half, moving down at
                // half its slot's cap, e.g. width 1000, slot 0: 12.5.
                if(mStars[i].mY > mCanvasHeight) //if out of screen get new star
                {
                    int x = RNG.nextInt(mCanvasWidth);
                    int y = (int)(RNG.nextInt(mCanvasHeight) * 0.5);
                    mStars[i] = new Sprite(SPRITE_STAR1, x, y);
                    mStars[i].mVX = ((RNG.nextInt(5) -2)/15f);
                    mStars[i].mVY = mCanvasWidth * ((nrStars-i)*0.0005f);
                    mStars[i].mDVX = 0;
                    mStars[i].mQueue = 0;
                    mStars[i].mActive = true;
                    mStars[i].mLifeTime = 0;
                    mStars[i].setType(Sprite.TYPE_NORMAL);
                    mStars[i].setCanvasSize(mCanvasWidth, mCanvasHeight);
                }

                int scaleTimeMax = 15;
                // The growth progress goes from 0 to 1 over the first 15 values of mLifeTime.
                float s = ((float)clamp(mStars[i].mLifeTime, 0, scaleTimeMax)) / ((float)scaleTimeMax);
                if(s > 1)//
                    s = 1;

                s = interpolator.getInterpolation(s);

                // The integer i/4 divides the size: slots 0 to 7 keep it, 8 to 11 halve it, 24
                // divides it by 6; at width 1000 a grown star is 11/6 ≈ 1.83, or about 0.31 at
                // slot 24.
                s = (float)(s * mCanvasWidth * 0.011) / (float)(Math.max(1, i/4)) / 6;

                // This floor keeps shrunk or newly born stars visible.
                if(s < 0.30f)//
                    s = 0.30f;

                // Centring the bitmap on the origin before rotating and scaling makes both act
                // about the star's centre; the last translate then places it at the sprite
                // position.
                matrix.reset();
                matrix.postTranslate(-mBM.mSpriteStar2Bitmap.getWidth()/2, -mBM.mSpriteStar2Bitmap.getHeight()/2);
                matrix.postRotate(0-(mFrameCounter*2)%360);
                matrix.postScale(s, s);
                matrix.postTranslate(mStars[i].getX(), mStars[i].getY());
                //draw with different star bitmap
                g.drawBitmap(mBM.mSpriteStar2Bitmap, matrix, mPaint);
            }
        }
        catch(Exception e)
        {
            Log.v("", e.toString());
        }

        // Restored outside the try, so an exception inside the loop still leaves full opacity.
        mPaint.setAlpha(255);
    }





    //draw the cloud backdrop with drifting clouds
    public void drawClouds(Canvas c)
    {

        try
        {
            // The backdrop alpha follows 150 ± 50 along a sine wave, with a period of 2π*10 ≈ 63
            // frames.
            mPaint.setAlpha(clamp((int)(150 + Math.sin(mFrameCounter/10f)*50), 0, 255));

            c.drawBitmap(mBM.mCloud4Bitmap, (int)(mCanvasWidth*0.67),
                    (int)(mCanvasHeight*0.2) + (int)(mCanvasWidth * 0.02), mPaint);

            for(int i = 0; i < mClouds.length; i++)
            {
                if(mClouds[i] != null)
                {
                    mClouds[i].update();
                    // A cloud more than 0.3w past the left edge wraps to the right edge at a new
                    // height in the same 0.2h-to-h band.
                    if(mClouds[i].mX < (0-mCanvasWidth*0.3f))
                    {
                        mClouds[i].mY = ((RNG.nextInt((int)(mCanvasHeight * 0.8)) + (int)(mCanvasHeight * 0.2)));
                        mClouds[i].mX = mCanvasWidth;
                    }

                    mPaint.setAlpha((int)mClouds[i].mH);
                    if(mClouds[i].mSprite == SPRITE_CLOUD1)
                        c.drawBitmap(mBM.mCloud1Bitmap, mClouds[i].mX, mClouds[i].mY, mPaint);
                    else
                        c.drawBitmap(mBM.mCloud2Bitmap, mClouds[i].mX, mClouds[i].mY, mPaint);
                }
            }

            mPaint.setAlpha(255);
            // Cloud3 is drawn last at full alpha, so it covers the drifting clouds.
            c.drawBitmap(mBM.mCloud3Bitmap, (int)(mCanvasWidth*0.73),
                    (int)(mCanvasHeight*0.2), mPaint);
        }
        catch(Exception e)
        {
            Log.v("", e.toString());
        }

    }


    //used applying different background effects etc
    public void setPaint(Paint aPaint, Paint aPaintBoardBg)
    {
        // After this, setShader and every alpha change act on the caller's Paint objects rather
        // than on the ones the constructor made.
        mPaint = aPaint;
        mPaintBoardBg = aPaintBoardBg;
    }

    //keeps frame counter and solved state up to date
    public void setData(int aFrameCounter, boolean aSolved)
    {
        mFrameCounter = aFrameCounter;
        mSolved = aSolved;
    }



    //sets the gradient shader
    public void setShader(Shader aShader)
    {
        if(mPaint != null)
            mPaint.setShader(aShader);
    }


    /**
     * min is checked before max, so when min > max the result is max; e.g. clamp(5, 10, 3) returns
     * 3.
     */
    public float clamp(float x, float min, float max)
    {
        if(x < min) x = min;
        if(x > max) x=max;

        return x;
    }

    /**
     * This is the integer form of the float clamp above and keeps the same order of checks.
     */
    public int clamp(int x, int min, int max)
    {
        if(x < min) x = min;
        if(x > max) x=max;

        return x;
    }
}
