/*
 * Immutable value for one ad source, plus a nil form that stands for no line item of a given ad
 * type; isNil treats a null reference the same way, so callers can test both with one call.
 */
package by.pellevan.med;

import androidx.annotation.Nullable;

/**
 * One entry of a waterfall: which network loads which placement. An RTB line item also carries
 * the bid (adm) it loads from.
 */
public final class LineItem {
    private final String _id;
    private final String _waterfallId;
    private final PluginNetwork _network;
    private final AdType _adType;
    private final String _placementId;
    @Nullable
    private final String _rtbToken;
    /**
     * Set only by nil(); the public constructor always passes false.
     */
    private final boolean _isNil;

    public LineItem(String id, String waterfallId, PluginNetwork network, AdType adType, String placementId, @Nullable String rtbToken) {
        this(id, waterfallId, network, adType, placementId, rtbToken, false);
    }

    private LineItem(String id, String waterfallId, PluginNetwork network, AdType adType, String placementId, @Nullable String rtbToken, boolean isNil) {
        _id = id;
        _waterfallId = waterfallId;
        _network = network;
        _adType = adType;
        _placementId = placementId;
        _rtbToken = rtbToken;
        _isNil = isNil;
    }

    /**
     * Empty strings and a null network, so check isNil before reading getNetwork or the ids.
     */
    public static LineItem nil(AdType adType) {
        return new LineItem("", "", null, adType, "", null, true);
    }

    public static boolean isNil(LineItem lineItem) {
        return lineItem == null || lineItem._isNil;
    }

    public String getId() { return _id; }

    public String getWaterfallId() { return _waterfallId; }

    public PluginNetwork getNetwork() { return _network; }

    public AdType getAdType() { return _adType; }

    public String getPlacementId() { return _placementId; }

    /**
     * Any non-null token marks the item as RTB.
     */
    public boolean isRtbLineItem() { return _rtbToken != null; }

    @Nullable
    public String getRtbToken() { return _rtbToken; }

    @Override
    public String toString() {
        // A nil item prints just its ad type, since its other fields are blank.
        if (_isNil) {
            return "LineItem{nil " + _adType + "}";
        }
        return "LineItem{" + _id + " " + _network + " " + _adType + " placement=" + _placementId
                + " waterfall=" + _waterfallId + (isRtbLineItem() ? " rtb" : "") + "}";
    }
}
