package by.pellevan.med.common;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.mediation.WaterfallBus;

import java.util.HashMap;

/**
 * Skips the line items of a network whose shows keep failing on this device: after
 * MAX_FAILED_SHOWS failed shows in a row (bus onShowFailed) the network is skipped for the rest of
 * the session. A show that starts (bus onShowStarted) sets its count back to 0. It registers
 * itself on the bus; everything runs on the bus's (library) thread.
 */
public final class SuspiciousNetworkGuard extends WaterfallBus.Listener {
    static final int MAX_FAILED_SHOWS = 3;

    private final HashMap<PluginNetwork, Integer> _failedShows = new HashMap<PluginNetwork, Integer>();

    public SuspiciousNetworkGuard(WaterfallBus bus) {
        bus.addListener(WaterfallBus.PRIORITY_CALLBACK, this);
    }

    public boolean shouldSkipLineItem(LineItem lineItem) {
        // A network with no entry has had no failed show since its last start.
        Integer failedShows = _failedShows.get(lineItem.getNetwork());
        // For example, fail, fail, start sets the count back to 0, while fail, fail, fail skips
        // the network.
        return failedShows != null && failedShows >= MAX_FAILED_SHOWS;
    }

    // -------------------------------------------------------------------------
    // WaterfallBus.Listener
    // -------------------------------------------------------------------------

    @Override
    public void onShowFailed(LineItem lineItem, int errorCode, String errorMessage) {
        // A nil line item (nothing was ready to show) names no network.
        if (LineItem.isNil(lineItem)) {
            return;
        }
        Integer failedShows = _failedShows.get(lineItem.getNetwork());
        // The count keeps rising past MAX_FAILED_SHOWS; only the >= test reads it.
        _failedShows.put(lineItem.getNetwork(), failedShows == null ? 1 : failedShows + 1);
    }

    @Override
    public void onShowStarted(LineItem lineItem) {
        if (!LineItem.isNil(lineItem)) {
            // Removing the entry is the same as a count of 0.
            _failedShows.remove(lineItem.getNetwork());
        }
    }
}
