package com.norvilix.angelplayer.progressivedownload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logs only for a debuggable app; without a context nothing is logged.
 */
public class MyLog {
	private static final String TAG = "AngelPlayer";

	public static void e(Context context, String msg) {
		if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Log.e(TAG, msg);
		}
	}
}
