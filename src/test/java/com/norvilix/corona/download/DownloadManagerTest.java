/*
 * Exercises the download manager through the Lua downloadManager API against a ContentServer that
 * serves random bytes from a per-test folder. Each test writes files with serve, runs a Lua script
 * through start, and then checks three things: the printed status JSON, the saved files under the
 * content folder, and the DownloadManager log. Scripts prepend the WAIT helper so they can block
 * until a product reaches a final state before they print or act. Some tests seed a
 * DownloadDatabase before start to check what the manager restores, and one counts the download
 * threads left behind.
 */
package com.norvilix.corona.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvilix.GameTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/**
 * The string start returns is searched for what the Lua script printed. Each assertion passes that
 * whole output as its message, so a failure shows everything the script wrote.
 */
public class DownloadManagerTest extends GameTestBase {
	/** waitFor(id, done) calls done with the product's status once it is neither waiting nor downloading. */
	private static final String WAIT = "function waitFor(id, done)\n"
			+ "  local function poll()\n"
			+ "    local p = downloadManager.getStatus():match('{[^{}]*\"productId\":' .. id .. '[^{}]*}')\n"
			+ "    if p and not p:find('\"status\":[01],') then done(p) else timer.performWithDelay(50, poll) end\n"
			+ "  end\n"
			+ "  poll()\n"
			+ "end\n";

	/**
	 * Folder the ContentServer serves. serve writes each test file here, and url(name) addresses
	 * it.
	 */
	private File served;
	private ContentServer server;
	/**
	 * Taken when JUnit builds the test instance, before any download starts, so
	 * downloadThreadsLeft can skip threads that were already alive.
	 */
	private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

