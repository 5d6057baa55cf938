/*
 * Wraps one banner plugin for a single line item and turns its load and show callbacks into
 * waterfall bus events. fetch arms a timeout guard, then waits for the line item's network to
 * finish initializing before asking the plugin to load. Each load callback hands its work to the
 * registry handler, where the guard is cancelled and the shared state decides whether an event is
 * emitted. Failure, expiry, no-fill and show failure move the state to Finished, after which later
 * callbacks are dropped, except that a late load after a timeout goes to OutOfOrderLoadListener.
 * dismiss cancels both a pending init wait and the guard.
 */
package by.pellevan.med.plugins;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.view.AdViewContainer;
import by.pellevan.med.view.BannerSize;

public final class BannerAdapter implements PluginFetchListener, BannerPlugin.ShowListener {

    /**
     * Proxy around this adapter; it is what gets handed to the plugin's fetch and to
     * OutOfOrderLoadListener, rather than the adapter itself.
     */
    private final PluginFetchListener.Proxy _fetchListener = new PluginFetchListener.Proxy(this);

    /**
     * Set to Fetch, Show or Dismissed by the public calls and to Finished by terminal callbacks;
     * once isFinished holds, most callbacks stop emitting.
     */
    @NonNull
    private AdapterState _state = AdapterState.Idle;

    private final BannerPlugin _plugin;
    private final LineItem     _lineItem;
    private final Registry     _registry;
    private final WaterfallBus _bus;

    private FetchGuard _fetchGuard = null;

    /**
     * Written on the plugin's calling thread in bannerShown and read through getBannerSize, hence
     * volatile; stays BannerSize.nil until a banner has been shown.
     */
    private volatile BannerSize _bannerSize = BannerSize.nil;
    /**
     * Set by the first accepted itemReady so that repeated ready callbacks reach the bus only
     * once.
     */
    private boolean _isBannerReady = false;

    /**
     * Returns null when PluginReg builds no banner plugin for the line item, so callers must check
     * the result.
     */
    public static BannerAdapter fromLineItem(LineItem lineItem, Registry registry, WaterfallBus bus) {
        BannerPlugin plugin = PluginReg.createBanner(lineItem, registry.pluginDeps);
        if (plugin == null) return null;
        return new BannerAdapter(plugin, lineItem, registry, bus);
    }

    private BannerAdapter(BannerPlugin plugin, LineItem lineItem, Registry registry, WaterfallBus bus) {
        _plugin   = plugin;
        _lineItem = lineItem;
        _registry = registry;
        _bus      = bus;
    }

    /**
     * The guard is armed before the init wait, so time spent waiting for network initialization
     * counts toward the fetch timeout.
     */
    public void fetch() {
        _state = AdapterState.Fetch;
        _bus.emitItemAttempt(_lineItem);
        fetchGuard();
        _registry.initManager.runWhenInitFinished(_lineItem.getNetwork(), _fetchOp);
    }

    /**
     * Runs once the network's initialization ends. A failed init is reported as no-fill, and an
     * exception from the plugin's fetch is logged and reported as failure code 100. In both cases
     * the guard is cancelled first so it cannot add a second, timeout failure.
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
     * Unregisters the pending init callback so a network that finishes initializing later does not
     * start a fetch on a dismissed adapter.
     */
    public void dismiss() {
        _state = AdapterState.Dismissed;
        _registry.initManager.forget(_lineItem.getNetwork(), _fetchOp);
        dismissFetchGuard();
    }

    /**
     * Banners have no show timeout; a throwing plugin becomes a show failure with code 100, which
     * moves the state to Finished.
     */
    public void show(AdViewContainer container) {
        try {
            _state = AdapterState.Show;
            _plugin.show(container, this);
        } catch (Exception e) {
            _registry.serverLog.logException(e, _plugin.getClass().getSimpleName() + ".show");
            bannerShowFailed(100, e.toString());
        }
    }

    public String getItemId() { return _lineItem.getId(); }

    public LineItem getLineItem() { return _lineItem; }

    @Override
    public void itemReady() {
        _state.logIllegalState(_lineItem, _registry.serverLog,
                "BannerAdapter.itemReady " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch, AdapterState.Finished,
                AdapterState.Dismissed);
        // The checks run inside the delivered runnable. A ready that arrives after a timeout finds
        // Finished, because the timeout's itemFailed already set it, and is routed to
        // OutOfOrderLoadListener.ready instead of the bus.
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_isBannerReady) return;
                if (_state.isFinished()) {
                    OutOfOrderLoadListener.ready(_lineItem, _fetchListener, _bus, _registry);
                    return;
                }
                _isBannerReady = true;
                _bus.emitItemReady(_lineItem);
            }
        });
    }

    @Override
    public void itemFailed(final int code, final String message) {
        // Once a terminal callback has set Finished, later ones return early. Code 9 is the code
        // FetchGuard's timeout passes, and only that case keeps listening for a late load.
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
    public void itemExpired() {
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
    public void itemNoFill() {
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

    /**
     * The size is recorded at once on the caller's thread. A single shown callback then emits both
     * showRequested and showStarted, unless the state is already finished.
     */
    @Override
    public void bannerShown(int width, int height) {
        _bannerSize = new BannerSize(width, height);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_state.isFinished()) return;
                _bus.emitShowRequested(_lineItem);
                _bus.emitShowStarted(_lineItem);
            }
        });
    }

    /**
     * A show failure is terminal: it sets Finished, then reports the failure followed by the line
     * item being consumed.
     */
    @Override
    public void bannerShowFailed(final int code, final String message) {
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_state.isFinished()) return;
                _state = AdapterState.Finished;
                _bus.emitShowFailed(_lineItem, code, message);
                _bus.emitItemConsumed(_lineItem);
            }
        });
    }

    /**
     * Clicks are forwarded whatever the state.
     */
    @Override
    public void bannerClicked() {
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                _bus.emitClick(_lineItem);
            }
        });
    }

    public BannerSize getBannerSize() {
        return _bannerSize;
    }

    /**
     * Cancels any earlier guard first, so a repeated fetch never leaves two timeouts pending.
     */
    private void fetchGuard() {
        dismissFetchGuard();
        _fetchGuard = new FetchGuard(_lineItem, _registry, _fetchGuardListener);
    }

    /**
     * A timeout goes through itemFailed like any other failure, carrying FetchGuard's code 9.
     */
    private final FetchGuard.Listener _fetchGuardListener = new FetchGuard.Listener() {
        @Override
        public void onFetchTimeout(int errorCode, String errorMessage) {
            itemFailed(errorCode, errorMessage);
        }
    };

    /**
     * Clearing the field makes repeat calls, which every terminal callback makes, do nothing after
     * the first.
     */
    private void dismissFetchGuard() {
        if (_fetchGuard != null) {
            _fetchGuard.dismiss();
            _fetchGuard = null;
        }
    }

}
