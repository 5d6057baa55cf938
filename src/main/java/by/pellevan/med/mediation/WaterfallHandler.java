package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;

/**
 * Loads and shows the line items of one ad type, one at a time, for a WaterfallPlacement.
 */
public interface WaterfallHandler {
    AdType getAdType();

    /**
     * Drops the line item in flight or held ready.
     */
    void reset();

    /**
     * FullscreenWaterfall throws when a fetch comes while it is busy.
     */
    void fetch(LineItem lineItem);

    boolean isBusy();

    boolean canShowAd();

    void show();

    /**
     * True only for the line item currently in flight or held ready.
     */
    boolean isCurrentLineItem(LineItem lineItem);
}
