/*
 * Connects MoPub's custom-event interstitial flow to the SayPromo SDK. loadInterstitial takes the
 * app and placement ids from the server extras, keeps the MoPub listener and context, and asks
 * SPAdManager for an ad with this object as the SDK listener. The SDK's callbacks then pass
 * readiness, display, clicks, completion and failures on to the stored MoPub listener.
 * showInterstitial relies on the context and placement id that loadInterstitial set. onInvalidate
 * nulls the listener, so every forwarding callback first checks it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.logging.MoPubLog;
import com.saypromo.SPAdManager;
import com.saypromo.listeners.ISayPromoAdsExtendedListener;

import java.util.Map;

public class SayPromoInterstitialAdapter
  extends CustomEventInterstitial
  implements ISayPromoAdsExtendedListener
{
  private static final String ADAPTER_NAME;
  private Context mContext;
  private CustomEventInterstitial.CustomEventInterstitialListener mCustomEventInterstitialListener;
  /**
   * The placement and app defaults act as markers: if either survives the server-extras lookup,
   * the load is failed at once.
   */
  private String mPlacementId = "placeId";
  private String mAppId = "appId";
  /**
   * Set for each load request and cleared on the first ready callback or an immediate failure, so
   * onInterstitialLoaded is reported at most once per request.
   */
  private boolean loadRequested = false;
  
  static
  {
    ADAPTER_NAME = "SayPromoInterstitialAdapter";
  }
  
  /**
   * Chooses between two SDK log levels, depending on whether MoPub logging is at DEBUG.
   */
  public void UpdateLogLevel()
  {
    if (MoPubLog.getLogLevel() == MoPubLog.LogLevel.DEBUG) {
      SPAdManager.SetLogLevel(8);
    } else {
      SPAdManager.SetLogLevel(4);
    }
  }
  
  @Override
  protected void loadInterstitial(Context context, CustomEventInterstitial.CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras)
  {
    UpdateLogLevel();
    this.mPlacementId = SPAdManager.GetPlacementIdForServerExtras(serverExtras, this.mPlacementId);
    this.mAppId = SPAdManager.GetAppIdForServerExtras(serverExtras, this.mAppId);
    this.mCustomEventInterstitialListener = listener;
    this.mContext = context;
    this.loadRequested = true;
    
    // The defaults are left unchanged when the server extras carry no ids
    if ((!this.mPlacementId.equals("placeId")) && (!this.mAppId.equals("appId"))) {
      // The context must be an Activity; any other Context makes this cast throw
      // ClassCastException.
      SPAdManager.requestInterstitialWithCustomEventInfo((Activity)this.mContext, this.mAppId, this.mPlacementId, this);
    } else {
      MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, new Object[] {ADAPTER_NAME, MoPubErrorCode.NETWORK_NO_FILL.getIntCode(), MoPubErrorCode.NETWORK_NO_FILL });
      // Cleared before the failure is reported, so a later ready callback is not taken as a load
      // success.
      this.loadRequested = false;
      this.mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }
  }
  
  @Override
  protected void showInterstitial()
  {
    MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, new Object[] {ADAPTER_NAME });
    
    // A null context means loadInterstitial never ran; the placement id must also be ready in the
    // SDK.
    if ((SPAdManager.isInterstitialReady(this.mPlacementId)) && (this.mContext != null)) {
      SPAdManager.showInterstitialWithCustomEventInfo((Activity)this.mContext);
    } else {
      MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, new Object[] {ADAPTER_NAME, MoPubErrorCode.NETWORK_NO_FILL.getIntCode(), MoPubErrorCode.NETWORK_NO_FILL });
      MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, new Object[] {ADAPTER_NAME, "Attempted to show SayPromo interstitial video before it was available."});
    }
  }
  

  @Override
  protected void onInvalidate()
  {
    SPAdManager.clearInterstitialDelegate();
    this.mCustomEventInterstitialListener = null;
  }
  
  @Override
  public void onSayPromoAdsReady(String placementId) {
    // Example: a load request followed by two ready callbacks reports loaded only on the first,
    // because the flag is reset here.
    if (this.loadRequested && this.mCustomEventInterstitialListener != null) {
      this.mCustomEventInterstitialListener.onInterstitialLoaded();
      this.loadRequested = false;
      MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, new Object[] {ADAPTER_NAME });
    }
  }
  
  @Override
  public void onSayPromoAdsStart(String placementId) {
    if (this.mCustomEventInterstitialListener != null) {
      this.mCustomEventInterstitialListener.onInterstitialShown();
    }
    MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_SUCCESS, new Object[] {ADAPTER_NAME });
  }
  
  @Override
  public void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState state) {
    if (this.mCustomEventInterstitialListener != null) {
      // Only the ERROR finish state counts as a failure; every other state is reported as a
      // dismissal.
      if (state == SPAdManager.FinishState.ERROR) {
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, new Object[] {ADAPTER_NAME, "SayPromo interstitial video encountered a playback error for placement " + placementId });
        this.mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, new Object[] {ADAPTER_NAME, MoPubErrorCode.NETWORK_NO_FILL.getIntCode(), MoPubErrorCode.NETWORK_NO_FILL });
      } else {
        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, new Object[] {ADAPTER_NAME, "SayPromo interstitial video completed for placement " + placementId });
        this.mCustomEventInterstitialListener.onInterstitialDismissed();
      }
    }
    // The SDK delegate is cleared after every finish, even when the listener is already null.
    SPAdManager.clearInterstitialDelegate();
  }
  
  @Override
  public void onSayPromoAdsClick(String placementId) {
    if (this.mCustomEventInterstitialListener != null) {
      this.mCustomEventInterstitialListener.onInterstitialClicked();
    }
    MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, new Object[] {ADAPTER_NAME });
  }
  
  @Override
  public void onSayPromoAdsPlacementStateChanged(String placementId, SPAdManager.PlacementState oldState, SPAdManager.PlacementState newState) {
    // Callbacks for other placements and any state other than NO_FILL are ignored.
    if ((placementId.equals(this.mPlacementId)) && 
      (this.mCustomEventInterstitialListener != null) && 
      (newState == SPAdManager.PlacementState.NO_FILL)) {
      this.mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
      SPAdManager.clearInterstitialDelegate();
      MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, new Object[] {ADAPTER_NAME, MoPubErrorCode.NETWORK_NO_FILL.getIntCode(), MoPubErrorCode.NETWORK_NO_FILL });
    }
  }
  
  @Override
  public void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String placementId) {
    // Any SDK error is reported as NETWORK_NO_FILL; the message logs the stored placement id, not
    // the callback argument.
    if (this.mCustomEventInterstitialListener != null) {
      this.mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
      MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, new Object[] { ADAPTER_NAME, "SayPromo interstitial video cache failed for placement " + this.mPlacementId + "." });
      SPAdManager.clearInterstitialDelegate();
    }
  }
}
