// Stand-in for Google Mobile Ads' AdListener (the ad service is not served here): a plain,
// small replacement with only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
