// Stand-in for Facebook Audience Network's interstitial (a stand-in, not the real SDK): a load
// (plain or from a bid) succeeds; a show is displayed, then dismissed; callbacks on the main looper,
// none after destroy.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    public static final class InterstitialAdLoadConfig {
        private final InterstitialAdExtendedListener _listener;

        private InterstitialAdLoadConfig(InterstitialAdExtendedListener listener) {
            _listener = listener;
        }
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdExtendedListener _listener;

        private InterstitialAdLoadConfigBuilder() {
        }

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdExtendedListener listener) {
            _listener = listener;
            return this;
        }

        // The stand-in loads the same ad with or without a bid.
        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            return this;
        }

        public InterstitialAdLoadConfig build() {
            return new InterstitialAdLoadConfig(_listener);
        }
    }

    private volatile InterstitialAdExtendedListener _listener;
    private volatile boolean _loaded = false;
    private volatile boolean _destroyed = false;

    /**
     * The placement id is ignored here, while Audience Network loads that placement's ad.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialAdLoadConfig config) {
        _listener = config._listener;
        post(new Runnable() {
            @Override
            public void run() {
                _loaded = true;
                _listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return _loaded;
    }

    /**
     * Only destroy sets this here; Audience Network also invalidates an expired ad.
     */
    public boolean isAdInvalidated() {
        return _destroyed;
    }

    public void show() {
        _loaded = false;
        post(new Runnable() {
            @Override
            public void run() {
                // No onLoggingImpression comes here, unlike Audience Network, which logs the
                // impression of a shown interstitial.
                _listener.onInterstitialDisplayed(InterstitialAd.this);
                _listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }

    public void destroy() {
        _destroyed = true;
        _loaded = false;
    }

    private void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!_destroyed && _listener != null) {
                    runnable.run();
                }
            }
        });
    }
}
