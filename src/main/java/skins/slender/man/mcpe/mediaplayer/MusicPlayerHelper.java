/*
 * Keeps one shared MusicPlayer in a static field; each init releases the old player, which also
 * unregisters its notification-button receiver, before creating a new one.
 */
package skins.slender.man.mcpe.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {
    private static MusicPlayer musicPlayer;
    public static void initMusicPlayer(Context c){
        // Releases any earlier player, which stops its audio.
        if(musicPlayer!=null){
            musicPlayer.release();
        }
        musicPlayer = new MusicPlayer(c);
    }
    public static MusicPlayer getMusicPlayer(){
        return musicPlayer;
    }
    /**
     * Needs initMusicPlayer called first.
     */
    public static void stopMusicPlayer(){
        musicPlayer.stop();
    }
}
