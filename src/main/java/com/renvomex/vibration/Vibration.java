/*
 * Vibrates the device for a duration derived from a step count, skipping the call when the device
 * has no vibrator.
 */
package com.renvomex.vibration;

import android.content.Context;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class Vibration {
	
	/*
	 * Constants
	 */
	
	private static final int vibrationTimeStep = 10;

	/*
	 * Vibrate
	 */
	
	public final static void vibrate(int timeStep) {
		if (isAvailable()) {
			Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Duration in milliseconds is (timeStep + 1) * 10: step 0 gives 10 ms, step 4 gives 50
			// ms.
			vibrator.vibrate((timeStep + 1) * vibrationTimeStep);
		}
	}

	/*
	 * Query
	 */
	
	public final static boolean isAvailable() {
		Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		return vibrator.hasVibrator();
	}
}
