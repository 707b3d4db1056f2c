package com.norvilix.corona.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Downloads strings and files over HTTP; a null list of pairs sends a GET, a list a form POST.
 */
public interface HttpDownloader {

	void downloadFileAsync(String address, String fileName, ArrayList<NameValuePair> nameValuePairs);

	String downloadString(String address, ArrayList<NameValuePair> nameValuePairs) throws IOException;

	void downloadStringAsync(String address, ArrayList<NameValuePair> nameValuePairs);

	void setOnDownloadFileCompletedListener(OnDownloadFileCompletedListener listener);

	void setOnDownloadProgressChangedListener(OnDownloadProgressChangedListener listener);

	void setOnDownloadStringCompletedListener(OnDownloadStringCompletedListener listener);

	interface OnDownloadFileCompletedListener {
		void onDownloadFileCompleted(DownloadFileCompleted event);
	}

	interface OnDownloadProgressChangedListener {
		void onDownloadProgressChanged(long bytesReceived, long totalBytesReceived);
	}

	interface OnDownloadStringCompletedListener {
		void onDownloadStringCompleted(DownloadStringCompleted event);
	}

	/** The downloaded file, or null; statusCode 0 on success, else 99, 98 or 50. */
	class DownloadFileCompleted {
		public File file;
		public Exception exception;
		public int statusCode;
	}

	class DownloadStringCompleted {
		public String text;
		public Exception exception;
	}
}
