/*
 * Wraps an Audience Network banner ad for the mediation layer. A factory builds one instance per
 * line item, fetch creates and loads a BANNER_HEIGHT_50 AdView on the main thread, and show later
 * hands that same view to an AdViewContainer. Load results arrive through AdListener and go to the
 * fetch listener, while clicks and the container's shown callback go to the show listener. The two
 * listener fields and the AdView are the state shared between these calls, so fetch is expected to
 * run before show.
 */
package by.pellevan.med.plugins.facebook;

import android.view.View;

import androidx.annotation.NonNull;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.config.Mode;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

final class FacebookBanner implements BannerPlugin, AdListener, AdViewContainer.AdViewCallback {

    /**
     * Handed to the plugin registry in FacebookPlugin.register; each create call returns a new,
     * independent instance.
     */
    static final BannerPlugin.Factory factory = new BannerPlugin.Factory() {
        @NonNull
        @Override
        public BannerPlugin create(@NonNull LineItem lineItem, @NonNull PluginDeps deps) {
            return new FacebookBanner(lineItem, deps);
        }
    };

    @NonNull private final LineItem _lineItem;
    @NonNull private final PluginDeps _deps;

    /**
     * Volatile because it is set on the calling thread and read later from the ad callbacks, which
     * may run on another thread.
     */
    private volatile PluginFetchListener _fetchListener;

    private volatile BannerPlugin.ShowListener _showListener;

    /**
     * Written only inside the main-handler runnables, so show's null check sees whatever fetch's
     * posted runnable left there.
     */
    private AdView _adView;

    private FacebookBanner(@NonNull LineItem lineItem, @NonNull PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(@NonNull PluginFetchListener listener) {
        _fetchListener = listener;
        String placementId = _lineItem.getPlacementId();
        final String finalPlacementId;
        // In test mode the network's banner prefix is put in front of the placement id; otherwise
        // the id is used as given.
        if(Mode.isNetworkInTestMode(PluginNetwork.Facebook)) {
            finalPlacementId = Mode.getFacebookPlacementPrefix(AdType.Banner) + placementId;
        } else {
            finalPlacementId = placementId;
        }
        // The view is built on the main thread through the handler, so fetch returns at once and
        // the result comes back later via onAdLoaded or onError.
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _adView = new AdView(_deps.contextReference.getAppContext(), finalPlacementId, AdSize.BANNER_HEIGHT_50);
                AdView.AdViewLoadConfigBuilder loadAdConfigBuilder = _adView.buildLoadAdConfig().withAdListener(FacebookBanner.this);
                _adView.loadAd(loadAdConfigBuilder.build());
            }
        });
    }

    @Override
    public void show(@NonNull final AdViewContainer container, @NonNull BannerPlugin.ShowListener listener) {
        _showListener = listener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A view that was never created or has been invalidated is reported as a show
                // failure with code -900 and a message naming which of the two cases occurred.
                if(_adView != null && !_adView.isAdInvalidated()) {
                    container.showAd(_adView, AdViewContainer.Params.BannerDefault, FacebookBanner.this);
                } else {
                    _showListener.bannerShowFailed(-900,
                            String.format("Facebook Banner is %s", _adView == null ? "null" : "invalidated"));
                }
            }
        });
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // No-fill codes go to itemNoFill; every other error is translated into the mediation code
        // and message by FacebookPlugin.
        if(FacebookPlugin.isNoFillError(adError)) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(FacebookPlugin.toSayErrorCode(adError), FacebookPlugin.toSayErrorMessage(adError));
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        _fetchListener.itemReady();
    }

    @Override
    public void onAdClicked(Ad ad) {
        _showListener.bannerClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {}

    @Override
    public void onShown(@NonNull View adView) {
        // The size is the view's width and height at the moment the container reports it as shown.
        _showListener.bannerShown(adView.getWidth(), adView.getHeight());
    }

    @Override
    public void destroy() {
        _adView.destroy();
    }
}
