/*
 * Animates one firework: a coloured dot rises against a constant pull until its upward speed runs
 * out, then bursts into 24 sparks that spread in random directions, sink more slowly and fade.
 * update moves it by one or two steps per call and render draws either the rising dot or the
 * sparks; reset reuses the same object for a new launch with a new random colour and path. All
 * speeds and radii are multiples of the size given to the constructor.
 */
package com.cylafen.tilecollapse.Drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * A rocket that rises from its start and, at its peak, bursts into sparks that spread and fade.
 */
public class Firework {

    private static final int NR_SPARKS = 24;

    private final float mSize;
    private final Paint mPaint = new Paint();
    private float mX, mY, mVX, mVY;
    private final float[] mSparkX = new float[NR_SPARKS];
    private final float[] mSparkY = new float[NR_SPARKS];
    private final float[] mSparkVX = new float[NR_SPARKS];
    private final float[] mSparkVY = new float[NR_SPARKS];
    /**
     * Set once the rise ends; from then on update moves only the sparks.
     */
    private boolean mExploded;
    /** Updates since the burst, 0 before it. */
    public int mExplodingLifetime;

    public Firework(float x, float y, float size, Random random) {
        mSize = size;
        mPaint.setAntiAlias(true);
        reset(x, y, random);
    }

    public void reset(float x, float y, Random random) {
        mX = x;
        mY = y;
        // Sideways drift between -0.5 and +0.5 size per step.
        mVX = (random.nextFloat() - 0.5f) * mSize;
        mVY = -mSize * (3 + random.nextFloat() * 2);
        mExploded = false;
        mExplodingLifetime = 0;
        mPaint.setColor(Color.HSVToColor(new float[]{random.nextInt(360), 0.8f, 1f}));
    }

    public void update(Random random, boolean fast) {
        // fast runs two steps per call, which halves the time to the burst and the fade.
        int steps = fast ? 2 : 1;
        for (int s = 0; s < steps; s++) {
            if (!mExploded) {
                mX += mVX;
                mY += mVY;
                mVY += mSize * 0.05f;
                // The burst happens when the rise stops, so all sparks start at the peak.
                if (mVY >= 0) {
                    mExploded = true;
                    for (int i = 0; i < NR_SPARKS; i++) {
                        double angle = random.nextDouble() * Math.PI * 2;
                        // Each spark gets a random direction and a speed of 0.3 to 1.0 size per
                        // step.
                        float speed = mSize * (0.3f + random.nextFloat() * 0.7f);
                        mSparkX[i] = mX;
                        mSparkY[i] = mY;
                        mSparkVX[i] = (float) Math.cos(angle) * speed;
                        mSparkVY[i] = (float) Math.sin(angle) * speed;
                    }
                }
            } else {
                mExplodingLifetime++;
                for (int i = 0; i < NR_SPARKS; i++) {
                    mSparkX[i] += mSparkVX[i];
                    mSparkY[i] += mSparkVY[i];
                    // Sparks sink with a fifth of the rocket's pull.
                    mSparkVY[i] += mSize * 0.01f;
                }
            }
        }
    }

    public void render(Canvas canvas) {
        if (!mExploded) {
            mPaint.setAlpha(255);
            canvas.drawCircle(mX, mY, mSize * 0.3f, mPaint);
            return;
        }
        // Fades by 6 per step: at step 42 alpha is 3, and from step 43 it is clamped to 0.
        mPaint.setAlpha(Math.max(0, 255 - mExplodingLifetime * 6));
        for (int i = 0; i < NR_SPARKS; i++) {
            canvas.drawCircle(mSparkX[i], mSparkY[i], mSize * 0.2f, mPaint);
        }
    }
}
