/*
 * Checks Viewer.play. It starts Player4UxActivity with the content folder, and the player's result
 * comes back to the Lua global endedPlayContent with a JSON response. The tests also check how
 * each resume reads Viewer.isFromPlayer, taken from the log, and that the screen stays on only
 * while the game runs.
 */
package com.norvilix.corona.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import com.norvilix.GameTestBase;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class ViewerTest extends GameTestBase {
	/**
	 * Prints its arguments tab-separated, so the output splits into the fixed fields followed by
	 * the trailing JSON.
	 */
	private static final String ENDED = "function endedPlayContent(singleId, eventType, participated, isArray, response)\n"
			+ "  print('ended', singleId, eventType, participated, isArray, response)\n"
			+ "end\n";

	private String play(File folder) throws Exception {
		return start(ENDED + "Viewer.play('" + folder + "', 7, 'quiz', true, false, true)");
	}

	@Test
	public void playOpensThePlayerAndHandsItsResultToEndedPlayContent() throws Exception {
		File folder = temp.newFolder("story7");
		String out = play(folder);

		Intent player = startedActivities().get(0);
		assertEquals(Player4UxActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(folder.getPath(), player.getStringExtra("contents_path"));
		assertTrue(player.getBooleanExtra("is_array", false));
		String prefix = "ended\t7\tquiz\ttrue\ttrue\t";
		assertTrue(out, out.contains(prefix));
		// Everything after the fixed fields is the JSON response.
		String json = out.substring(out.indexOf(prefix) + prefix.length()).trim();
		JSONObject result = new JSONObject(json);
		assertEquals(folder.getPath(), result.getString("contentsPath"));
		assertEquals(0, result.getLong("playTime"));
	}

	@Test
	public void theNextResumeConsumesIsFromPlayer() throws Exception {
		play(temp.newFolder("story7"));
		// the start resumed the game once the player was left
		assertFalse(Viewer.isFromPlayer);
		// The first resume found the flag set. The next resume must find it cleared.
		assertEquals("true", resumes());
		game.pause().resume();
		assertEquals("true false", resumes());
	}

	@Test
	public void theScreenIsKeptOnWhileTheRuntimeRuns() throws Exception {
		start("");
		assertTrue(keptOn());
		game.pause();
		assertFalse(keptOn());
		game.resume();
		assertTrue(keptOn());
		game.pause().stop().destroy();
		assertFalse(keptOn());
	}

	/** What each resume found in isFromPlayer. */
	private String resumes() {
		// Each log message beginning "From Java" marks one resume, and only "From Java False"
		// counts as false.
		StringBuilder found = new StringBuilder();
		for (String message : logged("Viewer")) {
			if (message.startsWith("From Java")) {
				found.append(found.length() == 0 ? "" : " ").append(!message.startsWith("From Java False"));
			}
		}
		return found.toString();
	}

	private boolean keptOn() {
		// Reads the flags on the game activity's window.
		return (game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}
}
