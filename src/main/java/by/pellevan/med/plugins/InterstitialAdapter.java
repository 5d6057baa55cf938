/*
 * Wraps one interstitial plugin for a single line item and turns its load and show callbacks into
 * waterfall bus events. fetch arms a FetchGuard and waits for the network's initialization before
 * the plugin loads. show arms a ShowGuard whose error and forced-dismiss signals re-enter through
 * the same callbacks the plugin uses. Each callback checks the state on the calling thread, then
 * does its work through the registry handler, where guards are cancelled and a finished state
 * suppresses events. After a dismissal, the dismissed and consumed events wait for the app to be
 * in the foreground.
 */
package by.pellevan.med.plugins;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

public final class InterstitialAdapter implements FullscreenAdapter, PluginFetchListener, InterstitialPlugin.ShowListener {

    private final PluginFetchListener.Proxy _fetchListener = new PluginFetchListener.Proxy(this);

    /**
     * Volatile because callbacks read it on the plugin's thread before handing work to the
     * handler.
     */
    @NonNull
    private volatile AdapterState _state = AdapterState.Idle;
    /**
     * Set by an accepted ready load. Expiry, failure and no-fill clear it on the calling thread,
     * before the handler runs, so canShowAd turns false at once.
     */
    private volatile Boolean      _canShowAd = false;

    private final InterstitialPlugin _plugin;
    private final LineItem           _lineItem;
    private final Registry           _registry;
    private final WaterfallBus       _bus;

    /**
     * At most one guard of either kind is live, because arming either one first dismisses both.
     */
    private FetchGuard _fetchGuard = null;
    private ShowGuard  _showGuard  = null;

    /**
     * Returns null when PluginReg builds no interstitial plugin for the line item.
     */
    public static InterstitialAdapter fromLineItem(LineItem lineItem, Registry registry, WaterfallBus bus) {
        InterstitialPlugin plugin = PluginReg.createInterstitial(lineItem, registry.pluginDeps);
        if (plugin == null) return null;
        return new InterstitialAdapter(plugin, lineItem, registry, bus);
    }

    private InterstitialAdapter(InterstitialPlugin plugin, LineItem lineItem, Registry registry, WaterfallBus bus) {
        _plugin   = plugin;
        _lineItem = lineItem;
        _registry = registry;
        _bus      = bus;
    }

