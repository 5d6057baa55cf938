/*
 * Drives one banner slot through the waterfall. Fetch builds an adapter for a line item and starts
 * its load once connectivity allows. Bus events for that item then either mark it ready or reset
 * the slot. Show attaches a layout and view to the current activity and, once in the foreground,
 * swaps the ready adapter onto the screen. Two adapters are tracked, the one being loaded and the
 * one visible, so a new load leaves the banner on screen until its replacement is shown. The
 * handler listens at cleanup priority, so it resets before waterfall instances at finalize
 * priority pick the next item.
 */
package by.pellevan.med.mediation;

import android.app.Activity;

import by.pellevan.med.AdType;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.BannerAdapter;
import by.pellevan.med.view.AdBannerLayout;
import by.pellevan.med.view.AdBannerView;
import by.pellevan.med.view.BannerSize;

import java.lang.ref.WeakReference;

public class BannerWaterfall extends WaterfallBus.Listener implements WaterfallHandler {
    private final WaterfallBus _bus;
    private final Registry _registry;
    /**
     * Set once a fetch is queued and cleared by reset or prepareRefetch; together with _isReady it
     * keeps fetch from overlapping a load in progress.
     */
    private       boolean _isBusy  = false;
    private volatile boolean _isReady = false;
    /**
     * Remembers a show request made before the ad was ready, so onItemReady can show the ad as
     * soon as it loads.
     */
    private boolean _isShown = false;
    private BannerPosition _bannerPosition = BannerPosition.BottomCenter;

    private AdBannerLayout _layout;
    private AdBannerView _view;

    /**
     * Adapter of the line item being loaded or ready; it may differ from _visibleAdapter, which is
     * the one currently drawn in the view.
     */
    private volatile BannerAdapter _adapter;
    private BannerAdapter _visibleAdapter;
    /**
     * Weak reference to the activity the layout was built for, used only to detect that the
     * activity changed.
     */
    private WeakReference<Activity> _activity;

    public BannerWaterfall(WaterfallBus bus, Registry registry){
        _bus = bus;
        _registry = registry;
        _bus.addListener(WaterfallBus.PRIORITY_CLEANUP, this);
    }

    @Override
    public AdType getAdType() {
        return AdType.Banner;
    }

    @Override
    public void reset() {
        // Read into a local before the field is cleared, so the old adapter can still be dismissed
        // below.
        final BannerAdapter adapterToDismiss = _adapter;

        _adapter = null;
        _isReady = false;
        _isBusy = false;

        // Drops pending fetch and show runs so a queued op does not act on the cleared adapter.
        _registry.connectivity.forget(_fetchOp);
        _registry.lifecycle.forget(_showOp);

        // The visible adapter stays in place until another one is shown.
        if (adapterToDismiss != null && adapterToDismiss != _visibleAdapter) {
            adapterToDismiss.dismiss();
        }
    }

    @Override
    public void fetch(LineItem lineItem) {
        if (_isReady || _isBusy) {
            throw new IllegalStateException("Banner handler is already busy");
        }

        // Clears the pending runs and dismisses any leftover adapter that is not on screen before a
        // new one is created.
        reset();

        _adapter = BannerAdapter.fromLineItem(lineItem, _registry, _bus);

        // When no adapter can be built, the error goes out on the bus and the handler stays not
        // busy, so the waterfall instance moves to the next item.
        if (_adapter == null) {
            String errorDetails = String.format("Failed to create rewarded plugin for %s", lineItem.getNetwork().toString());
            _bus.emitItemError(lineItem, -1, errorDetails);
            return;
        }

        // The fetch itself waits for connectivity; until it runs or reset forgets it, the handler
        // reports busy.
        _isBusy = true;
        _registry.connectivity.runWhenConnected(_fetchOp);
    }

