/*
 * Checks when InitManager starts each real init plugin as init(), start() and server configs
 * arrive in different orders, and how it tells waiters the outcome. The registry's looper is
 * paused, so posted init work runs only on idle(), and a test can see the Initing state in
 * between. states() prints the five plugins in a fixed order, and config() feeds a networks-only
 * server answer and then idles.
 */
package by.pellevan.med.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import by.pellevan.med.MedTest;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.network.WaterfallResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * InitManager over the real registered init plugins: Facebook and AdMob need nothing, AppLovin and
 * Vungle wait for start() and their config, Amazon for its config.
 */
@RunWith(RobolectricTestRunner.class)
public class InitManagerTest {
    private MedTest _t;
    private InitManager _m;
    private final StringBuilder _told = new StringBuilder();

    @Before
    public void setUp() {
        _t = new MedTest();
        // Without the pause, posted work could run before a check and the Initing state could not
        // be observed.
        shadowOf(_t.registry.handler.getLooper()).pause();
        _m = _t.registry.initManager;
    }

    private String states() {
        String states = "";
        // Every expected string follows this order: AppLovin, Facebook, Vungle, Amazon, AdMob.
        for (PluginNetwork network : new PluginNetwork[] {PluginNetwork.AppLovin, PluginNetwork.Facebook,
                PluginNetwork.Vungle, PluginNetwork.Amazon, PluginNetwork.AdMob}) {
            states += _m.getPluginState(network) + " ";
        }
        return states.trim();
    }

    private void config(String networks) {
        _t.registry.config.setWaterfalls(WaterfallResponse.fromJson("{'networks':[" + networks + "]}"));
        // Idling lets any init that this config makes possible finish before the next assertion.
        _t.idle();
    }

    private InitManager.InitCallable waiter(final String name) {
        return new InitManager.InitCallable() {
            @Override
            public void call(boolean success) {
                // Output looks like "facebooktrue ", so a waiter told twice would show up as a
                // repeat.
                _told.append(name).append(success).append(' ');
            }
        };
    }

    @Test
    public void pluginsInitOnceTheyMay() {
        _m.init();
        // init() marks Facebook and AdMob Initing straight away; their work runs only once the
        // test idles.
        assertEquals("Idle Initing Idle Idle Initing", states());
        _t.idle();
        assertEquals("Idle Initialized Idle Idle Initialized", states());
        // AppLovin's config lacks its appId, so its init fails once it runs.
        config("{'networkId':'AppLovin','configs':{}},{'networkId':'Vungle','configs':{'appId':'v'}}");
        // Vungle now has its appId but still waits for start(), so nothing changes.
        assertEquals("Idle Initialized Idle Idle Initialized", states());
        _m.start();
        _t.idle();
        assertEquals("Error Initialized Initialized Idle Initialized", states());
        config("{'networkId':'Amazon','configs':{'appId':'a'}}");
        // Amazon needs only its config, so it inits without another start().
        assertEquals("Error Initialized Initialized Initialized Initialized", states());
    }

    @Test
    public void appLovinWithItsKeyInTheManifestInitsAtStartBeforeAnyConfig() {
        Bundle metaData = new Bundle();
        metaData.putString("applovin.sdk.key", "k");
        shadowOf(_t.activity.getPackageManager()).getInternalMutablePackageInfo(_t.activity.getPackageName()).applicationInfo.metaData = metaData;
        _m.init();
        _m.start();
        _t.idle();
        // The manifest key is enough for AppLovin at start(); Vungle and Amazon, with no config,
        // stay Idle.
        assertEquals("Initialized Initialized Idle Idle Initialized", states());
    }

    @Test
    public void anExceptionInAppLovinsInitIsAnError() {
        _m.init();
        // An appId that is no string throws as AppLovin's init reads it.
        config("{'networkId':'AppLovin','configs':{'appId':{}}}");
        _m.start();
        _t.idle();
        assertEquals("Error Initialized Idle Idle Initialized", states());
    }

    @Test
    public void waitersAreToldOnce() {
        _m.init();
        InitManager.InitCallable facebook = waiter("facebook");
        InitManager.InitCallable forgotten = waiter("forgotten");
        _m.runWhenInitFinished(PluginNetwork.Facebook, facebook);
        // Registering the same waiter twice still gets it told only once.
        _m.runWhenInitFinished(PluginNetwork.Facebook, facebook);
        _m.runWhenInitFinished(PluginNetwork.Facebook, forgotten);
        _m.forget(PluginNetwork.Facebook, forgotten);
        _m.runWhenInitFinished(PluginNetwork.Amazon, waiter("amazon"));
        _t.idle();
        assertEquals("facebooktrue ", _told.toString());
        // Amazon's empty configs have no appId, so its init fails and its waiter hears false.
        config("{'networkId':'Amazon','configs':{}}");
        // Plugins that have already finished answer at once, before any idle: false for the failed
        // Amazon, true for AdMob.
        _m.runWhenInitFinished(PluginNetwork.Amazon, waiter("late"));
        _m.runWhenInitFinished(PluginNetwork.AdMob, waiter("admob"));
        assertEquals("facebooktrue amazonfalse latefalse admobtrue ", _told.toString());
    }
}
