// Stand-in for Unity's UnityPlayer (the game engine, which no registry serves). It holds only what the
// game's Android code calls: the current Unity activity, and the message call into the game's scripts,
// which here prints what the game would receive.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	/*
	 * Activity
	 */

	public static Activity currentActivity;

	/*
	 * Messages
	 */

	public static void UnitySendMessage(String object, String method, String message) {
		System.out.println("Unity <- " + object + "." + method + "(\"" + message + "\")");
	}
}
