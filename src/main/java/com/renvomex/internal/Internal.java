package com.renvomex.internal;

import com.unity3d.player.UnityPlayer;

/**
 * Every helper here goes through UnityPlayer.currentActivity, which throws NullPointerException
 * when it is null.
 */
public class Internal {

	/*
	 * Package
	 */
	
	public static String getPackageName() {
		// The package of the current Unity activity, so it must be called while that activity exists.
		return UnityPlayer.currentActivity.getPackageName();
	}
}
