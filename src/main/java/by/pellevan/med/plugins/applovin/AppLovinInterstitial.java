/*
 * Adapts AppLovin interstitial ads to the mediation plugin interface. fetch reports no fill when
 * the placement is marked suspicious or the SDK is disabled. Otherwise it reuses an ad already
 * held in the class-wide storage for this line item, or asks the AppLovin ad service to load one,
 * with this object as the load listener. adReceived stores the ad and reports ready. show takes
 * the ad out of storage and opens a dialog on the main handler, with this object as the display
 * and click listener, and show depends on the _sdk that fetch set. If adHidden arrives soon after
 * the show starts and adDisplayed never came, the show is reported as failed and the placement is
 * marked suspicious.
 */
package by.pellevan.med.plugins.applovin;

import android.os.SystemClock;
import android.text.TextUtils;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import java.util.Locale;

final class AppLovinInterstitial
    implements InterstitialPlugin,
        AppLovinAdLoadListener,
        AppLovinAdDisplayListener,
        AppLovinAdClickListener
{
    static final InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {
        @Override public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AppLovinInterstitial(lineItem, deps);
        }
    };

    /**
     * Static, so an ad loaded by one instance can be dequeued by another instance that is given
     * the same line item.
     */
    private static final PluginAdStorage<AppLovinAd> _storage = new PluginAdStorage<>();

    private final PluginDeps _deps;
    private final LineItem _lineItem;
    private volatile AppLovinSdk _sdk;
    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;

    /**
     * Written only inside the runnable posted to mainHandler and in the display callbacks, and
     * read by isShowErrorMain.
     */
    private boolean _isShowStartedMain = false;
    private long _showStartAtMain = 0;

    private AppLovinInterstitial(LineItem lineItem, PluginDeps deps) {
        _deps = deps;
        _lineItem = lineItem;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        // Read before the checks, because isDisabled reads the same SDK instance, and show later
        // uses this field to create the dialog.
        _sdk = AppLovinPlugin.getInstance();
        // isSuspiciousAd returns false for an empty placement, so the default zone is never
        // blocked by this check.
        if (AppLovinPlugin.isSuspiciousAd(_lineItem.getPlacementId())
                || AppLovinPlugin.isDisabled())
        {
            _fetchListener.itemNoFill();
            return;
        }
        // An ad already cached for this line item satisfies the fetch at once, with no network
        // load.
        if (_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
        } else {
            // TextUtils.isEmpty also accepts null, so a null or empty placement loads a
            // default-size interstitial instead of a zone ad.
            if (TextUtils.isEmpty(_lineItem.getPlacementId())) {
                _sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            } else {
                _sdk.getAdService().loadNextAdForZoneId(_lineItem.getPlacementId(), this);
            }
        }
    }

    @Override
    public void show(ShowListener showListener) {
        _showListener = showListener;
        // Dequeuing removes the ad, so each loaded ad is shown at most once; when nothing is
        // cached, the failure is reported on the caller's thread.
        final AppLovinAd ad = _storage.dequeueAd(_lineItem);
        if (ad == null) {
            _showListener.interstitialShowFailed(-900,
                    "Can't find fetched item for zone " + _lineItem.getPlacementId());
            return;
        }
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _showListener.interstitialShowRequested();
                try {
                    // The start time is taken before the dialog is built, so the error window in
                    // isShowErrorMain is measured from here.
                    _showStartAtMain = SystemClock.uptimeMillis();
                    AppLovinInterstitialAdDialog dialog =
                            AppLovinInterstitialAd.create(_sdk, _deps.contextReference.getAppContext());
                    dialog.setAdDisplayListener(AppLovinInterstitial.this);
                    dialog.setAdClickListener(AppLovinInterstitial.this);
                    dialog.showAndRender(ad);
                } catch (Exception e) {
                    _deps.log.logException(_lineItem, e, "AppLovinInterstitial.show");
                    _showListener.interstitialShowFailed(-1000,
                            e.toString());
                }
            }
        });
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        // The ad is enqueued before itemReady, so a show that follows the ready signal finds it in
        // storage.
        _storage.enqueueAd(_lineItem, ad, _deps.log);
        _fetchListener.itemReady();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if (AppLovinPlugin.isNoFill(errorCode)) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(AppLovinPlugin.toSayErrorCode(errorCode),
                    "AppLovin error code " + errorCode);
        }
        AppLovinPlugin.disableOnCriticalError(errorCode);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        _deps.log.logEvent(_lineItem, "AppLovinInterstitial.adDisplayed");
        _isShowStartedMain = true;
        _showListener.interstitialShowStarted();
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        _deps.log.logEvent(_lineItem, "AppLovinInterstitial.adHidden");
        // For example, adHidden at 200 ms with no adDisplayed gives 200 < 500, so failure code 100
        // is reported and later fetches for this placement report no fill; at 700 ms it counts as
        // a plain dismissal.
        if (isShowErrorMain()) {
            String errorDescription = String.format(Locale.ENGLISH,
                    "AppLovin interstitial called adHidden without calling adDisplayed in %d ms. This is an error. %s",
                    SystemClock.uptimeMillis() - _showStartAtMain, _lineItem.toString());
            _deps.log.logEvent(_lineItem, errorDescription);
            _showListener.interstitialShowFailed(100, errorDescription);
            AppLovinPlugin.addSuspiciousAd(_lineItem.getPlacementId());
        } else {
            _showListener.interstitialDismissed();
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        _showListener.interstitialClicked();
    }

    private boolean isShowErrorMain() {
        return !_isShowStartedMain && (SystemClock.uptimeMillis() - _showStartAtMain < AppLovinPlugin.SHOW_ERROR_TIME_MS);
    }
}
