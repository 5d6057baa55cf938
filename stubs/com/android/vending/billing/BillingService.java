// Stand-in for the Play Store's billing service (the store app, com.android.vending, which no registry
// serves; billing is not rebuilt). Its binder answers getBuyIntent with the store's buy screen for the
// product, and that screen answers unpaid: it ends RESULT_CANCELED.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class BillingService extends Service {

	/*
	 * Binding
	 */

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Intent buy = new Intent(BillingService.this, BuyScreen.class);
				buy.putExtra("packageName", packageName);
				buy.putExtra("productId", sku);
				buy.putExtra("type", type);
				Bundle answer = new Bundle();
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
				return answer;
			}
		};
	}

	/*
	 * Buy screen
	 */

	public static class BuyScreen extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Nothing is ever paid here.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
