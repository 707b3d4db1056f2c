package com.norvilix.angelplayer.progressivedownload;

public class PreviewPolicy {
	/** How long a preview plays. */
	public static final int PREVIEW_SECONDS = 60;

	/**
	 * The bytes that cover the preview time of content of that length and duration, never more
	 * than the whole; the whole when the duration is unknown.
	 */
	public static long getPreviewDownloadBytes(long fullLength, int durationSeconds) {
		if (durationSeconds <= PREVIEW_SECONDS) {
			return fullLength;
		}
		return fullLength * PREVIEW_SECONDS / durationSeconds;
	}
}
