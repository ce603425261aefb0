// Stand-in for Google Mobile Ads' InterstitialAd (the ad service is not served here): a plain,
// small replacement. Loading always succeeds; showing reports the ad closed. Every callback is
// posted to the main looper, and the listener is read when it runs (callers set it after show()).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    static final String TAG = "InterstitialAd";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd: " + adUnitId + " " + request);
        loaded = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onAdLoaded");
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "show: no ad loaded");
            return;
        }
        loaded = false;
        Log.d(TAG, "show");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onAdClosed");
                if (adListener != null) adListener.onAdClosed();
            }
        });
    }
}
