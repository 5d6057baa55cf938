/*
 * Adapts AppLovin rewarded video ads to the mediation plugin interface. fetch reports no fill for
 * suspicious placements or a disabled SDK. Otherwise it takes the zone's shared rewarded object
 * from AppLovinPlugin and preloads it, with this object as the load listener. The loaded ad stays
 * inside that shared object, so adReceived only reports ready. show posts _showOp to the main
 * handler, which checks readiness and shows with this object as click, display and playback
 * listener. The callbacks then report start, reward and dismissal, or report a failure once when
 * the ad closes too early and mark the placement suspicious.
 */
package by.pellevan.med.plugins.applovin;

import android.os.SystemClock;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Locale;

final class AppLovinRewarded
    implements RewardedPlugin,
        AppLovinAdLoadListener,
        AppLovinAdClickListener,
        AppLovinAdDisplayListener,
        AppLovinAdVideoPlaybackListener
{
    static RewardedPlugin.Factory factory = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AppLovinRewarded(lineItem, deps);
        }
    };

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;
    /**
     * Shared with any other instance fetching the same placement, because createOrGetRewarded
     * caches one object per zone.
     */
    private volatile AppLovinIncentivizedInterstitial _rewarded;

    private boolean _isShowStartedMain = false;
    /**
     * Set on any playback end that is not judged an error, even without a full watch, so that a
     * later adHidden reports a dismissal.
     */
    private boolean _fullyWatchedMain = false;
    /**
     * Keeps the failure from being reported twice when both videoPlaybackEnded and adHidden find
     * an error.
     */
    private boolean _errorHandledMain = false;
    private long _showStartAtMain = 0;

    private AppLovinRewarded(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        if (AppLovinPlugin.isSuspiciousAd(_lineItem.getPlacementId())
                || AppLovinPlugin.isDisabled())
        {
            _fetchListener.itemNoFill();
            return;
        }

        _rewarded = AppLovinPlugin.createOrGetRewarded(_lineItem.getPlacementId());
        _rewarded.preload(this);
    }

    @Override
    public void show(ShowListener showListener) {
        _showListener = showListener;
        _deps.mainHandler.post(_showOp);
    }

    private final Runnable _showOp = new Runnable() {
        @Override
        public void run() {
            // _rewarded stays null when fetch returned early or never ran, and that case gets the
            // same -900 failure as an ad that isn't ready.
            if (_rewarded == null || !_rewarded.isAdReadyToDisplay()) {
                _showListener.rewardedShowFailed(-900,
                        String.format("AppLovin %s is not ready", _lineItem.toString()));
            } else {
                _showListener.rewardedShowRequested();
                try {
                    // The start time is taken right before the show call, and the error window in
                    // isShowErrorMain is measured from it.
                    _showStartAtMain = SystemClock.uptimeMillis();
                    _rewarded.show(_deps.contextReference.getAppContext(), null, AppLovinRewarded.this, AppLovinRewarded.this, AppLovinRewarded.this);
                } catch (Exception e) {
                    _deps.log.logException(_lineItem, e, "AppLovinRewarded._showOp");
                    _showListener.rewardedShowFailed(-1000, e.toString());
                }
            }
        }
    };

    @Override
    public void adReceived(AppLovinAd ad) {
        // Nothing is stored here, unlike in the interstitial plugin, because readiness is checked
        // later on the shared object.
        _fetchListener.itemReady();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if (AppLovinPlugin.isNoFill(errorCode)) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(AppLovinPlugin.toSayErrorCode(errorCode), "AppLovin error code " + errorCode);
        }
        AppLovinPlugin.disableOnCriticalError(errorCode);
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        _showListener.rewardedClicked();
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        _deps.log.logEvent(_lineItem, "AppLovinRewarded.adDisplayed");
        // Both adDisplayed and videoPlaybackBegan count as the start, and adShowStarted passes on
        // only the first of the two.
        adShowStarted();
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        _deps.log.logEvent(_lineItem, "AppLovinRewarded.adHidden");
        if (isShowErrorMain()) {
            handleShowErrorMain();
        } else {
            _showListener.rewardedDismissed();
        }
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        _deps.log.logEvent(_lineItem, "AppLovinRewarded.videoPlaybackBegan");
        adShowStarted();
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        _deps.log.logEvent(_lineItem, "AppLovinRewarded.videoPlaybackEnded");
        // For example, playback that ends unwatched 100 ms after the start, with no start
        // callback, is a failure; a full watch always grants the reward, whatever the timing.
        if (!fullyWatched && isShowErrorMain()) {
            handleShowErrorMain();
        } else {
            _fullyWatchedMain = true;
            if (fullyWatched) _showListener.rewardedGot();
        }
    }

    private void adShowStarted() {
        // Returns early so that rewardedShowStarted fires once, even though both display and
        // playback callbacks call this method.
        if (_isShowStartedMain) return;
        _isShowStartedMain = true;
        _showListener.rewardedShowStarted();
    }

    private boolean isShowErrorMain() {
        return !_isShowStartedMain && !_fullyWatchedMain
                && (SystemClock.uptimeMillis() - _showStartAtMain < AppLovinPlugin.SHOW_ERROR_TIME_MS);
    }

    private void handleShowErrorMain() {
        // Guarded so that only the first caller reports the failure and marks the placement
        // suspicious.
        if (_errorHandledMain) return;
        _errorHandledMain = true;
        String errorDescription = String.format(Locale.ENGLISH,
                "AppLovin rewarded called adHidden without calling adDisplayed in %d ms. This is an error. %s",
                SystemClock.uptimeMillis() - _showStartAtMain, _lineItem.toString());
        _deps.log.logEvent(_lineItem, errorDescription);
        _showListener.rewardedShowFailed(100, errorDescription);
        AppLovinPlugin.addSuspiciousAd(_lineItem.getPlacementId());
    }
}
