package kr.co.welrirex.playercore;

/**
 * One audio that AudioManager plays; isPlaying keeps its state across saveAllAudio and loadAllAudio.
 */
public class AudioObject {
    String path;
    int id;
    MAudioMediaPlayer player;
    boolean repeat;
    boolean isPlaying;
}
