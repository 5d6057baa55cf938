/*
 * Connects to Google Play's in-app billing service and starts purchase flows for Unity. Initialize
 * binds the service, and the connection callbacks keep the static service field set while bound
 * and null after a disconnect, so Initialize must run and the binding complete before Purchase is
 * called. Purchase asks the service for a buy intent on the UI thread and starts it for a result
 * on Unity's current activity.
 */
package com.renvomex.purchases;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.renvomex.Application;
import com.renvomex.internal.Internal;
import com.unity3d.player.UnityPlayer;

public class Purchases {
	
	/*
	 * Service
	 */
	
	public static IInAppBillingService service;

	/*
	 * Connection
	 */

	public static ServiceConnection connection;
	
	/*
	 * Initialize
	 */
	
	public static void Initialize() {
		
		Purchases.connection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName className) {
				OnDisconnect();
			}
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				OnConnect(binder);
			}
		};
		
		// Android rejects binding with an implicit service intent, so the Play Store package is
		// set explicitly.
		Intent serviceIntent = new Intent("com.android.vending.billing.IInAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		
		UnityPlayer.currentActivity.getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}
	
	/*
	 * Events
	 */

	public static void OnConnect(IBinder binder) {
		Purchases.service = IInAppBillingService.Stub.asInterface(binder);
	}

	public static void OnDisconnect() {
		Purchases.service = null;
	}
	
	/*
	 * Purchase
	 */
	
	public static void Purchase(final String productId) {
		UnityPlayer.currentActivity.runOnUiThread(
			new Runnable () {
				public void run() {
					try {
						// Uses billing API version 3 with product type inapp; the returned
						// bundle's BUY_INTENT entry holds the pending intent for the Play purchase
						// screen.
						Bundle buyIntentBundle = Purchases.service.getBuyIntent(3, Internal.getPackageName(), productId, "inapp", "");
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						
						try {
							// The result arrives in the current activity's onActivityResult with
							// request code Application.Request.Purchase.
							UnityPlayer.currentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), Application.Request.Purchase, new Intent(), 0, 0, 0);
							
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} 						
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		);
	}
	
	public static void Restore() {
		
	}
	
	
	
	/*
	 * Validation
	 */
	
	public static void validateProducts(String[] productIdentifiers) {
		
	}
}