	@Before
	public void startServer() throws Exception {
		served = temp.newFolder("served");
		server = new ContentServer(served);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The length is picked at random from 150000 to 150999 bytes, so file sizes differ between
	 * tests and between runs.
	 */
	private byte[] serve(String name) throws Exception {
		return serve(name, 150000 + new Random().nextInt(1000));
	}

	/**
	 * Returns the random bytes so a test can compare them with what the manager saved.
	 */
	private byte[] serve(String name, int length) throws Exception {
		byte[] data = new byte[length];
		new Random().nextBytes(data);
		Files.write(new File(served, name).toPath(), data);
		return data;
	}

	/**
	 * With an empty name this gives the folder prefix, which the stop test extends in Lua with the
	 * id and ".zip".
	 */
	private static String url(String name) {
		return "http://api.content.example:7180/files/" + name;
	}

	/**
	 * Downloads are expected under .norvilix in the external files folder, one subfolder per
	 * product, e.g. content("1001/1001.zip").
	 */
	private File content(String path) {
		return new File(app.getExternalFilesDir(null), ".norvilix/" + path);
	}

	private byte[] read(String path) throws Exception {
		return Files.readAllBytes(content(path).toPath());
	}

	/** How many threads this test started are still in a DownloadObject's run, given a second to end. */
	private int downloadThreadsLeft() throws Exception {
		int left = 0;
		// The sleep sits in the update clause, so it runs only between passes. Fifty passes of 20
		// ms give the threads about a second to end.
		for (int i = 0; i < 50; i++, Thread.sleep(20)) {
			left = 0;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					// Any class whose name ends in $DownloadObject matches, and threads that were
					// alive before the test are skipped.
					if (!threadsBefore.contains(thread.getKey()) && frame.getClassName().endsWith("$DownloadObject")
							&& frame.getMethodName().equals("run")) {
						left++;
					}
				}
			}
			if (left == 0) {
				break;
			}
		}
		// Nonzero only if some download thread was still in run on the last pass.
		return left;
	}

	private static String success(int productId) {
		// Entry prefix of a finished product. The trailing comma leaves room for errCode, path and
		// later fields; success(1001) gives {"productId":1001,"status":2,"percent":100,
		return "{\"productId\":" + productId + ",\"status\":2,\"percent\":100,";
	}

	@Test
	public void downloadWithAUrlCompletes() throws Exception {
		// several MB: the downloader leaves its first request's body unread while it asks again
		byte[] data = serve("1001.zip", 16 * 1024 * 1024);
		String out = start(WAIT + "downloadManager.download(1001, '" + url("1001.zip") + "')\nwaitFor(1001, print)");
		// errCode 0 and path "1001" must follow the prefix directly, and that path is the
		// product's folder under the content folder.
		assertTrue(out, out.contains(success(1001) + "\"errCode\":0,\"path\":\"1001\"}"));
		assertArrayEquals(data, read("1001/1001.zip"));
	}

	@Test
	public void aProductWithoutUrlIsLookedUpOnTheContentServer() throws Exception {
		// No URL is given, so 1002 must be found through the content server; 9999 has no served
		// file at all.
		byte[] data = serve("1002.zip");
		String out = start(WAIT + "downloadManager.download(1002)\ndownloadManager.download(9999)\n"
				+ "waitFor(1002, function(p) print(p) waitFor(9999, print) end)");
		assertTrue(out, out.contains(success(1002)));
		// The unknown product ends with status 5 and errCode 100, and its percent stays at 0.
		assertTrue(out, out.contains("{\"productId\":9999,\"status\":5,\"percent\":0,\"errCode\":100}"));
		assertArrayEquals(data, read("1002/1002.zip"));
	}

	@Test
	public void aSecondDownloadQueuesBehindTheFirst() throws Exception {
		serve("1001.zip");
		serve("1002.zip");
		String out = start(WAIT + "downloadManager.download(1001, '" + url("1001.zip") + "')\n"
				+ "downloadManager.download(1002, '" + url("1002.zip") + "')\n"
				+ "waitFor(1001, function(p) print(p) waitFor(1002, print) end)");
		assertTrue(out, out.contains(success(1001)) && out.contains(success(1002)));
		List<String> log = logged("DownloadManager");
		// The manager log must show 1001 finishing before 1002 starts, which proves the second
		// download waited in the queue.
		assertTrue(log.indexOf("[DownloadObject][run] Download Success productId=>1001")
				< log.indexOf("[startNextDownload] productID => 1002  START"));
	}

	@Test
	public void stopDropsTheCurrentOrAQueuedProductAndStartsTheNext() throws Exception {
		serve("1002.zip");
		serve("1003.zip");
		// 1005 points at a file the server lacks, and 1002 and 1003 queue behind it.
		String out = start(WAIT + "downloadManager.download(1005, '" + url("missing.zip") + "')\n"
				+ "for id = 1002, 1003 do downloadManager.download(id, '" + url("") + "' .. id .. '.zip') end\n"
				+ "downloadManager.stop(1003)\n"
				+ "waitFor(1005, function() downloadManager.stop(1005)\n"
				+ "  waitFor(1002, function() print(downloadManager.getStatus()) end) end)");
		// The final list must start with 1002's finished entry. The callbacks print nothing about
		// 1005, so neither dropped id may appear anywhere in the output.
		assertTrue(out, out.contains("{\"list\":[" + success(1002)));
		assertFalse(out, out.contains("\"productId\":1005") || out.contains("\"productId\":1003"));
		assertFalse(content("1003/1003.zip").exists());
	}

	@Test
	public void deleteRemovesTheProductAndOnlyFilesInsideTheContentFolder() throws Exception {
		serve("1001.zip");
		// Two files the deletes must leave alone: one outside .norvilix, and one in a product
		// folder the manager never saw.
		File outside = new File(app.getExternalFilesDir(null), "outside.txt");
		Files.write(outside.toPath(), "keep".getBytes("UTF-8"));
		content("1003").mkdirs();
		Files.write(content("1003/1003.zip").toPath(), "keep".getBytes("UTF-8"));
		// The first delete passes an empty path and the last passes a path climbing out of the
		// content folder. Only the 1001 folder may be removed.
		String out = start(WAIT + "downloadManager.download(1001, '" + url("1001.zip") + "')\n"
				+ "waitFor(1001, function() downloadManager.delete(1001, '') downloadManager.delete(1001, '1001')\n"
				+ "  downloadManager.delete(77, '../outside.txt') print(downloadManager.getStatus()) end)");
		assertTrue(out, out.contains("{\"list\":[],"));
		assertFalse(content("1001").exists());
		assertTrue(outside.exists());
		assertTrue(content("1003/1003.zip").exists());
	}

	@Test
	public void deletingTheRunningDownloadStartsTheNext() throws Exception {
		serve("1002.zip");
		// The first product comes from the base class's plain server rather than from the
		// ContentServer.
		HttpServer stalled = plainServer(new byte[300000]);
		String out = start(WAIT + "downloadManager.download(1001, 'http://localhost:" + stalled.getAddress().getPort() + "/stalled/1001.zip')\n"
				+ "downloadManager.download(1002, '" + url("1002.zip") + "')\n"
				+ "local function whenRunning()\n"
				+ "  if downloadManager.getStatus():find('\"productId\":1001,\"status\":1,\"percent\":[1-9]') then\n"
				+ "    downloadManager.delete(1001, '1001') waitFor(1002, print)\n"
				+ "  else timer.performWithDelay(20, whenRunning) end\n"
				+ "end\n"
				+ "whenRunning()");
		// The plain server is kept up until the script has finished, and only then stopped.
		stalled.stop(0);
		assertTrue(out, out.contains(success(1002)));
	}

	@Test
	public void acksuccessAndAckerror() throws Exception {
		serve("1001.zip");
		String download = WAIT + "downloadManager.download(1001, '" + url("1001.zip") + "')\n";
		// 1001 is acknowledged once it is done. 9999 then fails, and the status is printed both
		// before and after ackerror.
		String out = start(download + "waitFor(1001, function() downloadManager.acksuccess(1001)\n"
				+ "  downloadManager.download(9999) waitFor(9999, function(p) print(downloadManager.getStatus())\n"
				+ "    downloadManager.ackerror() print(downloadManager.getStatus()) end) end)");
		// While the failure is unacknowledged, the overall status after the list reads 5. After
		// ackerror, the entry and the overall status both read 0, and errCode is back to 0.
		assertTrue(out, out.contains("{\"productId\":9999,\"status\":5,\"percent\":0,\"errCode\":100}],\"status\":5}"));
		assertTrue(out, out.contains("{\"productId\":9999,\"status\":0,\"percent\":0,\"errCode\":0}],\"status\":0}"));

		// Tearing the game down and starting it again shows what the manager keeps between runs.
		// The new script calls download(1001) again right before printing.
		game.pause().stop().destroy();
		out = start(download + "print('after restart: ' .. downloadManager.getStatus())");
		// taken by Lua: no longer listed, and not downloaded again
		assertTrue(out, out.contains("after restart: {\"list\":[{\"productId\":9999,"));
		assertFalse(out, out.contains("after restart: {\"list\":[{\"productId\":1001"));
	}

	@Test
	public void anUnfinishedQueueIsRestoredAndResumedAtTheNextStart() throws Exception {
		byte[] first = serve("1001.zip");
		byte[] second = serve("1002.zip");
		content("1001").mkdirs();
		// The first 70000 bytes of 1001 are already on disk when the game starts.
		Files.write(content("1001/1001.zip").toPath(), java.util.Arrays.copyOf(first, 70000));
		// Seeds the database the manager reads at start: 1001 is marked started with no version,
		// 1002 is only inserted, and the two are queued at positions 0 and 1. The database is
		// closed before start runs.
		DownloadDatabase db = new DownloadDatabase(app, app.getExternalFilesDir(null).getPath());
		db.insertTask(1001, url("1001.zip"));
		db.started(1001, null);
		db.insertTask(1002, url("1002.zip"));
		db.insertQueue(1001, 0);
		db.insertQueue(1002, 1);
		db.closeDB();

		// The script asks for nothing, so both products must come from the restored queue.
		String out = start(WAIT + "waitFor(1001, function(p) print(p) waitFor(1002, print) end)");
		assertTrue(out, out.contains(success(1001)) && out.contains(success(1002)));
		assertArrayEquals(first, read("1001/1001.zip"));
		assertArrayEquals(second, read("1002/1002.zip"));
		// The log must show 1001 taken back as the running download, and exactly one toast must
		// have been shown during the run.
		assertTrue(logged("DownloadManager").contains("[WebviewStart] downloadingObj not null => 1001"));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aChangedVersionDeletesTheOldFileFirst() throws Exception {
		byte[] data = serve("1003.zip");
		content("1003").mkdirs();
		// A 1000-byte file already exists, and the database records it as started under the
		// version "old version".
		Files.write(content("1003/1003.zip").toPath(), new byte[1000]);
		DownloadDatabase db = new DownloadDatabase(app, app.getExternalFilesDir(null).getPath());
		db.insertTask(1003);
		db.started(1003, "old version");
		db.insertQueue(1003, 0);
		db.closeDB();

		String out = start(WAIT + "waitFor(1003, print)");
		assertTrue(out, out.contains(success(1003)));
		// The reported version is the served file's lastModified time. The saved file equals the
		// new data exactly, so none of the old bytes remain at its start.
		assertTrue(out, out.contains("\"version\":\"" + new File(served, "1003.zip").lastModified() + "\""));
		assertArrayEquals(data, read("1003/1003.zip"));
	}

	@Test
	public void aFinishedWvmFileAsksForItsLicenceBothWays() throws Exception {
		serve("1004.wvm");
		String out = start(WAIT + "downloadManager.download(1004, '" + url("1004.wvm") + "')\nwaitFor(1004, print)");
		assertTrue(out, out.contains(success(1004)));
		// The AngelPlayerManager log must hold exactly two entries, and the first asks for rights
		// on the saved .wvm file.
		List<String> drm = logged("AngelPlayerManager");
		assertEquals(drm.toString(), 2, drm.size());
		assertTrue(drm.get(0).startsWith("acquireRights " + content("1004/1004.wvm")));
		assertTrue(logged("DownloadManager").contains("Second onSetLisenerDrmAcquireRights / false"));
	}

	@Test
	public void aMissingFileEndsInANetworkErrorThatResumeRetriesOrSkips() throws Exception {
		serve("1002.zip");
		// 1005 fails against a missing file while 1002 waits behind it.
		String out = start(WAIT + "downloadManager.download(1005, '" + url("missing.zip") + "')\n"
				+ "downloadManager.download(1002, '" + url("1002.zip") + "')\n"
				+ "waitFor(1005, function(p) print(p) downloadManager.ackerror() downloadManager.resume(true)\n"
				+ "  waitFor(1005, function() downloadManager.ackerror() downloadManager.resume(false)\n"
				+ "    waitFor(1002, function() print(downloadManager.getStatus()) end) end) end)");
		// A failed transfer leaves status 3 and errCode 99, with percent at 0.
		assertTrue(out, out.contains("{\"productId\":1005,\"status\":3,\"percent\":0,\"errCode\":99,"));
		// Only the last printed status is checked, the one taken after 1002 finished.
		String status = out.substring(out.lastIndexOf("{\"list\""));
		assertTrue(status, status.startsWith("{\"list\":[" + success(1002)) && !status.contains("1005"));
		// the first try, three retries, and the try that resume(true) makes
		assertEquals(5, Collections.frequency(logged("DownloadManager"), "[DownloadObject][run] Download start productId=>1005"));
		// and each of their threads ended
		assertEquals(0, downloadThreadsLeft());
	}

	@Test
	public void aFullStorageStopsTheManager() throws Exception {
		serve("1006.zip");
		// Registers zero free and zero available blocks for the external files folder.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 0, 0);
		String out = start("downloadManager.download(1006, '" + url("1006.zip") + "')\n"
				+ "timer.performWithDelay(500, function() print(downloadManager.getStatus()) end)");
		// The overall status that closes the JSON must be 4, and no file may have been created.
		assertTrue(out, out.contains("\"status\":4}"));
		assertFalse(content("1006/1006.zip").exists());
	}
}
