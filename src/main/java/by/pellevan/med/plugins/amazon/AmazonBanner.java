/*
 * Loads a fixed 320x50 Amazon banner and hands it to an AdViewContainer. The posted fetch runnable
 * creates an AdLayout with this object as its listener and requests an ad with targeting options.
 * onAdLoaded then puts the layout into the static storage and tells the fetch listener. The posted
 * show runnable takes the layout back, points its listener at this instance and gives it to the
 * container, whose onShown callback reports the view's size. Fetch checks hasSharedAd and show
 * calls dequeueSharedAd, neither with a line item, so a banner fetched by one instance can be
 * shown by another.
 */
package by.pellevan.med.plugins.amazon;

import android.view.View;
import android.view.ViewGroup;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

final class AmazonBanner implements BannerPlugin, AdListener, AdViewContainer.AdViewCallback {
    final static BannerPlugin.Factory factory = new BannerPlugin.Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AmazonBanner(lineItem, deps);
        }
    };

    /**
     * Static, so a loaded layout outlives the instance that fetched it.
     */
    private final static PluginAdStorage<AdLayout> _storage = new PluginAdStorage<AdLayout>();

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    private AdLayout _bannerMain = null;

    private PluginFetchListener _fetchListener;
    private BannerPlugin.ShowListener _showListener;

    private AmazonBanner(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        _deps.mainHandler.post(_fetchOp);
    }

    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            // A banner already stored satisfies the fetch without a new request.
            if (_storage.hasSharedAd()) {
                _fetchListener.itemReady();
                return;
            }

            _bannerMain = new AdLayout(_deps.contextReference.getActivity(), AdSize.SIZE_320x50.disableScaling());

            // Full width and content height, so the container decides the horizontal space.
            _bannerMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The load outcome arrives at this instance's onAdLoaded or onAdFailedToLoad.
            _bannerMain.setListener(AmazonBanner.this);

            final String slot = "SayMedAMZN";

            final AdTargetingOptions options = new AdTargetingOptions();
            options.enableGeoLocation(false);
            options.setAdvancedOption("slot", slot);
            // The value is a JSON array holding one string: the adapter name followed by the
            // canonical plugin version.
            options.setAdvancedOption("pk", "[\"AndroidSayMedAdapter-" + AmazonPlugin.pluginConfig.getCanonicalPluginVersion() + "\"]");

            _bannerMain.loadAd(options);
        }
    };

    @Override
    public void show(AdViewContainer container, ShowListener showListener) {
        _showListener = showListener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _bannerMain = _storage.dequeueSharedAd();
                if (_bannerMain == null) {
                    _showListener.bannerShowFailed(-900, "Amazon has no ready banner");
                } else {
                    // The layout may have been created by another instance, so its listener is
                    // reset to this one before display.
                    _bannerMain.setListener(AmazonBanner.this);
                    container.showAd(_bannerMain, AdViewContainer.Params.BannerDefault, AmazonBanner.this);
                }
            }
        });
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // _bannerMain here is the layout created in the fetch runnable, now stored for any later
        // show.
        _storage.enqueueSharedAd(_lineItem, _bannerMain, _deps.log);
        _fetchListener.itemReady();
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        // No fill is reported on its own. Other errors are mapped through AmazonPlugin's code and
        // message helpers.
        if (adError.getCode() == AdError.ErrorCode.NO_FILL) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(AmazonPlugin.toSayErrorCode(adError), AmazonPlugin.getErrorMessage(adError));
        }
    }

    @Override
    public void onShown(View view) {
        _showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void onAdExpanded(Ad ad) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
    }

    @Override
    public void onAdDismissed(Ad ad) {
    }

    @Override
    public void destroy() {
        // Neither fetch nor show may have set _bannerMain.
        if (_bannerMain != null) {
            _bannerMain.destroy();
        }
    }
}
