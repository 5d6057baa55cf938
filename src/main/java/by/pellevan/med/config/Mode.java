package by.pellevan.med.config;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Test mode: on while at least one network is set in test mode. Those networks load test ads
 * (Facebook through its test ad type prefixes), and the line items of all other networks are
 * skipped.
 */
public final class Mode {
    /**
     * The set is replaced as a whole and never changed, so readers see a consistent set without
     * locking.
     */
    private static volatile Set<PluginNetwork> _testNetworks = Collections.emptySet();

    /**
     * Puts the given networks in test mode; no network turns test mode off.
     */
    public static void setTestMode(PluginNetwork... networks) {
        _testNetworks = networks.length == 0
                ? Collections.<PluginNetwork>emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(Arrays.asList(networks)));
    }

    public static boolean isNetworkInTestMode(PluginNetwork network) {
        return _testNetworks.contains(network);
    }

    /**
     * Facebook's test ad type prefix for a placement id of this ad type.
     */
    public static String getFacebookPlacementPrefix(AdType adType) {
        // Every ad type other than Rewarded gets the second prefix.
        return adType == AdType.Rewarded ? "VID_HD_16_9_15S_APP_INSTALL#" : "IMG_16_9_APP_INSTALL#";
    }

    public static boolean shouldSkipLineItem(LineItem lineItem) {
        // Read once, so both tests see the same set.
        Set<PluginNetwork> testNetworks = _testNetworks;
        return !testNetworks.isEmpty() && !testNetworks.contains(lineItem.getNetwork());
    }
}
