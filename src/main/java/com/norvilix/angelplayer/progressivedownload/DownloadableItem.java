package com.norvilix.angelplayer.progressivedownload;

/**
 * What DownloadTask downloads: the URL, the folder to save into and the file name there (the URL's
 * last path segment when empty).
 */
public class DownloadableItem {
	public String m_strDownloadUrl;
	public String m_strSaveDirectory;
	public String m_strFileName;
}
