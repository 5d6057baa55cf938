/*
 * Holds the static state that the AppLovin plugins share: the SDK instance and deps set by
 * setInstance, one rewarded object per zone, and the placements marked suspicious after a failed
 * show. register bundles the plugin config with the init, banner, interstitial and rewarded
 * factories. The error helpers turn AppLovin load error codes into no-fill decisions and mediation
 * codes. setInstance must run before getInstance, isDisabled or createOrGetRewarded, since all of
 * them read _instance.
 */
package by.pellevan.med.plugins.applovin;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.PluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginReg;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.HashSet;

public final class AppLovinPlugin {
    /**
     * An adHidden that arrives within this many milliseconds of the show start, with no sign that
     * the show began, is treated as a failed show.
     */
    static final long SHOW_ERROR_TIME_MS = 500;

    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.AppLovin, 2020031800);

    private static AppLovinSdk _instance;
    private static volatile PluginDeps _deps;
    private static final HashMap<String, AppLovinIncentivizedInterstitial> _rewardedAds = new HashMap<>();
    /**
     * Guarded by its own monitor, because the interstitial and rewarded plugins both add to it and
     * read it.
     */
    private static final HashSet<String> _suspiciousAd = new HashSet<>();

    public static PluginReg.Record register() {
        return new PluginReg.Record(pluginConfig,
                AppLovinInit.factory,
                AppLovinBanner.factory,
                AppLovinInterstitial.factory,
                AppLovinRewarded.factory);
    }

    static void setInstance(AppLovinSdk instance, PluginDeps deps) {
        _instance = instance;
        _deps = deps;
    }

    static AppLovinSdk getInstance() {
        return _instance;
    }

    /**
     * The first call for a zone creates the object and caches it; later calls for the same zone
     * return that same object, so fetches share its preloaded ad.
     */
    static AppLovinIncentivizedInterstitial createOrGetRewarded(String zoneId) {
        AppLovinIncentivizedInterstitial rewarded = _rewardedAds.get(zoneId);
        if (rewarded == null) {
            rewarded = AppLovinIncentivizedInterstitial.create(zoneId, _instance);
            _rewardedAds.put(zoneId, rewarded);
        }
        return rewarded;
    }

    static void addSuspiciousAd(String zoneId) {
        synchronized (_suspiciousAd) {
            _suspiciousAd.add(zoneId);
        }
    }

    static boolean isSuspiciousAd(String zoneId) {
        // An empty zone id is never suspicious, so a failure on the default zone can't block it.
        if (zoneId.isEmpty()) return false;
        synchronized (_suspiciousAd) {
            return _suspiciousAd.contains(zoneId);
        }
    }

    static boolean isDisabled() {
        return !_instance.isEnabled();
    }

    // Intentionally does nothing
    static void disableOnCriticalError(int errorCode) {}

    static boolean isNoFill(int errorCode) {
        // Only these two codes count as no fill; every other code goes to toSayErrorCode as a
        // failure.
        return errorCode == 204 || errorCode == -100;
    }

    /**
     * For example, -102 and -103 both map to 4, -7 maps to -100, -6 maps to 1, and any other code,
     * such as 204, maps to 100.
     */
    static int toSayErrorCode(int appLovinErrorCode) {
        switch (appLovinErrorCode) {
            case -102:
            case -103:
                return 4;
            case -7:
                return -100;
            case -6:
                return 1;
            default:
                return 100;
        }
    }
}
