/*
 * Holds the string keys that other code uses to name fields, as public static constants, with no
 * state or methods. Each constant's string value, not its Java name, is what a lookup matches, and
 * several values differ from their names or repeat another constant's value.
 */
package by.pellevan.med.common;

public final class DefaultFields {
    public static final String sayMedItem = "sayMed";

    public static final String networks = "networks";

    public static final String player = "player";

    //PluginConfig & RtbConfig & Network
    public static final String networkId = "networkId";

    public static final String sdkVersion = "sdkVersion";
    public static final String pluginVersion = "pluginVersion";

    // Classic waterfall config
    public static final String waterfalls = "waterfalls";
    public static final String waterfallSid = "waterfallSid";
    public static final String lineItems = "lineItems";
    /**
     * The value spells "lineitemSid" with a lower-case i, so code that matches this key must use
     * the constant rather than retype the name.
     */
    public static final String lineItemSid = "lineitemSid";
    public static final String walkStrategy = "walkStrategy";

    // RTB auction config
    public static final String rtb = "rtb";

    // rtbItem = lineItem+rtb
    public static final String rtbOrder = "rtbOrder";
    /**
     * The key is the short "adm", not the constant's name.
     */
    public static final String rtbAdm = "adm";
    public static final String rtbWinLineItemSid = "winLineItemSid";

    // rtbAuction = auction+rtbItem
    public static final String rtbAuction = "rtbAuction";

    public static final String reports = "reports";
    public static final String results = "results";

    public static final String resume = "resume";
    public static final String seq = "seq";
    public static final String sid = "sid";
    /**
     * The key is "ts", not "timestamp".
     */
    public static final String timestamp = "ts";
    public static final String sessionId = "sessionId";
    public static final String attemptErrorCode = "attemptErrorCode";
    public static final String attemptErrorMessage = "attemptErrorMessage";
    public static final String customEventCode = "customEventCode";
    public static final String customEventMessage = "customEventMessage";
    public static final String cpm = "cpm";
    public static final String impressionErrorCode = "impressionErrorCode";
    public static final String impressionErrorMessage = "impressionErrorMessage";
    /**
     * The constant ends in Ms but the key is "impressionDuration"; attemptLatencyMs below likewise
     * maps to "attemptLatency".
     */
    public static final String impressionDurationMs = "impressionDuration";
    public static final String status = "status";
    public static final String attemptLatencyMs = "attemptLatency";
    public static final String suspend = "suspend";

    // user
    public static final String country = "country";
    public static final String deviceName = "deviceName";
    public static final String deviceOs = "deviceOs";
    public static final String idfa = "idfa";
    public static final String idfv = "idfv";

    // ConfigBody
    public static final String downstreamConfigs = "configs";

    // LineItem fields
    public static final String adType = "adType";
    /**
     * The constant says Millis but the key ends in "Ms".
     */
    public static final String bannerRefreshIntervalMillis = "bannerRefreshIntervalMs";
    public static final String fromItemSid = "fromItemSid";
    public static final String precision = "precision";

    // UserConfig
    public static final String isGdprApplicable = "isGdprApplicable";
    public static final String gdprConsent = "gdprConsent";
    /**
     * The key ends in "Ts", not "Timestamp".
     */
    public static final String gdprConsentTimestamp = "gdprConsentTs";

    // MoPub waterfall IDs
    public static final String mopubItem = "moPub";
    public static final String mopub_placementId = "placement_id";
    public static final String mopub_waterfallSid = "say_waterfall_sid";
    public static final String mopub_class = "class";
    public static final String mopub_adUnitFormat = "adunit_format";
    /**
     * Same string as cpm, so the two constants cannot be told apart by value.
     */
    public static final String mopub_cpm = "cpm";
    public static final String mopub_networkName = "network_name";
    /**
     * Same string as precision above.
     */
    public static final String mopub_precision = "precision";

    public static final String rtbAuctionId = "rtbAuctionId";
    /**
     * The key is "appKey"; pluginAppId on the next line is "appId".
     */
    public static final String requestAppKey = "appKey";
    public static final String pluginAppId = "appId";
    public static final String placementId = "placementId";
}
