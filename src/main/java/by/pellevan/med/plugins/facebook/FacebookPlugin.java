/*
 * Holds the Facebook network's plugin config and registration record, plus helpers that map
 * Audience Network errors to the mediation layer's codes and messages used by the banner and
 * interstitial plugins.
 */
package by.pellevan.med.plugins.facebook;

import androidx.annotation.NonNull;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginConfig;
import by.pellevan.med.plugins.PluginReg;

import com.facebook.ads.AdError;

public final class FacebookPlugin {

    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.Facebook, 2020040701);

    public static PluginReg.Record register() {
        // The same interstitial factory serves both normal and RTB line items; for RTB, banners
        // get BannerPlugin.NONE.
        return new PluginReg.Record(pluginConfig,
                FacebookInit.factory,
                FacebookBanner.factory,
                FacebookInterstitial.factory,
                FacebookRewarded.factory).
                withRtb(FacebookRtb.factory,
                        BannerPlugin.NONE,
                        FacebookInterstitial.factory,
                        FacebookRewarded.factory);
    }

    /**
     * Used by FacebookInterstitial as the lifetime of each ad's expiration timer.
     */
    static final long DEFAULT_EXPIRATION_TIME_MILLIS = 3600000; //1hour
    private static final long MINUTE_MILLIS = 60000;

    /**
     * Maps SDK codes: 1000 and 2009 give 4, 1002 gives 3, 7001, 7002 and 7004 give -900, anything
     * else gives 100; for example 1001 counts as no-fill below but maps to 100 here.
     */
    static int toSayErrorCode(AdError adError) {
        switch(adError.getErrorCode()) {
            case 1000:
            case 2009:
                return 4;
            case 1002:
                return 3;
            case 7001:
            case 7002:
            case 7004:
                return -900;
            default:
                return 100;
        }
    }

    @NonNull
    static String toSayErrorMessage(AdError adError) {
        // For example, code 2009 with message x yields Facebook error 2009: x.
        return "Facebook error " + adError.getErrorCode() + ": " + adError.getErrorMessage();
    }

    static boolean isNoFillError(AdError adError) {
        return adError.getErrorCode() == 1002
                || adError.getErrorCode() == 1001;
    }
}
