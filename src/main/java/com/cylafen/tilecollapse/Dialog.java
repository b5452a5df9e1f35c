/*
 * Holds the state of an in-game dialog as a frame counter counting up to mNrFrames. start resets
 * the counter and dismiss jumps it to the end; update, called once per frame, moves it on until it
 * stops at mNrFrames.
 */
package com.cylafen.tilecollapse;

/**
 * State of an in-game dialog: it shows while mFrame < mNrFrames.
 */
public class Dialog {
    /**
     * Set by start and cleared by dismiss, but not cleared when the frames run out; isActive looks
     * only at the counter.
     */
    public boolean mActive;
    public int mAlpha;
    public int mFrame;
    /** Long enough for a message of about 3.6 s at 50 fps. */
    public int mNrFrames = 180;
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;
    public int mStatus;
    public String mMessage = "";
    public String mStr1 = "";
    public String mStr2 = "";
    public String mStr3 = "";

    public boolean isActive() {
        // False after dismiss and after update has counted mNrFrames frames since the last start.
        return mFrame < mNrFrames;
    }

    public void dismiss() {
        // Jumping to the end makes isActive false at once.
        mFrame = mNrFrames;
        mActive = false;
    }

    public void setMessage(String message) {
        mMessage = message;
        start();
    }

    /**
     * Behaves exactly like setMessage.
     */
    public void showMessage(String message) {
        setMessage(message);
    }

    public void start() {
        mFrame = 0;
        mActive = true;
    }

    public void start(String str1, String str2, String str3) {
        mStr1 = str1;
        mStr2 = str2;
        mStr3 = str3;
        start();
    }

    public void update() {
        if (mFrame < mNrFrames) {
            // Stops at mNrFrames, so the counter never passes it and isActive stays false until
            // the next start.
            mFrame++;
        }
    }
}
