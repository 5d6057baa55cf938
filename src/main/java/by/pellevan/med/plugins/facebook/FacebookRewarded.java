/*
 * Loads and shows a Facebook rewarded video for one line item. fetch stores the fetch listener and
 * picks the placement id, then builds and loads the ad in a main-thread runnable. SDK callbacks go
 * to the fetch listener until show sets the show listener, and to the show listener after that. A
 * load starts the expiration timer, and show cancels it. A close, an error or a timeout destroys
 * the ad, so any later show fails as not ready.
 */
package by.pellevan.med.plugins.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.config.Mode;
import by.pellevan.med.plugins.ExpirationTimer;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

/**
 * Rewarded adapter for one line item. Each instance loads and shows its own ad (RTB line items
 * from their bid); a loaded ad expires like the interstitial's.
 */
final class FacebookRewarded implements RewardedPlugin, RewardedVideoAdListener, ExpirationTimer.Callback {

    /**
     * Each call makes a fresh adapter, so no ad or listener is shared between line items.
     */
    static final RewardedPlugin.Factory factory = new RewardedPlugin.Factory() {
        @NonNull
        @Override
        public RewardedPlugin create(@NonNull LineItem lineItem, @NonNull PluginDeps deps) {
            return new FacebookRewarded(lineItem, deps);
        }
    };

    @NonNull private final LineItem _lineItem;
    @NonNull private final PluginDeps _deps;
    @NonNull private final ExpirationTimer _expirationTimer;

    /**
     * Set by fetch on the caller's thread and read in the SDK callbacks; volatile makes that write
     * visible there.
     */
    @Nullable private volatile PluginFetchListener _fetchListener;

    /**
     * Stays null until show is called; onError relies on this to tell a load error from a show
     * error.
     */
    @Nullable private volatile RewardedPlugin.ShowListener _showListener;

    /**
     * Created in the posted fetch runnable and cleared only by destroyAdMain, which is marked for
     * the UI thread.
     */
    @Nullable private RewardedVideoAd _adMain;

    private FacebookRewarded(@NonNull LineItem lineItem, @NonNull PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
        _expirationTimer = new ExpirationTimer(_lineItem, _deps, FacebookPlugin.DEFAULT_EXPIRATION_TIME_MILLIS);
        // Registers this adapter for the timer's timeout, which onTimeout handles.
        _expirationTimer.prependCallback(this);
    }

    @Override
    public void fetch(@NonNull PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        String placementId = _lineItem.getPlacementId();
        final String finalPlacementId;
        // In test mode the rewarded prefix goes in front of the id: prefix P and id 123 give P123.
        // Otherwise the id is used as it is.
        if(Mode.isNetworkInTestMode(PluginNetwork.Facebook)) {
            finalPlacementId = Mode.getFacebookPlacementPrefix(AdType.Rewarded) + placementId;
        } else {
            finalPlacementId = placementId;
        }
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _adMain = new RewardedVideoAd(_deps.contextReference.getAppContext(), finalPlacementId);
                RewardedVideoAd.RewardedVideoAdLoadConfigBuilder loadAdConfigBuilder = _adMain.buildLoadAdConfig().withAdListener(FacebookRewarded.this);
                // An RTB line item loads the ad its bid won by passing its token as the bid.
                if (_lineItem.isRtbLineItem()) {
                    loadAdConfigBuilder.withBid(_lineItem.getRtbToken());
                }
                _adMain.loadAd(loadAdConfigBuilder.build());
            }
        });
    }

    @Override
    public void show(@NonNull RewardedPlugin.ShowListener listener) {
        _showListener = listener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null, unloaded or invalidated ad fails the show with -900 instead of calling
                // show on the SDK.
                if(_adMain == null || !_adMain.isAdLoaded() || _adMain.isAdInvalidated()) {
                    _showListener.rewardedShowFailed(-900,
                            String.format("Facebook rewarded is not ready for %s", _lineItem.toString()));
                } else {
                    // A shown ad can't expire under the user.
                    _expirationTimer.cancel();
                    // The request is reported before the SDK's show, so it comes ahead of the
                    // impression and click callbacks.
                    _showListener.rewardedShowRequested();
                    _adMain.show();
                }
            }
        });
    }

    @UiThread
    private void destroyAdMain() {
        // Cancelling here stops the timer from later reporting expiry for an ad that is already
        // destroyed.
        _expirationTimer.cancel();
        if (_adMain != null) {
            _adMain.destroy();
            // Null marks the ad as gone, so a later show fails with -900.
            _adMain = null;
        }
    }

    //region Rewarded video callbacks

    @Override
    public void onError(Ad ad, AdError adError) {
        // Before show the error belongs to the load, after it to the show.
        if(_showListener == null) {
            // A no-fill error is reported apart from other failures, which carry the mapped code
            // and message.
            if(FacebookPlugin.isNoFillError(adError)) {
                _fetchListener.itemNoFill();
            } else {
                _fetchListener.itemFailed(FacebookPlugin.toSayErrorCode(adError), FacebookPlugin.toSayErrorMessage(adError));
            }
        } else {
            _showListener.rewardedShowFailed(FacebookPlugin.toSayErrorCode(adError), FacebookPlugin.toSayErrorMessage(adError));
        }
        // Destroying after any error means the same instance must fetch again before it can show.
        destroyAdMain();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The expiry clock starts only once the ad has loaded.
        _expirationTimer.start();
        _fetchListener.itemReady();
    }

    @Override
    public void onAdClicked(Ad ad) {
        _showListener.rewardedClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        _deps.log.logEvent(_lineItem, "FacebookRewarded.onLoggingImpression");
        // The impression is what marks the show as started; rewardedShowRequested was already sent
        // from show.
        _showListener.rewardedShowStarted();
    }

    @Override
    public void onRewardedVideoCompleted() {
        _deps.log.logEvent(_lineItem, "FacebookRewarded.onRewardedVideoCompleted");
        // The reward is granted when the video completes, which is separate from the close.
        _showListener.rewardedGot();
    }

    @Override
    public void onRewardedVideoClosed() {
        _deps.log.logEvent(_lineItem, "FacebookRewarded.onRewardedVideoClosed");
        _showListener.rewardedDismissed();
        // Dismissal is reported before the ad is destroyed.
        destroyAdMain();
    }

    //endregion

    @Override
    public void onTimeout(LineItem lineItem, ExpirationTimer timer) {
        // Only an ad that was loaded but not shown in time ends up here, because show cancels the
        // timer before it shows the ad.
        _fetchListener.itemExpired();
        destroyAdMain();
    }
}
