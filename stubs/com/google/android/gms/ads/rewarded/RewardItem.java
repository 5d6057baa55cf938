// Stand-in for the AdMob SDK's reward (a stand-in, not the real SDK): the plugin reads nothing of it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
