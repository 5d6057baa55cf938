/*
 * Serves one rewarded line item through Vungle's static API, acting as its own load and play
 * callback. fetch validates the placement and loads, and onAdLoad or onError reports the outcome
 * to the fetch listener. show plays the ad when it can, and the play callbacks report start,
 * reward, dismissal or failure to the show listener. The null or set state of the show listener
 * routes errors to the fetch or show side.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

final class VungleRewarded implements RewardedPlugin, LoadAdCallback, PlayAdCallback {
    static final Factory factory = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new VungleRewarded(lineItem, deps);
        }
    };

    private final LineItem _lineItem;
    /**
     * Volatile since SDK callbacks may read these on another thread; _showListener is null until
     * show runs.
     */
    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;

    private final PluginDeps _deps;

    private VungleRewarded(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        // Placements missing from Vungle's valid set fail immediately with -100, and no load
        // request is made.
        if (Vungle.getValidPlacements().contains(_lineItem.getPlacementId())) {
            Vungle.loadAd(_lineItem.getPlacementId(), this);
        } else {
            _fetchListener.itemFailed(-100,
                    "Vungle.getValidPlacements() does't contains " + _lineItem);
        }
    }

    @Override
    public void show(ShowListener listener) {
        _showListener = listener;
        // When Vungle cannot play the placement the show fails with -900 and rewardedShowRequested
        // is skipped.
        if (Vungle.canPlayAd(_lineItem.getPlacementId())) {
            _showListener.rewardedShowRequested();
            Vungle.playAd(_lineItem.getPlacementId(), new AdConfig(), this);
        } else {
            _showListener.rewardedShowFailed(-900,
                    "!Vungle.canPlayAd(_lineItem.getPlacementId()) " + _lineItem);
        }
    }

    @Override
    public void onAdLoad(String placementId) {
        // Readiness is checked again on load; a loaded but unplayable ad is reported as no fill.
        if (Vungle.canPlayAd(_lineItem.getPlacementId())) {
            _fetchListener.itemReady();
        } else {
            _fetchListener.itemNoFill();
        }
    }

    @Override
    public void onError(String placementId, Throwable e) {
        // Errors before show count as fetch errors; once show has set _showListener, all errors
        // are reported as show failures.
        if (_showListener == null) {
            onFetchError(e);
        } else {
            onShowError(e);
        }
    }

    private void onFetchError(Throwable e) {
        if (e instanceof VungleException) {
            VungleException ve = (VungleException) e;
            // Code 1 is no fill; other codes are translated, so code 15 is reported as -900.
            if (ve.getExceptionCode() == 1) {
                _fetchListener.itemNoFill();
            } else {
                _fetchListener.itemFailed(VunglePlugin.toSayErrorCode(ve.getExceptionCode()), ve.toString());
            }
        } else {
            _fetchListener.itemFailed(100, e.toString());
        }
    }

    private void onShowError(Throwable e) {
        _deps.log.logEvent(_lineItem,"VungleRewarded.onShowError");
        _showListener.rewardedShowFailed(1, e.toString());
    }

    @Override
    public void onAdStart(String placementId) {
        _deps.log.logEvent(_lineItem,"VungleRewarded.onAdStart " + placementId);
        _showListener.rewardedShowStarted();
    }

    @Override
    public void onAdEnd(String placementId, boolean eventEnd, boolean appStore) {
        _deps.log.logEvent(_lineItem,"VungleRewarded.onAdEnd " + placementId);
        // The reward is granted only when eventEnd is true, and always before dismissal; an ad
        // closed early is dismissed without a reward.
        if (eventEnd) {
            _showListener.rewardedGot();
        }
        _showListener.rewardedDismissed();
    }
}
