package by.pellevan.med.plugins;

import com.google.gson.JsonObject;

/**
 * One network's bidder token as the server takes it, e.g. {"Facebook": "<bidder token>"}.
 */
public final class RtbToken {
    private final JsonObject _json;

    public RtbToken(JsonObject json) {
        // The object is kept as given, not copied, so later changes to it show in getJsonToken.
        _json = json;
    }

    public JsonObject getJsonToken() {
        return _json;
    }
}
