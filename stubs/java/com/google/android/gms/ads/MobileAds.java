// Stand-in for Google Mobile Ads' MobileAds (the ad service is not served here): a plain,
// small replacement with only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    static final String TAG = "MobileAds";

    public static void initialize(Context context, String applicationId) {
        Log.d(TAG, "initialize: " + applicationId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