    private void initViews() {
        // A layout built for a previous activity is discarded, so both layout and view are rebuilt
        // for the current one.
        if (activityWasChanged()) {
            _layout = null;
            _view = null;
        }

        _activity = _registry.contextReference.getWeakActivity();

        if (_layout == null) {
            _layout = new AdBannerLayout(_registry.contextReference.getActivity(), _bannerPosition, _registry.mainHandler);
        } else {
            _layout.setPosition(_bannerPosition);
        }

        // The view is created once per layout and attached to it; later shows reuse it.
        if (_view == null) {
            _view = new AdBannerView(_registry.contextReference, _registry.mainHandler);
            _layout.setView(_view);
        }
    }

    private boolean activityWasChanged() {
        // True on the first call, when the old activity has been collected, or when the registry
        // now holds a different activity.
        return _activity == null || _activity.get() != _registry.contextReference.getActivity();
    }

    @Override
    public boolean isBusy() {
        return _isBusy;
    }

    @Override
    public boolean canShowAd() {
        return _isReady;
    }

    @Override
    public void show() {
        // Set before the readiness check so a show requested early is replayed from onItemReady.
        _isShown = true;
        if (!canShowAd()) {
            return;
        }
        initViews();
        // The view is touched only once the app is in the foreground.
        _registry.lifecycle.runWhenForeground(_showOp);
    }

    public void show(final BannerPosition bannerPosition) {
        _bannerPosition = bannerPosition;
        show();
    }

    public void hide() {
        // Clearing the flag stops onItemReady from re-showing; the adapter stays loaded.
        _isShown = false;
        if (_layout != null) {
            _layout.setVisibility(false);
        }
    }

    // ======= Listener
    @Override
    public void onItemReady(LineItem lineItem) {
        if (isMyItem(lineItem)) {
            _isReady = true;
            if(_isShown) {
                show();
            }
        }
    }

    @Override
    public void onItemError(LineItem lineItem, int errorCode, String errorMessage) {
        if (isMyItem(lineItem)) {
            // Resetting here at cleanup priority clears busy and ready before the
            // finalize-priority waterfall instance calls fetch for the next item, which would
            // otherwise throw.
            reset();
        }
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        if (isMyItem(lineItem)) {
            reset();
        }
    }

    private boolean isMyItem(LineItem lineItem) {
        // False when no adapter exists, so events for any other line item are ignored.
        return (_adapter != null && lineItem.getId().equals(_adapter.getItemId()));
    }

    @Override
    public boolean isCurrentLineItem(LineItem lineItem) {
        return isMyItem(lineItem);
    }

    public BannerSize getBannerSize() {
        // The volatile field is read once so the null check and the call see the same adapter.
        final BannerAdapter adapter = _adapter;
        return adapter == null ? BannerSize.nil : adapter.getBannerSize();
    }

    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            // Reset may have cleared the adapter after this run was queued; that case is logged
            // with -900 instead of fetching.
            if (_adapter != null) {
                _adapter.fetch();
            } else {
                _registry.serverLog.logError(-900, "BannerWaterfall adapter is null in _fetchOp");
            }
        }
    };

    private final Runnable _showOp = new Runnable() {
        @Override
        public void run() {
            if (_adapter == null) {
                _registry.serverLog.logError(-900, "BannerWaterfall adapter is null in _showOp");
                return;
            }
            // Only a new adapter is swapped in: the old visible one is dismissed first, then the
            // new one draws into the shared view. Showing the same adapter again just makes the
            // layout visible.
            if (_adapter != _visibleAdapter) {
                if (_visibleAdapter != null) {
                    _visibleAdapter.dismiss();
                }
                _visibleAdapter = _adapter;
                _adapter.show(_view);
            }

            _layout.setVisibility(true);
        }
    };

    public void prepareRefetch() {
        // Clears the flags without dismissing or forgetting anything, so the next fetch passes its
        // guard; that fetch's reset then dismisses any adapter not on screen.
        _isReady = false;
        _isBusy = false;
    }
}
