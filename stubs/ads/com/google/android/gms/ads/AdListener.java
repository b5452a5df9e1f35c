// Stand-in for Google Mobile Ads' AdListener (the SDK is not served here): callbacks to override.
package com.google.android.gms.ads;

/**
 * The SDK's class has more callbacks, such as onAdFailedToLoad.
 */
public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
