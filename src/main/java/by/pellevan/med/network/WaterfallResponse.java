/*
 * Deserializes the server's waterfall JSON with Gson into field-only classes and turns each
 * waterfall into the mediation model. fromJson rejects an empty document, and the list getters
 * replace missing arrays with empty lists. toWaterfallData builds the plain line item list and
 * fills in default walk rules, while Auction.toLineItem builds the one RTB line item that carries
 * its adm. Incomplete items and bids are logged as warnings and skipped instead of failing the
 * parse.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.DefaultFields;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.mediation.WalkStrategy;
import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The server's answer to a waterfall request (see ServerFacade for its JSON): waterfalls, each
 * with its RTB auction when a bid won, and the networks' init configs. Parsed with gson; names the
 * app doesn't know (ad types, networks, strategies) read as null.
 */
public final class WaterfallResponse {
    /**
     * Gson sets fields by reflection and leaves absent keys null, which is why each getter checks
     * for null.
     */
    @SerializedName(DefaultFields.waterfalls)
    private List<Waterfall> _waterfalls;
    @SerializedName(DefaultFields.networks)
    private List<Network> _networks;

    /**
     * Gson returns null for empty or whitespace-only input, and that case becomes a
     * JsonParseException so callers handle one kind of failure; malformed JSON already throws a
     * subtype of it from Gson.
     */
    public static WaterfallResponse fromJson(String json) throws JsonParseException {
        WaterfallResponse response = new Gson().fromJson(json, WaterfallResponse.class);
        if (response == null) {
            throw new JsonParseException("Empty waterfall response");
        }
        return response;
    }

    public List<Waterfall> getWaterfalls() {
        // The empty list is immutable; the parsed list is returned as is, not copied.
        return _waterfalls == null ? Collections.<Waterfall>emptyList() : _waterfalls;
    }

    public List<Network> getNetworks() {
        return _networks == null ? Collections.<Network>emptyList() : _networks;
    }

    // -------------------------------------------------------------------------
    // Parts
    // -------------------------------------------------------------------------

    public static final class Waterfall {
        @SerializedName(DefaultFields.waterfallSid)
        private String _id;
        @SerializedName(DefaultFields.adType)
        private AdType _adType;
        @SerializedName(DefaultFields.walkStrategy)
        private Strategy _walkStrategy;
        @SerializedName(DefaultFields.lineItems)
        private List<Item> _lineItems;
        @SerializedName(DefaultFields.rtbAuction)
        private Auction _rtbAuction;

        public String getId() {
            return _id;
        }

        public AdType getAdType() {
            return _adType;
        }

        @Nullable
        public Auction getRtbAuction() {
            return _rtbAuction;
        }

        /**
         * The plain (non RTB) waterfall. A missing strategy walks to the bottom and resumes from
         * the top; line items of unknown networks are left out.
         */
        public WaterfallData toWaterfallData() {
            ArrayList<LineItem> lineItems = new ArrayList<>();
            if (_lineItems != null) {
                for (Item item : _lineItems) {
                    // A null entry, an unknown or missing network, or a missing id drops the item;
                    // a missing placement id does not.
                    if (item == null || item._network == null || item._id == null) {
                        ConsoleLog.log(LogLevel.Warning, "Skipping unknown line item in waterfall " + _id);
                        continue;
                    }
                    // The last argument is the adm, null for a plain item; only Auction.toLineItem
                    // passes one.
                    lineItems.add(new LineItem(item._id, _id, item._network, _adType, item._placementId, null));
                }
            }
            // A default Strategy has all fields null, so each default below also applies when only
            // part of the strategy came. Example: a strategy with only its resume set to
            // FromSpecificItem gives Bottom, FromSpecificItem and a null item id.
            Strategy strategy = _walkStrategy == null ? new Strategy() : _walkStrategy;
            return new WaterfallData(_id, _adType, lineItems, new WalkStrategy(
                    strategy._suspend == null ? WalkStrategy.SuspendType.Bottom : strategy._suspend,
                    strategy._resume == null ? WalkStrategy.ResumeType.FromTopItem : strategy._resume,
                    strategy._fromItemId));
        }
    }

    /**
     * Package-private fields, read directly by Waterfall.toWaterfallData.
     */
    static final class Item {
        @SerializedName(DefaultFields.lineItemSid)
        String _id;
        @SerializedName(DefaultFields.networkId)
        PluginNetwork _network;
        @SerializedName(DefaultFields.placementId)
        String _placementId;
    }

    static final class Strategy {
        @SerializedName(DefaultFields.suspend)
        WalkStrategy.SuspendType _suspend;
        @SerializedName(DefaultFields.resume)
        WalkStrategy.ResumeType _resume;
        @SerializedName(DefaultFields.fromItemSid)
        String _fromItemId;
    }

    /**
     * The bid that won a waterfall's auction: an RTB line item with its adm, walked at rtbOrder.
     */
    public static final class Auction {
        @SerializedName(DefaultFields.rtbAuctionId)
        private String _auctionId;
        /**
         * A missing order parses as 0, the int default.
         */
        @SerializedName(DefaultFields.rtbOrder)
        private int _order;
        @SerializedName(DefaultFields.lineItemSid)
        private String _lineItemId;
        @SerializedName(DefaultFields.networkId)
        private PluginNetwork _network;
        @SerializedName(DefaultFields.placementId)
        private String _placementId;
        @SerializedName(DefaultFields.rtbAdm)
        private String _adm;

        public String getAuctionId() {
            return _auctionId;
        }

        public int getOrder() {
            return _order;
        }

        /**
         * The RTB line item of this bid, or null when the bid lacks its network or adm.
         */
        @Nullable
        public LineItem toLineItem(Waterfall waterfall) {
            // A missing line item id also drops the bid; a null placement id is passed on.
            if (_network == null || _adm == null || _lineItemId == null) {
                ConsoleLog.log(LogLevel.Warning, "Skipping incomplete RTB auction in waterfall " + waterfall._id);
                return null;
            }
            // The bid's own id, network and placement are used, while the waterfall supplies its
            // id and ad type.
            return new LineItem(_lineItemId, waterfall._id, _network, waterfall._adType, _placementId, _adm);
        }
    }

    public static final class Network {
        @SerializedName(DefaultFields.networkId)
        private PluginNetwork _network;
        /**
         * Kept as raw JSON and not inspected here.
         */
        @SerializedName(DefaultFields.downstreamConfigs)
        private JsonObject _configs;

        @Nullable
        public PluginNetwork getNetwork() {
            return _network;
        }

        @Nullable
        public JsonObject getConfigs() {
            return _configs;
        }
    }
}
