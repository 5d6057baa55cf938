package by.pellevan.med.plugins.inmobi;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginConfig;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

/**
 * Registration entry for the InMobi network. This app ships no plugin code for it, so every
 * factory is NONE and the version is 0, as PluginReg.getPluginVersion gives for a missing plugin.
 */
public final class InMobiPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.InMobi, 0);

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                InitPlugin.NONE,
                BannerPlugin.NONE,
                InterstitialPlugin.NONE,
                RewardedPlugin.NONE
        );
    }
}
