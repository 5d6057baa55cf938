// Stand-in for the AppLovin SDK's interstitial dialog (a stand-in, not the real SDK): a show is
// displayed, then hidden, both on the main looper.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public final class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener _displayListener;
    private AppLovinAdClickListener _clickListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        _displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        _clickListener = listener;
    }

    public void showAndRender(final AppLovinAd ad) {
        final AppLovinAdDisplayListener listener = _displayListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.adDisplayed(ad);
                    listener.adHidden(ad);
                }
            }
        });
    }
}
