/*
 * Robolectric tests that run DownloadTask against a local ContentServer serving 300000 random
 * bytes. A recording callback checks the order of calls, and the saved file is compared byte for
 * byte. The cases are a fresh download, resuming a partial file, a file or preview already there,
 * no network, and a plain server that ignores Range or sends no length.
 */
package com.norvilix.angelplayer.progressivedownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.norvilix.GameTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

public class DownloadTaskTest extends GameTestBase {
	private final byte[] data = new byte[300000];
	private File served;
	private File saved;
	private ContentServer server;
	/**
	 * Not final: one test points it at the plain server instead.
	 */
	private String address = "http://api.content.example:7180/files/video.mp4";
	/**
	 * download returns this same list, so a test clears it before a second run.
	 */
	private final List<String> calls = new ArrayList<String>();

	/** Records each call, once per run of the same call. */
	private final DownloadCallback callback = new DownloadCallback() {
		private void call(String name) {
			// Collapsing repeats keeps the list stable however many percent events arrive; because
			// below 50 and from 50 are recorded as different names, a resume that starts past half
			// shows only the second.
			if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(name)) {
				calls.add(name);
			}
		}

		public void onDownloadStart(DownloadableItem item, long fullLength, boolean bLocalPlay) {
			call("start " + fullLength + " " + bLocalPlay);
		}

		public void onDownloadIntialBuffered(DownloadableItem item, long fullLength) {
			call("buffered");
		}

		public void onDownloadPercent(DownloadableItem item, int percent) {
			call(percent < 50 ? "percent" : "percent from half");
		}

		public void onDownloadComplete(DownloadableItem item, boolean bIsPreview, long fullLength, boolean bLocalPlay) {
			call("complete");
		}

		public void onDownloadAlreadyExist(DownloadableItem item, long fullLength, boolean bLocalPlay) {
			call("exists " + fullLength);
		}

		public void onDownloadPreviewFileExist(DownloadableItem item, long fullLength, long previewLength) {
			call("preview exists " + previewLength);
		}

		public void onDownloadNetworkError(DownloadableItem item, int errorCode) {
			call("network error " + errorCode);
		}

		public void onDownloadNotEnoughMemory(DownloadableItem item) {
			call("not enough memory");
		}

		public void onDownloadUserCancel(DownloadableItem item) {
			call("cancelled");
		}
	};

	@Before
	public void serve() throws Exception {
		// Random bytes let the comparison catch any misplaced or repeated range.
		new Random().nextBytes(data);
		served = temp.newFolder("served");
		// The save folder is a sibling of the served folder, and the file name is left empty so
		// that it comes from the URL's last segment.
		saved = new File(temp.getRoot(), "saved/video.mp4");
		Files.write(new File(served, "video.mp4").toPath(), data);
		server = new ContentServer(served);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs a task to its end; returns its calls. */
	private List<String> download(boolean preview, int duration) throws Exception {
		DownloadableItem item = new DownloadableItem();
		item.m_strDownloadUrl = address;
		item.m_strSaveDirectory = saved.getParent();
		DownloadTask task = new DownloadTask(app, callback, preview, duration);
		task.execute(item);
		// Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each
		// time so that callbacks posted to the UI thread run.
		for (int i = 0; i < 1000 && (task.getStatus() != android.os.AsyncTask.Status.FINISHED); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return calls;
	}

	private void place(int length) throws Exception {
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), Arrays.copyOf(data, length));
	}

	@Test
	public void downloadsAWholeFile() throws Exception {
		assertEquals(Arrays.asList("start 300000 true", "percent", "percent from half", "buffered", "complete"),
				download(false, 0));
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void resumesAPartialFile() throws Exception {
		// 200000 of 300000 bytes is already two thirds, so resuming reports only percents from
		// half onward.
		place(200000);
		assertEquals(Arrays.asList("start 300000 true", "percent from half", "buffered", "complete"), download(false, 0));
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void reportsAFileOrAPreviewAlreadyThere() throws Exception {
		place(300000);
		assertEquals(Arrays.asList("exists 300000"), download(false, 0));
		calls.clear();
		place(30000);
		// a preview of 60 of 600 seconds is a tenth of the file
		assertEquals(Arrays.asList("preview exists 30000"), download(true, 600));
	}

	@Test
	public void reportsNoNetwork() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the only call is error code 2999.
		assertEquals(Arrays.asList("network error 2999"), download(false, 0));
	}

	@Test
	public void startsAgainWhenTheServerIgnoresRangeOrSendsNoLength() throws Exception {
		HttpServer plain = plainServer(data);
		try {
			address = "http://localhost:" + plain.getAddress().getPort() + "/whole/video.mp4";
			// The plain server answers 200 with every byte despite the 200000 already there, so
			// the task must start over rather than append; the percent below half shows it
			// restarted from zero.
			place(200000);
			assertEquals(Arrays.asList("start 300000 true", "percent", "percent from half", "buffered", "complete"),
					download(false, 0));
			assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

			calls.clear();
			address = "http://localhost:" + plain.getAddress().getPort() + "/chunked/video.mp4";
			place(1000);
			// A chunked reply carries no length, reported as -1, and gives no percent calls at
			// all.
			assertEquals(Arrays.asList("start -1 true", "buffered", "complete"), download(false, 0));
			assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		} finally {
			// stop(0) shuts the server without waiting for open exchanges.
			plain.stop(0);
		}
	}
}
