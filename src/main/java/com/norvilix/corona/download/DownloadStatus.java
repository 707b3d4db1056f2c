package com.norvilix.corona.download;

/**
 * The states of a download and of the manager, as getStatus hands them to Lua.
 */
public class DownloadStatus {
	public static final Integer BEFORE_DOWNLOAD = 0;
	public static final Integer DOWNLOADING = 1;
	public static final Integer DOWNLOAD_SUCCESS = 2;
	public static final Integer NETWORK_ERROR = 3;
	public static final Integer STORAGE_FULL = 4;
	public static final Integer NO_DOWNLOAD_URL = 5;
}
