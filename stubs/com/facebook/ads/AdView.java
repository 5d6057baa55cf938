// Stand-in for Facebook Audience Network's banner view (a stand-in, not the real SDK): a plain View
// of the banner size; a load succeeds on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    public static final class AdViewLoadConfig {
        private final AdListener _listener;

        private AdViewLoadConfig(AdListener listener) {
            _listener = listener;
        }
    }

    public static final class AdViewLoadConfigBuilder {
        private AdListener _listener;

        private AdViewLoadConfigBuilder() {
        }

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            _listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(_listener);
        }
    }

    private final AdSize _size;
    private volatile boolean _destroyed = false;

    /**
     * The placement id is ignored here, while Audience Network loads that placement's ad.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        _size = size;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(final AdViewLoadConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!_destroyed && config._listener != null) {
                    config._listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    /**
     * Only destroy sets this here; in Audience Network an expired ad is invalidated too.
     */
    public boolean isAdInvalidated() {
        return _destroyed;
    }

    public void destroy() {
        _destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = _size.widthDp < 0 ? getDefaultSize(0, widthMeasureSpec) : resolveSize(Math.round(_size.widthDp * density), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(Math.round(_size.heightDp * density), heightMeasureSpec));
    }
}
