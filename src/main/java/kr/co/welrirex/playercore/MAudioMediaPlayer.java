package kr.co.welrirex.playercore;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that carries the player core's id of its audio.
 */
public class MAudioMediaPlayer extends MediaPlayer {
    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
