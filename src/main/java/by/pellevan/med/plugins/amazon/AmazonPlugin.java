/*
 * Registers the Amazon network with banner support only, since the interstitial and rewarded
 * entries are NONE. Also turns Amazon AdErrors into the mediation layer's error codes and
 * messages.
 */
package by.pellevan.med.plugins.amazon;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginConfig;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

import com.amazon.device.ads.AdError;

public final class AmazonPlugin {
    /**
     * Pairs the Amazon network with a fixed plugin version number. AmazonBanner reads its
     * canonical form for targeting.
     */
    public final static PluginConfig pluginConfig = new PluginConfig(PluginNetwork.Amazon, 2020021801);

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                AmazonInit.factory,
                AmazonBanner.factory,
                InterstitialPlugin.NONE,
                RewardedPlugin.NONE
        );
    }

    // Network problems map to 4, everything else to 100
    public static int toSayErrorCode(AdError e) {
        if (e.getCode() != AdError.ErrorCode.NETWORK_ERROR && e.getCode() != AdError.ErrorCode.NETWORK_TIMEOUT) {
            return 100;
        }
        return 4;
    }

    public static String getErrorMessage(AdError e) {
        // Joins the string form of the error code and the SDK message with a colon and a space.
        return e.getCode().toString() + ": " + e.getMessage();
    }
}
