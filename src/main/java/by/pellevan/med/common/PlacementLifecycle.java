/*
 * Connects one waterfall placement to a set of listeners of type Listener. install creates the
 * WaterfallPlacement and registers this object on the WaterfallBus. Bus callbacks for this
 * placement's line items then become Event objects that are passed to a copy of the listener list,
 * with each listener's exception logged on its own. Consuming an item, a waterfall failure or a
 * fetch after stopping schedules a refresh on the registry handler. The refresh asks the server
 * for the waterfall, marks the config refreshing and then ready, and posts a placement fetch after
 * getRefetchDelay. install must run before fetch, and refresh does nothing until installed or
 * after stopFetching.
 */
package by.pellevan.med.common;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallHandler;
import by.pellevan.med.mediation.WaterfallPlacement;
import by.pellevan.med.network.WaterfallRequest;

import java.util.ArrayList;
import java.util.Collections;

public abstract class PlacementLifecycle<Listener> extends WaterfallBus.Listener {

    public static final long DEFAULT_REFRESH_DELAY_MS = 1000;
    /**
     * Upper bound, 60000 ms, for the after-error backoff.
     */
    private static final long MAX_REFRESH_DELAY_MS = 1000 * 60; // 1 minute

    private final WaterfallHandler _waterfallHandler;
    protected final Registry _registry;
    /**
     * Zero until the first show, so before any show getMsSinceLastShow returns the whole
     * elapsedRealtime since boot.
     */
    private long _lastShowAt;

    /**
     * Wraps one subclass callback so invoke can apply it to each listener.
     */
    private abstract class Event {
        public abstract void invoke(Listener listener);
    }

    protected WaterfallPlacement _placement;

    /**
     * The last scheduled refresh, kept so the next refresh or stopFetching can cancel it before it
     * runs.
     */
    private Runnable _refreshOp;

    private final ArrayList<Listener> _listeners = new ArrayList<Listener>();
    /**
     * Starts at 1000 ms and is capped at 60000 ms; it is advanced after each failed waterfall and
     * reset when an item is consumed.
     */
    protected final ExpInterval _afterErrorInterval = new ExpInterval(DEFAULT_REFRESH_DELAY_MS, MAX_REFRESH_DELAY_MS);
    private boolean _isInstalled = false; // bus listener registered & placement constructed
    private boolean _isStopped = false;

    /**
     * volatile so that isShowing, read from another thread, sees the latest write.
     */
    private volatile boolean _isShowing = false;

    public PlacementLifecycle(WaterfallHandler waterfallHandler, Registry registry) {
        super();
        _waterfallHandler = waterfallHandler;
        _registry = registry;
    }

    public void install(@NonNull String waterfallId, WaterfallBus waterfallBus, SuspiciousNetworkGuard suspiciousNetworkGuard) {
        _placement = new WaterfallPlacement(waterfallId, _waterfallHandler, waterfallBus, suspiciousNetworkGuard, _registry);

        waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, this);

