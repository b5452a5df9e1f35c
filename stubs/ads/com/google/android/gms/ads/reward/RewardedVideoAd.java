// Stand-in for Google Mobile Ads' RewardedVideoAd (the SDK is not served here): a load reports "loaded" on the
// main looper; show() posts opened, started, rewarded, completed and closed in that order; the ad counts as
// loaded until it is closed; destroy(context) drops the listener when it is that context.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    /**
     * Never reports onRewardedVideoAdFailedToLoad, which the SDK calls when no ad loads.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        mLoaded = true;
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public void destroy(Context context) {
        if (mListener == context) {
            mListener = null;
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * The full sequence runs whether or not the ad has loaded, and
     * onRewardedVideoAdLeftApplication is never called.
     */
    public void show() {
        mHandler.post(new Runnable() {
            public void run() {
                RewardedVideoAdListener listener = mListener;
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoCompleted();
                mLoaded = false;
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
