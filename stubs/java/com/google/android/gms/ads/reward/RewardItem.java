// Stand-in for Google Mobile Ads' RewardItem (the ad service is not served here): a plain,
// small replacement with only the members the app calls.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();

    String getType();
}
