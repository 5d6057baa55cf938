/*
 * Static registry mapping each plugin network to a Record of factories, filled once by the static
 * initializer from each plugin's register call. The create methods look up the line item's
 * network, use the bidding factory when the line item is an RTB item and the regular one
 * otherwise, and return null when no record exists. Each record's shared config supplies both the
 * map key and the plugin version.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.admob.AdMobPlugin;
import by.pellevan.med.plugins.amazon.AmazonPlugin;
import by.pellevan.med.plugins.applovin.AppLovinPlugin;
import by.pellevan.med.plugins.facebook.FacebookPlugin;
import by.pellevan.med.plugins.fyber.FyberPlugin;
import by.pellevan.med.plugins.inmobi.InMobiPlugin;
import by.pellevan.med.plugins.ironsource.IronSourcePlugin;
import by.pellevan.med.plugins.unityads.UnityPlugin;
import by.pellevan.med.plugins.vungle.VunglePlugin;

import java.util.Collection;
import java.util.HashMap;

public final class PluginReg {
    /**
     * One network's config and factories; the four regular factories are fixed at construction,
     * while the four RTB factories stay at their NONE defaults until withRtb replaces them.
     */
    public static class Record {
        private final PluginConfig _config;
        private final InitPlugin.Factory _initFactory;
        private final BannerPlugin.Factory _bannerFactory;
        private final InterstitialPlugin.Factory _interFactory;
        private final RewardedPlugin.Factory _rewardedFactory;

        /**
         * The default creates no plugin, so RtbAdapter.getList leaves out networks that never
         * called withRtb.
         */
        private RtbPlugin.Factory _rtbFactory = RtbPlugin.NONE;
        private InterstitialPlugin.Factory _interRtbFactory = InterstitialPlugin.NONE;
        private RewardedPlugin.Factory _rewardedRtbFactory = RewardedPlugin.NONE;
        private BannerPlugin.Factory _bannerRtbFactory = BannerPlugin.NONE;

        public Record(PluginConfig config, InitPlugin.Factory initFactory, BannerPlugin.Factory bannerFactory, InterstitialPlugin.Factory interFactory, RewardedPlugin.Factory rewardedFactory) {
            _config = config;
            _initFactory = initFactory;
            _bannerFactory = bannerFactory;
            _interFactory = interFactory;
            _rewardedFactory = rewardedFactory;
        }

        /**
         * Mutates this record and returns it, so a register call can chain it onto the
         * constructor.
         */
        public Record withRtb(RtbPlugin.Factory rtbFactory, BannerPlugin.Factory bannerRtbFactory, InterstitialPlugin.Factory interRtbFactory, RewardedPlugin.Factory rewardedRtbFactory) {
            _rtbFactory = rtbFactory;
            _interRtbFactory = interRtbFactory;
            _rewardedRtbFactory = rewardedRtbFactory;
            _bannerRtbFactory = bannerRtbFactory;
            return this;
        }

        public PluginConfig getSharedConfig() { return _config; }
        public InitPlugin.Factory getInitFactory() { return _initFactory; }
        public InterstitialPlugin.Factory getInterFactory() { return _interFactory; }
        public RewardedPlugin.Factory getRewardedFactory() { return _rewardedFactory; }
        public BannerPlugin.Factory getBannerFactory() { return _bannerFactory; }
        public RtbPlugin.Factory getRtbFactory() { return _rtbFactory; }
        public InterstitialPlugin.Factory getRtbInterFactory() { return _interRtbFactory; }
        public RewardedPlugin.Factory getRtbRewardedFactory() { return _rewardedRtbFactory; }
        public BannerPlugin.Factory getRtbBannerFactory() { return _bannerRtbFactory; }
    }

    /**
     * A later add for the same network replaces the earlier record.
     */
    private static final HashMap<PluginNetwork, Record> _reg = new HashMap<>();

    static {
        // This order only decides which record wins if two share a network; getRecords follows
        // HashMap iteration order, not this sequence.
        add(UnityPlugin.register());
        add(AppLovinPlugin.register());
        add(FacebookPlugin.register());
        add(IronSourcePlugin.register());
        add(AmazonPlugin.register());
        add(AdMobPlugin.register());
        add(InMobiPlugin.register());
        add(FyberPlugin.register());
        add(VunglePlugin.register());
    }

    @SuppressWarnings("WeakerAccess")
    static Collection<PluginReg.Record> getRecords() {
        // Returns the map's live values view, not a copy; RtbAdapter iterates it to build its
        // adapters.
        return _reg.values();
    }

    public static BannerPlugin createBanner(final LineItem lineItem, final PluginDeps pluginDeps) {
        Record record = _reg.get(lineItem.getNetwork());
        // Unregistered networks yield null, so callers must check the result.
        if (record == null)
            return null;

        // RTB line items always go to the RTB factory, so a network registered without withRtb
        // gets its NONE default here.
        if (lineItem.isRtbLineItem())
            return record.getRtbBannerFactory().create(lineItem, pluginDeps);
        else
            return record.getBannerFactory().create(lineItem, pluginDeps);
    }

    static InterstitialPlugin createInterstitial(final LineItem lineItem, final PluginDeps pluginDeps) {
        Record record = _reg.get(lineItem.getNetwork());
        if (record == null)
            return null;

        if (lineItem.isRtbLineItem())
            return record.getRtbInterFactory().create(lineItem, pluginDeps);
        else
            return record.getInterFactory().create(lineItem, pluginDeps);
    }

    static RewardedPlugin createRewarded(final LineItem lineItem, final PluginDeps pluginDeps) {
        Record record = _reg.get(lineItem.getNetwork());
        if (record == null)
            return null;

        if (lineItem.isRtbLineItem())
            return record.getRtbRewardedFactory().create(lineItem, pluginDeps);
        else
            return record.getRewardedFactory().create(lineItem, pluginDeps);
    }

    private static void add(final Record record) {
        // The config's network is the key, so two records with the same network cannot both be
        // kept.
        _reg.put(record.getSharedConfig().getPluginNetwork(), record);
    }

    // 0 when not present, plugin provided version otherwise.
    public static int getPluginVersion(final PluginNetwork network) {
        // An unregistered network reports 0 instead of failing.
        Record record = _reg.get(network);
        if (record == null)
            return 0;
        return record.getSharedConfig().getPluginVersion();
    }
}
