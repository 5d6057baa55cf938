/*
 * Wires the library together: the constructor builds shared state at once and queues setup on the
 * library handler, so start, which also posts there, runs after init. A successful config fetch
 * installs and starts each placement; a failed one reschedules itself with a doubling delay. The
 * placement getters return the objects built in the constructor, so they can be used before the
 * config arrives.
 */
package by.pellevan.med;

import android.app.Activity;

import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.BannerPlacement;
import by.pellevan.med.common.ExpInterval;
import by.pellevan.med.common.FullscreenPlacement;
import by.pellevan.med.common.PlacementLifecycle;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.common.SuspiciousNetworkGuard;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.rtb.RtbManager;

import java.util.Collections;

/**
 * The library's start. It builds the Registry and the bus, runs the network init plugins, asks the
 * server for the app's waterfalls, then installs one placement per ad type on the waterfall that
 * the config names for it and starts fetching. Everything runs on the library's thread.
 */
public final class Mediation {
    private final Registry _registry;
    private final WaterfallBus _bus;
    private final RtbManager _rtbManager;
    private final FullscreenPlacement<InterstitialListener> _interstitial;
    private final FullscreenPlacement<RewardedListener> _rewarded;
    private final BannerPlacement _banner;
    /**
     * The first retry waits PlacementLifecycle.DEFAULT_REFRESH_DELAY_MS, each later one twice the
     * last, capped at 60 * 1000 ms, one minute.
     */
    private final ExpInterval _configRetryInterval = new ExpInterval(PlacementLifecycle.DEFAULT_REFRESH_DELAY_MS, 60 * 1000);
    /**
     * Not final because it is created inside the posted setup, so it stays null until that runs;
     * install reads it only after a fetch that the setup starts.
     */
    private SuspiciousNetworkGuard _suspiciousNetworkGuard;

    public Mediation(Activity activity, String appKey, String serverUrl) {
        _registry = new Registry(activity, appKey, serverUrl);
        _bus = new WaterfallBus(_registry.handler, _registry.serverLog);
        _rtbManager = new RtbManager(_registry);
        _interstitial = new FullscreenPlacement<InterstitialListener>(AdType.Interstitial, _bus, _registry);
        _rewarded = new FullscreenPlacement<RewardedListener>(AdType.Rewarded, _bus, _registry);
        _banner = new BannerPlacement(_bus, _registry);

        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                // Order matters: the guard exists before fetchConfig can install placements, and
                // the server has the RTB manager before the first fetch.
                _suspiciousNetworkGuard = new SuspiciousNetworkGuard(_bus);
                _registry.initManager.init();
                _rtbManager.init(_bus);
                _registry.server.setRtbManager(_rtbManager);
                fetchConfig();
            }
        });
    }

    // -------------------------------------------------------------------------
    // Public calls
    // -------------------------------------------------------------------------

    /**
     * The app has started: the init plugins that wait for it run now.
     */
    public void start() {
        // Posted on the same handler as the constructor's setup, so initManager.start runs after
        // initManager.init.
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                _registry.initManager.start();
            }
        });
    }

    /**
     * Records the user's consent; the plugins hear of it through Privacy.
     */
    public void setConsent(boolean isGdprApplicable, boolean consent) {
        // Not posted, so this runs on the caller's thread; Privacy delivers the change to its
        // listeners on the library handler.
        _registry.privacy.setConsent(isGdprApplicable, consent);
    }

    public FullscreenPlacement<InterstitialListener> getInterstitial() {
        return _interstitial;
    }

    public FullscreenPlacement<RewardedListener> getRewarded() {
        return _rewarded;
    }

    public BannerPlacement getBanner() {
        return _banner;
    }

    public Registry getRegistry() {
        return _registry;
    }

    // -------------------------------------------------------------------------
    // Config & placements
    // -------------------------------------------------------------------------

    private final Runnable _fetchConfigOp = new Runnable() {
        @Override
        public void run() {
            fetchConfig();
        }
    };

    /**
     * An empty request asks for all of the app's waterfalls; a failure is asked again after a
     * growing delay.
     */
    private void fetchConfig() {
        _registry.server.fetchWaterfalls(Collections.<WaterfallRequest>emptyList()).then(new Mapping<ServerFacade.FetchResult, Void>() {
            @Override
            public Result<Void> map(ServerFacade.FetchResult value) {
                // Success puts the back-off back to its initial delay.
                _configRetryInterval.reset();
                install(_interstitial);
                install(_rewarded);
                install(_banner);
                return result();
            }

            @Override
            public Result<Void> recover(Exception error) {
                ConsoleLog.log(LogLevel.Warning, "Can't fetch the config: " + error);
                // The delay is read before advance, so retries wait D, 2D, 4D and so on up to one
                // minute, where D is the initial delay.
                _registry.handler.postDelayed(_fetchConfigOp, _configRetryInterval.getInterval());
                _configRetryInterval.advance();
                // Resolving instead of rejecting keeps the chained future from being logged as an
                // unhandled failure.
                return result();
            }
        });
    }

    private void install(PlacementLifecycle<?> placement) {
        // Null when the config has no entry for this ad type.
        String waterfallId = _registry.config.getWaterfallIdForAdType(placement.getAdType());
        if (waterfallId == null) {
            // The placement is left uninstalled, and a fullscreen show then fails with its own
            // reason instead of reaching a waterfall.
            _registry.serverLog.logError(-201, String.format("The config names no waterfall for %s", placement.getAdType().toString()));
            return;
        }
        // Install comes first so the placement is wired to the bus before fetch asks for an ad.
        placement.install(waterfallId, _bus, _suspiciousNetworkGuard);
        placement.fetch();
    }
}