    /**
     * Expected only from Idle. The guard is armed before the init wait, so that wait counts toward
     * the fetch timeout.
     */
    public void fetch() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "InterstitialAdapter.fetch",
                AdapterState.Idle);
        _state = AdapterState.Fetch;
        fetchGuard();
        _bus.emitItemAttempt(_lineItem);
        _registry.initManager.runWhenInitFinished(_lineItem.getNetwork(), _fetchOp);
    }

    /**
     * A failed network init is reported as no-fill, and a throwing plugin fetch as failure code
     * 100. The guard is cancelled first in both cases so it cannot add a timeout failure.
     */
    private final InitManager.InitCallable _fetchOp = new InitManager.InitCallable() {
        @Override
        public void call(boolean success) {
            if (!success) {
                dismissFetchGuard();
                itemNoFill();
            } else {
                try {
                    _plugin.fetch(_fetchListener);
                } catch (Exception e) {
                    _registry.serverLog.logException(e, _plugin.getClass().getSimpleName() + ".fetch");
                    dismissFetchGuard();
                    itemFailed(100, e.toString());
                }
            }
        }
    };

    /**
     * Needs a ready load and a state ordered before Show. For example, once show() sets Show,
     * compareTo gives 0 and this returns false even though the load was ready.
     */
    public boolean canShowAd() { return _canShowAd && _state.compareTo(AdapterState.Show) < 0; }

    /**
     * The state moves to Show before the plugin is called, so callbacks fired from inside
     * _plugin.show already see Show. A throwing plugin cancels the show guard and becomes show
     * failure code 100.
     */
    public void show() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "InterstitialAdapter.show",
                AdapterState.Idle, AdapterState.Fetch);
        try {
            _state = AdapterState.Show;
            showGuard();
            _plugin.show(this);
        } catch (Exception e) {
            _registry.serverLog.logException(e, _plugin.getClass().getSimpleName() + ".show");
            dismissShowGuard();
            interstitialShowFailed(100, e.toString());
        }
    }

    public String getItemId() { return _lineItem.getId(); }

    @Override
    public void itemReady() {
        _state.logIllegalState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.itemReady " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch, AdapterState.Finished,
                AdapterState.Dismissed);
        // A duplicate ready is ignored. A ready that arrives after a timeout failure finds
        // Finished and goes to OutOfOrderLoadListener.ready instead of the bus.
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_canShowAd) return;
                if (_state.isFinished()) {
                    OutOfOrderLoadListener.ready(_lineItem, _fetchListener, _bus, _registry);
                    return;
                }
                _canShowAd = true;
                _bus.emitItemReady(_lineItem);
            }
        });
    }

    @Override
    public void itemExpired() {
        _canShowAd = false;
        _state.logIllegalState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.itemExpired " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch, AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) return;
                _state = AdapterState.Finished;
                _bus.emitItemExpired(_lineItem);
            }
        });
    }

    @Override
    public void itemFailed(final int code, final String message) {
        _canShowAd = false;
        _state.logIllegalState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.itemFailed " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);
        // Once a terminal callback has set Finished, later ones return early. Code 9 is
        // FetchGuard's timeout code, and only in that case does the adapter keep listening for a
        // late load.
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) return;
                _state = AdapterState.Finished;
                _bus.emitItemError(_lineItem, code, message);
                // a fetch timeout may still be followed by a late load
                if (code == 9) OutOfOrderLoadListener.listen(_lineItem, _fetchListener, _bus, _registry);
            }
        });
    }

    @Override
    public void itemNoFill() {
        _canShowAd = false;
        _state.logIllegalState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.itemNoFill " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch, AdapterState.Finished,
                AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) return;
                _state = AdapterState.Finished;
                _bus.emitItemNoFill(_lineItem);
            }
        });
    }

    @Override
    public void interstitialShowRequested() {
        _state.logIllegalState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.interstitialShowRequested " + _plugin.getClass().getSimpleName(),
                AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // The guard hears of the request even when the state is finished; only the bus
                // event depends on the state.
                if (_showGuard != null) _showGuard.onAdShowRequested();
                if (_state.isFinished()) return;
                _bus.emitShowRequested(_lineItem);
            }
        });
    }

    @Override
    public void interstitialShowStarted() {
        _state.logIllegalState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.interstitialShowStarted " + _plugin.getClass().getSimpleName(),
                AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // The same split applies here: the guard is notified first, and the bus event is
                // sent only while the state is not finished.
                if (_showGuard != null) _showGuard.onAdShowStarted();
                if (_state.isFinished()) return;
                _bus.emitShowStarted(_lineItem);
            }
        });
    }

    /**
     * Clicks are forwarded in any state, because the state check does not gate the event.
     */
    @Override
    public void interstitialClicked() {
        _state.logIllegalState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.interstitialClicked " + _plugin.getClass().getSimpleName(),
                AdapterState.Show, AdapterState.Finished, AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                _bus.emitClick(_lineItem);
            }
        });
    }

    @Override
    public void interstitialDismissed() {
        _state.logUnexpectedState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.interstitialDismissed " + _plugin.getClass().getSimpleName(),
                AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // A forced dismissal from the guard has already dropped it before calling here, so
                // only a plugin-initiated dismissal reaches the guard.
                if (_showGuard != null) {
                    _showGuard.onAdDismissed();
                    dismissShowGuard();
                }
                // Setting Finished stops a later show failure or a repeated dismissal from
                // emitting; the bus events are deferred to _dismissInForeground.
                if (_state.isFinished()) return;
                _state = AdapterState.Finished;
                _registry.lifecycle.runWhenForeground(_dismissInForeground);
            }
        });
    }

    private final Runnable _dismissInForeground = new Runnable() {
        @Override
        public void run() {
            // Runs once the app is in foreground; skipped if the adapter was dismissed meanwhile.
            if (_state == AdapterState.Dismissed) return;
            _bus.emitDismissed(_lineItem);
            _bus.emitItemConsumed(_lineItem);
        }
    };

    @Override
    public void interstitialShowFailed(final int code, final String message) {
        _state.logUnexpectedState(_lineItem, _registry.serverLog,
                "InterstitialAdapter.interstitialShowFailed " + _plugin.getClass().getSimpleName(),
                AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // Cancels the show guard, then emits the failure and consumed events only if no
                // terminal event came first.
                dismissShowGuard();
                if (_state.isFinished()) return;
                _state = AdapterState.Finished;
                _bus.emitShowFailed(_lineItem, code, message);
                _bus.emitItemConsumed(_lineItem);
            }
        });
    }

    /**
     * Unregisters the pending init callback and cancels both guards. A dismissal still waiting for
     * the foreground is then skipped because the state is Dismissed.
     */
    public void dismiss() {
        _state = AdapterState.Dismissed;
        _registry.initManager.forget(_lineItem.getNetwork(), _fetchOp);
        dismissGuards();
    }

    /**
     * Arming the fetch guard also cancels any show guard left from an earlier show.
     */
    private void fetchGuard() {
        dismissGuards();
        _fetchGuard = new FetchGuard(_lineItem, _registry, _fetchGuardListener);
    }

    private final FetchGuard.Listener _fetchGuardListener = new FetchGuard.Listener() {
        @Override
        public void onFetchTimeout(int errorCode, String errorMessage) {
            itemFailed(errorCode, errorMessage);
        }
    };

    private void dismissFetchGuard() {
        if (_fetchGuard != null) {
            _fetchGuard.dismiss();
            _fetchGuard = null;
        }
    }

    private void showGuard() {
        dismissGuards();
        _showGuard = new ShowGuard(_lineItem, _registry, _showGuardListener);
    }

    /**
     * Each guard signal drops the guard first, then reuses the plugin-facing callback, so timeouts
     * and forced dismissals follow the same state rules as plugin events.
     */
    private final ShowGuard.Listener _showGuardListener = new ShowGuard.Listener() {
        @Override
        public void onShowError(int errorCode, String errorMessage) {
            dismissShowGuard();
            interstitialShowFailed(errorCode, errorMessage);
        }

        @Override
        public void onForceDismiss() {
            dismissShowGuard();
            interstitialDismissed();
        }
    };

    private void dismissShowGuard() {
        if (_showGuard != null) {
            _showGuard.dismiss();
            _showGuard = null;
        }
    }

    /**
     * Called wherever a new guard is armed or the adapter is dismissed.
     */
    private void dismissGuards() {
        dismissFetchGuard();
        dismissShowGuard();
    }

}
