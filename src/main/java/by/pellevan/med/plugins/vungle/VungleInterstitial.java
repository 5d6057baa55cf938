/*
 * Serves one interstitial line item through Vungle's static API, acting as its own load and play
 * callback. fetch checks that the placement is valid and starts a load, and onAdLoad or onError
 * then reports to the fetch listener. show plays the ad if it can, and the play callbacks report
 * start, dismissal or failure to the show listener. Whether show has been called decides if an
 * error belongs to the fetch or the show.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

final class VungleInterstitial implements InterstitialPlugin, LoadAdCallback, PlayAdCallback {
    static final Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new VungleInterstitial(lineItem, deps);
        }
    };

    private final LineItem _lineItem;
    /**
     * Volatile because the SDK callbacks may read these from another thread; _showListener stays
     * null until show is called.
     */
    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;

    private final PluginDeps _deps;

    private VungleInterstitial(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        // Placements outside Vungle's valid set fail at once with -100, and no load is started.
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
        // If the ad is not playable the show fails with -900, and interstitialShowRequested is not
        // sent.
        if (Vungle.canPlayAd(_lineItem.getPlacementId())) {
            _showListener.interstitialShowRequested();
            Vungle.playAd(_lineItem.getPlacementId(), new AdConfig(), this);
        } else {
            _showListener.interstitialShowFailed(-900,
                    "!Vungle.canPlayAd(_lineItem.getPlacementId()) " + _lineItem);
        }
    }

    @Override
    public void onAdLoad(String placementId) {
        // A load callback alone is not trusted: readiness is checked again, and an unplayable ad
        // counts as no fill.
        if (Vungle.canPlayAd(_lineItem.getPlacementId())) {
            _fetchListener.itemReady();
        } else {
            _fetchListener.itemNoFill();
        }
    }

    @Override
    public void onError(String placementId, Throwable e) {
        // Before show, _showListener is null, so the error is a fetch error; once show has run,
        // every later error is treated as a show error.
        if (_showListener == null) {
            onFetchError(e);
        } else {
            onShowError(e);
        }
    }

    private void onFetchError(Throwable e) {
        if (e instanceof VungleException) {
            VungleException ve = (VungleException) e;
            // Code 1 becomes no fill; other codes go through toSayErrorCode, so code 10 is
            // reported as 1 and an unlisted code as 100.
            if (ve.getExceptionCode() == 1) {
                _fetchListener.itemNoFill();
            } else {
                _fetchListener.itemFailed(VunglePlugin.toSayErrorCode(ve.getExceptionCode()), ve.toString());
            }
        } else {
            // Non-Vungle throwables are reported as 100 with their text.
            _fetchListener.itemFailed(100, e.toString());
        }
    }

    private void onShowError(Throwable e) {
        _deps.log.logEvent(_lineItem,"VungleInterstitial.onShowError");
        _showListener.interstitialShowFailed(1, e.toString());
    }

    @Override
    public void onAdStart(String placementId) {
        _deps.log.logEvent(_lineItem,"VungleInterstitial.onAdStart " + placementId);
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onAdEnd(String placementId, boolean eventEnd, boolean appStore) {
        _deps.log.logEvent(_lineItem,"VungleInterstitial.onAdEnd " + placementId);
        // Dismissal is reported regardless of the eventEnd and appStore flags.
        _showListener.interstitialDismissed();
    }
}
