/*
 * Walks the ordered line items of one waterfall, asking the handler to fetch one item at a time
 * and advancing on error, no-fill or expiry of the current item. The position is kept in
 * _currentIndex, and the point where the current walk began in _startAtIndex. The walk strategy
 * decides whether running off the bottom, or coming back round to the start, suspends the walk and
 * reports the waterfall failed. The instance listens at finalize priority, after the handlers.
 * When fresh data arrives, a new instance can take over this one's position through resume.
 */
package by.pellevan.med.mediation;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.SuspiciousNetworkGuard;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;

import java.util.Locale;

class WaterfallInstance extends WaterfallBus.Listener {
    private final WaterfallData _waterfall;
    private final WaterfallHandler _handler;
    private final WaterfallBus _bus;
    private final SuspiciousNetworkGuard _suspiciousNetworkGuard;
    private final Registry _registry;
    /**
     * Index of the item being fetched; a lower index means a higher priority.
     */
    private int _currentIndex = 0;
    /**
     * Index where the current walk started; a full-circle strategy suspends when moveNext returns
     * here.
     */
    private int _startAtIndex = 0;
    /**
     * Set when the walk is suspended and cleared by resume; a successor instance uses it to decide
     * where to resume.
     */
    private boolean _isFailed = false;

    WaterfallInstance(WaterfallData waterfall, WaterfallHandler handler, WaterfallBus bus, SuspiciousNetworkGuard suspiciousNetworkGuard, Registry registry) {
        // Null or empty data is rejected up front, so every index read later has at least one
        // item.
        if (waterfall == null) {
            throw new IllegalArgumentException("Waterfall is null");
        }
        if (waterfall.isEmpty()) {
            throw new IllegalArgumentException("Waterfall is empty");
        }

        _waterfall = waterfall;
        _handler = handler;
        _bus = bus;
        _suspiciousNetworkGuard = suspiciousNetworkGuard;
        _registry = registry;
        // Finalize priority lets the handler's cleanup listener reset itself before this instance
        // fetches the next item.
        _bus.addListener(WaterfallBus.PRIORITY_FINALIZE, this);
    }

    void fetch() {
        // The handler owns the load in progress; a second fetch only warns.
        if (_handler.isBusy()) {
            ConsoleLog.log(LogLevel.Warning, "Waterfall is in progress");
            return;
        }

        // The walk is measured from here, so a full circle counts back to this index.
        _startAtIndex = _currentIndex;

        doFetch();
    }

    void dismiss() {
        _bus.removeListener(this);
    }

    private void moveNext() {
        _currentIndex++;
        // Past the last item a bottom strategy suspends; any other type wraps to the top.
        if (_currentIndex >= _waterfall.size()) {
            WalkStrategy.SuspendType type = _waterfall.getWalkStrategy().getSuspendType();
            if (type == WalkStrategy.SuspendType.Bottom) {
                suspend();
                return;
            }
            _currentIndex = 0;
        }

        // Example: three items, start at 1, full circle. Item 1 fails and the walk goes to 2, then
        // wraps to 0, then moves to 1, which equals the start, so the walk suspends without
        // retrying 1. With other suspend types neither check applies and the walk goes on past the
        // start.
        if (_currentIndex == _startAtIndex
            && _waterfall.getWalkStrategy().getSuspendType() == WalkStrategy.SuspendType.FullCircle) {
            suspend();
            return;
        }

        doFetch();
    }

    private void suspend() {
        // The position returns to the top before the failure is emitted, so the next fetch starts
        // from the first item.
        _isFailed = true;

        resumeFromTopItem();

        _bus.emitWaterfallFailed(_waterfall.getId(), -200, String.format("Waterfall %s is over and no ads found", _waterfall.getId()));
    }

    private void doFetch() {
        LineItem currentItem = _waterfall.getLineItem(_currentIndex);
        // Items whose plugin is idle or in error are skipped without a fetch; skipping recurses
        // through moveNext, so a run of skipped items is walked synchronously.
        InitManager.PluginState pluginState = _registry.initManager.getPluginState(currentItem.getNetwork());

        switch (pluginState) {
            case Idle:
                _registry.serverLog.logError(currentItem, -100,
                        String.format("Plugin %s for lineitem %s is not initialized", currentItem.getNetwork().toString(), currentItem.getId()));
                moveNext();
                break;

            case Error:
                ConsoleLog.log(LogLevel.Error,
                        String.format("Can't fetch lineitem %s. Plugin %s is in erroneous state", currentItem.getId(), currentItem.getNetwork().toString()));
                moveNext();
                break;

            case Initing:
            case Initialized:
                // Items filtered by the mode or by the suspicious network guard are skipped the
                // same way.
                if (Mode.shouldSkipLineItem(currentItem) || _suspiciousNetworkGuard.shouldSkipLineItem(currentItem)) {
                    moveNext();
                    break;
                }

                handleFetch(currentItem);
                break;

            // Any plugin state not listed here throws.
            default:
                throw new IllegalStateException(String.format("Unknown state %s of plugin %s", pluginState.toString(), currentItem.getNetwork().toString()));
        }
    }

    private void handleFetch(LineItem currentItem) {
        _handler.fetch(currentItem);
    }

    @Nullable
    private LineItem getCurrentItem() {
        // Null for an index outside the data.
        if (_currentIndex < 0 || _currentIndex >= _waterfall.size()) {
            return null;
        }

        return _waterfall.getLineItem(_currentIndex);
    }

    // ===== Listener

