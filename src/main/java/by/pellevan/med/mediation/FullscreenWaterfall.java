/*
 * Keeps at most one fullscreen adapter for its ad type: fetch builds it from a line item and
 * starts its load through the connectivity registry, and show plays it when it can. As a bus
 * listener it drops the adapter and frees itself when the current item errors, gets no fill,
 * expires or is consumed. The shared state is the volatile adapter reference, read into a local
 * before each use, and the busy flag that fetch sets and reset clears.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.FullscreenAdapter;
import by.pellevan.med.plugins.InterstitialAdapter;
import by.pellevan.med.plugins.RewardedAdapter;

/**
 * Drives the interstitial or the rewarded slot like BannerWaterfall does a banner: one adapter
 * (InterstitialAdapter or RewardedAdapter, by the ad type) at a time, fetched
 * once connected, kept until it fails, expires or is consumed. Registered at cleanup priority, so
 * it is idle again before the waterfall instance moves on.
 */
public final class FullscreenWaterfall extends WaterfallBus.Listener implements WaterfallHandler {
    private final WaterfallBus _bus;
    private final Registry _registry;
    private final AdType _adType;
    private boolean _isBusy = false;
    private volatile FullscreenAdapter _adapter;

    public FullscreenWaterfall(AdType adType, WaterfallBus bus, Registry registry) {
        _adType = adType;
        _bus = bus;
        _registry = registry;
        _bus.addListener(WaterfallBus.PRIORITY_CLEANUP, this);
    }

    // -------------------------------------------------------------------------
    // WaterfallHandler
    // -------------------------------------------------------------------------

    @Override
    public AdType getAdType() {
        return _adType;
    }

    @Override
    public void reset() {
        // The reference is cleared before dismiss, so a bus event that the dismiss raises finds no
        // current item and doesn't reset again.
        final FullscreenAdapter adapterToDismiss = _adapter;
        _adapter = null;
        _isBusy = false;
        // The same Runnable instance goes to runWhenConnected in fetch, so it can be named here.
        _registry.connectivity.forget(_fetchOp);
        if (adapterToDismiss != null) {
            adapterToDismiss.dismiss();
        }
    }

    @Override
    public void fetch(LineItem lineItem) {
        // Busy lasts from adapter creation until reset, also while a loaded ad waits, so a second
        // fetch before reset throws.
        if (_isBusy) {
            throw new IllegalStateException(_adType + " handler is already busy");
        }
        reset();

        // Only Rewarded picks RewardedAdapter; any other ad type gets InterstitialAdapter.
        _adapter = _adType == AdType.Rewarded
                ? RewardedAdapter.fromLineItem(lineItem, _registry, _bus)
                : InterstitialAdapter.fromLineItem(lineItem, _registry, _bus);
        // A failed creation is reported as an item error with code -1 and leaves the handler idle,
        // since the busy flag is not yet set.
        if (_adapter == null) {
            _bus.emitItemError(lineItem, -1, String.format("Failed to create %s plugin for %s", _adType.toString(), lineItem.getNetwork()));
            return;
        }

        _isBusy = true;
        _registry.connectivity.runWhenConnected(_fetchOp);
    }

    @Override
    public boolean isBusy() {
        return _isBusy;
    }

    @Override
    public boolean canShowAd() {
        final FullscreenAdapter adapter = _adapter;
        return adapter != null && adapter.canShowAd();
    }

    /**
     * Without a ready ad the failure goes out with a nil line item, which the showing placement
     * takes as its own.
     */
    @Override
    public void show() {
        final FullscreenAdapter adapter = _adapter;
        if (adapter == null || !adapter.canShowAd()) {
            _bus.emitShowFailed(LineItem.nil(_adType), -900, String.format("No %s ad is ready to show", _adType.toString()));
            return;
        }
        adapter.show();
    }

    @Override
    public boolean isCurrentLineItem(LineItem lineItem) {
        final FullscreenAdapter adapter = _adapter;
        // Matches by id only, so another LineItem object with the same id counts as current.
        return adapter != null && lineItem.getId().equals(adapter.getItemId());
    }

    // -------------------------------------------------------------------------
    // WaterfallBus.Listener
    // -------------------------------------------------------------------------

    @Override
    public void onItemError(LineItem lineItem, int errorCode, String errorMessage) {
        // The four outcome callbacks reset only for the current item; events for other items are
        // ignored.
        if (isCurrentLineItem(lineItem)) {
            reset();
        }
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        if (isCurrentLineItem(lineItem)) {
            reset();
        }
    }

    @Override
    public void onItemExpired(LineItem lineItem) {
        if (isCurrentLineItem(lineItem)) {
            reset();
        }
    }

    @Override
    public void onItemConsumed(LineItem lineItem) {
        if (isCurrentLineItem(lineItem)) {
            reset();
        }
    }

    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            // Read at run time, so a reset before connectivity returns leaves nothing to fetch.
            final FullscreenAdapter adapter = _adapter;
            if (adapter != null) {
                adapter.fetch();
            }
        }
    };
}
