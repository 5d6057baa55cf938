// Stand-in for the AdMob SDK's rewarded show callback (a stand-in, not the real SDK).
package com.google.android.gms.ads.rewarded;

public interface RewardedAdCallback {
    void onRewardedAdOpened();

    void onRewardedAdClosed();

    void onUserEarnedReward(RewardItem reward);

    void onRewardedAdFailedToShow(int errorCode);
}