    @Override
    public void onItemError(LineItem lineItem, int errorCode, String errorMessage) {
        // Only events for the item at the current position advance the walk; events for other
        // items are ignored.
        if (isCurrentItem(lineItem)) {
            moveNext();
        }
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        if (isCurrentItem(lineItem)) {
            moveNext();
        }
    }

    @Override
    public void onItemExpired(LineItem lineItem) {
        if (isCurrentItem(lineItem)) {
            moveNext();
        }
    }

    @Override
    public void onItemReadyOutOfOrder(LineItem lineItem) {
        // A ready event for an item other than the expected one changes no position here; it is
        // only logged with how its position compares to the current one.
        int itemIndex = getLineItemIndex(lineItem);
        if (itemIndex < 0) {
            return;
        }
        if (_handler.canShowAd()) {
            String message = String.format(Locale.ENGLISH, "onItemReadyOutOfOrder(%s) with priority %d, but current waterfall is ready to show %s with priority %d",
                    lineItem.toString(), itemIndex, getCurrentItem(), _currentIndex);

            _registry.serverLog.logEvent(lineItem, message);
            return;
        }

        if (isFailed()) {
            String message = String.format("onItemReadyOutOfOrder(%s), and current Waterfall is failed", lineItem.toString());
            _registry.serverLog.logEvent(lineItem, message);
            return;
        }

        // A lower index means a higher priority: item 0 ready while the current index is 2 reads
        // as higher.
        String relation = itemIndex < _currentIndex ? "higher" : (itemIndex == _currentIndex ? "equals" : "less");
        String message = String.format(Locale.ENGLISH, "onItemReadyOutOfOrder(%s), and loaded lineitem priority %d is %s than current %s priority %d",
                lineItem.toString(), itemIndex, relation, getCurrentItem(), _currentIndex);
        _registry.serverLog.logEvent(lineItem, message);
    }

    private int getLineItemIndex(LineItem lineItem) {
        for (int i = 0; i < _waterfall.size(); i++) {
            LineItem currentLineItem = _waterfall.getLineItem(i);
            // Items are matched by id, not by object identity.
            if (currentLineItem.getId().equals(lineItem.getId())) {
                return i;
            }
        }

        return -1;
    }

    private boolean isCurrentItem(LineItem lineItem) {
        LineItem currentItem = getCurrentItem();
        return currentItem != null && lineItem.getId().equals(currentItem.getId());
    }

    /**
     * Used when this fresh instance replaces waterfallToResume; the resume type picks the start
     * position in the new data, and the failed flag is cleared.
     */
    void resume(WaterfallInstance waterfallToResume) {
        _isFailed = false;

        WalkStrategy walkStrategy = _waterfall.getWalkStrategy();

        switch (walkStrategy.getResumeType()) {
            case FromLatestItem:
                // A failed predecessor has already reset to the top, so its position is not
                // carried over.
                if (waterfallToResume.isFailed()) {
                    resumeFromTopItem();
                } else {
                    resumeFromLatestItem(waterfallToResume);
                }
                break;

            case FromTopItem:
                resumeFromTopItem();
                break;

            case FromSpecificItem:
                // An id not present in this data falls back to the top.
                resumeFromItem(walkStrategy.getFromItemId());
                break;

            default:
                _registry.serverLog.logError(-8, String.format("Unknown ResumeType %s", walkStrategy.getResumeType().toString()));
                resumeFromTopItem();
        }
    }

    /**
     * Used when the same instance is kept because the fresh data was invalid.
     */
    void resume() {
        _isFailed = false;

        WalkStrategy walkStrategy = _waterfall.getWalkStrategy();

        switch (walkStrategy.getResumeType()) {
            case FromLatestItem:
                resumeFromCurrentItem();
                break;

            case FromTopItem:
                resumeFromTopItem();
                break;

            case FromSpecificItem:
                LineItem firstItem = _waterfall.getLineItem(0);
                // If the configured item is the first one, the walk restarts from the top;
                // otherwise the current position is kept.
                if (firstItem.getId().equals(walkStrategy.getFromItemId())) {
                    resumeFromTopItem();
                } else {
                    resumeFromCurrentItem();
                }
                break;

            default:
                _registry.serverLog.logError(-8, String.format("Unknown ResumeType %s", walkStrategy.getResumeType().toString()));
                resumeFromTopItem();
        }
    }

    private void resumeFromCurrentItem() {
        // An index at or beyond the end wraps to the top; the start is reset so a full circle is
        // counted from here.
        if (_currentIndex >= _waterfall.size()) {
            _currentIndex = 0;
        }
        _startAtIndex = _currentIndex;
    }

    private void resumeFromItem(String itemId) {
        for (int i = 0; i < _waterfall.size(); i++) {
            LineItem lineItem = _waterfall.getLineItem(i);
            if (lineItem.getId().equals(itemId)) {
                _currentIndex = i;
                _startAtIndex = i;
                return;
            }
        }

        resumeFromTopItem();
    }

    private void resumeFromLatestItem(WaterfallInstance waterfallToResume) {
        // The predecessor's current item is looked up by id in this data, since indexes may differ
        // between versions; no current item, or an unknown id, means the top.
        LineItem latestItem = waterfallToResume.getCurrentItem();

        if (latestItem == null) {
            resumeFromTopItem();
            return;
        }

        resumeFromItem(latestItem.getId());
    }

    private void resumeFromTopItem() {
        _currentIndex = 0;
        _startAtIndex = 0;
    }

    private boolean isFailed() {
        return _isFailed;
    }
}
