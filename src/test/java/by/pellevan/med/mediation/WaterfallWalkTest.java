/*
 * Checks where each fetch of waterfall w starts and stops under the suspend and resume strategies,
 * which plugins' items are skipped, and which codes an invalid config fails with. The test is the
 * placement's WaterfallHandler. Its fetch() records each item asked for and emits an error, no
 * fill or expiry for ids in _fail. Any other item gets no answer, stays pending and so ends the
 * walk. walk() returns the fetched ids followed by the failure codes the bus listener heard.
 */
package by.pellevan.med.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.MedTest;
import by.pellevan.med.common.SuspiciousNetworkGuard;
import by.pellevan.med.config.Mode;
import by.pellevan.med.network.WaterfallResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The walk of waterfall "w" through WaterfallPlacement and WaterfallInstance; the test is the
 * handler and decides each item's outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterfallWalkTest implements WaterfallHandler {
    private MedTest _t;
    private WaterfallBus _bus;
    private WaterfallPlacement _placement;
    private final List<String> _fetched = new ArrayList<>();
    private final List<Integer> _failed = new ArrayList<>();
    private final HashSet<String> _fail = new HashSet<>();

    @Before
    public void setUp() {
        Mode.setTestMode();
        _t = new MedTest();
        // Paused so that walks run only during the idle inside walk().
        shadowOf(_t.registry.handler.getLooper()).pause();
        _t.registry.initManager.init(); // Facebook inits at once
        _bus = new WaterfallBus(_t.registry.handler, _t.registry.serverLog);
        _bus.addListener(WaterfallBus.PRIORITY_CALLBACK, new WaterfallBus.Listener() {
            @Override
            public void onWaterfallFailed(String waterfallId, int errorCode, String errorMessage) {
                _failed.add(errorCode);
            }
        });
        // The placement uses this test as its handler and the same bus the listener watches.
        _placement = new WaterfallPlacement("w", this, _bus, new SuspiciousNetworkGuard(_bus), _t.registry);
    }

    /**
     * Items are "id" (Facebook) or "id:Network".
     */
    private static String wf(String suspend, String resume, String from, String items) {
        String lineItems = "";
        for (String item : items.split(" ")) {
            // The suffix supplies the default network: "a" splits into a and Facebook, while
            // "l:AppLovin" becomes l:AppLovin:Facebook and keeps AppLovin as parts[1].
            String[] parts = (item + ":Facebook").split(":");
            lineItems += ",{'lineitemSid':'" + parts[0] + "','networkId':'" + parts[1] + "'}";
        }
        return "{'waterfalls':[{'waterfallSid':'w','adType':'Interstitial','walkStrategy':{'suspend':'" + suspend
                + "','resume':'" + resume + "','fromItemSid':'" + from + "'},'lineItems':[" + lineItems.substring(1) + "]}]}";
    }

    /**
     * Sets the config (unless null), fetches, and gives the items fetched and the failure codes.
     */
    private String walk(String json) {
        if (json != null) {
            _t.registry.config.setWaterfalls(WaterfallResponse.fromJson(json));
        }
        _fetched.clear();
        _failed.clear();
        _placement.fetch();
        _t.idle();
        // Both lists print in brackets, so fetching a and b with no failure gives "[a, b][]".
        return _fetched + "" + _failed;
    }

    @Test
    public void bottomSuspendsAndTheNextFetchStartsAtTheTop() {
        _fail.addAll(Arrays.asList("a", "b", "c"));
        // Every item fails, so the walk reaches the bottom and reports -200.
        assertEquals("[a, b, c][-200]", walk(wf("Bottom", "FromLatestItem", "", "a b c")));
        _fail.clear();
        // Nothing fails now, and the next fetch starts over at the top and waits on a.
        assertEquals("[a][]", walk(null));
    }

    @Test
    public void fullCircleFromTheLatestItem() {
        _fail.add("a");
        // a fails and b gets no answer, so the walk rests on b.
        assertEquals("[a, b][]", walk(wf("FullCircle", "FromLatestItem", "", "a b c")));
        _fail.addAll(Arrays.asList("b", "c"));
        // The walk resumes at b. Counting fetches, b gets no fill, c expires and a, the third,
        // errors, so after the full circle the walk fails with -200.
        assertEquals("[b, c, a][-200]", walk(null));
    }

    @Test
    public void resumeFromTopOrSpecificItem() {
        _fail.add("a");
        // With FromTopItem the next fetch starts at a again, even though the walk had reached b.
        assertEquals("[a, b][]", walk(wf("Bottom", "FromTopItem", "", "a b c")));
        _fail.clear();
        assertEquals("[a][]", walk(null));
        assertEquals("[c][]", walk(wf("Bottom", "FromSpecificItem", "c", "a b c")));
        // An unknown fromItemSid falls back to the top.
        assertEquals("[a][]", walk(wf("Bottom", "FromSpecificItem", "zz", "a b c")));
    }

    @Test
    public void skipsItemsOfIdleAndErrorPlugins() {
        // Amazon's init fails on its empty appId; AppLovin waits for start().
        _t.registry.config.setWaterfalls(WaterfallResponse.fromJson("{'networks':[{'networkId':'Amazon','configs':{}}]}"));
        _t.idle();
        // AppLovin is still Idle and Amazon is in Error; both are skipped, so only Facebook's f is
        // fetched.
        assertEquals("[f][]", walk(wf("Bottom", "FromTopItem", "", "l:AppLovin z:Amazon f")));
        String notInitialized = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SayMed")) {
            if (item.msg.contains("(code -100) LineItem")) {
                // The fifth word of the message is the line item id; only l, skipped as not
                // initialized, logs code -100, while the Error-state z does not.
                notInitialized += item.msg.split(" ")[4];
            }
        }
        assertEquals("l", notInitialized);
    }

    @Test
    public void invalidFreshWaterfallFailsOnlyWithoutAnInstance() {
        String valid = wf("Bottom", "FromTopItem", "", "a");
        // There is no config for w yet, so the walk fails with -201.
        assertEquals("[][-201]", walk(null));
        // Removing the only item leaves an empty list, giving -202.
        assertEquals("[][-202]", walk(valid.replace("{'lineitemSid':'a','networkId':'Facebook'}", "")));
        // A Banner waterfall under an Interstitial handler gives -203.
        assertEquals("[][-203]", walk(valid.replace("Interstitial", "Banner")));
        assertEquals("[a][]", walk(valid));
        // Once a valid instance exists, the bad Banner config brings no failure and the walk still
        // fetches a.
        assertEquals("[a][]", walk(valid.replace("Interstitial", "Banner")));
    }

    // -------------------------------------------------------------------------
    // WaterfallHandler: items in _fail give error, no fill and expiry in turn
    // -------------------------------------------------------------------------

    @Override
    public void fetch(LineItem lineItem) {
        _fetched.add(lineItem.getId());
        if (!_fail.contains(lineItem.getId())) {
            // Items not in _fail get no answer and stay pending, so the walk stops on them.
            return;
        }
        // The outcome follows the running count: the 1st, 4th and later such fetches get no fill,
        // the 2nd expiry and the 3rd an error, so one walk can meet all three.
        switch (_fetched.size() % 3) {
            case 0:
                _bus.emitItemError(lineItem, -1, "error");
                break;
            case 1:
                _bus.emitItemNoFill(lineItem);
                break;
            default:
                _bus.emitItemExpired(lineItem);
        }
    }

    @Override
    public AdType getAdType() {
        return AdType.Interstitial;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean canShowAd() {
        return false;
    }

    @Override
    public void show() {
    }

    @Override
    public boolean isCurrentLineItem(LineItem lineItem) {
        return false;
    }
}