        _isInstalled = true;
    }

    private boolean isPlacementLineItem(LineItem lineItem) {
        return _waterfallHandler.isCurrentLineItem(lineItem);
    }

    /**
     * While a show is in progress, a nil line item of this placement's ad type counts as this
     * placement's failure, even though isCurrentLineItem would not match it.
     */
    private boolean isNilShowError(LineItem lineItem) {
        return _isShowing
            && lineItem.getAdType() == _waterfallHandler.getAdType()
            && LineItem.isNil(lineItem);
    }

    public boolean isShowing() {
        return _isShowing;
    }

    private void setShowing() {
        _isShowing = true;
        _lastShowAt = SystemClock.elapsedRealtime();
    }

    public long getMsSinceLastShow() {
        return SystemClock.elapsedRealtime() - _lastShowAt;
    }

    public void addListener(Listener listener) {
        // Same lock as the copy in invoke, so adding during dispatch neither blocks nor alters the
        // iteration in progress.
        synchronized (_listeners) {
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    private boolean isEnabled() {
        return _isInstalled && !_isStopped;
    }

    // -------------------------------------------------------------------------
    // Delegates
    // -------------------------------------------------------------------------

    public AdType getAdType() {
        return _waterfallHandler.getAdType();
    }

    public boolean canShowAd() {
        return _waterfallHandler.canShowAd();
    }

    public void show() {
        setShowing();
        _waterfallHandler.show();
    }

    public void fetch() {
        WaterfallPlacement placement = _placement;
        if (placement == null) {
            _registry.serverLog.logError(
                -900,
                String.format("Can't fetch  %s. _placement is null", getAdType().toString())
            );
            return;
        }
        // _isStopped is cleared first because refresh returns early while disabled; a stopped
        // placement restarts with an initial request at zero delay instead of a plain fetch.
        if (_isStopped) {
            _isStopped = false;
            refresh(
                WaterfallRequest.initial(placement.getWaterfallId()),
                0
            );
        } else {
            placement.fetch();
        }
    }

    /**
     * Cancels both the pending refresh and the delayed fetch, so no server request or placement
     * fetch starts after stopping until fetch is called again.
     */
    public void stopFetching() {
        _isStopped = true;

        if (_refreshOp != null) {
            _registry.handler.removeCallbacks(_refreshOp);
        }
        _registry.handler.removeCallbacks(_fetchOp);

        WaterfallPlacement placement = _placement;
        if (placement != null) {
            placement.stopFetching();
        }
    }

    // -------------------------------------------------------------------------
    // Listener interface
    // -------------------------------------------------------------------------

    protected abstract void onLineItemFetched(Listener listener, LineItem lineItem);
    protected abstract void onLineItemExpired(Listener listener, LineItem lineItem);
    /**
     * A per-event hook that runs once before the per-listener calls; by default it does nothing.
     */
    protected void onLineItemStartShow(LineItem lineItem) {}
    protected abstract void onLineItemStartShow(Listener listener, LineItem lineItem);
    protected abstract void onLineItemRewarded(Listener listener, LineItem lineItem);
    protected abstract void onLineItemDismissed(Listener listener, LineItem lineItem);
    protected abstract void onLineItemShowFailed(Listener listener, LineItem lineItem, String reason);

    // -------------------------------------------------------------------------
    // WaterfallBus.Listener interface
    // -------------------------------------------------------------------------

    private void invoke(Event event) {
        ArrayList<Listener> listeners;
        synchronized (_listeners) {
            // The copy lets listeners be added during dispatch without affecting this loop.
            listeners = new ArrayList<Listener>(_listeners);
        }

        for (Listener listener : listeners) {
            try {
                event.invoke(listener);
            } catch (Exception e) {
                _registry.serverLog.logException(e, listener.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onItemReady(final LineItem lineItem) {
        if (!isPlacementLineItem(lineItem)) {
            return;
        }
        invoke(new Event() {
            @Override
            public void invoke(Listener listener) {
                onLineItemFetched(listener, lineItem);
            }
        });
    }

    @Override
    public void onItemExpired(final LineItem lineItem) {
        if (!isPlacementLineItem(lineItem)) {
            return;
        }
        invoke(new Event() {
            @Override
            public void invoke(Listener listener) {
                onLineItemExpired(listener, lineItem);
            }
        });
    }

    @Override
    public void onShowStarted(final LineItem lineItem) {
        if (!isPlacementLineItem(lineItem)) {
            return;
        }
        onLineItemStartShow(lineItem);
        invoke(new Event() {
            @Override
            public void invoke(Listener listener) {
                onLineItemStartShow(listener, lineItem);
            }
        });
    }

    @Override
    public void onRewarded(final LineItem lineItem) {
        if (!isPlacementLineItem(lineItem)) {
            return;
        }
        invoke(new Event() {
            @Override
            public void invoke(Listener listener) {
                onLineItemRewarded(listener, lineItem);
            }
        });
    }

    @Override
    public void onDismissed(final LineItem lineItem) {
        if (!isPlacementLineItem(lineItem)) {
            return;
        }
        // Cleared before notifying, so a listener that calls isShowing sees the show as finished.
        _isShowing = false;
        invoke(new Event() {
            @Override
            public void invoke(Listener listener) {
                onLineItemDismissed(listener, lineItem);
            }
        });
    }

    @Override
    public void onShowFailed(LineItem lineItem, int status, String reason) {
        // A nil-line-item failure during a show is also reported, through the same path as a real
        // line item.
        if (isPlacementLineItem(lineItem) || isNilShowError(lineItem)) {
            fireShowFailed(lineItem, reason);
        }
    }

    public void fireShowFailed(String reason) {
        // Reports a failure with no real line item, using a nil item of this placement's ad type.
        fireShowFailed(LineItem.nil(getAdType()), reason);
    }

    private void fireShowFailed(final LineItem lineItem, final String reason) {
        _isShowing = false;
        invoke(new Event() {
            @Override
            public void invoke(Listener listener) {
                onLineItemShowFailed(listener, lineItem, reason);
            }
        });
    }

    @Override
    public void onItemConsumed(final LineItem lineItem) {
        if (isPlacementLineItem(lineItem)) {
            _isShowing = false;
            // Backoff restarts after a successful consume, so the next failure waits
            // DEFAULT_REFRESH_DELAY_MS again.
            _afterErrorInterval.reset();
            refresh(
                WaterfallRequest.refresh(
                    lineItem.getWaterfallId(),
                    lineItem.getId()
                ),
                0
            );
        }
    }

    @Override
    public void onWaterfallFailed(String waterfallSid, int status, String message) {
        WaterfallPlacement placement = _placement;
        if (placement != null && placement.getWaterfallId().equals(waterfallSid)) {
            // The delay is read before advance, so the first failure after a reset waits 1000 ms
            // and only later failures wait longer, up to 60000 ms.
            refresh(
                WaterfallRequest.failed(waterfallSid),
                getAfterErrorDelay()
            );
            _afterErrorInterval.advance();
        }
    }

    // -------------------------------------------------------------------------
    // Refresh & fetch workflow
    // -------------------------------------------------------------------------

    private void refresh(final WaterfallRequest request, long withDelay) {
        // Any pending refresh or fetch is cancelled even when disabled, so at most one refresh is
        // ever pending.
        if (_refreshOp != null) {
            _registry.handler.removeCallbacks(_refreshOp);
        }
        _registry.handler.removeCallbacks(_fetchOp);

        if (!isEnabled()) {
            return;
        }

        _refreshOp = new Runnable() {
            @Override
            public void run() {
                Future<ServerFacade.FetchResult> future = _registry.server.fetchWaterfalls(
                    Collections.singletonList(request)
                );
                // Marked refreshing once the request is issued; OnRefreshed marks it ready on both
                // success and error.
                _registry.config.refreshing(_placement.getWaterfallId());
                future.then(new OnRefreshed());

                // The fetch is posted after a fixed delay whether or not the server has answered
                // yet.
                _registry.handler.postDelayed(_fetchOp, getRefetchDelay());
            }
        };
        _registry.handler.postDelayed(_refreshOp, withDelay);
    }

    /**
     * Both paths mark the waterfall ready; map yields an empty result, and recover passes the
     * error on through fallThrough.
     */
    private class OnRefreshed extends Mapping<ServerFacade.FetchResult, Void> {

        @Override
        public Result<Void> map(ServerFacade.FetchResult result) {
            _registry.config.ready(_placement.getWaterfallId());
            return result();
        }

        @Override
        public Result<Void> recover(Exception error) {
            _registry.config.ready(_placement.getWaterfallId());
            return fallThrough();
        }
    }

    /**
     * Held as a single field so refresh and stopFetching can cancel this same instance by
     * reference.
     */
    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            _placement.fetch();
        }
    };


    // -------------------------------------------------------------------------
    // Configurable
    // -------------------------------------------------------------------------

    public long getAfterErrorDelay() {
        return _afterErrorInterval.getInterval();
    }

    public long getRefetchDelay() {
        // Returns the same value as the refresh delay; being public and non-final, it can be
        // overridden by a subclass.
        return DEFAULT_REFRESH_DELAY_MS;
    }

}
