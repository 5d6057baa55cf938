/*
 * Plays the ad framework's side against the adapter class named in ADAPTER. create builds the
 * adapter by reflection, call invokes its protected methods by name, and idle runs what was posted
 * to the main looper before the test looks at the listener. The first run loads with appId and
 * placementId extras and shows only if onInterstitialLoaded set loaded. A fresh adapter is then
 * loaded with empty extras, and each run ends with onInvalidate.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does MoPub's part for the SayPromo interstitial adapter: creates it from its class name, loads it
 * with server extras, shows it once loaded, and prints every listener call; then loads once without ids.
 */
@RunWith(RobolectricTestRunner.class)
public class RunSayPromoAdapter {
  private static final String ADAPTER = "com.mopub.mobileads.SayPromoInterstitialAdapter";

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Listener listener = new Listener();

    CustomEventInterstitial adapter = create();
    Map<String, String> serverExtras = new HashMap<String, String>();
    serverExtras.put("appId", "renvomex-app");
    serverExtras.put("placementId", "level-end");
    System.out.println("load with " + serverExtras);
    // Arguments follow loadInterstitial's order: context, listener, local extras (empty here),
    // server extras.
    call(adapter, "loadInterstitial", activity, listener, new HashMap<String, Object>(), serverExtras);
    idle();
    // loaded is set on the main looper, so it is read only after idle(); showInterstitial is
    // skipped when loading failed.
    if (listener.loaded) {
      System.out.println("show");
      call(adapter, "showInterstitial");
      idle();
    }
    call(adapter, "onInvalidate");

    adapter = create();
    System.out.println("load without ids");
    call(adapter, "loadInterstitial", activity, listener, new HashMap<String, Object>(), new HashMap<String, String>());
    idle();
    call(adapter, "onInvalidate");
  }

  // MoPub creates the custom event by its class name...
  private static CustomEventInterstitial create() throws Exception {
    // Needs a public no-argument constructor; newInstance wraps any exception that constructor
    // throws in InvocationTargetException.
    return Class.forName(ADAPTER).asSubclass(CustomEventInterstitial.class).getDeclaredConstructor().newInstance();
  }

  // ...and calls its protected methods from its own package; this example reaches them by reflection.
  private static void call(CustomEventInterstitial adapter, String name, Object... args) throws Exception {
    // Searches CustomEventInterstitial, not the adapter, so the adapter's override is reached by
    // dynamic dispatch. Every method of that name is invoked, and a name with no match does
    // nothing.
    for (Method method : CustomEventInterstitial.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        method.invoke(adapter, args);
      }
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static class Listener implements CustomEventInterstitial.CustomEventInterstitialListener {
    boolean loaded;

    @Override
    public void onInterstitialLoaded() {
      loaded = true;
      System.out.println("MoPub <- onInterstitialLoaded");
    }

    @Override
    public void onInterstitialFailed(MoPubErrorCode errorCode) {
      System.out.println("MoPub <- onInterstitialFailed(" + errorCode + ")");
    }

    @Override
    public void onInterstitialShown() {
      System.out.println("MoPub <- onInterstitialShown");
    }

    @Override
    public void onInterstitialClicked() {
      System.out.println("MoPub <- onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed() {
      System.out.println("MoPub <- onInterstitialDismissed");
    }
  }
}
