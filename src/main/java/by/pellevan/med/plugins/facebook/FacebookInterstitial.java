/*
 * Loads and shows Audience Network interstitials for one line item, posting each SDK call to the
 * main thread. Non-bidding ads are cached per line item in a storage shared by all instances, so a
 * fetch can reuse an ad loaded earlier, and show takes the ad out of that storage; bidding ads
 * load from the line item's token and stay with the instance. The inner wrapper owns the SDK ad
 * and its expiration timer and forwards every callback to whichever plugin instance is its current
 * listener. After a dismissal or a show error, cleanup waits until the app is in the foreground.
 */
package by.pellevan.med.plugins.facebook;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.config.Mode;
import by.pellevan.med.plugins.ExpirationTimer;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;

final class FacebookInterstitial implements InterstitialPlugin, FacebookListenerExt.ExtendedFbInterstitialListener {

    static InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {
        @NonNull
        @Override
        public InterstitialPlugin create(@NonNull LineItem lineItem, @NonNull PluginDeps deps) {
            return new FacebookInterstitial(lineItem, deps);
        }
    };

    /**
     * Static, so an ad loaded by one instance can be handed to a later instance for the same line
     * item; only non-RTB ads are put in here.
     */
    @NonNull private static final PluginAdStorage<FacebookInterstitialAd> _storage = new PluginAdStorage<FacebookInterstitialAd>();

    @NonNull private final LineItem _lineItem;
    @NonNull private final PluginDeps _deps;

    @Nullable private volatile PluginFetchListener _fetchListener;

    /**
     * Stays null until show is called, which is how onError tells a fetch failure from a show
     * failure.
     */
    @Nullable private InterstitialPlugin.ShowListener _showListener;

    @Nullable private FacebookInterstitialAd _adMain;
    /**
     * Makes the show listener hear interstitialDismissed at most once, since both the dismissed
     * and the activity-destroyed callbacks lead to it.
     */
    private boolean _dismissedMain = false;

    /**
     * Cleanup waiting for a resume; a new cleanup request or cleanupNow removes it from the
     * handler first, so at most one stays queued.
     */
    @Nullable private volatile Runnable _cleanupActionOnMain = null;

