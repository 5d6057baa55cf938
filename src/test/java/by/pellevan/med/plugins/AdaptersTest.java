/*
 * Exercises the waterfall adapters for banner, interstitial and rewarded ads by logging every
 * WaterfallBus callback as "id event" and comparing the log with the expected order. Each test
 * calls start first, which builds a fresh MedTest registry, loads the network config and attaches
 * the logging listener. Fetches and shows are posted to the registry handler and run there. lib
 * then advances only that looper's clock, so timeouts can be hit to the millisecond while other
 * pending work waits for _t.idle.
 */
package by.pellevan.med.plugins;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.MedTest;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.network.WaterfallResponse;
import by.pellevan.med.plugins.applovin.AppLovinPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * A single network entry; start wraps it in a networks array, and a test can append more
     * entries after a comma.
     */
    private static final String APPLOVIN = "{\"networkId\":\"AppLovin\",\"configs\":{\"appId\":\"k\"}}";
    /**
     * Entries look like "late-b error9". toString gives the bracketed, comma-separated form that
     * the assertions compare.
     */
    private final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Both are null until start runs, so every test calls start before anything else.
     */
    private MedTest _t;
    private WaterfallBus _bus;

    @Test
    public void fetchTimesOutAndALateLoadIsReportedOnce() {
        start(APPLOVIN);
        fetch(InterstitialAdapter.fromLineItem(item("late-i", PluginNetwork.AppLovin, AdType.Interstitial), _t.registry, _bus),
                BannerAdapter.fromLineItem(item("late-b", PluginNetwork.AppLovin, AdType.Banner), _t.registry, _bus));
        // The SDK's loads wait on the main looper: only the library's clock runs.
        lib(9999);
        assertEquals("[late-i attempt, late-b attempt]", _events.toString());
        // At 10000 ms the banner's fetch times out with code 9, while the interstitial keeps
        // waiting.
        lib(1);
        assertEquals("[late-i attempt, late-b attempt, late-b error9]", _events.toString());
        // Nothing more happens up to 29999 ms.
        lib(19999);
        assertEquals(3, _events.size());
        // At 30000 ms the interstitial times out too. idle then lets both SDK loads finish, and
        // each is logged as late exactly once instead of ready.
        lib(1);
        _t.idle();
        assertEquals("[late-i attempt, late-b attempt, late-b error9, late-i error9, late-i late, late-b late]", _events.toString());
    }

    @Test
    public void failedInitIsNoFillAndAThrowingFetchIsError100() throws Exception {
        // The Amazon and Vungle entries carry empty configs.
        start(APPLOVIN + ",{\"networkId\":\"Amazon\",\"configs\":{}},{\"networkId\":\"Vungle\",\"configs\":{}}");
        // AppLovin's SDK is gone after its init, so its fetch throws.
        Field sdk = AppLovinPlugin.class.getDeclaredField("_instance");
        sdk.setAccessible(true);
        // The field is static, so the receiver is null. Clearing it leaves the AppLovin plugin
        // with no SDK instance.
        sdk.set(null, null);
        fetch(BannerAdapter.fromLineItem(item("a", PluginNetwork.Amazon, AdType.Banner), _t.registry, _bus),
                RewardedAdapter.fromLineItem(item("v", PluginNetwork.Vungle, AdType.Rewarded), _t.registry, _bus),
                InterstitialAdapter.fromLineItem(item("l", PluginNetwork.AppLovin, AdType.Interstitial), _t.registry, _bus));
        _t.idle();
        // Each adapter logs its attempt and its outcome before the next one starts. Both networks
        // with empty configs give nofill, and the throwing fetch gives error100.
        assertEquals("[a attempt, a nofill, v attempt, v nofill, l attempt, l error100]", _events.toString());
    }

    @Test
    public void showGuardFailsAShowThatNeverStartsAndEndsOneNeverDismissed() {
        start(APPLOVIN);
        InterstitialAdapter never = ready("never");
        InterstitialAdapter stuck = ready("stuck");
        // Drops the attempt and ready events left by ready(), so only show events are checked.
        _events.clear();
        show(never);
        show(stuck);
        // The plugin reports the SDK's display of the stuck ad; the stand-ins' own callbacks wait on
        // the main looper, held until the end.
        stuck.interstitialShowStarted();
        lib(9999);
        assertEquals("[stuck started]", _events.toString());
        lib(1);
        // Ten seconds after a show that never started, the adapter fails it with code 9 and the
        // item is consumed.
        assertEquals("[stuck started, never failed9, never consumed]", _events.toString());
        _t.controller.pause();
        // These 5000 ms pass while the app is paused.
        lib(5000);
        _t.controller.resume();
        lib(2999);
        assertEquals(3, _events.size());
        // The stuck show ends only 3000 ms after resume, at 18000 ms in all. Its dismissal is
        // followed by its consumption.
        lib(1);
        _t.idle();
        assertEquals("[stuck started, never failed9, never consumed, stuck dismissed, stuck consumed]", _events.toString());
    }

    @Test
    public void rewardedGivesOneRewardAShowAndDismissesInTheForeground() {
        start(APPLOVIN);
        RewardedAdapter rewarded = RewardedAdapter.fromLineItem(item("r", PluginNetwork.AppLovin, AdType.Rewarded), _t.registry, _bus);
        fetch(rewarded);
        _t.idle();
        show(rewarded);
        // The ad plays to the end and hides while the app is away; then a second reward comes.
        _t.controller.pause();
        _t.idle();
        // The log keeps a single rewarded entry, so this reward call adds nothing.
        rewarded.rewardedGot();
        _t.idle();
        assertEquals("[r attempt, r ready, r started, r rewarded]", _events.toString());
        // Dismissal and consumption are held while paused and appear only after resume.
        _t.controller.resume();
        _t.idle();
        assertEquals("[r attempt, r ready, r started, r rewarded, r dismissed, r consumed]", _events.toString());
    }

    // -------------------------------------------------------------------------

    private void start(String networks) {
        // Each test gets a new registry. Its init manager is initialized and started before the
        // waterfall config is set.
        _t = new MedTest();
        _t.registry.initManager.init();
        _t.registry.initManager.start();
        _t.registry.config.setWaterfalls(WaterfallResponse.fromJson("{\"networks\":[" + networks + "]}"));
        _bus = new WaterfallBus(_t.registry.handler, _t.registry.serverLog);
        // Bus callbacks are mapped to event names; errors and show failures append their numeric
        // code, such as "error9" or "failed9".
        _bus.addListener(WaterfallBus.PRIORITY_CALLBACK, new WaterfallBus.Listener() {
            public void onItemAttempt(LineItem item) { add(item, "attempt"); }
            public void onItemError(LineItem item, int code, String message) { add(item, "error" + code); }
            public void onItemNoFill(LineItem item) { add(item, "nofill"); }
            public void onItemReady(LineItem item) { add(item, "ready"); }
            public void onItemReadyOutOfOrder(LineItem item) { add(item, "late"); }
            public void onItemConsumed(LineItem item) { add(item, "consumed"); }
            public void onShowStarted(LineItem item) { add(item, "started"); }
            public void onRewarded(LineItem item) { add(item, "rewarded"); }
            public void onDismissed(LineItem item) { add(item, "dismissed"); }
            public void onShowFailed(LineItem item, int code, String message) { add(item, "failed" + code); }
        });
        // Lets the network inits finish before the test fetches.
        _t.idle();
    }

    private void add(LineItem item, String event) {
        _events.add(item.getId() + " " + event);
    }

    private static LineItem item(String id, PluginNetwork network, AdType adType) {
        // Test items differ only in id, network and ad type.
        return new LineItem(id, "w", network, adType, "", null);
    }

    private InterstitialAdapter ready(String id) {
        InterstitialAdapter adapter = InterstitialAdapter.fromLineItem(item(id, PluginNetwork.AppLovin, AdType.Interstitial), _t.registry, _bus);
        // Fetches, then idles so the SDK load completes and the adapter has been reported ready
        // before it is returned.
        fetch(adapter);
        _t.idle();
        return adapter;
    }

    /**
     * Takes Object because banners and fullscreen adapters are both passed; onLib picks the call
     * by runtime type.
     */
    private void fetch(Object... adapters) {
        onLib(false, adapters);
    }

    private void show(FullscreenAdapter adapter) {
        onLib(true, adapter);
    }

    /**
     * Fetches or shows on the library thread, as the waterfall handlers do.
     */
    private void onLib(final boolean show, final Object... adapters) {
        // Posting runs the calls on the registry handler's looper, the same one whose clock lib
        // advances.
        _t.registry.handler.post(new Runnable() {
            @Override
            public void run() {
                for (Object adapter : adapters) {
                    // Banners only fetch; the show flag applies to fullscreen adapters alone.
                    if (adapter instanceof BannerAdapter) {
                        ((BannerAdapter) adapter).fetch();
                    } else if (show) {
                        ((FullscreenAdapter) adapter).show();
                    } else {
                        ((FullscreenAdapter) adapter).fetch();
                    }
                }
            }
        });
        // With zero milliseconds the posted task runs now without moving the clock, so the fetches
        // or shows have started when this returns.
        lib(0);
    }

    private void lib(long millis) {
        // Advances the registry looper's clock by millis and runs every task due by then; other
        // loopers are not advanced.
        shadowOf(_t.registry.handler.getLooper()).idleFor(millis, MILLISECONDS);
    }
}
