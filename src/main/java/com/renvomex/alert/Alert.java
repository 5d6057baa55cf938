/*
 * Shows a dialog with the given title and message on Unity's current activity; the dialog has no
 * buttons.
 */
package com.renvomex.alert;

import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

public class Alert {

	/*
	 * Show
	 */
	
	public final static void Show(String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.show();
	}
}
