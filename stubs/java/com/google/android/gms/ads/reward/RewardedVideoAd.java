// Stand-in for Google Mobile Ads' RewardedVideoAd (the ad service is not served here): a plain,
// small replacement. Loading always succeeds; showing reports opened, started, completed, a reward
// of 3 "scans", and 3 s later (the viewer closing the ad) closed. Every callback is posted to the
// main looper, and the listener is read when it runs.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    static final String TAG = "RewardedVideoAd";
    static final int REWARD_AMOUNT = 3;
    static final String REWARD_TYPE = "scans";
    static final long CLOSE_DELAY_MS = 3000;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The ad unit id only goes to the log; the SDK uses it to fetch that unit's ad.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        Log.d(TAG, "loadAd: " + adUnitId + " " + request);
        // isLoaded turns true here as soon as loadAd is called, before the posted loaded callback
        // runs, whereas the Google SDK reports an ad as loaded only after it has arrived.
        loaded = true;
        post("onRewardedVideoAdLoaded", new Event() {
            public void fire(RewardedVideoAdListener l) {
                l.onRewardedVideoAdLoaded();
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
        post("onRewardedVideoAdOpened", new Event() {
            public void fire(RewardedVideoAdListener l) {
                l.onRewardedVideoAdOpened();
            }
        });
        post("onRewardedVideoStarted", new Event() {
            public void fire(RewardedVideoAdListener l) {
                l.onRewardedVideoStarted();
            }
        });
        post("onRewardedVideoCompleted", new Event() {
            public void fire(RewardedVideoAdListener l) {
                l.onRewardedVideoCompleted();
            }
        });
        post("onRewarded " + REWARD_AMOUNT + " " + REWARD_TYPE, new Event() {
            public void fire(RewardedVideoAdListener l) {
                l.onRewarded(new RewardItem() {
                    public int getAmount() {
                        return REWARD_AMOUNT;
                    }

                    public String getType() {
                        return REWARD_TYPE;
                    }
                });
            }
        });
        post("onRewardedVideoAdClosed", new Event() {
            public void fire(RewardedVideoAdListener l) {
                l.onRewardedVideoAdClosed();
            }
        }, CLOSE_DELAY_MS);
    }

    interface Event {
        void fire(RewardedVideoAdListener l);
    }

    private void post(String name, Event event) {
        post(name, event, 0);
    }

    private void post(final String name, final Event event, long delayMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, name);
                if (listener != null) event.fire(listener);
            }
        }, delayMs);
    }
}
