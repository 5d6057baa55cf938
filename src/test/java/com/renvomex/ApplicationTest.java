/*
 * Robolectric tests for the app's Android bridges used from Unity. They cover the launch activity,
 * forwarding activity results to Unity, alerts, opening store pages, apps and links, vibration,
 * the in-app billing purchase flow and notifications. launch asks the package manager for the
 * package's launch intent and builds that activity, and every test but the notifications one calls
 * it first. Unity calls are observed as lines printed to System.out, so restoreOut puts the real
 * stream back after each test. handler registers a view handler for a URI scheme and makes starts
 * that nothing handles throw.
 */
package com.renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import com.android.vending.billing.BillingService;
import com.renvomex.alert.Alert;
import com.renvomex.media.Media;
import com.renvomex.music.Music;
import com.renvomex.notifications.Notifications;
import com.renvomex.purchases.Purchases;
import com.renvomex.vibration.Vibration;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	private final android.app.Application context = RuntimeEnvironment.getApplication();
	private final PrintStream stdout = System.out;
	/**
	 * Collects what the Unity bridge prints once System.out is redirected to it.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	private Activity app;

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	@Test
	public void launchRecordsWhetherOtherAudioWasPlaying() throws Exception {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		launch();
		assertSame(app, UnityPlayer.currentActivity);
		// Music was active at launch, so isAvailable stays false even after the shadow reports no
		// music; the value is taken at launch.
		shadowOf(audio).setIsMusicActive(false);
		assertFalse(Music.isAvailable());
	}

	@Test
	public void shareResultReachesUnity() throws Exception {
		launch();
		System.setOut(new PrintStream(unity, true));
		shadowOf(app).callOnActivityResult(Application.Request.Share, Activity.RESULT_OK, null);
		// A Purchase request code prints nothing. Only Share results reach Unity, as Succeed for
		// RESULT_OK and Failed otherwise.
		shadowOf(app).callOnActivityResult(Application.Request.Purchase, Activity.RESULT_OK, null);
		shadowOf(app).callOnActivityResult(Application.Request.Share, Activity.RESULT_CANCELED, null);
		assertEquals("Unity <- events.OnShare(\"Succeed\")\nUnity <- events.OnShare(\"Failed\")\n", unity.toString());
	}

	@Test
	public void alertShowsDialog() throws Exception {
		launch();
		Alert.Show("Title", "Text");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Text", shadowOf(dialog).getMessage());
	}

	@Test
	public void mediaOpensStoreAppAndLink() throws Exception {
		launch();
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		handler(new ComponentName("com.android.vending", "Store"), "market");
		handler(new ComponentName("com.android.browser", "Browser"), "https");
		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addActivityIfNotPresent(game);
		pm.addIntentFilterForActivity(game, main);

		Media.openReview("com.renvomex");
		assertEquals("market://details?id=com.renvomex", started().getDataString());
		Media.openApplication("com.example.game");
		// The installed package has a launcher filter, so its own main component is started.
		assertEquals(game, started().getComponent());
		Media.openLink("https://renvomex.com");
		assertEquals("https://renvomex.com", started().getDataString());
		// A missing app opens its store page.
		Media.openApplication("com.example.missing");
		assertEquals("market://details?id=com.example.missing", started().getDataString());
	}

	@Test
	public void socialPageOpensInItsAppElseOnTheWeb() throws Exception {
		launch();
		handler(new ComponentName("com.twitter.android", "Main"), "twitter");
		handler(new ComponentName("com.android.browser", "Browser"), "http");
		Media.openTwitter("42", "name");
		Intent intent = started();
		// A handler for the twitter scheme exists, so the app's URI is used and aimed at the
		// Twitter package.
		assertEquals("twitter://user?user_id=42", intent.getDataString());
		assertEquals("com.twitter.android", intent.getPackage());
		Media.openFacebook("name");
		intent = started();
		// No app handles Facebook pages, so the web address is opened with no target package.
		assertEquals("http://www.fb.com/name", intent.getDataString());
		assertNull(intent.getPackage());
	}

	@Test
	public void vibratesOnlyWithAVibrator() throws Exception {
		launch();
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		Vibration.vibrate(2);
		// Level 2 asks the vibrator for 30 ms.
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
		shadowOf(vibrator).setHasVibrator(false);
		Vibration.vibrate(5);
		assertFalse(Vibration.isAvailable());
		// With no vibrator, vibrate(5) leaves the last recorded duration unchanged.
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void purchaseStartsTheBuyScreenWhileConnected() throws Exception {
		launch();
		Intent bind = new Intent("com.android.vending.billing.IInAppBillingService.BIND").setPackage("com.android.vending");
		// Binding to the billing intent is answered with the binder from BillingService.onBind.
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName("com.android.vending", "BillingService"), Robolectric.setupService(BillingService.class).onBind(bind));
		Purchases.Initialize();
		// Delivers the service connection queued on the main looper before purchasing.
		shadowOf(Looper.getMainLooper()).idle();

		Purchases.Purchase("gems");
		assertEquals(Application.Request.Purchase, shadowOf(app).getLastIntentSenderRequest().requestCode);
		Intent buy = started();
		assertEquals("gems", buy.getStringExtra("productId"));
		assertEquals("com.renvomex", buy.getStringExtra("packageName"));
		Activity store = Robolectric.buildActivity(BillingService.BuyScreen.class, buy).setup().get();
		// The buy screen built from the started intent finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());

		Purchases.connection.onServiceDisconnected(null);
		// A disconnect clears the held service.
		assertNull(Purchases.service);
	}

	@Test
	public void notificationsReportNoPermissionAndThrow() {
		// Runs without launch.
		assertFalse(Notifications.isPermissionsGranted());
		try {
			Notifications.createNotification("text", 0);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	private void launch() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.renvomex");
		// The activity class is read from the launch intent, so the test never names it.
		app = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	private void handler(ComponentName component, String scheme) {
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addActivityIfNotPresent(component);
		pm.addIntentFilterForActivity(component, filter);
		// As on a device, starting what nothing handles throws.
		shadowOf(context).checkActivities(true);
	}

	private Intent started() {
		// Pops the next started intent, so each call consumes one, in start order.
		return shadowOf(app).getNextStartedActivity();
	}
}
