/*
 * Immutable pair of the id a caller picks a track by and the asset path the track is read from,
 * both set once in the constructor.
 */
package skins.slender.man.mcpe.db.tables.items;

/**
 * A track that MusicPlayer can play: its id and its value, the track's asset path.
 * */
public class Sound {
    //Id used to choose the track, e.g. from MusicPlayer.init
    private final String soundId;
    //Asset path of the audio file
    private final String value;

    public Sound(String soundId, String value){
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId(){
        return soundId;
    }

    public String getValue(){
        return value;
    }
}
