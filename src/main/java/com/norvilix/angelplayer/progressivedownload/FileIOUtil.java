package com.norvilix.angelplayer.progressivedownload;

import android.os.Environment;
import android.os.StatFs;

public class FileIOUtil {
	/** The URL's last path segment. */
	public static String getFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Whether external storage has that many bytes free. */
	public static boolean isAvailableUseSDcard(long bytes) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes() >= bytes;
	}
}
