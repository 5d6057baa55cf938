// Stand-in for the AdMob SDK's rewarded load callback (a stand-in, not the real SDK).
package com.google.android.gms.ads.rewarded;

public interface RewardedAdLoadCallback {
    void onRewardedAdLoaded();

    void onRewardedAdFailedToLoad(int errorCode);
}
