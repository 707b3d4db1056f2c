/*
 * Stand-in for the native player core (a renderer, not rebuilt here): the calls AudioManager makes
 * into it. The core is told of each audio's state, which this stand-in logs, and keeps a volume per
 * audio id, full volume until the renderer gives another.
 */
package kr.co.welrirex.playercore;

import android.util.Log;

import java.util.HashMap;

public class CoreLib {
	private static final String TAG = "CoreLib";
	private static final HashMap<Integer, Float> volumes = new HashMap<Integer, Float>();

	public static void notifyAudioPlayed(int id) {
		Log.i(TAG, "played " + id);
	}

	public static void notifyAudioPaused(int id) {
		Log.i(TAG, "paused " + id);
	}

	public static void notifyAudioResumed(int id) {
		Log.i(TAG, "resumed " + id);
	}

	public static void notifyAudioStopped(int id) {
		Log.i(TAG, "stopped " + id);
	}

	/** The renderer's volume for that audio. */
	public static void setAudioVolume(int id, float volume) {
		volumes.put(id, volume);
	}

	public static float getAudioVolume(int id) {
		Float volume = volumes.get(id);
		return volume == null ? 1.0f : volume;
	}
}
