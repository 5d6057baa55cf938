/*
 * Fixed holder of one waterfall's ordered line items and walk strategy, read by index.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One waterfall as the server gave it: its line items in order and its walk strategy.
 */
public final class WaterfallData {
    private final String _id;
    private final AdType _adType;
    private final ArrayList<LineItem> _lineItems;
    private final WalkStrategy _walkStrategy;

    public WaterfallData(String id, AdType adType, List<LineItem> lineItems, WalkStrategy walkStrategy) {
        _id = id;
        _adType = adType;
        // Copies the list, so later changes to the caller's list don't reach the waterfall; a null
        // list throws NullPointerException.
        _lineItems = new ArrayList<>(lineItems);
        _walkStrategy = walkStrategy;
    }

    public String getId() {
        return _id;
    }

    public AdType getAdType() {
        return _adType;
    }

    public boolean isEmpty() {
        return _lineItems.isEmpty();
    }

    public int size() {
        return _lineItems.size();
    }

    /**
     * Valid indices run from 0 to size() - 1; others throw IndexOutOfBoundsException.
     */
    public LineItem getLineItem(int index) {
        return _lineItems.get(index);
    }

    public WalkStrategy getWalkStrategy() {
        return _walkStrategy;
    }
}
