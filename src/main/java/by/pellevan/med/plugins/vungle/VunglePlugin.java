/*
 * Registers the Vungle network with the mediation layer and translates Vungle exception codes into
 * mediation error codes. register bundles the shared plugin config with the init, interstitial and
 * rewarded factories, and the interstitial and rewarded fetch paths call toSayErrorCode.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginConfig;
import by.pellevan.med.plugins.PluginReg;

public final class VunglePlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.Vungle, 2020031800);

    /**
     * Banners are registered as BannerPlugin.NONE; only init, interstitial and rewarded factories
     * are supplied.
     */
    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                VungleInit.factory,
                BannerPlugin.NONE,
                VungleInterstitial.factory,
                VungleRewarded.factory
        );
    }

    // Maps Vungle exception codes to the mediation's error codes
    /* package */ static int toSayErrorCode(int vungleError) {
        // Several Vungle codes share one result: 0, 13, 3, 6 and 7 all give -100, and 20 gives 4.
        // Code 1 never arrives from the fetch paths because they turn it into no fill first.
        switch (vungleError) {
            case 0:
            case 13:
            case 3:
            case 6:
            case 7:
                return -100;

            case 15:
            case 4:
            case 9:
                return -900;

            case 20:
                return 4;

            case 10:
                return 1;

            default:
                return 100;
        }
    }
}
