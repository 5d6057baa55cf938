// Stand-in for the SayPromo ads SDK's SPAdManager (the maker's own SDK, never fetched; ad services are not
// rebuilt). It holds only the calls the MoPub adapter makes: a request for an app id and a placement
// loads it and calls ready on the main looper; a show of the loaded placement starts and finishes it;
// clearing the delegate drops the listener, so later events reach no one.
package com.saypromo;

import android.app.Activity;
import android.os.Handler;

import com.saypromo.listeners.ISayPromoAdsExtendedListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SPAdManager {
  public enum FinishState { COMPLETED, ERROR }

  public enum PlacementState { NO_FILL }

  public enum SayPromoAdsError { SHOW_ERROR }

  private static final Set<String> sReadyPlacements = new HashSet<String>();
  private static ISayPromoAdsExtendedListener sListener;
  private static String sPlacementId;
  private static int sLogLevel;

  public static void SetLogLevel(int level) {
    sLogLevel = level;
  }

  public static String GetPlacementIdForServerExtras(Map<String, String> serverExtras, String fallback) {
    return extra(serverExtras, "placementId", fallback);
  }

  public static String GetAppIdForServerExtras(Map<String, String> serverExtras, String fallback) {
    return extra(serverExtras, "appId", fallback);
  }

  public static void requestInterstitialWithCustomEventInfo(Activity activity, String appId, final String placementId,
      ISayPromoAdsExtendedListener listener) {
    sListener = listener;
    sPlacementId = placementId;
    log("request: app " + appId + ", placement " + placementId);
    new Handler(activity.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        sReadyPlacements.add(placementId);
        if (sListener != null) {
          sListener.onSayPromoAdsReady(placementId);
        }
      }
    });
  }

  public static boolean isInterstitialReady(String placementId) {
    return sReadyPlacements.contains(placementId);
  }

  public static void showInterstitialWithCustomEventInfo(Activity activity) {
    final String placementId = sPlacementId;
    final boolean loaded = sReadyPlacements.remove(placementId);
    log("show: placement " + placementId);
    Handler handler = new Handler(activity.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (sListener == null) {
          return;
        }
        if (loaded) {
          sListener.onSayPromoAdsStart(placementId);
        } else {
          sListener.onSayPromoAdsError(SayPromoAdsError.SHOW_ERROR, placementId);
        }
      }
    });
    if (loaded) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (sListener != null) {
            sListener.onSayPromoAdsFinish(placementId, FinishState.COMPLETED);
          }
        }
      });
    }
  }

  public static void clearInterstitialDelegate() {
    sListener = null;
  }

  private static String extra(Map<String, String> serverExtras, String key, String fallback) {
    String value = serverExtras == null ? null : serverExtras.get(key);
    return value == null || value.isEmpty() ? fallback : value;
  }

  private static void log(String message) {
    System.out.println("SayPromo (log level " + sLogLevel + ") " + message);
  }
}
