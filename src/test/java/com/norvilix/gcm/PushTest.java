/*
 * Delivers push intents through StartApp.runPush and checks what follows. That is either a
 * notification, whose title, text, picture and tap intent depend on the extras, or the
 * ShowGCMMessage popup, which appears when popup is Y and the app's task sits behind the front
 * one; the icon badge is checked too. frontTasks fakes the running task list to set which task
 * counts as in front. The stages run in order and share the badge count and installed apps left by
 * earlier ones.
 */
package com.norvilix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.norvilix.GameTestBase;
import com.norvilix.start.StartApp;
import com.norvilix.tomokidsJunglesurvival.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import contentserver.ContentServer;

public class PushTest extends GameTestBase {

	/** Delivers a push as the push service would; returns the notification it posted, or null. */
	private Notification push(String action, String... extras) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means the notification returned is the one this push posted.
		manager.cancelAll();
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		StartApp.runPush(app, intent);
		// runPush must have released its wake lock by the time it returns.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(0);
	}

	private static Intent tap(Notification notification) {
		// The intent stored in the notification's PendingIntent, which is what a tap would open.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private void frontTasks(String... classNames) {
		// The first entry is the front task. Every entry shares one package name and differs only
		// by class name.
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String className : classNames) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName("com.example", className);
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	@Test
	public void aPushShowsANotificationOrThePopup() throws Exception {
		frontTasks("com.android.launcher.Launcher");
		Notification main = push("RECEIVE", "type", "MAIN", "msg", "New story", "popup", "N");
		// The title is the app name and the message is the big text. A tap opens CoronaActivity,
		// and the badge counts this one push.
		assertEquals(app.getString(R.string.app_name), main.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("New story", main.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(CoronaActivity.class.getName(), tap(main).getComponent().getClassName());
		assertEquals(1, IconBadgeUtils.getBadgeCount(app));

		File served = temp.newFolder("served");
		// A picture from the examples folder, served so the push can fetch it by an address
		// without a scheme.
		Files.copy(new File("examples/content/picture.png").toPath(), new File(served, "picture.png").toPath());
		ContentServer server = new ContentServer(served);
		server.start();
		try {
			Notification picture = push("RECEIVE", "type", "EVENT", "msg", "Look", "popup", "N",
					"pictureURL", "api.content.example:7180/files/picture.png", "target", "www.example.com/news");
			assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
			assertEquals("http://www.example.com/news", tap(picture).getDataString());
		} finally {
			server.stop();
		}

		// popup is a lowercase n here. The target is a package that is not installed, so a tap
		// opens its market page.
		Notification market = push("RECEIVE", "type", "EVENT", "msg", "New app", "popup", "n", "target", "com.norvilix.other");
		assertEquals("market://details?id=com.norvilix.other", tap(market).getDataString());
		assertNull(market.extras.getParcelable(Notification.EXTRA_PICTURE));
		// Once the package is installed, the same push opens the app itself.
		installApp("com.norvilix.other");
		assertEquals("com.norvilix.other", tap(push("RECEIVE", "type", "EVENT", "msg", "Open", "popup", "N",
				"target", "com.norvilix.other")).getComponent().getPackageName());

		// the popup, while the app's task runs behind the front one
		frontTasks("com.android.launcher.Launcher", CoronaActivity.class.getName());
		// With popup Y and the app's task behind the front one, no notification is posted; the
		// popup activity starts instead.
		assertNull(push("RECEIVE", "type", "MAIN", "msg", "Come back", "popup", "Y"));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowGCMMessage.class.getName(), popup.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(ShowGCMMessage.class, popup).setup().get();
		assertEquals("Come back", ((TextView) screen.findViewById(R.id.gcm_message)).getText().toString());
		// Confirm brings CoronaActivity to the front and finishes the popup.
		screen.findViewById(R.id.gcm_confirm).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(CoronaActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(screen.isFinishing());
		screen = Robolectric.buildActivity(ShowGCMMessage.class, popup).setup().get();
		// Close only finishes the popup, starting nothing.
		screen.findViewById(R.id.gcm_close).performClick();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// nothing for a registration, nor while the game is in front
		IconBadgeUtils.resetBadge(app);
		assertNull(push("REGISTRATION"));
		frontTasks(CoronaActivity.class.getName());
		assertNull(push("RECEIVE", "type", "MAIN", "msg", "Hidden", "popup", "Y"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, IconBadgeUtils.getBadgeCount(app));

		// a push without popup, target or type still notifies; a secure address keeps its scheme
		frontTasks("com.android.launcher.Launcher");
		// A push without popup still posts a notification that opens CoronaActivity.
		assertEquals(CoronaActivity.class.getName(), tap(push("RECEIVE", "type", "MAIN", "msg", "No popup")).getComponent().getClassName());
		assertEquals(CoronaActivity.class.getName(), tap(push("RECEIVE", "type", "EVENT", "msg", "No target", "popup", "N")).getComponent().getClassName());
		// Without a type, a target address still becomes an http link.
		assertEquals("http://www.example.com/news", tap(push("RECEIVE", "msg", "No type", "popup", "N", "target", "www.example.com/news")).getDataString());
		Notification secure = push("RECEIVE", "type", "EVENT", "msg", "Secure", "popup", "N",
				"pictureURL", "https://localhost:1/picture.png", "target", "https://www.example.com/news");
		assertEquals("https://www.example.com/news", tap(secure).getDataString());
		// The https picture address is logged as given, with its scheme kept.
		assertTrue(logged("GCMCheck").contains("bigPictureURL : https://localhost:1/picture.png"));
	}
}
