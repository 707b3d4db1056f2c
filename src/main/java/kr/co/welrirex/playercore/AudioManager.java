/*
 * Plays, pauses, records and tracks audio through static MediaPlayer and MediaRecorder state
 * shared by all callers. mPlayingAudio holds sounds started by path, each tagged with its player's
 * hash code. mAudioObjectList maps caller-chosen ids to players and reports their play, pause,
 * resume and stop events to CoreLib. saveAllAudio records which players were playing and pauses
 * them, and loadAllAudio then restarts only those. Recording writes one file on external storage,
 * which playRecorded plays back.
 */
package kr.co.welrirex.playercore;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class AudioManager {
    /**
     * Single shared recorder, non-null only after startRecord has run.
     */
    static MediaRecorder recorder;
    static String RECORD_FILE = "record.3gp";

    /**
     * Path-played sounds; entries are matched by path or by player id.
     */
    static Vector<AudioObject> mPlayingAudio = new Vector<AudioObject>();
    /**
     * Id-keyed players; an id maps to at most one player, which is replaced when the id is played
     * again.
     */
    static HashMap<Integer, AudioObject> mAudioObjectList = new HashMap<Integer, AudioObject>();

    /**
     * Keeps startRecord from creating a second recorder and tells endRecord and curRecordVolume
     * whether recorder is live.
     */
    static boolean isRecording = false;

    public static void playAudio(String strAudio, float startTime) {

        try {
            MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
            // Its own hash code serves as the id, so the completion listener can find this player
            // in mPlayingAudio.
            audioPlayer.setId(audioPlayer.hashCode());
            audioPlayer.setDataSource(strAudio);
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    if(mp instanceof MAudioMediaPlayer){
                        MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;

                        Iterator<AudioObject> iterator = mPlayingAudio.iterator();
                        while (iterator.hasNext()) {
                            AudioObject audioObject = iterator.next();
                            if(audioObject.player.getId() == audioPlayer.getId()){
                                audioObject.player.release();
                                // Breaking right after the removal matters: the Vector's iterator
                                // would throw ConcurrentModificationException on its next call to
                                // next().
                                mPlayingAudio.remove(audioObject);
                                break;
                            }
                        }
                    }
                }
            });
            audioPlayer.prepare();

            audioPlayer.start();
            // startTime is in seconds; for example, 1.5 seeks to 1500 ms once playback has
            // started.
            if (startTime != 0) {
                audioPlayer.seekTo((int) (startTime * 1000));
            }

            // The entry is added only after prepare and start succeed, so a failed load adds
            // nothing.
            AudioObject audioObject = new AudioObject();
            audioObject.path = strAudio;
            audioObject.player = audioPlayer;
            mPlayingAudio.add(audioObject);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            deleteAudio(strAudio);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void stopAllAudio() {

        Iterator<AudioObject> iterator = mPlayingAudio.iterator();
        while (iterator.hasNext()) {
            AudioObject audioObject = iterator.next();
            audioObject.player.release();
        }
        // Clearing after the loop avoids changing the Vector while it is being iterated.
        mPlayingAudio.clear();

        Collection<AudioObject> c = mAudioObjectList.values();
        // deleteAudio removes each entry from the map behind this values view, so the size drops
        // by one per pass and the loop ends when the map is empty. A fresh iterator is taken each
        // pass.
        while (c.size() != 0) {
            AudioObject audioObject = c.iterator().next();
            CoreLib.notifyAudioStopped(audioObject.id);
            audioObject.player.release();
            deleteAudio(audioObject.id);
        }
    }

    public static void pauseAllAudio() {

        Iterator<AudioObject> iterator = mPlayingAudio.iterator();
        while (iterator.hasNext()) {
            AudioObject audioObject = iterator.next();
            if(audioObject.player.isPlaying())
                audioObject.player.pause();
        }

        // Only id-keyed players notify CoreLib; path-played sounds pause silently.
        Collection<AudioObject> c = mAudioObjectList.values();
        for (AudioObject audioObject: c) {
            if(audioObject.player.isPlaying()){
                audioObject.player.pause();
                CoreLib.notifyAudioPaused(audioObject.id);
            }
        }
    }

    public static void resumeAllAudio() {

        Iterator<AudioObject> iterator = mPlayingAudio.iterator();
        while (iterator.hasNext()) {
            AudioObject audioObject = iterator.next();
            audioObject.player.start();
        }

        Collection<AudioObject> c = mAudioObjectList.values();
        // Each keyed player is started and reported resumed whatever its prior state.
        for (AudioObject audioObject: c) {
            audioObject.player.start();
            CoreLib.notifyAudioResumed(audioObject.id);
        }
    }

    public static void playAudio(final int id, String strAudio, final boolean repeat, float startTime, boolean isRecordFile) {
        try {
            // Replaying an id first stops and releases the old player, so one id never has two
            // players.
            if(mAudioObjectList.containsKey(id)){
                stopAudio(id);
                mAudioObjectList.remove(id);
            }

            MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
            audioPlayer.setId(id);
            // With isRecordFile, strAudio is ignored and the file startRecord writes is played.
            if ( isRecordFile )
            {
                audioPlayer.setDataSource(getRecordPath());
            }
            else
            {
                audioPlayer.setDataSource(strAudio);
            }
            audioPlayer.setLooping(repeat);

            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    if(mp instanceof MAudioMediaPlayer){
                        // Only non-repeating players are released here; a looping MediaPlayer does
                        // not report completion.
                        if( !repeat )
                        {
                            MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
                            CoreLib.notifyAudioStopped(audioPlayer.getId());
                            audioPlayer.release();
                            mAudioObjectList.remove(audioPlayer.getId());
                        }
                    }
                }
            });

            audioPlayer.prepare();
            AudioObject audioObject = new AudioObject();
            audioObject.path = strAudio;
            audioObject.id = id;
            audioObject.player = audioPlayer;
            audioObject.repeat = repeat;
            
            audioPlayer.start();
            if (startTime != 0) {
                audioPlayer.seekTo((int) (startTime * 1000));
            }
            // Each new player starts at the volume CoreLib holds for its id, applied after start.
            final float volume = CoreLib.getAudioVolume(id);
            audioPlayer.setVolume(volume, volume);
            // The id is registered and announced only once playback has begun; an earlier failure
            // leaves it absent.
            mAudioObjectList.put(id, audioObject);
            CoreLib.notifyAudioPlayed(id);
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        } catch (IllegalStateException e) {
            deleteAudio(id);
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    public static void stopAudio(int id) {
        Collection<AudioObject> c = mAudioObjectList.values();
        Iterator<AudioObject> objectListIterator = c.iterator();
        while (objectListIterator.hasNext()) {
            AudioObject audioObject = objectListIterator.next();

            // The first entry with this id is released, reported stopped and removed; an unknown
            // id does nothing.
            if(audioObject.id == id){
                audioObject.player.release();
                CoreLib.notifyAudioStopped(id);
                deleteAudio(id);
                break;
            }
        }
    }

    public static void pauseAudio(int id) {
        Collection<AudioObject> c = mAudioObjectList.values();
        Iterator<AudioObject> objectListIterator = c.iterator();
        while (objectListIterator.hasNext()) {
            AudioObject audioObject = objectListIterator.next();

            if(audioObject.id == id){
                // Pause is reported only if the player was actually playing, so repeated pauses
                // notify once.
                if(audioObject.player.isPlaying()){
                    audioObject.player.pause();
                    CoreLib.notifyAudioPaused(id);
                }
                break;
            }
        }
    }

    public static void resumeAudio(int id) {
        Collection<AudioObject> c = mAudioObjectList.values();
        Iterator<AudioObject> objectListIterator = c.iterator();
        while (objectListIterator.hasNext()) {
            AudioObject audioObject = objectListIterator.next();

            if(audioObject.id == id){
                // Starts and reports the player even if it was not paused.
                audioObject.player.start();
                CoreLib.notifyAudioResumed(id);
                break;
            }
        }
    }
    
    public static void saveAllAudio(){
        try{
            Iterator<AudioObject> iterator = mPlayingAudio.iterator();
            while (iterator.hasNext()) {
                AudioObject audioObject = iterator.next();
                
                // The flag is captured before pausing, because pausing turns isPlaying false.
                audioObject.isPlaying = audioObject.player.isPlaying();
                if(audioObject.player.isPlaying()){
                    audioObject.player.pause();
                }
            }

            Collection<AudioObject> c = mAudioObjectList.values();
            Iterator<AudioObject> objectListIterator = c.iterator();
            while (objectListIterator.hasNext()) {
                AudioObject audioObject = objectListIterator.next();

                audioObject.isPlaying = audioObject.player.isPlaying();
                if(audioObject.player.isPlaying())
                    audioObject.player.pause();
            }
        } catch (IllegalStateException e) {
            // Any IllegalStateException ends the whole pass and leaves later players untouched.
            e.printStackTrace();
        }
    }

    public static void startRecord() {

        try {
            // A call made while already recording is ignored.
            if( !isRecording ) {
                isRecording = true;
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(getRecordPath());
                recorder.prepare();
                recorder.start();
            }
        } catch (RuntimeException e) {
            // Releasing the recorder and clearing the flag lets a later startRecord try again.
            recorder.release();
            isRecording = false;
            e.printStackTrace();
        } catch (IOException e) {
            recorder.release();
            isRecording = false;
            e.printStackTrace();
        }
    }
    
    private static String getRecordPath() {

        String strDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // For example, the result is the external storage root followed by /record.3gp.
        return strDirPath + "/" + RECORD_FILE;
    }

    public static void endRecord() {

        if( isRecording ) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no audio was captured yet; the recorder is still released
                e.printStackTrace();
            }
            // After release the recorder must not be reused; the next startRecord creates a new
            // one.
            recorder.reset();
            recorder.release();
            isRecording = false;
        }
    }

    public static void playRecorded(final int id, final boolean repeat) {

        // Passes null as the path, because the recorded file is used as the source.
        playAudio( id, null, repeat, 0, true );
    }

    public static void loadAllAudio(){
        try{
            Iterator<AudioObject> iterator = mPlayingAudio.iterator();
            while (iterator.hasNext()) {
                AudioObject audioObject = iterator.next();
                
                // Only players that saveAllAudio marked as playing are restarted.
                if(audioObject.isPlaying){
                    audioObject.player.start();
                }
            }

            Collection<AudioObject> c = mAudioObjectList.values();
            Iterator<AudioObject> objectListIterator = c.iterator();
            while (objectListIterator.hasNext()) {
                AudioObject audioObject = objectListIterator.next();

                if(audioObject.isPlaying)
                    audioObject.player.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void deleteAudio(String strAudio) {

        Iterator<AudioObject> iterator = mPlayingAudio.iterator();
        while (iterator.hasNext()) {
            AudioObject audioObject = iterator.next();
            // Removes only the first entry with this path and does not release its player.
            if(audioObject.path.contentEquals(strAudio)){
                mPlayingAudio.remove(audioObject);
                break;
            }
        }
    }

    public static void deleteAudio(int id) {

        if(mAudioObjectList.containsKey(id)){
            mAudioObjectList.remove(id);
        }
    }
    
    /**
     * Returns the playback position in milliseconds, or 0 for an unknown id.
     */
    public static int currentTime(int id)
    {
        Collection<AudioObject> c = mAudioObjectList.values();
        for (AudioObject audioObject: c) {
            if(audioObject.id == id){
                return audioObject.player.getCurrentPosition();
            }
        }
        return 0;
    }

    public static void setVolume(int id, float val)
    {
        Collection<AudioObject> c = mAudioObjectList.values();
        for (AudioObject audioObject: c) {
            if(audioObject.id == id){
                audioObject.player.setVolume(val, val);
                break;
            }
        }
    }

    public static void setAllVolume(float val)
    {
        // Applies only to id-keyed players; path-played sounds keep their volume.
        Collection<AudioObject> c = mAudioObjectList.values();
        for (AudioObject audioObject: c) {
            audioObject.player.setVolume(val, val);
        }
    }

    public static float curRecordVolume() {
        float volume = 0;
        if( isRecording && recorder != null ) {
            int value = recorder.getMaxAmplitude();
            // Scales the peak amplitude by 32767 into 0 to 1; for example, 16384 gives about 0.5.
            // It stays 0 when not recording.
            volume = value / 32767.0f ;
        }
        return volume;
    }
}
