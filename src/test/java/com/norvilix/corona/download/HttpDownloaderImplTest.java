/*
 * Tests HttpDownloaderImpl against local HTTP servers. downloadString chooses GET or POST from its
 * pairs argument and raises on an error status. downloadStringAsync reports through its listener,
 * and downloadFileAsync reports either a failure code or a finished file. Async results are
 * collected by looping with short sleeps while idling the main looper, so listener calls queued
 * there get to run.
 */
package com.norvilix.corona.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.norvilix.GameTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class HttpDownloaderImplTest extends GameTestBase {

	@Test
	public void downloadStringGetsWithoutPairsPostsWithThemAndFailsOnAnErrorStatus() throws Exception {
		// answers the method and the body it got; /error answers 500
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/error") ? 500 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		echo.start();
		String address = "http://localhost:" + echo.getAddress().getPort();
		try {
			HttpDownloaderImpl downloader = new HttpDownloaderImpl(temp.getRoot().getPath());
			// A null list sends a GET with an empty body.
			assertEquals("GET ", downloader.downloadString(address + "/text", null));
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("productId", "1001"));
			pairs.add(new BasicNameValuePair("name", "jungle story"));
			// The pairs are form-encoded in order, with the space sent as "+".
			assertEquals("POST productId=1001&name=jungle+story", downloader.downloadString(address + "/text", pairs));
			// An empty list still sends a POST, so only null selects GET.
			assertEquals("POST ", downloader.downloadString(address + "/text", new ArrayList<NameValuePair>()));

			// the pairs are held until the task runs, though the caller keeps none
			final String[] text = new String[1];
			downloader.setOnDownloadStringCompletedListener(new HttpDownloader.OnDownloadStringCompletedListener() {
				public void onDownloadStringCompleted(HttpDownloader.DownloadStringCompleted event) {
					text[0] = event.text;
				}
			});
			// The runnable occupies AsyncTask's serial executor until hold is released. Tasks
			// queued behind it wait while System.gc runs, and at that point the copied list has no
			// other reference.
			final CountDownLatch hold = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					try {
						hold.await();
					} catch (InterruptedException e) {
					}
				}
			});
			downloader.downloadStringAsync(address + "/text", new ArrayList<NameValuePair>(pairs));
			System.gc();
			hold.countDown();
			// Up to 500 passes of 10 ms, which is about five seconds.
			for (int i = 0; i < 500 && text[0] == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("POST productId=1001&name=jungle+story", text[0]);
			try {
				// /error answers 500, which must surface as an HttpResponseException carrying that
				// code.
				downloader.downloadString(address + "/error", null);
				fail();
			} catch (HttpResponseException e) {
				assertEquals(500, e.getStatusCode());
			}
		} finally {
			echo.stop(0);
		}
	}

	/** Downloads the address into the named folder; returns the completion event. */
	private HttpDownloader.DownloadFileCompleted downloadFile(HttpDownloaderImpl downloader, String address, String name) throws Exception {
		// A one-element array lets the anonymous listener hand the event back.
		final HttpDownloader.DownloadFileCompleted[] done = new HttpDownloader.DownloadFileCompleted[1];
		downloader.setOnDownloadFileCompletedListener(new HttpDownloader.OnDownloadFileCompletedListener() {
			public void onDownloadFileCompleted(HttpDownloader.DownloadFileCompleted event) {
				done[0] = event;
			}
		});
		downloader.downloadFileAsync(address, name, null);
		// Up to 1000 passes of 10 ms. If no event arrived in that time, null is returned.
		for (int i = 0; i < 1000 && done[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done[0];
	}

	@Test
	public void downloadFileSucceedsAfterAFailureAndFromAServerThatIgnoresRangeOrSendsNoLength() throws Exception {
		byte[] data = new byte[300000];
		new Random().nextBytes(data);
		HttpServer plain = plainServer(data);
		String address = "http://localhost:" + plain.getAddress().getPort();
		try {
			HttpDownloaderImpl downloader = new HttpDownloaderImpl(temp.getRoot().getPath());
			// Nothing listens on port 1, so the download must fail with status 99.
			assertEquals(99, downloadFile(downloader, "http://localhost:1/closed.bin", "closed").statusCode);

			// The test expects the file for the name "whole" at .norvilix/whole/whole.bin under
			// the root given to the constructor.
			File whole = new File(temp.getRoot(), ".norvilix/whole/whole.bin");
			whole.getParentFile().mkdirs();
			// The first 1000 bytes are already present, yet the finished file must still equal the
			// full data.
			Files.write(whole.toPath(), Arrays.copyOf(data, 1000));
			HttpDownloader.DownloadFileCompleted event = downloadFile(downloader, address + "/whole.bin", "whole");
			assertEquals(0, event.statusCode);
			assertEquals(whole, event.file);
			assertArrayEquals(data, Files.readAllBytes(whole.toPath()));

			// There is no earlier file this time, and the saved file must again match the data
			// byte for byte.
			event = downloadFile(downloader, address + "/chunked.bin", "chunked");
			assertEquals(0, event.statusCode);
			assertArrayEquals(data, Files.readAllBytes(event.file.toPath()));
		} finally {
			plain.stop(0);
		}
	}
}
