/*
 * Runs Lua through start to check the Utils, DeviceId and SendMail bindings and the argument
 * checks of several library functions. Results are read from the printed, tab-separated output and
 * from what the calls leave behind: started activities, files and badge counts. Robolectric
 * shadows supply the device id, the installed apps and the intent handlers.
 */
package com.norvilix.corona.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.norvilix.GameTestBase;
import com.norvilix.gcm.IconBadgeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UtilsLibraryTest extends GameTestBase {

	@Test
	public void localeTimeZoneContentDirAndDeviceId() throws Exception {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		// Locale and time zone defaults are process-wide, so the old values are restored in
		// finally.
		Locale.setDefault(Locale.KOREA);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		try {
			String out = start("local dirs = Utils.contentDirPath()\n"
					+ "print(Utils.getLocale(), Utils.getTimeZone(), DeviceId.get(), dirs[1], dirs[2])");
			// The expected fields, separated by tabs, are: the language code, the zone id, "G"
			// plus the MD5 of the device id, and then the files and cache folders, each with
			// /.norvilix added.
			assertTrue(out, out.contains("ko\tAsia/Seoul\tG" + GetDeviceId.getMD5("356938035643809") + "\t"
					+ app.getExternalFilesDir(null) + "/.norvilix\t" + app.getExternalCacheDir() + "/.norvilix"));
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void deviceIdPrefixNamesTheStoreOfThePackage() {
		assertTrue(GetDeviceId.getDeviceIdFunction(app).startsWith("G"));
		// Each entry holds a package suffix and the prefix letter expected for it, split on the
		// colon.
		for (String store : new String[] { "naver:N", "samsung:S", "tstore:T" }) {
			final String[] pair = store.split(":");
			// Only getPackageName is overridden; every other call goes to app.
			Context context = new ContextWrapper(app) {
				@Override
				public String getPackageName() {
					return "com.norvilix.game." + pair[0];
				}
			};
			String id = GetDeviceId.getDeviceIdFunction(context);
			// One letter followed by 32 lowercase hex digits, which is the length of an MD5 digest
			// written in hex.
			assertTrue(id, id.matches(pair[1] + "[0-9a-f]{32}"));
		}
	}

	@Test
	public void unzipExtractsEveryEntryAndFailsOnAnUnreadableFile() throws Exception {
		File zip = temp.newFile("content.zip");
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip));
		// The entry sits in a subfolder and target does not exist yet, so unzip must create both
		// folders.
		zipOut.putNextEntry(new ZipEntry("pages/page1.txt"));
		zipOut.write("jungle".getBytes("UTF-8"));
		zipOut.close();
		File target = new File(temp.getRoot(), "target");
		File broken = temp.newFile("broken.zip");
		// Text that is not a zip archive.
		Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));

		String out = start("print(Utils.unzip('" + zip + "', '" + target + "'))\n"
				+ "print(Utils.unzip('" + broken + "', '" + target + "'))");
		// There is one print per call: true for the archive, then false for the broken file.
		assertTrue(out, out.contains("true\nfalse\n"));
		assertEquals("jungle", new String(Files.readAllBytes(new File(target, "pages/page1.txt").toPath()), "UTF-8"));
	}

	@Test
	public void kakaolinkOpensAKakaolinkUri() throws Exception {
		// Four addresses follow the message, and the third must come back as installurl.
		String out = start("print(Utils.kakaolink('Play with me', 'tomo://run', 'market://tomo', 'tomoios://run', 'http://ios.example/tomo'))");
		assertTrue(out, out.contains("true"));
		Uri link = startedActivities().get(0).getData();
		assertEquals("kakaolink", link.getScheme());
		assertEquals("Play with me", link.getQueryParameter("msg"));
		// The app id is the running package's name.
		assertEquals(app.getPackageName(), link.getQueryParameter("appid"));
		// Inside the metainfo JSON, the slashes of the install address are escaped as \/.
		assertTrue(link.getQueryParameter("metainfo").contains("\"installurl\":\"market:\\/\\/tomo\""));
	}

	@Test
	public void redirectUrlOpensTheUrlOrPushesFalseWhenNothingCanOpenIt() throws Exception {
		// With activity checks on, starting an intent that nothing handles fails. The second
		// redirect call must turn that failure into false.
		shadowOf(app).checkActivities(true);
		installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/")));
		String out = start("print(Utils.redirectURL('http://www.example.com/'), Utils.redirectURL('nothing://here'))");
		assertTrue(out, out.contains("true\tfalse"));
		assertEquals("http://www.example.com/", startedActivities().get(0).getDataString());
	}

	@Test
	public void runAnyAppAndCheckAnyApp() throws Exception {
		// One app is installed. The other package only gets a handler for its market address.
		installApp("com.kakao.talk");
		shadowOf(app).checkActivities(true);
		installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.absent")));
		String out = start("print(Utils.checkAnyApp('com.kakao.talk'), Utils.checkAnyApp('com.absent'))\n"
				+ "print(Utils.runAnyApp('com.kakao.talk', 'market://details?id=com.kakao.talk'))\n"
				+ "print(Utils.runAnyApp('com.absent', 'market://details?id=com.absent'))\n"
				+ "print(pcall(Utils.runAnyApp, 'com.absent', 'nostore://details?id=com.absent'))");
		// checkAnyApp gives true and then false. Both runAnyApp calls succeed, one launching the
		// app and one opening the market address. The last call has no handler, so pcall returns
		// false with an error.
		assertTrue(out, out.contains("true\tfalse\ntrue\ntrue\nfalse\t"));
		List<Intent> started = startedActivities();
		assertEquals("com.kakao.talk", started.get(0).getComponent().getPackageName());
		assertEquals("market://details?id=com.absent", started.get(1).getDataString());
		// The failing call started nothing.
		assertEquals(2, started.size());
	}

	@Test
	public void clearBadgeResetsTheCountSetBefore() throws Exception {
		// The count is set directly in Java and then cleared from Lua.
		IconBadgeUtils.updateIconBadgeCount(app, 7);
		assertEquals(7, IconBadgeUtils.getBadgeCount(app));
		start("Utils.clearBadge()");
		assertEquals(0, IconBadgeUtils.getBadgeCount(app));
	}

	@Test
	public void sendMailOpensAMailComposer() throws Exception {
		start("SendMail.get('/sdcard/log.txt', 'SM-T100')");
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does.
		Intent mail = startedActivities().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("SM-T100", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the first argument, a newline and the package name line. The second argument
		// becomes the subject.
		assertEquals("/sdcard/log.txt\nPackageName : " + app.getPackageName(), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aWrongArgumentTypeRaisesALuaError() throws Exception {
		// pcall catches each type error so its message can be printed.
		String out = start("print(pcall(Utils.unzip, {}, 'x'))\n"
				+ "print(pcall(downloadManager.stop, 'one'))\n"
				+ "print(pcall(downloadManager.resume, 1))");
		assertTrue(out, out.contains("false\tbad argument #1 (string expected, got table)\n"
				+ "false\tbad argument #1 (number expected, got string)\n"
				+ "false\tbad argument #1 (boolean expected, got number)"));
		// No error escaped the pcalls to reach the runtime.
		assertFalse(out.contains("Runtime error"));
	}
}
