/*
 * Loads AppLovin banner ads and shows them in an AdViewContainer. fetch runs on the calling
 * thread. It gets the SDK from AppLovinPlugin, reports no fill when the plugin is disabled, and
 * otherwise asks the ad service for a banner with this object as load listener. A received ad is
 * swapped into a static storage keyed by line item. show, running on the main handler, takes the
 * ad out, builds an AppLovinAdView, renders the ad and passes the view to the container. Each load
 * failure is also passed to disableOnCriticalError, and fetch checks isDisabled before any
 * request.
 */
package by.pellevan.med.plugins.applovin;

import android.text.TextUtils;
import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

final class AppLovinBanner
    implements BannerPlugin, AppLovinAdLoadListener, AppLovinAdClickListener, AppLovinAdViewEventListener, AdViewContainer.AdViewCallback {
    public static BannerPlugin.Factory factory = new BannerPlugin.Factory() {
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AppLovinBanner(lineItem, deps);
        }
    };

    private final static PluginAdStorage<AppLovinAd> _storage = new PluginAdStorage<>();

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    /**
     * Volatile because fetch may run on a thread other than the one where the SDK callbacks and
     * the posted show runnable read these fields.
     */
    private volatile AppLovinSdk _sdk;

    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;

    private AppLovinAdView _viewMain = null;

    private AppLovinBanner(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        _sdk = AppLovinPlugin.getInstance();
        if (AppLovinPlugin.isDisabled()) {
            _fetchListener.itemNoFill();
            return;
        }

        // A stored ad for this line item makes the fetch succeed at once.
        if (_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
            return;
        }

        // With no placement id, a generic banner-size ad is requested. Otherwise the id is used as
        // an AppLovin zone id.
        if (TextUtils.isEmpty(_lineItem.getPlacementId())) {
            _sdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, this);
        } else {
            _sdk.getAdService().loadNextAdForZoneId(_lineItem.getPlacementId(), this);
        }
    }

    @Override
    public void show(AdViewContainer container, ShowListener showListener) {
        _showListener = showListener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppLovinAd ad = _storage.dequeueAd(_lineItem);
                if (ad != null) {
                    // A fresh view is built for every show, because the storage holds ads, not
                    // views.
                    createViewOnMain();
                    if (_viewMain != null) {
                        _viewMain.renderAd(ad);
                        // Passing this as the callback makes the container call onShown, which
                        // reports the view's size.
                        container.showAd(_viewMain, AdViewContainer.Params.BannerDefault, AppLovinBanner.this);
                        return;
                    }
                }

                showListener.bannerShowFailed(-900, "AppLovin AppLovinAdView is not created");
            }
        });
    }

    @Override
    public void onShown(View view) {
        _showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        // Stored under this line item, where fetch finds it through hasAd and show takes it
        // through dequeueAd.
        _storage.swapAd(_lineItem, ad);
        _fetchListener.itemReady();
    }

    private void createViewOnMain() {
        AppLovinAdView view = new AppLovinAdView(_sdk, AppLovinAdSize.BANNER, _deps.contextReference.getActivity());
        view.setAdClickListener(this);
        view.setAdViewEventListener(this);
        _viewMain = view;
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // Example: a no-fill code yields itemNoFill. Any other code goes through toSayErrorCode,
        // and the raw code is kept in the message.
        if (AppLovinPlugin.isNoFill(errorCode)) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(AppLovinPlugin.toSayErrorCode(errorCode), "AppLovin error code " + errorCode);
        }
        
        // Runs after the listener call on every failure. AppLovinPlugin decides which codes count
        // as critical.
        AppLovinPlugin.disableOnCriticalError(errorCode);
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        _showListener.bannerClicked();
    }

    @Override
    public void adOpenedFullscreen(AppLovinAd ad, AppLovinAdView view) {

    }

    @Override
    public void adClosedFullscreen(AppLovinAd ad, AppLovinAdView view) {

    }

    @Override
    public void adLeftApplication(AppLovinAd ad, AppLovinAdView view) {

    }

    @Override
    public void adFailedToDisplay(AppLovinAd ad, AppLovinAdView view, AppLovinAdViewDisplayErrorCode code) {
        // Display failures use error 1, with the SDK's display error code in the message.
        _showListener.bannerShowFailed(1, "AppLovinAdViewDisplayErrorCode " + code.toString());
    }

    @Override
    public void destroy() {
        // Show may never have created a view.
        if (_viewMain != null) {
            _viewMain.destroy();
        }
    }
}
