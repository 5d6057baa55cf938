/*
 * Listens to waterfall item events and, for RTB line items, spends their auction through
 * RtbAuctions. Consumed, failed, no-fill and expired items all lead to the same step.
 */
package by.pellevan.med.rtb;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

/**
 * Spends an RTB auction once its line item was consumed, failed or expired, so its bid is not
 * loaded twice.
 */
public class RtbObserver extends WaterfallBus.Listener {
    private final Registry _registry;
    private final RtbAuctions _auctions;

    public RtbObserver(Registry registry, RtbAuctions auctions) {
        _registry = registry;
        _auctions = auctions;
    }

    @Override
    public void onItemConsumed(LineItem lineItem) {
        spend(lineItem);
    }

    @Override
    public void onItemError(LineItem lineItem, int errorCode, String errorMessage) {
        spend(lineItem);
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        spend(lineItem);
    }

    @Override
    public void onItemExpired(LineItem lineItem) {
        spend(lineItem);
    }

    private void spend(final LineItem lineItem) {
        // Nil items and non-RTB items have no auction to spend.
        if (LineItem.isNil(lineItem) || !lineItem.isRtbLineItem()) {
            return;
        }
        // RtbAuctions.spend ignores an item whose auction was already replaced, so a late event
        // for an old bid leaves the newer auction in place.
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                _auctions.spend(lineItem);
            }
        });
    }
}
