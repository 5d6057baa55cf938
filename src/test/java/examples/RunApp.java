/*
 * Drives the app under Robolectric: Device.setUp first fills the package manager and binding
 * table, so the launched activity and every later call resolve against the store, browser, Twitter
 * handler, other game and billing binder registered there. Each call is followed by a read of what
 * it left on the launched activity's shadow, mostly through print, which pops one started intent.
 * Calls and reads must stay paired in that order, or a later read reports an earlier call. The
 * billing steps idle the main looper so that posted callbacks run before Purchases.service is
 * read. The buy and share results are fed back through the shadow as Android would deliver them.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;

import com.android.vending.billing.BillingService;
import com.renvomex.Application;
import com.renvomex.alert.Alert;
import com.renvomex.media.Media;
import com.renvomex.music.Music;
import com.renvomex.notifications.Notifications;
import com.renvomex.purchases.Purchases;
import com.renvomex.vibration.Vibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Starts the game's Android side as Android starts a launcher activity, then makes the calls that the
 * game's Unity scripts make, and prints what each produced.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		// The application Robolectric builds from the manifest; its package manager and context
		// shadows are what Device.setUp fills.
		android.app.Application context = RuntimeEnvironment.getApplication();
		// Must come before the launch, because the registered handlers and checkActivities(true)
		// decide which starts succeed and which throw.
		Device.setUp(context);

		// Android: find the launcher activity of the package and launch it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// getLaunchIntentForPackage gives null when no MAIN/LAUNCHER activity is declared, and
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate and resume, and makes the activity visible.
		Activity app = Robolectric.buildActivity(launcher, launch).setup().get();
		ShadowActivity shadow = shadowOf(app);
		System.out.println("launched " + launch.getComponent().flattenToShortString() + "; Music.isAvailable() = " + Music.isAvailable());

		Alert.Show("Level complete", "You earned 3 stars");
		// If no AlertDialog was created, this is null and the next line throws.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Alert.Show -> dialog \"" + shadowOf(dialog).getTitle() + "\": \"" + shadowOf(dialog).getMessage() + "\", showing " + dialog.isShowing());

		// Each call is paired with print, and an extra intent that one call starts stays queued
		// until the next print reports it.
		Media.openStore("com.renvomex");
		print("Media.openStore", shadow);
		Media.openReview("com.renvomex");
		print("Media.openReview", shadow);
		Media.openApplication(Device.OTHER_GAME);
		print("Media.openApplication(installed)", shadow);
		// Device registers nothing for com.example.missing, unlike OTHER_GAME, so this line shows
		// the outcome for an app that is not installed.
		Media.openApplication("com.example.missing");
		print("Media.openApplication(missing)", shadow);
		Media.openTwitter("42", "renvomex");
		print("Media.openTwitter (app installed)", shadow);
		// Device registers handlers only for the market, http, https and twitter schemes, so only
		// intents using those schemes can resolve here.
		Media.openFacebook("renvomex");
		print("Media.openFacebook (no app)", shadow);
		Media.openInstagram("renvomex");
		print("Media.openInstagram (no app)", shadow);
		Media.openYoutube("renvomex");
		print("Media.openYoutube (no app)", shadow);
		Media.openLink("https://renvomex.com/news");
		print("Media.openLink", shadow);

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		System.out.println("Vibration.isAvailable() = " + Vibration.isAvailable());
		Vibration.vibrate(2);
		// getMilliseconds is the duration passed to the last vibrate call on the shadow Vibrator.
		System.out.println("Vibration.vibrate(2) -> vibrating " + shadowOf(vibrator).getMilliseconds() + " ms");
		System.out.println("Music.isAvailable() = " + Music.isAvailable());
		System.out.println("Notifications.isPermissionsGranted() = " + Notifications.isPermissionsGranted());

		Purchases.Initialize();
		// Robolectric delivers onServiceConnected through the main looper, so the bound binder
		// reaches the app only after this idle.
		idle();
		System.out.println("Purchases.Initialize -> billing service kept: " + (Purchases.service != null));
		Purchases.Purchase("gems_100");
		idle();
		// Both are read from the activity's shadow: the request code the app passed to
		// startIntentSenderForResult, and the buy intent that was started from it.
		ShadowActivity.IntentSenderRequest buy = shadow.getLastIntentSenderRequest();
		Intent buyScreen = shadow.getNextStartedActivity();
		System.out.println("Purchases.Purchase(gems_100) -> buy screen " + buyScreen.getComponent().getShortClassName()
			+ " for " + buyScreen.getStringExtra("productId") + " of " + buyScreen.getStringExtra("packageName") + ", request code " + buy.requestCode);
		// BuyScreen finishes in onCreate with RESULT_CANCELED, so answer is RESULT_CANCELED (0)
		// and the result intent is null.
		Activity store = Robolectric.buildActivity(BillingService.BuyScreen.class, buyScreen).setup().get();
		int answer = shadowOf(store).getResultCode();
		// RESULT_OK is -1 and RESULT_CANCELED is 0; any other code prints as its number.
		System.out.println("buy screen answered " + (answer == Activity.RESULT_OK ? "RESULT_OK" : answer == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : answer));
		// Hands the answer to the launched activity under the request code the app chose, as
		// Android does when the buy screen closes.
		shadow.callOnActivityResult(buy.requestCode, answer, shadowOf(store).getResultIntent());

		// Unity's share: a chooser started for Request.Share; its result is handed back.
		Intent share = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Play Renvomex"), "Share");
		app.startActivityForResult(share, Application.Request.Share);
		// Pops the chooser from the started-activity queue so that no later read picks it up.
		shadow.getNextStartedActivity();
		System.out.println("share result RESULT_OK:");
		// receiveResult looks up the request code under which this intent was started for result
		// and calls onActivityResult with it, so each result here follows a start of its own.
		shadow.receiveResult(share, Activity.RESULT_OK, new Intent());
		app.startActivityForResult(share, Application.Request.Share);
		shadow.getNextStartedActivity();
		System.out.println("share result RESULT_CANCELED:");
		shadow.receiveResult(share, Activity.RESULT_CANCELED, null);

		// Calls the app's ServiceConnection directly, with a null ComponentName, to act as if the
		// store's service went away.
		Purchases.connection.onServiceDisconnected(null);
		System.out.println("Purchases.OnDisconnect -> billing service kept: " + (Purchases.service != null));
	}

	/**
	 * Pops one intent recorded as started; null means the call started nothing, and a component is
	 * printed only for an intent that names one.
	 */
	private static void print(String call, ShadowActivity shadow) {
		Intent intent = shadow.getNextStartedActivity();
		System.out.println(call + " -> " + (intent == null ? "nothing started"
			: intent.getAction() + " " + intent.getData() + " package " + intent.getPackage()
				+ (intent.getComponent() == null ? "" : " component " + intent.getComponent().flattenToShortString())));
	}

	/**
	 * Runs every task on the main looper that is due at the current clock time, without moving the
	 * clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the device around the game holds: the store, a browser, Twitter, another game, the billing service. */
	static class Device {

		static final String OTHER_GAME = "com.example.othergame";

		static void setUp(android.app.Application context) {
			ShadowPackageManager pm = shadowOf(context.getPackageManager());
			handler(pm, new ComponentName("com.android.vending", "com.android.vending.Store"), Intent.ACTION_VIEW, "market");
			handler(pm, new ComponentName("com.android.browser", "com.android.browser.Browser"), Intent.ACTION_VIEW, "http", "https");
			handler(pm, new ComponentName("com.twitter.android", "com.twitter.android.Main"), Intent.ACTION_VIEW, "twitter");
			handler(pm, new ComponentName("android", "com.android.internal.app.ChooserActivity"), Intent.ACTION_CHOOSER);
			// The MAIN/LAUNCHER filter lets getLaunchIntentForPackage(OTHER_GAME) return an
			// intent, while com.example.missing has no such entry and its lookup gives null.
			IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
			main.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName game = new ComponentName(OTHER_GAME, OTHER_GAME + ".Main");
			pm.addActivityIfNotPresent(game);
			pm.addIntentFilterForActivity(game, main);
			// The store's billing service answers the app's bind, and its buy screen can be started.
			Intent bind = new Intent("com.android.vending.billing.IInAppBillingService.BIND").setPackage("com.android.vending");
			// A bindService call with an intent matching bind gets this binder, which is taken
			// from a BillingService that Robolectric creates here.
			shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()), Robolectric.setupService(BillingService.class).onBind(bind));
			// The buy screen must be registered, or starting it would throw under
			// checkActivities(true).
			pm.addActivityIfNotPresent(new ComponentName(context, BillingService.BuyScreen.class));
			// As on a device, starting an activity that nothing handles throws.
			shadowOf(context).checkActivities(true);
		}

		private static void handler(ShadowPackageManager pm, ComponentName component, String action, String... schemes) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String scheme : schemes) {
				filter.addDataScheme(scheme);
			}
			pm.addActivityIfNotPresent(component);
			pm.addIntentFilterForActivity(component, filter);
		}
	}
}
