package by.pellevan.med.rtb;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.network.WaterfallResponse;

import java.util.HashMap;

/**
 * Keeps each waterfall's unspent RTB auction and puts its line item into the config, so the
 * waterfall walks it at its rtbOrder. A bid loads once: a spent auction leaves the waterfall until
 * the server sends a new one.
 */
public class RtbAuctions {
    private final Registry _registry;
    private final HashMap<String, LineItem> _auctions = new HashMap<>();

    public RtbAuctions(Registry registry) {
        _registry = registry;
    }

    /**
     * A waterfall in the answer gets its new auction, or loses its old one when the answer has
     * none; waterfalls that are not in the answer keep theirs.
     */
    public synchronized void setWaterfalls(WaterfallResponse response) {
        for (WaterfallResponse.Waterfall waterfall : response.getWaterfalls()) {
            if (waterfall.getId() == null) {
                continue;
            }
            WaterfallResponse.Auction auction = waterfall.getRtbAuction();
            LineItem lineItem = auction == null ? null : auction.toLineItem(waterfall);
            if (lineItem == null) {
                _auctions.remove(waterfall.getId());
                _registry.config.setRtbLineItem(waterfall.getId(), 0, null);
            } else {
                _auctions.put(waterfall.getId(), lineItem);
                _registry.config.setRtbLineItem(waterfall.getId(), auction.getOrder(), lineItem);
            }
        }
    }

    /**
     * Drops the auction whose bid this line item loaded; an item of an older auction is ignored.
     */
    public synchronized void spend(LineItem lineItem) {
        LineItem current = _auctions.get(lineItem.getWaterfallId());
        if (current == null
                || !current.getId().equals(lineItem.getId())
                || !current.getRtbToken().equals(lineItem.getRtbToken())) {
            return;
        }
        _auctions.remove(lineItem.getWaterfallId());
        _registry.config.setRtbLineItem(lineItem.getWaterfallId(), 0, null);
    }
}
