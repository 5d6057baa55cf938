// Stand-in for the AdMob SDK's rewarded ad (a stand-in, not the real SDK; ads are not served): a
// load succeeds; a show opens, earns the reward, then closes; callbacks on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
    private volatile boolean _loaded = false;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                _loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return _loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        _loaded = false;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdOpened();
                callback.onUserEarnedReward(new RewardItem() {});
                callback.onRewardedAdClosed();
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
