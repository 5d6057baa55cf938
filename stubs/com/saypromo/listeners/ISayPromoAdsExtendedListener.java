// Stand-in for the SayPromo ads SDK's ISayPromoAdsExtendedListener (the maker's own SDK, never fetched):
// the events that SPAdManager sends to the listener of a request.
package com.saypromo.listeners;

import com.saypromo.SPAdManager;

public interface ISayPromoAdsExtendedListener {
  void onSayPromoAdsReady(String placementId);

  void onSayPromoAdsStart(String placementId);

  void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState state);

  void onSayPromoAdsClick(String placementId);

  void onSayPromoAdsPlacementStateChanged(String placementId, SPAdManager.PlacementState oldState,
      SPAdManager.PlacementState newState);

  void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String placementId);
}
