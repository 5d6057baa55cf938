/*
 * Records, when onCreate runs, whether the AudioManager reports music already active; isAvailable
 * returns the opposite, and the value changes only when onCreate is called again.
 */
package com.renvomex.music;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public class Music {
	
	/*
	 * Members
	 */
	
	private static boolean anotherAudioSourcesPlaying;
	
	/*
	 * Create
	 */
	
	public final static void onCreate() {
		detectAnotherAudioSourcesPlaying();
	}
	
	/*
	 * Detect
	 */
	
	private final static void detectAnotherAudioSourcesPlaying() {
		 AudioManager audioManager = (AudioManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		 anotherAudioSourcesPlaying = audioManager.isMusicActive();
	}
	
	/*
	 * Query
	 */
	
	public final static boolean isAvailable() {
		return !anotherAudioSourcesPlaying;
	}
}
