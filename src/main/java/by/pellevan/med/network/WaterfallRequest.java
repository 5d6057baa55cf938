package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.common.DefaultFields;

import com.google.gson.JsonObject;

/**
 * Asks the server for one waterfall. The status tells the server why: the first request, a refresh
 * after a line item was consumed (with that line item), or a refresh after the walk failed.
 */
public final class WaterfallRequest {
    private static final String STATUS_INITIAL = "initial";
    private static final String STATUS_REFRESH = "refresh";
    private static final String STATUS_FAILED = "failed";

    private final String _waterfallId;
    private final String _status;
    /**
     * Set only by refresh; initial and failed carry none.
     */
    @Nullable
    private final String _lineItemId;

    /**
     * Private, so only the three statuses above can be built.
     */
    private WaterfallRequest(String waterfallId, String status, @Nullable String lineItemId) {
        _waterfallId = waterfallId;
        _status = status;
        _lineItemId = lineItemId;
    }

    public static WaterfallRequest initial(String waterfallId) {
        return new WaterfallRequest(waterfallId, STATUS_INITIAL, null);
    }

    /**
     * For example refresh("w1", "li7") sends status "refresh" with lineitemSid "li7".
     */
    public static WaterfallRequest refresh(String waterfallId, String consumedLineItemId) {
        return new WaterfallRequest(waterfallId, STATUS_REFRESH, consumedLineItemId);
    }

    public static WaterfallRequest failed(String waterfallId) {
        return new WaterfallRequest(waterfallId, STATUS_FAILED, null);
    }

    /**
     * {"waterfallSid": id, "status": "initial" | "refresh" | "failed", "lineitemSid": consumed item (refresh only)}
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(DefaultFields.waterfallSid, _waterfallId);
        json.addProperty(DefaultFields.status, _status);
        // Without a line item the key is left out, not sent as a JSON null.
        if (_lineItemId != null) {
            json.addProperty(DefaultFields.lineItemSid, _lineItemId);
        }
        return json;
    }
}
