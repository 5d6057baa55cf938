/*
 * Runs the mediation library under Robolectric against a local MediationServer loaded from
 * waterfalls.json, printing listener calls and finally the server's records. The fields _server
 * and _mediation are shared by the helpers. show drives a fullscreen placement through load, show
 * and refresh. waitFor, the only way the test lets time pass, moves the main looper's clock and
 * drains both the main looper and the library's looper until a condition holds. Listeners are
 * added before start(), and the server is stopped in a finally block, including when a wait times
 * out.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import by.pellevan.med.BannerListener;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.LineItem;
import by.pellevan.med.Mediation;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.RewardedListener;
import by.pellevan.med.common.FullscreenPlacement;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.gson.JsonObject;
import com.vungle.warren.Vungle;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mediationserver.MediationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the mediation library as an app does, against the mediation server stand-in on 127.0.0.1
 * with the waterfalls and network configs of waterfalls.json beside this class, and prints each
 * listener call as it happens: the interstitial and the rewarded ad are loaded, shown and
 * refreshed, the banner is shown at the bottom and hidden; then what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunMediation {
    /**
     * Created in run() and stopped in its finally block; the helpers read its recorded requests.
     */
    private MediationServer _server;
    private Mediation _mediation;

    @Test
    public void run() throws Exception {
        // getResource is relative to this class's package, and turning its URI into a File works
        // only while the resource sits in a directory, not inside a jar.
        _server = MediationServer.fromFile(0, new File(RunMediation.class.getResource("waterfalls.json").toURI()).getPath());
        try {
            run(Robolectric.buildActivity(Activity.class).setup().get());
        } finally {
            _server.stop();
        }
    }

    private void run(Activity activity) throws Exception {
        _mediation = new Mediation(activity, "renvomex-demo", _server.getBaseUrl());
        Printer banner = new Printer("banner");
        _mediation.getInterstitial().addListener(new Printer("interstitial"));
        _mediation.getRewarded().addListener(new Printer("rewarded"));
        _mediation.getBanner().addListener(banner);
        _mediation.start();
        _mediation.setConsent(true, true);
        System.out.println("new Mediation(activity, \"renvomex-demo\", \"" + _server.getBaseUrl() + "\"), start(), setConsent(true, true)");

        // Plugin states and consent are read after the interstitial round, once its waits have run
        // the library's work, not straight after start().
        show("interstitial", _mediation.getInterstitial());
        String states = "init plugins:";
        for (PluginNetwork network : new PluginNetwork[] {PluginNetwork.AppLovin, PluginNetwork.Facebook, PluginNetwork.Vungle, PluginNetwork.Amazon, PluginNetwork.AdMob}) {
            states += " " + network + " " + _mediation.getRegistry().initManager.getPluginState(network);
        }
        // Reads consent back from each SDK and from the library's privacy state, to set beside
        // setConsent(true, true) above.
        System.out.println(states + "\nconsent as the plugins took it: AppLovin " + AppLovinPrivacySettings.hasUserConsent(activity)
                + ", Vungle " + Vungle.getConsentStatus() + ", AdMob personalised ads " + _mediation.getRegistry().pluginDeps.privacy.canCollectPersonalInfo());
        show("rewarded", _mediation.getRewarded());

        // Waits until the banner has an ad, so show() is called with one ready.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _mediation.getBanner().canShowAd();
            }
        });
        System.out.println("banner: show(BottomCenter)");
        _mediation.getBanner().show(BannerPosition.BottomCenter);
        // The banner Printer doubles as the condition and holds once onShown has arrived.
        waitFor(banner);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Takes the last child of the content frame as the banner's layout, which assumes the
        // banner's layout was added after the activity's own views.
        View layout = content.getChildAt(content.getChildCount() - 1);
        // Masks out the horizontal bits: for example, BOTTOM | CENTER_HORIZONTAL is 0x51, and 0x51
        // & 0x70 = 0x50 = BOTTOM. The cast throws unless the params are FrameLayout.LayoutParams.
        boolean bottom = (((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
        System.out.println("banner: " + _mediation.getBanner().getBannerSize() + " px, over the activity's content at the "
                + (bottom ? "bottom" : "top") + ", visible " + (layout.getVisibility() == View.VISIBLE));
        _mediation.getBanner().hide();
        // Idles both loopers before reading visibility, in case hide() posts its change.
        idle();
        System.out.println("banner: hide() -> visible " + (layout.getVisibility() == View.VISIBLE));

        System.out.println("\nthe server received:");
        for (JsonObject request : _server.getWaterfallRequests()) {
            System.out.println("  waterfall request " + request.get("waterfalls"));
        }
        for (JsonObject hello : _server.getHellos()) {
            System.out.println("  RTB hello with the merged tokens " + hello.get("rtb"));
        }
        for (JsonObject report : _server.getReports()) {
            // Only the first entry of each report is printed; an empty reports array throws
            // IndexOutOfBoundsException here.
            JsonObject entry = report.getAsJsonArray("reports").get(0).getAsJsonObject();
            System.out.println("  log report " + entry.get("level").getAsString() + ": " + entry.get("message").getAsString());
        }
    }

    /**
     * Waits for the placement's ad, shows it on the library's thread (as show must be called),
     * waits for the refresh that the server then receives, and for the next ad.
     */
    private void show(String name, final FullscreenPlacement<?> placement) throws Exception {
        // Used twice: once before show(), and again after the refresh for the next ad.
        Callable<Boolean> ready = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return placement.canShowAd();
            }
        };
        waitFor(ready);
        // Snapshot of the request count; the refresh is the first request past this index, so with
        // 1 request before show, it is get(1).
        final int requests = _server.getWaterfallRequests().size();
        System.out.println(name + ": show()");
        // show() is posted to the library's handler so it runs on that looper, which idle() then
        // drains.
        _mediation.getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                placement.show();
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _server.getWaterfallRequests().size() > requests;
            }
        });
        System.out.println(name + ": the server received the refresh " + _server.getWaterfallRequests().get(requests).get("waterfalls"));
        waitFor(ready);
    }

    /**
     * Lets the main and library loopers run, the clock moving on by 100 ms a round, until the
     * condition holds.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds, each moving the main clock 100 ms, which is 20 s of looper time in
        // all. The 10 ms real sleep lets work on real threads progress.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            idle();
            Thread.sleep(10);
        }
        // Checked again so that a condition which comes true in the last round does not count as a
        // timeout.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    private void idle() {
        for (int i = 0; i < 5; i++) {
            // Five alternating rounds also run work that one looper posts to the other, up to that
            // many hand-offs; longer chains go on in the next waitFor round.
            shadowOf(_mediation.getRegistry().handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Prints each call of a placement's listener (they come on the library's thread); as a
     * condition, holds once an ad was shown.
     */
    private static final class Printer implements RewardedListener, BannerListener, Callable<Boolean> {
        private final String _name;
        /**
         * volatile because it is set on the library's thread and read by waitFor on the test
         * thread.
         */
        private volatile boolean _shown = false;

        Printer(String name) {
            _name = name;
        }

        private void print(String call, LineItem item) {
            // A nil line item prints as such, and an RTB item also shows its bid token.
            System.out.println(_name + ": " + call + " " + (LineItem.isNil(item) ? "(no line item)" : item.getId() + " (" + item.getNetwork()
                    + " " + item.getPlacementId() + (item.isRtbLineItem() ? ", RTB, from the bid " + item.getRtbToken() : "") + ")"));
        }

        /**
         * As a Callable, answers whether onShown has come, for waitFor(banner).
         */
        @Override public Boolean call() { return _shown; }
        @Override public void onLoaded(LineItem lineItem) { print("onLoaded", lineItem); }
        @Override public void onExpired(LineItem lineItem) { print("onExpired", lineItem); }
        @Override public void onShown(LineItem lineItem) { _shown = true; print("onShown", lineItem); }
        @Override public void onRewarded(LineItem lineItem) { print("onRewarded", lineItem); }
        @Override public void onDismissed(LineItem lineItem) { print("onDismissed", lineItem); }
        @Override public void onShowFailed(LineItem lineItem, String reason) { print("onShowFailed (" + reason + ")", lineItem); }
    }
}
