/*
 * Wraps one rewarded plugin for a single line item and turns its fetch and show callbacks into
 * waterfall bus events. fetch arms a fetch guard and defers the plugin fetch until the network's
 * initialization finishes; show arms a show guard and calls the plugin. Each plugin callback logs
 * an unexpected state at once, then posts its real work through the registry handler, where
 * guards, flags and state change. State moves Idle, Fetch, Show, Finished, and dismiss sets
 * Dismissed from outside; after a terminal outcome most later callbacks emit nothing.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

public final class RewardedAdapter implements FullscreenAdapter, PluginFetchListener, RewardedPlugin.ShowListener {
    /**
     * Fetch results reach this adapter through the proxy, and the same proxy is handed to
     * OutOfOrderLoadListener for late loads.
     */
    private final PluginFetchListener.Proxy _fetchListener = new PluginFetchListener.Proxy(this);
    /**
     * Set only when a ready result is accepted; cleared at once by expiry, failure and no fill,
     * before their handler work runs.
     */
    private volatile boolean _canShowAd = false;
    private volatile AdapterState _state = AdapterState.Idle;

    /**
     * Ensures the reward is emitted at most once for this adapter.
     */
    private boolean _wasRewardedGot = false;

    private final RewardedPlugin _plugin;
    private final LineItem _lineItem;
    private final Registry _registry;
    private final WaterfallBus _bus;

    private RewardedAdapter(final RewardedPlugin plugin, final LineItem lineItem, final Registry registry, final WaterfallBus bus) {
        _plugin = plugin;
        _lineItem = lineItem;
        _registry = registry;
        _bus = bus;
    }

    public static RewardedAdapter fromLineItem(final LineItem lineItem, final Registry registry, final WaterfallBus bus) {
        RewardedPlugin plugin = PluginReg.createRewarded(lineItem, registry.pluginDeps);
        // No plugin could be created for this network, so no adapter is returned and callers must
        // check for null.
        if (plugin == null)
            return null;

        return new RewardedAdapter(plugin, lineItem, registry, bus);
    }

    public void fetch() {
        // Fetch is expected only from Idle; other states are logged, not rejected.
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.fetch", AdapterState.Idle);
        _state = AdapterState.Fetch;

        // The guard is armed before waiting for initialization, so the wait falls within the
        // guard's lifetime.
        fetchGuard();

        _bus.emitItemAttempt(_lineItem);
        // The real plugin fetch runs in _fetchOp once this network's initialization has finished.
        _registry.initManager.runWhenInitFinished(_lineItem.getNetwork(), _fetchOp);
    }

    public boolean canShowAd() {
        // True only with a ready ad and while the state still precedes Show in AdapterState's
        // declaration order.
        return _canShowAd  &&  _state.compareTo(AdapterState.Show) < 0;
    }

    public void show() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.show", AdapterState.Idle, AdapterState.Fetch);

        // A synchronous throw tears down the show guard and goes through the normal show-failed
        // path with code 100.
        try {
            _state = AdapterState.Show;
            showGuard();
            _plugin.show(this);
        } catch (Exception e) {
            _registry.serverLog.logException(e, _plugin.getClass().getSimpleName() + ".show");
            dismissShowGuard();
            rewardedShowFailed(100, e.toString());
        }
    }


    public String getItemId() { return _lineItem.getId(); }


    // PluginFetchListener
    @Override
    public void itemReady() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.itemReady " + _plugin.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);
        // All checks below run on the registry handler, so they see state changes from the other
        // callbacks in order.
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();

                // A second ready after one was accepted is ignored.
                if (_canShowAd)
                    return; // ignore duplicate call

                // A load that lands after the adapter already finished, for example after a fetch
                // timeout reported as failure, is passed to OutOfOrderLoadListener instead of
                // being emitted as ready.
                if (_state.isFinished()) {
                    OutOfOrderLoadListener.ready(_lineItem, _fetchListener, _bus, _registry);
                } else {
                    _canShowAd = true;
                    _bus.emitItemReady(_lineItem);
                }
            }
        });
    }

    @Override
    public void itemExpired() {
        _canShowAd = false;
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.itemExpired " + _plugin.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Dismissed);

        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();

                // Only the first terminal fetch outcome is emitted; any later expiry, failure or
                // no fill is dropped.
                if (_state.isFinished())
                    return;

                _state = AdapterState.Finished;
                _bus.emitItemExpired(_lineItem);
            }
        });
    }

    @Override
    public void itemFailed(final int errorCode, final String errorMessage) {
        _canShowAd = false;
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.itemFailed " + _plugin.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);

        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();

                if (_state.isFinished())
                    return;

                _state = AdapterState.Finished;
                _bus.emitItemError(_lineItem, errorCode, errorMessage);

                // Only error code 9 keeps listening for a late load, after the error itself has
                // been emitted.
                if (errorCode == 9)
                    OutOfOrderLoadListener.listen(_lineItem, _fetchListener, _bus, _registry);
            }
        });
    }

    @Override
    public void itemNoFill() {
        _canShowAd = false;
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.itemNoFill " + _plugin.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);

        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();

                if (_state.isFinished())
                    return;

                _state = AdapterState.Finished;
                _bus.emitItemNoFill(_lineItem);
            }
        });
    }


    // RewardedPlugin.ShowListener
    @Override
    public void rewardedShowRequested() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedShowRequested " + _plugin.getClass().getSimpleName(), AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // The guard is told of the request even when the state is finished; only the bus
                // event is suppressed.
                if (_showGuard != null)
                    _showGuard.onAdShowRequested();

                if (_state.isFinished())
                    return;

                _bus.emitShowRequested(_lineItem);
            }
        });
    }

    @Override
    public void rewardedShowStarted() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedShowStarted " + _plugin.getClass().getSimpleName(), AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_showGuard != null)
                    _showGuard.onAdShowStarted();

                if (_state.isFinished())
                    return;

                _bus.emitShowStarted(_lineItem);
            }
        });
    }

    @Override
    public void rewardedClicked() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedClicked " + _plugin.getClass().getSimpleName(), AdapterState.Show, AdapterState.Finished, AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // Clicks are forwarded regardless of state, including after finish.
                _bus.emitClick(_lineItem);
            }
        });
    }

    @Override
    public void rewardedGot() {
        _state.logUnexpectedState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedShown " + _plugin.getClass().getSimpleName(), AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // A repeat reward is logged as a duplicate only when no show guard exists; with a
                // guard present the guard is notified and the check below drops the repeat.
                if (_showGuard != null) {
                    _showGuard.onAdRewarded();
                } else if (_wasRewardedGot) {
                    String errorMessage = String.format("RewardedAdapter.rewardedGot was called twice. %s",
                            _lineItem.toString());
                    _registry.serverLog.logError(_lineItem, -901, errorMessage);
                }

                // Finished alone does not block the reward, so one arriving after the dismiss
                // callback still reaches the bus, but Dismissed or an earlier reward does.
                if (_state == AdapterState.Dismissed  ||  _wasRewardedGot)
                    return;

                _wasRewardedGot = true;
                _bus.emitRewarded(_lineItem);
            }
        });
    }

    @Override
    public void rewardedDismissed() {
        _state.logUnexpectedState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedDismissed " + _plugin.getClass().getSimpleName(), AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // The guard is notified and then torn down before the state is changed.
                if (_showGuard != null) {
                    _showGuard.onAdDismissed();
                    dismissShowGuard();
                }

                if (_state.isFinished())
                    return;

                _state = AdapterState.Finished;
                // Dismissal events wait until the app is in the foreground, and are then checked
                // again against Dismissed.
                _registry.lifecycle.runWhenForeground(_dismissInForeground);
            }
        });
    }

    @Override
    public void rewardedShowFailed(final int errorCode, final String errorMessage) {
        _state.logUnexpectedState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedShowFailed " + _plugin.getClass().getSimpleName(), AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // A failed show emits the failure and then item consumed.
                dismissShowGuard();

                if (_state.isFinished())
                    return;

                _state = AdapterState.Finished;
                _bus.emitShowFailed(_lineItem, errorCode, errorMessage);
                _bus.emitItemConsumed(_lineItem);
            }
        });
    }


    /**
     * Abandons the adapter from outside: cancels a fetch still waiting on initialization and tears
     * down both guards.
     */
    public void dismiss() {
        _state = AdapterState.Dismissed;
        _registry.initManager.forget(_lineItem.getNetwork(), _fetchOp);
        dismissGuards();
    }


    private FetchGuard _fetchGuard = null;
    private ShowGuard _showGuard = null;


    /**
     * Skipped if dismiss was called between the plugin's dismissal and the app returning to the
     * foreground.
     */
    private final Runnable _dismissInForeground = new Runnable() {
        @Override
        public void run() {
            if (_state == AdapterState.Dismissed)
                return;

            _bus.emitDismissed(_lineItem);
            _bus.emitItemConsumed(_lineItem);
        }
    };

    /**
     * A fetch timeout is reported as an ordinary item failure with the guard's code and message.
     */
    private final FetchGuard.Listener _fetchGuardListener = new FetchGuard.Listener() {
        @Override
        public void onFetchTimeout(final int errorCode, final String errorMessage) {
            itemFailed(errorCode, errorMessage);
        }
    };

    private final ShowGuard.Listener _showGuardListener = new ShowGuard.Listener() {
        @Override
        public void onShowError(final int errorCode, final String errorMessage) {
            // The guard is removed before reporting, so the show-failed path does not dismiss it
            // again.
            dismissShowGuard();
            rewardedShowFailed(errorCode, errorMessage);
        }

        @Override
        public void onForceDismiss() {
            dismissShowGuard();
            rewardedDismissed();
        }
    };

    private void fetchGuard() {
        // Any earlier guard of either kind is dismissed first, so at most one guard is alive at a
        // time.
        dismissGuards();
        _fetchGuard = new FetchGuard(_lineItem, _registry, _fetchGuardListener);
    }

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

    private void dismissShowGuard() {
        if (_showGuard != null) {
            _showGuard.dismiss();
            _showGuard = null;
        }
    }

    private void dismissGuards() {
        dismissFetchGuard();
        dismissShowGuard();
    }


    // runs once the network's initialization has finished, successfully or not
    private final InitManager.InitCallable _fetchOp = new InitManager.InitCallable() {
        @Override
        public void call(final boolean init) {
            // A failed initialization is reported as no fill, not as an error.
            if (!init) {
                dismissFetchGuard();
                itemNoFill();
            } else
                try {
                    _plugin.fetch(_fetchListener);
                } catch (Exception e) {
                    _registry.serverLog.logException(e, _plugin.getClass().getSimpleName() + ".fetch");
                    dismissFetchGuard();
                    // A synchronous fetch exception becomes an item failure with code 100.
                    itemFailed(100, e.toString());
                }
        }
    };
}
