/*
 * The listener a download task reports to: start, percent and buffering along the way, then one
 * call that says how the run ended.
 */
package com.norvilix.angelplayer.progressivedownload;

/**
 * What DownloadTask tells its caller, on the UI thread except onDownloadStart and
 * onDownloadIntialBuffered while downloading.
 */
public interface DownloadCallback {
	/**
	 * fullLength is -1 when the server sends no length, as the chunked case in DownloadTaskTest
	 * shows.
	 */
	void onDownloadStart(DownloadableItem item, long fullLength, boolean bLocalPlay);

	void onDownloadIntialBuffered(DownloadableItem item, long fullLength);

	void onDownloadPercent(DownloadableItem item, int percent);

	void onDownloadComplete(DownloadableItem item, boolean bIsPreview, long fullLength, boolean bLocalPlay);

	void onDownloadAlreadyExist(DownloadableItem item, long fullLength, boolean bLocalPlay);

	/**
	 * In DownloadTaskTest, 60 seconds of 600 gives a previewLength of 30000 for a 300000-byte
	 * file.
	 */
	void onDownloadPreviewFileExist(DownloadableItem item, long fullLength, long previewLength);

	void onDownloadNetworkError(DownloadableItem item, int errorCode);

	void onDownloadNotEnoughMemory(DownloadableItem item);

	void onDownloadUserCancel(DownloadableItem item);
}
