// Stand-in for Facebook Audience Network's rewarded video (a stand-in, not the real SDK): a load
// (plain or from a bid) succeeds; a show logs the impression, completes (the reward), then closes;
// callbacks on the main looper, none after destroy.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    public static final class RewardedVideoAdLoadConfig {
        private final RewardedVideoAdListener _listener;

        private RewardedVideoAdLoadConfig(RewardedVideoAdListener listener) {
            _listener = listener;
        }
    }

    public static final class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener _listener;

        private RewardedVideoAdLoadConfigBuilder() {
        }

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            _listener = listener;
            return this;
        }

        // The stand-in loads the same ad with or without a bid.
        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            return this;
        }

        public RewardedVideoAdLoadConfig build() {
            return new RewardedVideoAdLoadConfig(_listener);
        }
    }

    private volatile RewardedVideoAdListener _listener;
    private volatile boolean _loaded = false;
    private volatile boolean _destroyed = false;

    /**
     * The placement id is ignored here, while Audience Network loads that placement's ad.
     */
    public RewardedVideoAd(Context context, String placementId) {
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoAdLoadConfig config) {
        _listener = config._listener;
        post(new Runnable() {
            @Override
            public void run() {
                _loaded = true;
                _listener.onAdLoaded(RewardedVideoAd.this);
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
                _listener.onLoggingImpression(RewardedVideoAd.this);
                _listener.onRewardedVideoCompleted();
                _listener.onRewardedVideoClosed();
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
