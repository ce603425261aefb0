// Stand-in for Google Mobile Ads' AdView, the banner (the ad service is not served here): a plain
// View that a layout can hold. Loading always succeeds; onAdLoaded is posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    static final String TAG = "AdView";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd: " + request);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onAdLoaded");
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void destroy() {
        Log.d(TAG, "destroy");
        adListener = null;
    }
}
