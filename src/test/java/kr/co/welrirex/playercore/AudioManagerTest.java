/*
 * Drives AudioManager's play, pause, resume, stop, save, load and record calls through
 * Robolectric's ShadowMediaPlayer, checking both the players' state and the messages logged under
 * the CoreLib tag. Sounds played with an id are kept in mAudioObjectList under that id; sounds
 * played without one go into the mPlayingAudio list. Both collections are static, so noAudio
 * empties them before each test to keep earlier players out.
 */
package kr.co.welrirex.playercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.norvilix.GameTestBase;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioManagerTest extends GameTestBase {

	@Before
	public void noAudio() {
		AudioManager.mPlayingAudio.clear();
		AudioManager.mAudioObjectList.clear();
	}

	/** The device's decoder knows this file: a ten-second sound. */
	private static String media(File file) {
		// MediaInfo takes a duration of 10000 ms and a preparation delay of 0, registered for
		// exactly this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		return file.getPath();
	}

	@Test
	public void playsByIdWithRepeatAndVolumeThenPausesResumesAndStopsTellingTheCore() throws Exception {
		String song = media(temp.newFile("song.mp3"));
		// The volume is set for id 5 before the sound plays, and the left volume of 0.25 below
		// shows the player picked it up.
		CoreLib.setAudioVolume(5, 0.25f);
		AudioManager.playAudio(5, song, true, 1.5f, false);
		MAudioMediaPlayer player = AudioManager.mAudioObjectList.get(5).player;
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
		// currentTime is read only after the main looper has run the work posted to it; the start
		// offset of 1.5 then reads as 1500 ms.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, AudioManager.currentTime(5));

		AudioManager.pauseAudio(5);
		assertFalse(player.isPlaying());
		AudioManager.resumeAudio(5);
		assertTrue(player.isPlaying());
		AudioManager.stopAudio(5);
		assertFalse(AudioManager.mAudioObjectList.containsKey(5));
		assertEquals(Arrays.asList("played 5", "paused 5", "resumed 5", "stopped 5"), logged("CoreLib"));
	}

	@Test
	public void aSoundWithoutIdOrRepeatIsDroppedWhenItCompletes() throws Exception {
		String song = media(temp.newFile("song.mp3"));
		AudioManager.playAudio(song, 0);
		assertEquals(1, AudioManager.mPlayingAudio.size());
		// Firing completion drops a non-repeating sound that has no id.
		shadowOf(AudioManager.mPlayingAudio.get(0).player).invokeCompletionListener();
		assertTrue(AudioManager.mPlayingAudio.isEmpty());

		AudioManager.playAudio(6, song, false, 0, false);
		shadowOf(AudioManager.mAudioObjectList.get(6).player).invokeCompletionListener();
		assertFalse(AudioManager.mAudioObjectList.containsKey(6));
		// The sound without an id logs nothing; id 6 logs "played" and, on completion, "stopped".
		assertEquals(Arrays.asList("played 6", "stopped 6"), logged("CoreLib"));
	}

	@Test
	public void savesAndRestoresWhatWasPlaying() throws Exception {
		String song = media(temp.newFile("song.mp3"));
		AudioManager.playAudio(1, song, false, 0, false);
		AudioManager.playAudio(2, song, false, 0, false);
		AudioManager.playAudio(song, 0);
		AudioManager.pauseAudio(2);

		// saveAllAudio pauses every playing sound, and loadAllAudio resumes only those that were
		// playing at the save, so id 2, paused earlier, stays paused.
		AudioManager.saveAllAudio();
		assertFalse(AudioManager.mAudioObjectList.get(1).player.isPlaying());
		assertFalse(AudioManager.mPlayingAudio.get(0).player.isPlaying());
		AudioManager.loadAllAudio();
		assertTrue(AudioManager.mAudioObjectList.get(1).player.isPlaying());
		assertTrue(AudioManager.mPlayingAudio.get(0).player.isPlaying());
		assertFalse(AudioManager.mAudioObjectList.get(2).player.isPlaying());
	}

	@Test
	public void recordsAndPlaysTheRecording() throws Exception {
		AudioManager.startRecord();
		assertTrue(AudioManager.isRecording);
		AudioManager.endRecord();
		assertFalse(AudioManager.isRecording);

		// playRecorded reads record.3gp from the external storage root, so that path is registered
		// here, which lets the player prepare it.
		media(new File(Environment.getExternalStorageDirectory(), "record.3gp"));
		AudioManager.playRecorded(9, false);
		assertTrue(AudioManager.mAudioObjectList.get(9).player.isPlaying());
		assertEquals(Arrays.asList("played 9"), logged("CoreLib"));
	}
}
