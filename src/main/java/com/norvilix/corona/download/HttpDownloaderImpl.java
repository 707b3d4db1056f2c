/*
 * Fetches text and files over HTTP. Text comes from a blocking HttpClient GET, or a form-encoded
 * POST when pairs are given, either directly or on an AsyncTask that hands the result to the
 * string listener. Files go through DownloadFileAsyncTask: one HttpClient request learns the body
 * length, then Download fetches the bytes over a URLConnection with a Range header, appending to
 * any partial file and publishing progress. The outer fields statusCode, isCancel and input are
 * shared with that task, so a cancel stops its copy loop and the recorded status reaches the
 * completed listener in the event.
 */
package com.norvilix.corona.download;

import android.os.AsyncTask;

import com.norvilix.common.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloaderImpl implements HttpDownloader {
	// ///////////////////////////////////////////////////////////////////////
	// Members & Constructors
	// /////////////////////////////////////////////////////////////////////

	DownloadFileAsyncTask	task;
	private String			fileName	= "";
	private String			rootPath;
	private final String	TAG			= "HttpDownloader";
	String					tag			= "unagel";
	/**
	 * Result code the file task writes on its background thread: 0 for success, 99 for failure, 50
	 * for a read timeout inside the byte band tested in Download; doInBackground resets it to 0 at
	 * each start.
	 */
	int						statusCode	= 0;
	/**
	 * Set by downloadFileCancel and downloadFileFail and checked by the copy loop after each read;
	 * doInBackground lowers it when a task starts.
	 */
	boolean					isCancel	= false;
	InputStream				input		= null;
	InputStream				is			= null;

	public HttpDownloaderImpl(String CacheDir) {
		// Every download lands under "<CacheDir>/.norvilix".
		rootPath = CacheDir + File.separator + ".norvilix";
	}

	@Override
	public void downloadFileAsync(String address, String fileName, ArrayList<NameValuePair> nameValuePairs) {
		// Example: rootPath "/c/.norvilix" and fileName "a/b.zip" give the directory
		// "/c/.norvilix/a/b.zip" and the task target "/c/.norvilix/a/b.zip/a/b.zip". Download then
		// adds the URL's extension.
		File downDir = new File(rootPath + File.separator + fileName);

		if (!downDir.exists()) {
			downDir.mkdirs();
		}

		// DOWNLOAD 경로 잡아주는 부분
		task = new DownloadFileAsyncTask(nameValuePairs);
		// params[0] is the URL and params[1] the target path without extension; execute returns at
		// once and the work runs on a background thread.
		task.execute(address, downDir.toString() + File.separator + fileName);
		// Keeps what follows the last slash, so "a/b.zip" becomes "b.zip"; with no slash
		// lastIndexOf gives -1 and the whole name stays.
		this.fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

		Log.debug("Download", "FILE NAME : " + this.fileName);
	}

	/**
	 * Only stops the running task, if downloadFileAsync has made one yet, and raises isCancel.
	 */
	synchronized public void downloadFileCancel() throws IOException {
		if (task != null)
			task.cancel(true);
		isCancel = true;
	}

	/**
	 * Precondition: downloadFileAsync has run, since task is dereferenced without a null check.
	 */
	public void downloadFileFail() throws IOException {
		task.cancel(true);
		isCancel = true;
	}

	/**
	 * Blocks the caller until the whole body arrives; BasicResponseHandler returns it as text and
	 * throws an HttpResponseException, an IOException, for a status of 300 or more, and the
	 * finally block shuts the client down on both paths.
	 */
	@Override
	public String downloadString(String address, ArrayList<NameValuePair> nameValuePairs) throws IOException {
		HttpClient client = new DefaultHttpClient();

		HttpUriRequest request;

		if (nameValuePairs == null) {
			request = new HttpGet(address);
		} else {
			HttpPost httpPost = new HttpPost(address);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			request = httpPost;
		}

		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
			return client.execute(request, handler);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Runs downloadString off the calling thread; the text or the IOException arrives later
	 * through the string listener.
	 */
	@Override
	public void downloadStringAsync(String address, ArrayList<NameValuePair> nameValuePairs) {
		DownloadStringAsyncTask task = new DownloadStringAsyncTask(nameValuePairs);

		task.execute(address);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Event Methods
	// /////////////////////////////////////////////////////////////////////

	private OnDownloadFileCompletedListener		mOnDownloadFileCompletedListener;

	@Override
	public void setOnDownloadFileCompletedListener(OnDownloadFileCompletedListener listener) {
		this.mOnDownloadFileCompletedListener = listener;
	}

	void invokeOnDownloadFileCompletedListener(DownloadFileCompleted event) {
		if (mOnDownloadFileCompletedListener != null) {
			mOnDownloadFileCompletedListener.onDownloadFileCompleted(event);
		}
	}

	private OnDownloadProgressChangedListener	mOnDownloadProgressChangedListener;

	@Override
	public void setOnDownloadProgressChangedListener(OnDownloadProgressChangedListener listener) {
		this.mOnDownloadProgressChangedListener = listener;
	}

	void invokeOnDownloadProgressChangedListener(long bytesReceived, long totalBytesReceived) {
		if (mOnDownloadProgressChangedListener != null) {
			mOnDownloadProgressChangedListener.onDownloadProgressChanged(bytesReceived, totalBytesReceived);
		}
	}

	private OnDownloadStringCompletedListener	mOnDownloadStringCompletedListener;

	@Override
	public void setOnDownloadStringCompletedListener(OnDownloadStringCompletedListener listener) {
		this.mOnDownloadStringCompletedListener = listener;
	}

	void invokeOnDownloadStringCompletedListener(DownloadStringCompleted event) {
		if (mOnDownloadStringCompletedListener != null) {
			mOnDownloadStringCompletedListener.onDownloadStringCompleted(event);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// string 일때
	// ///////////////////////////////////////////////////////////////////////
	private class DownloadStringAsyncTask extends AsyncTask<String, Void, DownloadStringCompleted> {

		/**
		 * Held until doInBackground runs; null sends a GET.
		 */
		private ArrayList<NameValuePair>	nameValuePairs;

		DownloadStringAsyncTask(ArrayList<NameValuePair> nameValuePairs) {
			this.nameValuePairs = nameValuePairs;
		}

		@Override
		protected DownloadStringCompleted doInBackground(String... params) {
			Log.error("DownloadStringCompleted", "DownloadStringCompleted");
			DownloadStringCompleted event = new DownloadStringCompleted();

			try {
				event.text = downloadString(params[0], nameValuePairs);
			} catch (IOException e) {
				event.exception = e;
			}

			return event;
		}

		@Override
		protected void onPostExecute(DownloadStringCompleted result) {
			Log.error("DownloadStringCompleted", "onPostExecute");
			invokeOnDownloadStringCompletedListener(result);
		}
	}

	// 실제 DownloadFileAsync 작업

	private class DownloadFileAsyncTask extends AsyncTask<String, Long, DownloadFileCompleted> {

		/**
		 * Held as the string task holds it: null sends the first request as a GET.
		 */
		private ArrayList<NameValuePair>	nameValuePairs;

		DownloadFileAsyncTask(ArrayList<NameValuePair> nameValuePairs) {
			this.nameValuePairs = nameValuePairs;
		}

		/**
		 * Writes the body of myURL to path plus the URL's extension, resuming from bytes already
		 * there, and returns that file, or null when connecting or copying fails; totalBytes is
		 * the length the first request reported.
		 */
		public File Download(String path, String myURL, long totalBytes) throws IOException {
			// The extension comes from the URL's last path segment, and is empty when that has no dot.
			String name = myURL.substring(myURL.lastIndexOf("/") + 1);
			File file = new File(path + (name.contains(".") ? name.substring(name.lastIndexOf(".")) : ""));

			Log.debug(TAG, "FILE PATH ===> " + file);

			// 파일이 존재하지 않는 경우 새로 생성, 있는 경우 해당 길이만큼
			if (!file.exists()) {
				file.delete();
				file.createNewFile();
			} else {
				// A file longer than totalBytes is recreated empty and a shorter one is kept to
				// resume; since -1 is below any length, an unknown total always starts from an
				// empty file.
				if (file.length() > totalBytes) {
					file.delete();
					Log.debug(TAG, "EXISTING FILE LENGTH IS BIGGER THAN TOTAL "
						+ "so file is deleted ==> length : " + file.length() + " , total " + totalBytes);
					file.createNewFile();
				}
			}

			WeakReference<RandomAccessFile> output_ref = new WeakReference<RandomAccessFile>(new RandomAccessFile(
				file.getAbsolutePath(), "rw"));
			RandomAccessFile output = output_ref.get();

			long fileSize = output.length();
			// Appending starts at the current end: 400 bytes on disk with totalBytes 1000 seek to
			// 400 and request "bytes=400-1000".
			output.seek(fileSize);
			URL url;
			URLConnection conn;
			long total;
			long lenghtOfFile;
			try {
				url = new URL(myURL);
				conn = url.openConnection();

				// Resume downloading file
				conn.setRequestProperty("Range", "bytes=" + fileSize + "-" + totalBytes);

				conn.setConnectTimeout(6000);
				conn.setReadTimeout(3000);

				conn.connect();

				// getContentLength returns -1 when the length is unknown (a chunked answer): the copy
				// loop below then reads to the end of the body.
				total = conn.getContentLength();
				// Expected size once this transfer ends, e.g. 600 more bytes onto 400 gives 1000.
				lenghtOfFile = total + fileSize;
			} catch (Exception e) {
				// Any failure to open or connect gives status 99 and null, after the file is
				// closed.
				statusCode = 99;
				output.close();
				return null;
			}

			// 파일 사이즈와 전체 비교 처리
			if (fileSize == totalBytes) {
				// 파일 다운로드가 완료된 경우
				publishProgress(totalBytes, totalBytes);
				output.close();
				((HttpURLConnection) conn).disconnect();
			} else if (fileSize < totalBytes || totalBytes < 0) {
				// Reached for a partial file or an unknown total; a file longer than a known total
				// was already recreated empty above, so no third case occurs.
				try {
					// A server that ignores the Range answers 200 with the whole body, so the file
					// starts again from its first byte.
					if (fileSize > 0 && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
						fileSize = 0;
						output.setLength(0);
					}
					input = conn.getInputStream();
					byte data[] = new byte[1024 * 32];
					long countAll = fileSize;
					int count;
					// Skips reading when the server reported an empty body, since total 0 makes
					// lenghtOfFile equal fileSize.
					if (fileSize < lenghtOfFile || total < 0) {
						try {
							// The read happens before isCancel is tested, so after a cancel the
							// chunk just read is dropped while what was written stays on disk.
							while ((count = input.read(data)) != -1 && isCancel == false) {
								output.write(data, 0, count);
								countAll += count;
								// Progress counts the bytes already on disk too, measured against
								// totalBytes, which is -1 when unknown.
								publishProgress(countAll, totalBytes);
							}
						} catch (SocketTimeoutException ste) {
							// A read timeout ends the copy but not the method: the partial file is
							// still closed and returned, and status 50 or 99 tells the caller how
							// it ended.
							Log.error(TAG, "SocketTimeoutException Occured while Downloading", ste);

							// 39MB <= countAll && countAll <= 43MB
							if (40894464 <= countAll && countAll <= 45088768) {
								statusCode = 50;
							} else {
								statusCode = 99;
							}
						}
					}

				} catch (Exception e) {
					Log.error(TAG, "Exception Occured while Downloading", e);
					statusCode = 99;
					if (input != null)
						input.close();
					output.close();

					return null;
				}

				try {
					input.close();
					output.close();
				} catch (Exception e) {
					// A failed close makes the method return null even though the data was
					// written.
					file = null;
				}
			}

			return file;
		}

		/**
		 * Makes two requests: this HttpClient one, with 2-second timeouts, only learns the length,
		 * and Download fetches the bytes over a new URLConnection that sends no form body, so the
		 * pairs shape only the first request.
		 */
		@Override
		protected DownloadFileCompleted doInBackground(String... params) {
			DownloadFileCompleted event = new DownloadFileCompleted();
			isCancel = false;
			statusCode = 0;

			try {
				HttpClient client = new DefaultHttpClient();
				// Stops HttpClient from sending Expect: 100-continue, so a POST body goes out
				// without waiting for the server's go-ahead.
				client.getParams().setParameter("http.protocol.expect-continue", false);
				client.getParams().setParameter("http.connection.timeout", 2000);
				client.getParams().setParameter("http.socket.timeout", 2000);

				HttpResponse response;

				if (nameValuePairs == null) {
					HttpGet httpget = new HttpGet(params[0]);

					response = client.execute(httpget);
				} else {
					HttpPost httpPost = new HttpPost(params[0]);

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					response = client.execute(httpPost);
				}

				HttpEntity entity = response.getEntity();
				// Length of the full response to this first request. Only 0 is treated as failure
				// here; -1 (unknown) goes on to Download, which then reads to the end of the body.
				final long totalBytes = entity.getContentLength();

				if (totalBytes != 0) {
					File file = Download(params[1], params[0], totalBytes);
					if (file != null) {
						event.file = file;
					}
				} else {
					statusCode = 99;
				}
				client.getConnectionManager().shutdown();
			} catch (IOException e) {
				// IOExceptions from the first request and from Download's file setup land here
				// with status 99.
				event.exception = e;
				e.printStackTrace();
				statusCode = 99;
			}

			// Copies the shared code into the event; any value other than 99, 98 or 50 is reported
			// as 0.
			if (statusCode == 99) {
				event.statusCode = 99;
			} else if (statusCode == 98) {
				event.statusCode = 98;
			} else if (statusCode == 50) {
				event.statusCode = 50;
			} else {
				event.statusCode = 0;
			}
			return event;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Long[] values) {
			invokeOnDownloadProgressChangedListener(values[0], values[1]);
		}

		@Override
		protected void onPostExecute(DownloadFileCompleted result) {
			if (isCancelled()) {
				isCancel = false;
			} else {
				// Without a file, downloadFileCancel raises isCancel before the listener runs, and
				// it stays raised until the next task's doInBackground clears it; the listener
				// hears both outcomes.
				if (result.file == null) {
					try {
						downloadFileCancel();
					} catch (IOException e) {
						e.printStackTrace();
					}
					invokeOnDownloadFileCompletedListener(result);
				} else {
					invokeOnDownloadFileCompletedListener(result);
				}
			}
		}
	}

	/**
	 * Reads exactly length bytes, looping because read may return fewer than asked; over
	 * Integer.MAX_VALUE, or when the stream ends first, it throws with seq in the message, and the
	 * stream is closed only after a full read. Length 0 yields an empty array.
	 */
	public byte[] getBytesFromInputStream(InputStream is, long length, long seq) throws IOException {
		if (length > Integer.MAX_VALUE) {
			throw new IOException("file is too large. [seq=" + seq + "]");
		}

		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;

		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		if (offset < bytes.length) {
			throw new IOException("could not completely read file. [seq=" + seq + "]");
		}

		is.close();

		return bytes;
	}
}
