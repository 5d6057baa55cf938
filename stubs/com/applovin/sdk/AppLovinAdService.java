// Stand-in for the AppLovin SDK's ad service (a stand-in, not the real SDK; ads are not served):
// every load succeeds, its callback comes on the main looper.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {
    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        deliver(listener);
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        deliver(listener);
    }

    private static void deliver(final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.adReceived(new AppLovinAd() {});
            }
        });
    }
}
