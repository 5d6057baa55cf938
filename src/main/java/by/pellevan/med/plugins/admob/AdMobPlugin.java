package by.pellevan.med.plugins.admob;

import android.os.Bundle;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginReg;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Registration entry for the AdMob network: init and rewarded only.
 */
public final class AdMobPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.AdMob, 2020031800);

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                AdMobInit.factory,
                BannerPlugin.NONE,
                InterstitialPlugin.NONE,
                AdMobRewarded.factory
        );
    }

    // Without consent to collect personal info, every request asks for non-personalised ads
    static void setupRequest(AdRequest.Builder builder, PluginDeps deps) {
        if (!deps.privacy.canCollectPersonalInfo()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
    }

    // Maps AdMob load error codes to the mediation's error codes; no-fill is handled by the caller
    static int requestErrorToSayErrorCode(int admobError) {
        switch (admobError) {
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return 4;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return -100;
            default:
                return 100;
        }
    }
}
