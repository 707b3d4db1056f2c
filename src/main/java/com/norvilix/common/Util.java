package com.norvilix.common;

import android.app.Activity;
import android.widget.Toast;

import com.ansca.corona.CoronaEnvironment;

import java.io.File;

public class Util {
	/**
	 * Deletes the folder at path with all it holds; a plain file is deleted too.
	 */
	public static void deleteDir(String path) {
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child.getPath());
			}
		}
		dir.delete();
	}

	/**
	 * Shows a short toast on the engine's activity, on its UI thread.
	 */
	public static void ShowToast(final String text) {
		final Activity activity = CoronaEnvironment.getCoronaActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
