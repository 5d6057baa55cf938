/*
 * Covers the MoPub custom-event adapter for SayPromo interstitials. MoPub listener calls are
 * recorded in mopub, and SDK callbacks are fed to the adapter directly. load passes appId and
 * placementId as server extras and runs the main looper. The tests check that a load is reported
 * once, that missing ids fail, that a show before loading is ignored, that events for other
 * placements are dropped, and that nothing reaches MoPub after onInvalidate. Each test uses its
 * own placement id.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.saypromo.SPAdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SayPromoInterstitialAdapterTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final List<String> mopub = new ArrayList<String>();
  private final SayPromoInterstitialAdapter adapter = new SayPromoInterstitialAdapter();

  @Test
  public void loadsWithIdsOnceAndFailsWithout() {
    load("p1");
    // The load already reported loaded during idle, so the SDK's ready callback adds no second
    // entry.
    adapter.onSayPromoAdsReady("p1");
    assertEquals("[loaded]", mopub.toString());

    mopub.clear();
    // With empty extras there is no appId or placementId, and the load fails at once with
    // NETWORK_NO_FILL without idling.
    new SayPromoInterstitialAdapter().loadInterstitial(activity, listener(), new HashMap<String, Object>(),
        new HashMap<String, String>());
    assertEquals("[failed NETWORK_NO_FILL]", mopub.toString());
  }

  @Test
  public void showsWhenReadyUntilDismissed() {
    // Showing before any load records nothing.
    adapter.showInterstitial();
    load("p2");
    adapter.showInterstitial();
    // The dismissal only arrives once the main looper runs.
    idle();
    assertEquals("[loaded, shown, dismissed]", mopub.toString());
  }

  @Test
  public void sdkEventsReachMoPub() {
    load("p3");
    mopub.clear();
    adapter.onSayPromoAdsClick("p3");
    // A finish in the ERROR state and a SHOW_ERROR both reach MoPub as a NETWORK_NO_FILL failure.
    adapter.onSayPromoAdsFinish("p3", SPAdManager.FinishState.ERROR);
    adapter.onSayPromoAdsError(SPAdManager.SayPromoAdsError.SHOW_ERROR, "p3");
    assertEquals("[clicked, failed NETWORK_NO_FILL, failed NETWORK_NO_FILL]", mopub.toString());
  }

  @Test
  public void noFillFailsOnlyItsOwnPlacement() {
    load("p4");
    mopub.clear();
    // A placement state change for another placement is ignored.
    adapter.onSayPromoAdsPlacementStateChanged("other", null, SPAdManager.PlacementState.NO_FILL);
    adapter.onSayPromoAdsPlacementStateChanged("p4", null, SPAdManager.PlacementState.NO_FILL);
    assertEquals("[failed NETWORK_NO_FILL]", mopub.toString());
  }

  @Test
  public void nothingReachesMoPubAfterInvalidate() {
    Map<String, String> ids = new HashMap<String, String>();
    ids.put("appId", "app");
    ids.put("placementId", "p5");
    adapter.loadInterstitial(activity, listener(), new HashMap<String, Object>(), ids);
    adapter.onInvalidate();
    // Even the load's own loaded event, which would come on idle, is not recorded after
    // invalidation.
    idle();
    adapter.onSayPromoAdsStart("p5");
    adapter.onSayPromoAdsError(SPAdManager.SayPromoAdsError.SHOW_ERROR, "p5");
    assertEquals("[]", mopub.toString());
  }

  private void load(String placementId) {
    Map<String, String> ids = new HashMap<String, String>();
    ids.put("appId", "app");
    ids.put("placementId", placementId);
    adapter.loadInterstitial(activity, listener(), new HashMap<String, Object>(), ids);
    idle();
  }

  private static void idle() {
    // Runs every main-looper task due now, without advancing the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private CustomEventInterstitial.CustomEventInterstitialListener listener() {
    // A new listener on each call, but all of them write to the same mopub list.
    return new CustomEventInterstitial.CustomEventInterstitialListener() {
      @Override
      public void onInterstitialLoaded() {
        mopub.add("loaded");
      }

      @Override
      public void onInterstitialFailed(MoPubErrorCode errorCode) {
        mopub.add("failed " + errorCode);
      }

      @Override
      public void onInterstitialShown() {
        mopub.add("shown");
      }

      @Override
      public void onInterstitialClicked() {
        mopub.add("clicked");
      }

      @Override
      public void onInterstitialDismissed() {
        mopub.add("dismissed");
      }
    };
  }
}
