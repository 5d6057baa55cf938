// Stand-in for Facebook Audience Network's rewarded video listener (a stand-in, not the real SDK).
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
