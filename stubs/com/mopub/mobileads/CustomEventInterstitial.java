// Stand-in for MoPub's CustomEventInterstitial (the MoPub SDK, the adapter's host, which Maven can't build
// from its Android archives): the custom event that MoPub creates by class name, loads, shows and
// invalidates, and the listener through which the custom event answers.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventInterstitial {
  public interface CustomEventInterstitialListener {
    void onInterstitialLoaded();
    void onInterstitialFailed(MoPubErrorCode errorCode);
    void onInterstitialShown();
    void onInterstitialClicked();
    void onInterstitialDismissed();
  }

  protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener listener,
      Map<String, Object> localExtras, Map<String, String> serverExtras);

  protected abstract void showInterstitial();

  protected abstract void onInvalidate();
}
