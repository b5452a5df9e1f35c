/*
 * Replaces a SurfaceView's holder with one whose surface starts released, and so invalid, and
 * becomes valid only after setSize. Before that, setSize fires the surfaceChanged callbacks. Each
 * frame gets a new Canvas that Robolectric shadows. When the frame is posted, the circles drawn on
 * that canvas are added to a per-view counter, which circles() reads through Shadow.extract.
 */
package com.cylafen.tilecollapse;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Gives a SurfaceView what a device gives it: a surface that becomes valid once it has a size,
 * and a canvas to draw each frame on.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {

    /**
     * One holder per view, always returned, so the game's callbacks and the circle counter stay
     * together.
     */
    private final Holder mHolder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    /** Circles drawn so far (only fireworks draw circles). */
    public static int circles(SurfaceView view) {
        return ((ShadowGameSurface) Shadow.extract(view)).mHolder.mCircles;
    }

    /** As the device does when the surface is laid out: surfaceChanged, then a valid surface. */
    public void setSize(int width, int height) {
        mHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        // Swapping in a fresh Surface makes it valid. Because the field is volatile, a drawing
        // thread other than the test's sees the swap.
        mHolder.mSurface = new Surface();
    }

    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * A released Surface reports itself as invalid until setSize replaces it.
         */
        volatile Surface mSurface = released();
        volatile int mCircles;

        private static Surface released() {
            Surface surface = new Surface();
            surface.release();
            return surface;
        }

        @Override
        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public Canvas lockCanvas() {
            // A new canvas for each frame means each post counts only that frame's circles, never
            // ones already counted.
            return new Canvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mCircles += shadowOf(canvas).getCirclePaintHistoryCount();
        }
    }
}
