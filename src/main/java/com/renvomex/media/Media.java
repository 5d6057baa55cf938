/*
 * Opens outside destinations from Unity: store pages, other installed apps, social profiles and
 * plain links, each by starting a view or launch intent on Unity's current activity. Social
 * profiles go through openSocialNetwork, which tries the network's own app first and falls back to
 * the web page, while openApplication falls back to the store page.
 */
package com.renvomex.media;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class Media {

	/*
	 * Review
	 */
	
	public static void openReview(String packageName) {
		openStore(packageName);
	}

	/*
	 * Store
	 */
	
	public static void openStore(String packageName) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			UnityPlayer.currentActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Application
	 */
	
	public static void openApplication(String packageName) {
		try {
			Intent intent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(packageName);
			UnityPlayer.currentActivity.startActivity(intent);
		} catch (Exception e) {
			// Any exception while launching, such as when the package has no launch intent, opens
			// the package's store page instead.
			openStore(packageName);
		}
	}

	/*
	 * Twitter
	 */
	
	public static void openTwitter(String id, String name) {
		// The app URI takes the numeric id while the web fallback takes the name, so both
		// arguments must describe the same account.
		openSocialNetwork("twitter://user?user_id=" + id, "https://www.twitter.com/" + name, "com.twitter.android");
	}

	/*
	 * Facebook
	 */
	
	public static void openFacebook(String name) {
		openSocialNetwork("fb://page/" + name, "http://www.fb.com/" + name, "com.facebook.katana");
	}

	/*
	 * Instagram
	 */
	
	public static void openInstagram(String name) {
		openSocialNetwork("http://instagram.com/_u/" + name, "http://www.instagram.com/" + name, "com.instagram.android");
	}
	
	/*
	 * Youtube
	 */
	
	public static void openYoutube(String name) {
		openSocialNetwork("http://www.youtube.com/" + name, "http://www.youtube.com/" + name, "com.google.android.youtube");
	}
	
	/*
	 * Link
	 */
	
	public static void openLink(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		UnityPlayer.currentActivity.startActivity(intent);
	}

	/*
	 * Utils
	 */
	
	private static void openSocialNetwork(String application, String url, String packageName) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(application));
			intent.setPackage(packageName);
			UnityPlayer.currentActivity.startActivity(intent);
		} catch (Exception e) {
			UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
