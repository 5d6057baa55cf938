/*
 * Loads and shows AdMob rewarded ads for one line item. fetch and show only store their listener
 * and post a runnable to the main handler, so all SDK work happens there. A successful load puts
 * the RewardedAd into a static storage that every instance shares, and show takes an ad back out
 * of that storage, so an ad fetched by one instance can be shown by another for the same line
 * item. Load results go to the fetch listener and display events go to the show listener.
 */
package by.pellevan.med.plugins.admob;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

final class AdMobRewarded implements RewardedPlugin {
    /**
     * Lets the plugin framework get an instance bound to a line item without calling the private
     * constructor.
     */
    final static RewardedPlugin.Factory factory = new RewardedPlugin.Factory() {
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AdMobRewarded(lineItem, deps);
        }
    };

    /**
     * Static, so a loaded ad outlives the instance that fetched it.
     */
    private final static PluginAdStorage<RewardedAd> _storage = new PluginAdStorage<>();

    private final PluginDeps _deps;
    private final LineItem _lineItem;

    /**
     * Set by fetchOp before loading so that the load callback can enqueue this same object. showOp
     * overwrites it with whatever the storage returns.
     */
    private RewardedAd _rewarded;
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;

    private AdMobRewarded(LineItem lineItem, PluginDeps deps) {
        _deps = deps;
        _lineItem = lineItem;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        _deps.mainHandler.post(fetchOp);
    }

    private final Runnable fetchOp = new Runnable() {
        @Override
        public void run() {
            // An ad already stored for this line item is reported ready at once, and no second
            // request is made.
            if (_storage.hasAd(_lineItem)) {
                _fetchListener.itemReady();
            } else {
                _rewarded = new RewardedAd(_deps.contextReference.getAppContext(), _lineItem.getPlacementId());

                AdRequest.Builder builder = new AdRequest.Builder();
                AdMobPlugin.setupRequest(builder, _deps);
                AdRequest request = builder.build();

                _rewarded.loadAd(request, _loadCallback);
            }
        }
    };

    @Override
    public void show(ShowListener showListener) {
        _showListener = showListener;
        _deps.mainHandler.post(showOp);
    }

    private final Runnable showOp = new Runnable() {
        @Override
        public void run() {
            _rewarded = _storage.dequeueAd(_lineItem);
            // A null result and an ad that is not loaded both lead to the -900 not-ready report.
            if ((_rewarded != null) && _rewarded.isLoaded()) {
                // rewardedShowRequested fires before show is called, so the listener hears of the
                // request even if AdMob later calls onRewardedAdFailedToShow.
                _showListener.rewardedShowRequested();
                _rewarded.show(_deps.contextReference.getActivity(), _showCallback);
            } else {
                _showListener.rewardedShowFailed(-900, String.format("AdMob ad %s is not ready yet", _lineItem.toString()));
            }
        }
    };

    // AdMob show error codes 2 and 3 are reported as "not ready", everything else as internal
    private static int toSayShowError(int admobError) {
        // Example: error 2 or 3 gives -900, the same code showOp uses for not ready. Error 0 or 1
        // gives 1.
        if (admobError != 3 && admobError != 2) {
            return 1;
        }
        return -900;
    }

    private final RewardedAdLoadCallback _loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            // Stored under this line item, so a later fetch sees it as ready and a later show can
            // take it.
            _storage.enqueueAd(_lineItem, _rewarded, _deps.log);
            _fetchListener.itemReady();
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            // No fill is reported on its own. Every other code is translated by
            // AdMobPlugin.requestErrorToSayErrorCode, and the raw code is kept in the message.
            if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                _fetchListener.itemNoFill();
            } else {
                _fetchListener.itemFailed(AdMobPlugin.requestErrorToSayErrorCode(errorCode), "AdMob errorCode " + errorCode);
            }
        }
    };

    private final RewardedAdCallback _showCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onRewardedAdOpened");
            _showListener.rewardedShowStarted();
        }

        @Override
        public void onRewardedAdClosed() {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onRewardedAdClosed");
            _showListener.rewardedDismissed();
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem reward) {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onUserEarnedReward");
            // The reward's type and amount are not passed on; the listener only learns that a
            // reward was earned.
            _showListener.rewardedGot();
        }

        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            _showListener.rewardedShowFailed(
                toSayShowError(errorCode),
                "AdMob show errorCode " + errorCode
            );
        }
    };
}
