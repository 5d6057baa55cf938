/*
 * Checks each network plugin's successful load and its mapping of SDK error codes onto
 * PluginFetchListener outcomes. setUp initializes the registry on its handler with AppLovin and
 * Vungle configs. plugin() creates a plugin through PluginReg, fetches it with the shared
 * _listener and idles, so _got starts with "ready". Tests then call the plugin's own SDK listener
 * interface with error codes and compare _got. tearDown clears the static ad storage and the
 * AppLovin SDK instance, because these outlive a single test.
 */
package by.pellevan.med.plugins;

import static org.junit.Assert.assertEquals;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.MedTest;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.Registry;
import by.pellevan.med.network.WaterfallResponse;
import by.pellevan.med.plugins.applovin.AppLovinPlugin;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAdExtendedListener;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.error.VungleException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each network's fill through its SDK stand-in, then its error mapping, driven through the
 * plugin's SDK listener as the SDK would call it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPluginsTest {
    /**
     * Holds "ready", "nofill", "expired", or a failure code as text.
     */
    private final ArrayList<String> _got = new ArrayList<>();
    private final PluginFetchListener _listener = new PluginFetchListener() {
        @Override
        public void itemReady() { _got.add("ready"); }
        @Override
        public void itemFailed(int code, String message) { _got.add("" + code); }
        @Override
        public void itemExpired() { _got.add("expired"); }
        @Override
        public void itemNoFill() { _got.add("nofill"); }
    };
    private MedTest _t;

    @Before
    public void setUp() {
        _t = new MedTest();
        final Registry reg = _t.registry;
        // Init and config run as a posted task on the registry handler; idle runs it before any
        // test begins.
        reg.handler.post(new Runnable() {
            @Override
            public void run() {
                reg.initManager.init();
                reg.initManager.start();
                reg.config.setWaterfalls(WaterfallResponse.fromJson("{'networks':[{'networkId':'AppLovin','configs':{'appId':'k'}},"
                        + "{'networkId':'Vungle','configs':{'appId':'v'}}]}"));
            }
        });
        _t.idle();
    }

    @After
    public void tearDown() throws Exception {
        // Each listed plugin class keeps a static _storage. The _adObjects map inside it would
        // carry stored ads into the next test unless it is cleared here.
        for (String type : "applovin.AppLovinInterstitial applovin.AppLovinBanner facebook.FacebookInterstitial amazon.AmazonBanner admob.AdMobRewarded".split(" ")) {
            Object storage = field(Class.forName("by.pellevan.med.plugins." + type), "_storage").get(null);
            ((Map<?, ?>) field(PluginAdStorage.class, "_adObjects").get(storage)).clear();
        }
        field(AppLovinPlugin.class, "_instance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object plugin(PluginNetwork network, AdType adType, String bid) {
        // A null bid is concatenated as the text null, giving an id such as "npBannernull"; ids
        // stay distinct per ad type and bid.
        LineItem item = new LineItem("np" + adType + bid, "w", network, adType, "p" + adType, bid);
        PluginDeps deps = _t.registry.pluginDeps;
        // Returned as Object because tests cast it to the SDK listener interfaces it implements.
        Object plugin = adType == AdType.Interstitial ? PluginReg.createInterstitial(item, deps)
                : adType == AdType.Rewarded ? PluginReg.createRewarded(item, deps) : PluginReg.createBanner(item, deps);
        if (plugin instanceof InterstitialPlugin) {
            ((InterstitialPlugin) plugin).fetch(_listener);
        } else if (plugin instanceof RewardedPlugin) {
            ((RewardedPlugin) plugin).fetch(_listener);
        } else {
            ((BannerPlugin) plugin).fetch(_listener);
        }
        _t.idle();
        return plugin;
    }

    @Test
    public void appLovin() {
        Object[] p = {plugin(PluginNetwork.AppLovin, AdType.Interstitial, null),
                plugin(PluginNetwork.AppLovin, AdType.Rewarded, null), plugin(PluginNetwork.AppLovin, AdType.Banner, null)};
        // i % 3 cycles interstitial, rewarded, banner. 204 and -100 give nofill, -102 and -103
        // give 4, -7 gives -100, -6 gives 1, and the unknown code 1 gives 100.
        int[] codes = {204, -100, -102, -103, -7, -6, 1};
        for (int i = 0; i < codes.length; i++) {
            ((AppLovinAdLoadListener) p[i % 3]).failedToReceiveAd(codes[i]);
        }
        assertEquals("[ready, ready, ready, nofill, nofill, 4, 4, -100, 1, 100]", _got.toString());
    }

    @Test
    public void facebook() {
        // One error each for the interstitials: it destroys their ad.
        Object[] p = {plugin(PluginNetwork.Facebook, AdType.Interstitial, null),
                plugin(PluginNetwork.Facebook, AdType.Interstitial, "bid"),
                plugin(PluginNetwork.Facebook, AdType.Rewarded, null), plugin(PluginNetwork.Facebook, AdType.Banner, null)};
        // 1001 and 1002 give nofill, 1000 and 2009 give 4, 7004 gives -900, and the unknown 1
        // gives 100.
        int[] codes = {1001, 1002, 1000, 2009, 7004, 1};
        for (int i = 0; i < codes.length; i++) {
            ((AdListener) p[i < 4 ? i : i - 2]).onError(null, new AdError(codes[i], ""));
        }
        assertEquals("[ready, ready, ready, ready, nofill, nofill, 4, 4, -900, 100]", _got.toString());
    }

    @Test
    public void aSecondCleanupOrADestroyBeforeShowFindsNoAd() {
        InterstitialPlugin interstitial = (InterstitialPlugin) plugin(PluginNetwork.Facebook, AdType.Interstitial, null);
        interstitial.show(new InterstitialPlugin.ShowListener() {
            @Override
            public void interstitialShowRequested() {}
            @Override
            public void interstitialShowStarted() {}
            @Override
            public void interstitialClicked() {}
            @Override
            public void interstitialDismissed() { _got.add("dismissed"); }
            @Override
            public void interstitialShowFailed(int code, String message) { _got.add("" + code); }
        });
        _t.idle();
        // Facebook may report the ad's activity destroyed after its dismissal.
        ((InterstitialAdExtendedListener) interstitial).onInterstitialActivityDestroyed();
        // Nothing is logged after dismissed, so the later activity-destroyed call finds no ad and
        // reports nothing.
        _t.idle();
        // The second Amazon banner takes the one the first stored, so it loads nothing itself.
        plugin(PluginNetwork.Amazon, AdType.Banner, null);
        ((BannerPlugin) plugin(PluginNetwork.Amazon, AdType.Banner, null)).destroy();
        ((BannerPlugin) plugin(PluginNetwork.AppLovin, AdType.Banner, null)).destroy();
        // One ready each for the Facebook interstitial, both Amazon banners and the AppLovin
        // banner. Destroying a banner before any show logs nothing.
        assertEquals("[ready, dismissed, ready, ready, ready]", _got.toString());
    }

    @Test
    public void vungle() {
        Object[] p = {plugin(PluginNetwork.Vungle, AdType.Interstitial, null), plugin(PluginNetwork.Vungle, AdType.Rewarded, null)};
        // i % 2 alternates interstitial and rewarded. 1 gives nofill, 0 gives -100, 15 gives -900,
        // 20 gives 4, 10 gives 1, and both 99 and a plain Exception give 100.
        int[] codes = {1, 0, 15, 20, 10, 99, -1};
        for (int i = 0; i < codes.length; i++) {
            ((LoadAdCallback) p[i % 2]).onError("", codes[i] < 0 ? new Exception() : new VungleException(codes[i]));
        }
        assertEquals("[ready, ready, nofill, -100, -900, 4, 1, 100, 100]", _got.toString());
    }

    @Test
    public void amazon() {
        Object banner = plugin(PluginNetwork.Amazon, AdType.Banner, null);
        // Every ErrorCode value is sent in declaration order, adding one outcome each after the
        // initial ready.
        for (com.amazon.device.ads.AdError.ErrorCode code : com.amazon.device.ads.AdError.ErrorCode.values()) {
            ((com.amazon.device.ads.AdListener) banner).onAdFailedToLoad(null, new com.amazon.device.ads.AdError(code, ""));
        }
        assertEquals("[ready, 4, 4, nofill, 100]", _got.toString());
    }

    @Test
    public void adMob() throws Exception {
        Object rewarded = plugin(PluginNetwork.AdMob, AdType.Rewarded, null);
        // The load callback is private, so it is read by reflection from the plugin's own class.
        RewardedAdLoadCallback callback = (RewardedAdLoadCallback) field(rewarded.getClass(), "_loadCallback").get(rewarded);
        for (int code = 0; code < 4; code++) {
            // Codes 0 to 3 give 100, -100, 4 and nofill in turn.
            callback.onRewardedAdFailedToLoad(code);
        }
        assertEquals("[ready, 100, -100, 4, nofill]", _got.toString());
    }
}
