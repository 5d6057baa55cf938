/*
 * Unity activity hosting the game: on creation it has Music record whether other audio is playing,
 * and it reports share results back to Unity.
 */
package com.renvomex;

import android.content.Intent;
import android.os.Bundle;

import com.renvomex.music.Music;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Application extends UnityPlayerActivity {
	
	/*
	 * Requests
	 */
	
	public class Request {
		public static final int None = 0; 
		public static final int Share = 1;
		public static final int Purchase = 2; 
	}
	
	/*
	 * Android Lifecycle
	 */
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Music.onCreate();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Analyze custom share request...
		if (requestCode == Request.Share) {
			// Any result but RESULT_OK, a cancel included, reaches the Unity object events as
			// OnShare Failed; Purchase and other request codes go only to the superclass.
			if (resultCode != RESULT_OK) { 
				UnityPlayer.UnitySendMessage("events", "OnShare", "Failed"); 
			} else {
				UnityPlayer.UnitySendMessage("events", "OnShare", "Succeed"); 
			}
		}
	}
}
