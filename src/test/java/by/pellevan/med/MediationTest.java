/*
 * Drives the whole library through Mediation as an app would, against a local MediationServer that
 * each test builds from a compact waterfall string. A test serves a config, starts Mediation in
 * begin(), then pumps the loopers until a text turns up in what count() searches. That is the
 * Calls log, the placement ids FbAd saw, and the requests, hellos and reports the server received.
 * Placement calls go through call(), which posts them on the library's handler.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import by.pellevan.med.common.FullscreenPlacement;
import by.pellevan.med.common.InitManager.PluginState;
import by.pellevan.med.config.Mode;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdError;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import mediationserver.MediationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The library through its start, as an app uses it, against the server stand-in on 127.0.0.1.
 * Facebook's interstitial stand-in is shadowed to keep the placement ids it is made with, and to
 * answer as the SDK can: no fill for a "nofill" placement, a load 30.5 s late for a "late" one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediationTest.FbAd.class, instrumentedPackages = "com.facebook.ads")
public class MediationTest {
    /**
     * JUnit makes a new instance per test, so each test gets reset plugin lists and a fresh
     * activity; the Mediation the tests use comes later, from begin().
     */
    private final MedTest t = new MedTest();
    private final Calls calls = new Calls();
    private MediationServer server;
    private Mediation m;

    @After
    public void tearDown() {
        // Mode is process-wide, so it is set again with no networks; otherwise the Facebook-only
        // mode of one test would reach later ones.
        Mode.setTestMode();
        FbAd.ids.clear();
        server.stop();
    }

    /**
     * The server's waterfalls, each "Type[id:Network:placement,...]" opening one named after its
     * type (the caller closes it), and configs for AppLovin, Vungle and Amazon.
     */
    private void serve(String waterfalls) throws Exception {
        // For "Interstitial[w:AppLovin:p]}" the first pattern yields
        // {'waterfallSid':'Interstitial','adType':'Interstitial','lineItems':[w:AppLovin:p]} once
        // the caller's brace is counted. The second pattern turns w:AppLovin:p into
        // {'lineitemSid':'w','networkId':'AppLovin','placementId':'p'}. The fixed keys are never
        // matched, because a quote or colon sits where a word character is needed. The lazy match
        // stops at the first ']', so items must not contain one. Quotes become double quotes last.
        server = MediationServer.fromJson(0, ("{'waterfalls':[" + waterfalls + "],'networks':[{'networkId':'AppLovin','configs':{'appId':'k'}},"
                + "{'networkId':'Vungle','configs':{'appId':'k'}},{'networkId':'Amazon','configs':{'appId':'k'}}]}")
                .replaceAll("(\\w+)\\[(.*?)]", "{'waterfallSid':'$1','adType':'$1','lineItems':[$2]")
                .replaceAll("(\\w+):(\\w+):(\\w+)", "{'lineitemSid':'$1','networkId':'$2','placementId':'$3'}")
                .replace('\'', '"'));
    }

    private void begin() {
        m = t.mediation(server.getBaseUrl());
        m.getInterstitial().addListener(calls);
        m.getRewarded().addListener(calls);
        m.getBanner().addListener(calls);
    }

    private void start(String waterfalls) throws Exception {
        serve(waterfalls);
        begin();
    }

    /**
     * How often the text (' for ") stands in what the listeners heard, the placement ids Facebook's
     * ads were made with and what the server received.
     */
    private int count(String text) {
        String all = calls.log + " " + FbAd.ids + server.getWaterfallRequests() + server.getHellos() + server.getReports();
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // matches even at the end: "x;y;x" split on "x" gives "", ";y;", "" and a count of 2.
        // Pattern.quote makes the text literal.
        return all.split(Pattern.quote(text.replace('\'', '"')), -1).length - 1;
    }

    private void await(final String text, final int times) {
        t.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(text) >= times;
            }
        });
    }

    private void assertState(PluginState state, PluginNetwork... networks) {
        for (PluginNetwork network : networks) {
            assertEquals(network.toString(), state, m.getRegistry().initManager.getPluginState(network));
        }
    }

    /**
     * Shows, or stops and resumes fetching, on the library's thread, as the app must.
     */
    private void call(final FullscreenPlacement<?> placement, final boolean show) {
        // The calls run in posting order when the library's looper is next pumped.
        m.getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    placement.show();
                } else {
                    placement.stopFetching();
                    placement.fetch();
                }
            }
        });
    }

    @Test
    public void initPluginsRunAtOnceAfterTheConfigAndAfterStartThenHearTheConsent() throws Exception {
        serve("");
        // The server answers only once the lock is given back.
        synchronized (server) {
            begin();
            // While the lock is held no config can arrive, so only Facebook and AdMob, which need
            // nothing, are initialized.
            t.idle();
            assertState(PluginState.Initialized, PluginNetwork.Facebook, PluginNetwork.AdMob);
            assertState(PluginState.Idle, PluginNetwork.Amazon, PluginNetwork.AppLovin, PluginNetwork.Vungle);
        }
        // Once the lock is released the config arrives and Amazon, which needs only that, inits;
        // AppLovin and Vungle still wait for start().
        t.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return m.getRegistry().initManager.getPluginState(PluginNetwork.Amazon) == PluginState.Initialized;
            }
        });
        assertState(PluginState.Idle, PluginNetwork.AppLovin, PluginNetwork.Vungle);
        m.start();
        t.idle();
        assertState(PluginState.Initialized, PluginNetwork.AppLovin, PluginNetwork.Vungle);

        // False comes before true, so each value must come from the call and cannot be left over
        // from a default.
        for (boolean consent : new boolean[] {false, true}) {
            m.setConsent(true, consent);
            t.idle();
            assertEquals(consent, AppLovinPrivacySettings.hasUserConsent(t.activity));
            assertEquals(consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus());
            // What AdMobPlugin.setupRequest reads for each request
            assertEquals(consent, m.getRegistry().pluginDeps.privacy.canCollectPersonalInfo());
        }
    }

    @Test
    public void configComesFromTheServerAndAFailedWaterfallIsAskedForAgainAfterGrowingDelays() throws Exception {
        // AppLovin waits for start(), which never comes: each walk skips w (reported) and fails.
        start("Interstitial[w:AppLovin:p]}");
        String skip = "Plugin AppLovin for lineitem w is not initialized";
        String failed = "'status':'failed'";
        // On the test clock the first failed report comes only 1000 ms after the skip. The second
        // comes 3000 ms after the first (1000 + 1900 + 100), with a new walk and skip in between,
        // so the retry delay grows.
        await(skip, 1);
        assertEquals(1, count("'waterfalls':[]"));
        t.idleFor(900);
        assertEquals(0, count(failed));
        t.idleFor(100);
        await(failed, 1);
        t.idleFor(1000);
        await(skip, 2);
        t.idleFor(1900);
        assertEquals(1, count(failed));
        t.idleFor(100);
        await(failed, 2);
    }

    @Test
    public void fullscreenAdsShowAndAreRefreshedAfterwards() throws Exception {
        start("Interstitial[i:AppLovin:p]},Rewarded[r:AdMob:p]}");
        m.start();
        // Nothing has loaded yet, so this show fails with an empty line item id, and "failed ;"
        // opens the log.
        call(m.getInterstitial(), true);
        await("loaded i;", 1);
        await("loaded r;", 1);
        assertEquals(0, calls.log.indexOf("failed ;"));
        call(m.getInterstitial(), true);
        await("shown i;dismissed i;", 1);
        // After a dismissal the server is told to refresh the line item just shown.
        await("'status':'refresh','lineitemSid':'i'", 1);
        // Shown again straight after the dismissal, before anything new has loaded, so the show
        // fails.
        call(m.getInterstitial(), true);
        await("dismissed i;failed ;", 1);
        call(m.getRewarded(), true);
        await("shown r;rewarded r;dismissed r;", 1);
        await("'status':'refresh','lineitemSid':'r'", 1);
    }

    @Test
    public void bannerShowsAtTheBottomOverTheActivityAndHides() throws Exception {
        start("Banner[b:Amazon:p]}");
        await("loaded b;", 1);
        m.getBanner().show(BannerPosition.BottomCenter);
        await("shown b;", 1);
        ViewGroup content = (ViewGroup) t.activity.findViewById(android.R.id.content);
        View layout = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals("320x50", m.getBanner().getBannerSize().toString());
        m.getBanner().hide();
        t.idle();
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void rtbTokenReachesTheServerAndItsBidLoadsAfterFetchingIsStoppedAndResumed() throws Exception {
        start("Interstitial[a:Facebook:p],'rtbAuction':{'rtbOrder':0,'lineitemSid':'rtb','networkId':'Facebook','placementId':'p'}}");
        await("loaded a;", 1);
        t.idleFor(10);
        // Facebook's bidder token for this activity must reach the server under rtb.Facebook.
        String token = BidderTokenProvider.getBidderToken(t.activity);
        await("'rtb':{'Facebook':'" + token + "'}", 1);
        // Stopping and then fetching starts a new fetch, which is reported with status initial;
        // the bid loads from that fetch.
        call(m.getInterstitial(), false);
        await("'status':'initial'", 1);
        t.idleFor(1000);
        await("loaded rtb;", 1);
        // The bid's token is the server's "bid-1:" followed by the token it received, so the
        // loaded bid came from this app's token.
        assertEquals("bid-1:" + token, calls.last.getRtbToken());
    }

    @Test
    public void testModeSkipsOtherNetworksAndPrefixesFacebookPlacementsAndNoFillMovesOn() throws Exception {
        Mode.setTestMode(PluginNetwork.Facebook);
        start("Interstitial[n:Facebook:nofill,a:AppLovin:p,f:Facebook:p]}");
        m.start();
        await("loaded f;", 1);
        // Only f makes a listener call: the skipped AppLovin item and the nofill error produce
        // none.
        assertEquals("loaded f;", calls.log.toString());
        // In test mode each Facebook placement gets the IMG_16_9_APP_INSTALL# prefix, and they are
        // made in waterfall order.
        assertEquals(Arrays.asList("IMG_16_9_APP_INSTALL#nofill", "IMG_16_9_APP_INSTALL#p"), FbAd.ids);
    }

    @Test
    public void loadAfterTheFetchTimeOutIsReportedOutOfOrder() throws Exception {
        start("Interstitial[l:Facebook:late]}");
        await("late", 1);
        // The clock moves past FbAd's 30500 ms delay, so the load lands after the walk has moved
        // on.
        t.idleFor(30500);
        await("onItemReadyOutOfOrder(LineItem{l ", 1);
        assertEquals(1, count("Plugin Facebook wasn"));
    }

    /**
     * Writes down each listener call as "call lineItemId;".
     */
    private static final class Calls implements RewardedListener, BannerListener {
        /**
         * StringBuffer and volatile, so the await condition sees writes from whichever looper
         * thread runs the listeners.
         */
        final StringBuffer log = new StringBuffer();
        volatile LineItem last;

        private void add(String call, LineItem lineItem) {
            log.append(call).append(' ').append(lineItem.getId()).append(';');
        }

        @Override public void onLoaded(LineItem lineItem) { last = lineItem; add("loaded", lineItem); }
        @Override public void onExpired(LineItem lineItem) { add("expired", lineItem); }
        @Override public void onShown(LineItem lineItem) { add("shown", lineItem); }
        @Override public void onRewarded(LineItem lineItem) { add("rewarded", lineItem); }
        @Override public void onDismissed(LineItem lineItem) { add("dismissed", lineItem); }
        @Override public void onShowFailed(LineItem lineItem, String reason) { add("failed", lineItem); }
    }

    @Implements(InterstitialAd.class)
    public static class FbAd {
        static final ArrayList<String> ids = new ArrayList<>();
        @RealObject
        private InterstitialAd ad;
        private String id;

        @Implementation
        protected void __constructor__(Context context, String placementId) {
            // Each instance keeps its own id for loadAd, while the static list records every id in
            // creation order.
            ids.add(id = placementId);
        }

        @Implementation
        protected void loadAd(final InterstitialAd.InterstitialAdLoadConfig config) {
            // The listener lives in the config's private field, and the shadow needs it for the
            // no-fill answer.
            final InterstitialAdExtendedListener listener = ReflectionHelpers.getField(config, "_listener");
            // The answer is posted on the main looper, so it comes only when the test idles or
            // moves the clock: at once for most placements, after 30500 ms for a late one.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (id.endsWith("nofill")) {
                        // 1001 is Facebook's no-fill error code.
                        listener.onError(ad, new AdError(1001, "No fill"));
                    } else {
                        // A plain call would route back into this shadow; the reflector reaches
                        // the real loadAd instead.
                        reflector(Load.class, ad).loadAd(config);
                    }
                }
            }, id.endsWith("late") ? 30500 : 0);
        }
    }

    @ForType(InterstitialAd.class)
    interface Load {
        @Direct
        void loadAd(InterstitialAd.InterstitialAdLoadConfig config);
    }
}
