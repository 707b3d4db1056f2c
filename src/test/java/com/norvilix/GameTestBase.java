package com.norvilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.ansca.corona.CoronaActivity;
import com.norvilix.start.StartApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app as the start does: its Application registers the libraries, CoronaActivity runs a
 * Lua script, and what Lua prints is returned.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected Application app;
	protected ActivityController<CoronaActivity> game;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void prepareDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.prepareDevice();
		StartApp.startedActivities.clear();
		stdout = System.out;
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void endGame() {
		System.setOut(stdout);
		if (game != null && !game.get().isDestroyed()) {
			game.pause().stop().destroy();
		}
	}

	/** Starts the game with this script and runs until it is quiet; returns what Lua printed. */
	protected String start(String script) throws Exception {
		File file = temp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(script.getBytes("UTF-8"));
		out.close();
		game = StartApp.startGame(file);
		return run();
	}

	protected String run() throws Exception {
		StartApp.runLooper(game, 30000);
		return printed.toString("UTF-8");
	}

	/** The activities the app started since the last call, oldest first. */
	protected List<Intent> startedActivities() {
		List<Intent> started = new ArrayList<Intent>(StartApp.startedActivities);
		StartApp.startedActivities.clear();
		return started;
	}

	protected List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * A server on localhost that ignores Range and always answers 200 with the whole data: with its
	 * length, or chunked, without one, for a path that starts with /chunked; for one that starts
	 * with /stalled, the second half follows the first after two seconds.
	 */
	protected static HttpServer plainServer(final byte[] data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().startsWith("/chunked") ? 0 : data.length);
				OutputStream out = exchange.getResponseBody();
				if (exchange.getRequestURI().getPath().startsWith("/stalled")) {
					out.write(data, 0, data.length / 2);
					out.flush();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					out.write(data, data.length / 2, data.length - data.length / 2);
				} else {
					out.write(data);
				}
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Installs a package with a launcher activity. */
	protected void installApp(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** An app that opens this intent. */
	protected void installHandler(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.handler";
		info.activityInfo.name = "Handler";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
