/*
 * Owns the real-time bidding parts: init builds the token session, the auction store and the
 * observer that links them to the waterfall bus, and setWaterfalls passes server waterfalls to the
 * auctions. init must run before setWaterfalls, or _auctions is still null.
 */
package by.pellevan.med.rtb;

import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.network.WaterfallResponse;

public class RtbManager {
    private final Registry _registry;
    private RtbSession _session;
    private RtbAuctions _auctions;
    private RtbObserver _observer;

    public RtbManager(Registry registry) {
        _registry = registry;
    }

    public void init(WaterfallBus bus) {
        // Constructing the session immediately starts token collection and its hourly refresh
        // timer.
        _session = new RtbSession(_registry);
        _auctions = new RtbAuctions(_registry);
        _observer = new RtbObserver(_registry, _auctions);
        // The observer is added to the bus at callback priority.
        bus.addListener(WaterfallBus.PRIORITY_CALLBACK, _observer);
    }

    public void setWaterfalls(WaterfallResponse response) {
        _auctions.setWaterfalls(response);
    }
}