    private FacebookInterstitial(@NonNull LineItem lineItem, @NonNull PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(@NonNull final PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        String placementId = _lineItem.getPlacementId();
        final String finalPlacementId;
        if(Mode.isNetworkInTestMode(PluginNetwork.Facebook)) {
            finalPlacementId = Mode.getFacebookPlacementPrefix(AdType.Interstitial) + placementId;
        } else {
            finalPlacementId = placementId;
        }
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A bid cannot reuse a cached ad, so a fresh ad is always created and loaded with
                // the token.
                if (_lineItem.isRtbLineItem()) {
                    _adMain = newAd(finalPlacementId);
                    _adMain.loadFromBid(_lineItem.getRtbToken());
                } else {
                    // A stored ad is rebound to this instance so its later callbacks arrive here,
                    // and readiness is reported at once without another load.
                    _adMain = _storage.tryGetAd(_lineItem);
                    if(_adMain != null) {
                        _adMain.setListener(FacebookInterstitial.this);
                        _fetchListener.itemReady();
                        return;
                    }
                    _adMain = newAd(finalPlacementId);
                    _adMain.load();
                }
            }
        });
    }

    private FacebookInterstitialAd newAd(@NonNull String placementId) {
        // Each ad gets its own timer built from the line item and FacebookPlugin's default
        // lifetime, with this instance as the first listener.
        return new FacebookInterstitialAd(_deps.contextReference.getAppContext(), placementId, new ExpirationTimer(_lineItem, _deps, FacebookPlugin.DEFAULT_EXPIRATION_TIME_MILLIS), this);
    }

    @Override
    public void show(@NonNull InterstitialPlugin.ShowListener listener) {
        _showListener = listener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // For non-RTB items the ad shown is the one removed from storage, which may differ
                // from the one this instance fetched, or be null if it was already taken or
                // expired.
                if (!_lineItem.isRtbLineItem()) {
                    _adMain = _storage.dequeueAd(_lineItem);
                }
                // The failure message names the state: with _adMain null it reads null, otherwise
                // isLoaded was false, so it reads not_loaded or expired.
                if(_adMain == null || !_adMain.isLoaded()) {
                    _showListener.interstitialShowFailed(-900,
                            String.format("Facebook interstitial adapter is in %s state for %s", getExpirationState(), _lineItem.toString()));
                } else {
                    // Rebinding before show makes the display, click and dismiss callbacks reach
                    // this instance's show listener.
                    _adMain.setListener(FacebookInterstitial.this);
                    _showListener.interstitialShowRequested();
                    _adMain.show();
                }
            }
        });
    }

    private void onShowError(AdError adError) {
        _showListener.interstitialShowFailed(FacebookPlugin.toSayErrorCode(adError), FacebookPlugin.toSayErrorMessage(adError));
        cleanupNow();
    }

    @UiThread
    private void cleanupNow() {
        // Cancels any cleanup still waiting for a resume so it cannot run later against an ad that
        // is already gone.
        if(_cleanupActionOnMain != null) {
            _deps.mainHandler.removeCallbacks(_cleanupActionOnMain);
            _cleanupActionOnMain = null;
        }
        // A second cleanup for the same show finds the ad already destroyed.
        if (_adMain != null) {
            _adMain.destroy();
        }
        _adMain = null;
    }

    @UiThread
    private void cleanupWithShowError(final AdError error) {
        // The error is logged right away, but the show listener hears of it only when cleanup
        // actually runs, which may wait for the next resume.
        _deps.log.logError(_lineItem, FacebookPlugin.toSayErrorCode(error), FacebookPlugin.toSayErrorMessage(error));
        cleanupOnResumeWithRunnable(new Runnable() {
            @UiThread
            @Override
            public void run() {
                onShowError(error);
            }
        });
    }

    @UiThread
    private void cleanupAfterShow() {
        cleanupOnResumeWithRunnable(new Runnable() {
            @UiThread
            @Override
            public void run() {
                cleanupNow();
            }
        });
    }

    @UiThread
    private void cleanupOnResumeWithRunnable(Runnable runnable) {
        if(_cleanupActionOnMain != null) {
            _deps.mainHandler.removeCallbacks(_cleanupActionOnMain);
            _cleanupActionOnMain = null;
        }

        // Runs now when in foreground, otherwise waits for the next resume and runs shortly after it
        _deps.lifecycle.addListener(_onResumeCleanup);
        if(_deps.lifecycle.isInForeground()) {
            _deps.lifecycle.removeListener(_onResumeCleanup);
            runnable.run();
        } else {
            _cleanupActionOnMain = runnable;
        }
    }

    @UiThread
    private String getExpirationState() {
        // Read into a local so the null check and the call see the same ad.
        FacebookInterstitialAd adMain = _adMain;
        if (adMain == null) {
            return "null";
        } else {
            return adMain.getExpirationState();
        }
    }

    private PluginActLifecycle.Listener _onResumeCleanup = new PluginActLifecycle.Listener() {
        @Override
        public void onResume(Activity activity) {
            // One-shot: the listener removes itself, and the delayed post happens only if a
            // cleanup is still pending when the posted runnable runs.
            _deps.lifecycle.removeListener(this);
            _deps.mainHandler.post(new Runnable() {
                @Override
                @UiThread
                public void run() {
                    if(_cleanupActionOnMain != null) {
                        _deps.mainHandler.postDelayed(_cleanupActionOnMain, 1000);
                    }
                }
            });
        }
        @Override
        public void onPause(Activity activity) {}
    };


    //region Interstitial callbacks

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        _deps.log.logEvent(_lineItem, "FacebookInterstitial.onInterstitialDisplayed");
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        _deps.log.logEvent(_lineItem, "FacebookInterstitial.onInterstitialDismissed");
        // Dismissal is reported once, then the ad is destroyed through the foreground-aware
        // cleanup.
        onInterstitialDismissed();
        cleanupAfterShow();
    }

    @Override
    public void onInterstitialActivityDestroyed() {
        _deps.log.logEvent(_lineItem, "FacebookInterstitial.onInterstitialActivityDestroyed");
        onInterstitialDismissed();
        cleanupAfterShow();
    }

    private void onInterstitialDismissed() {
        if (_dismissedMain) return;
        _dismissedMain = true;
        _showListener.interstitialDismissed();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Before show, errors are fetch errors and end the attempt at once; after show they are
        // show errors and go through the deferred cleanup.
        if(_showListener == null) {
            onFetchError(adError);
        } else {
            cleanupWithShowError(adError);
        }
    }

    private void onFetchError(AdError adError) {
        if(FacebookPlugin.isNoFillError(adError)) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(FacebookPlugin.toSayErrorCode(adError), FacebookPlugin.toSayErrorMessage(adError));
        }
        // The failed ad is destroyed and _adMain cleared.
        cleanupNow();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (!_lineItem.isRtbLineItem()) {
            // A load result that arrives after cleanup has cleared _adMain is dropped without
            // reporting.
            if (_adMain == null) return;
            // The newly loaded ad replaces any stored one for this line item, and the replaced ad
            // is destroyed, so one cached ad per line item stays alive.
            FacebookInterstitialAd previousAd = _storage.swapAd(_lineItem, _adMain);
            if (previousAd != null) {
                previousAd.destroy();
            }
        }
        _fetchListener.itemReady();
    }

    @Override
    public void onAdClicked(Ad ad) {
        _showListener.interstitialClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {}

    //endregion

    @Override
    public void onInterstitialExpired() {
        // The expired ad leaves storage first so no later fetch or show picks it up, then the
        // fetch listener is told; cleanupNow is marked for the UI thread, so it is posted to the
        // main handler.
        _storage.dequeueAd(_lineItem);
        _fetchListener.itemExpired();
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cleanupNow();
            }
        });
    }

    /**
     * Rewarded callbacks come with the extended listener and are ignored here.
     */
    @Override
    public void onRewardedAdCompleted() {
    }

    @Override
    public void onRewardedAdServerFailed() {
    }

    @Override
    public void onRewardedAdServerSucceeded() {
    }

    @UiThread
    private static final class FacebookInterstitialAd
            implements InterstitialAdExtendedListener, ExpirationTimer.Callback {

        private final InterstitialAd _ad;
        private final ExpirationTimer _expirationTimer;

        /**
         * Volatile and replaceable: a cached ad starts with the instance that loaded it and is
         * rebound by whichever instance fetches or shows it next.
         */
        private volatile FacebookListenerExt.ExtendedFbInterstitialListener _listener;

        FacebookInterstitialAd(Context context, String placementId, ExpirationTimer expirationTimer, FacebookListenerExt.ExtendedFbInterstitialListener listener) {
            _ad = new InterstitialAd(context, placementId);
            _expirationTimer = expirationTimer;
            _listener = listener;
            // Registers this wrapper on the timer so a timeout reaches onTimeout and becomes
            // onInterstitialExpired.
            _expirationTimer.prependCallback(this);
        }

        void setListener(FacebookListenerExt.ExtendedFbInterstitialListener listener) {
            _listener = listener;
        }

        void load() {
            InterstitialAd.InterstitialAdLoadConfigBuilder loadAdConfigBuilder = _ad.buildLoadAdConfig().withAdListener(this);
            _ad.loadAd(loadAdConfigBuilder.build());
        }

        void loadFromBid(@NonNull String rtbToken) {
            InterstitialAd.InterstitialAdLoadConfigBuilder loadAdConfigBuilder = _ad.buildLoadAdConfig().withAdListener(this).withBid(rtbToken);
            _ad.loadAd(loadAdConfigBuilder.build());
        }

        boolean isLoaded() {
            // Both checks are needed, because a loaded ad can still have been invalidated by the
            // SDK.
            return _ad.isAdLoaded() && !_ad.isAdInvalidated();
        }

        void show() {
            // The timer stops once the ad is shown, so a shown ad is not reported as expired.
            _expirationTimer.cancel();
            _ad.show();
        }

        void destroy() {
            _expirationTimer.cancel();
            _ad.destroy();
        }

        String getExpirationState() {
            // Returns unknown only when the ad is loaded and still valid.
            if(!_ad.isAdLoaded()) {
                return "not_loaded";
            }
            if(_ad.isAdInvalidated()) {
                return "expired";
            }
            return "unknown";
        }

        @Override
        public void onInterstitialActivityDestroyed() {
            _listener.onInterstitialActivityDestroyed();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            _listener.onInterstitialDisplayed(ad);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            _listener.onInterstitialDismissed(ad);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // The timer stops before the error is forwarded, so a failed ad produces no later
            // expiration.
            _expirationTimer.cancel();
            _listener.onError(ad, adError);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Cancel then start restarts the lifetime, so the hour counts from the latest load.
            _expirationTimer.cancel();
            _expirationTimer.start();
            _listener.onAdLoaded(ad);
        }

        @Override
        public void onAdClicked(Ad ad) {
            _listener.onAdClicked(ad);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            _listener.onLoggingImpression(ad);
        }

        @Override
        public void onRewardedAdCompleted() {
            _listener.onRewardedAdCompleted();
        }

        @Override
        public void onRewardedAdServerSucceeded() {
            _listener.onRewardedAdServerSucceeded();
        }

        @Override
        public void onRewardedAdServerFailed() {
            _listener.onRewardedAdServerFailed();
        }

        @Override
        public void onTimeout(LineItem lineItem, ExpirationTimer timer) {
            _listener.onInterstitialExpired();
        }
    }
}
