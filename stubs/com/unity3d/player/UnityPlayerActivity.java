// Stand-in for Unity's UnityPlayerActivity (the game engine's activity, which no registry serves): an
// Activity that makes itself the current Unity activity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	/*
	 * Android Lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
