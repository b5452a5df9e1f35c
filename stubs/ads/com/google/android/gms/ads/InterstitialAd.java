// Stand-in for Google Mobile Ads' InterstitialAd (the SDK is not served here): loads at once, and show()
// posts opened then closed on the main looper; it counts as loaded until it is closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
        if (mListener != null) {
            mListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Opened and closed are posted even when nothing has loaded, whereas the SDK shows nothing for
     * an ad that has not loaded.
     */
    public void show() {
        final AdListener listener = mListener;
        mHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                }
                mLoaded = false;
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
