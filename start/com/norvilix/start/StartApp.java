package com.norvilix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.norvilix.gcm.GCMService;
import com.norvilix.gcm.IconBadgeUtils;
import com.norvilix.gcm.ShowGCMMessage;
import com.norvilix.tomokidsJunglesurvival.R;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import contentserver.ContentServer;

/**
 * The start: runs the app under Robolectric (Android's host here), playing only Android's and the
 * user's part, with the content server stand-in serving the folder start.content. Without -Dpush
 * the app's Application starts and CoronaActivity runs the Lua script start.script, printing what
 * it prints; with -Dpush=RECEIVE (or REGISTRATION) one push broadcast is delivered as the push
 * service would, with the extras -Dpush.type, .msg, .pictureURL, .popup and .target.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private static final long QUIET_MILLIS = 1000;
	/** Each activity the app started while the looper ran, oldest first. */
	public static final List<Intent> startedActivities = new ArrayList<Intent>();
	private static final String[] PUSH_EXTRAS = { "type", "msg", "pictureURL", "popup", "target" };

	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(new File(System.getProperty("start.content")));
		server.start();
		try {
			prepareDevice();
			String push = System.getProperty("push");
			if (push != null) {
				deliverPush(push);
			} else {
				ActivityController<CoronaActivity> game = startGame(new File(System.getProperty("start.script")));
				runLooper(game, Long.getLong("start.timeout", 60000));
				game.pause().stop().destroy();
			}
			printLog(System.getProperty("start.log", ""));
		} finally {
			server.stop();
		}
	}

	/** Grants what the manifest asks for and gives the app's folders free storage, as a device has. */
	public static void prepareDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		for (File folder : new File[] { app.getExternalFilesDir(null), Environment.getExternalStorageDirectory() }) {
			folder.mkdirs();
			ShadowStatFs.registerStats(folder, 1 << 20, 1 << 19, 1 << 19);
		}
		// URL.getContent() of an http URL gives the response stream on Android, whatever its type
		try {
			URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
				public ContentHandler createContentHandler(String mimetype) {
					return new ContentHandler() {
						public Object getContent(URLConnection connection) throws IOException {
							return connection.getInputStream();
						}
					};
				}
			});
		} catch (Error alreadySetInThisProcess) {
		}
	}

	/** Starts CoronaActivity, which runs the script, as the launcher icon does. */
	public static ActivityController<CoronaActivity> startGame(File script) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, CoronaActivity.class).setData(Uri.fromFile(script.getAbsoluteFile()));
		return Robolectric.buildActivity(CoronaActivity.class, intent).setup();
	}

	/**
	 * Runs the main looper, its clock in step with real time, while timers or work are pending and
	 * until nothing has been pending for a while or the time limit is past; each activity the app
	 * starts is printed, and one started for a result is run, left and its result handed back.
	 */
	public static void runLooper(ActivityController<CoronaActivity> game, long timeoutMillis) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline) {
			looper.idle();
			if (handleStartedActivities(game) || !looper.getNextScheduledTaskTime().isZero()) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > QUIET_MILLIS) {
				return;
			}
			Thread.sleep(10);
			looper.idleFor(Duration.ofMillis(10));
		}
		System.out.println("[start] time limit reached");
	}

	/** Returns whether the app had started any activity. */
	public static boolean handleStartedActivities(ActivityController<CoronaActivity> game) throws Exception {
		ShadowActivity shadowGame = shadowOf(game.get());
		LinkedList<ShadowActivity.IntentForResult> newest = new LinkedList<ShadowActivity.IntentForResult>();
		ShadowActivity.IntentForResult started;
		while ((started = shadowGame.getNextStartedActivityForResult()) != null) {
			newest.addFirst(started);
		}
		for (ShadowActivity.IntentForResult each : newest) {
			startedActivities.add(each.intent);
			printActivity(each.intent);
			if (each.requestCode >= 0) {
				runForResult(game, each.intent);
			}
		}
		return !newest.isEmpty();
	}

	private static void runForResult(ActivityController<CoronaActivity> game, Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		game.pause();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		if (!screen.get().isFinishing()) {
			screen.get().finish();
		}
		ShadowActivity shadowScreen = shadowOf(screen.get());
		Intent result = shadowScreen.getResultIntent();
		System.out.println("[start] result of " + type.getSimpleName() + ": code " + shadowScreen.getResultCode()
				+ (result == null ? "" : ", extras " + result.getExtras()));
		screen.pause().stop().destroy();
		shadowOf(game.get()).receiveResult(intent, shadowScreen.getResultCode(), result);
		game.resume();
	}

	private static void printActivity(Intent intent) {
		System.out.println("[start] activity: action " + intent.getAction() + ", data " + intent.getDataString()
				+ ", component " + (intent.getComponent() == null ? null : intent.getComponent().getClassName()));
		Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (chosen != null) {
			System.out.println("[start]   chooser of: action " + chosen.getAction() + ", type " + chosen.getType()
					+ ", extras " + chosen.getExtras());
		}
	}

	/** Prints what the app logged under the given tags (comma-separated). */
	private static void printLog(String tags) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (("," + tags + ",").contains("," + item.tag + ",")) {
				System.out.println("[log] " + item.tag + ": " + item.msg);
			}
		}
	}

	/** Delivers one push broadcast, runs the service it starts and prints what results. */
	public static void deliverPush(String action) {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
		for (String extra : PUSH_EXTRAS) {
			String value = System.getProperty("push." + extra);
			if (value != null) {
				push.putExtra(extra, value);
			}
		}
		System.out.println("[start] push: " + action + " " + push.getExtras());
		// the front task is the home screen, as when a push arrives while the app is not in front
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
		runPush(app, push);

		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			Bundle extras = notification.extras;
			System.out.println("[start] notification: title " + extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ", text " + extras.getCharSequence(Notification.EXTRA_TEXT) + ", style "
					+ extras.getString(Notification.EXTRA_TEMPLATE) + ", picture "
					+ (extras.getParcelable(Notification.EXTRA_PICTURE) != null));
			System.out.print("[start]   tap opens: ");
			printActivity(shadowOf(notification.contentIntent).getSavedIntent());
		}
		System.out.println("[start] badge count: " + IconBadgeUtils.getBadgeCount(app) + ", wake lock held: "
				+ ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			printActivity(started);
			if (ShowGCMMessage.class.getName().equals(started.getComponent().getClassName())) {
				ShowGCMMessage screen = Robolectric.buildActivity(ShowGCMMessage.class, started).setup().get();
				System.out.println("[start]   screen shows: " + ((TextView) screen.findViewById(R.id.gcm_message)).getText());
			}
		}
	}

	/** Sends the broadcast and runs the service that the receiver starts, as Android would. */
	public static void runPush(Application app, Intent push) {
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildIntentService(GCMService.class, service).create().handleIntent().destroy();
		}
	}
}
