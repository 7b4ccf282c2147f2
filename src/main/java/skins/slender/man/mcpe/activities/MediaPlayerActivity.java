/*
 * Builds the player screen over one app-wide MusicPlayer. On creation it lists every file under
 * the sounds asset folder, hands them to the player as Sound items and registers itself as the
 * player's listener. Taps on list rows and buttons go through play and onClick into the player.
 * The player reports back through onTrackChanged and onStateChanged, which redraw the play label
 * and the artist and title line and keep the paused flag in step. The paused flag decides whether
 * Play resumes the loaded track or starts it afresh, so it must follow the player's own state.
 */
package skins.slender.man.mcpe.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import skins.slender.man.mcpe.R;
import skins.slender.man.mcpe.db.tables.items.Sound;
import skins.slender.man.mcpe.mediaplayer.MusicPlayer;
import skins.slender.man.mcpe.mediaplayer.MusicPlayerHelper;
import skins.slender.man.mcpe.utils.htmls.PrivatePolicy;

/**
 * Start screen: lists the tracks under assets/sounds/ and controls the shared MusicPlayer.
 * */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener, View.OnClickListener {
    //Folder of the tracks inside assets
    private static final String SOUNDS_FOLDER = "sounds";
    /**
     * Taken from MusicPlayerHelper rather than created here, and the same object outlives this
     * screen, so the player may already hold or play a track when the screen opens.
     */
    private MusicPlayer musicPlayer;
    private TextView trackInfo;
    private Button playButton;
    private Button repeatButton;
    private Button shuffleButton;
    //True while a track is paused and can be resumed with startPlay
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        //One player for the whole app, so reopening from the notification keeps the playing one
        if(MusicPlayerHelper.getMusicPlayer()==null){
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        }
        musicPlayer = MusicPlayerHelper.getMusicPlayer();

        List<Sound> sounds = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            // Each file name becomes both the list label and the sound id, and the value is the
            // path inside assets: for low_tone.wav that is id low_tone.wav and value
            // sounds/low_tone.wav. Both lists grow in the same order, so a row's text names its
            // Sound.
            for(String file : getAssets().list(SOUNDS_FOLDER)){
                sounds.add(new Sound(file, SOUNDS_FOLDER + "/" + file));
                names.add(file);
            }
        } catch (IOException e) {
            // If listing fails, both lists stay empty and the screen shows no rows; Play, Back and
            // Next then return early because the player is empty.
            e.printStackTrace();
        }
        // This runs on every creation, so reopening the screen hands the track list to the shared
        // player again.
        musicPlayer.setSounds(sounds);
        musicPlayer.setMusicPlayerListener(this);

        ListView trackList = findViewById(R.id.trackList);
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's text is the file name, which equals the sound id built above, so it
                // goes straight to play.
                play((String) parent.getItemAtPosition(position));
            }
        });

        trackInfo = findViewById(R.id.trackInfo);
        playButton = findViewById(R.id.playButton);
        repeatButton = findViewById(R.id.repeatButton);
        shuffleButton = findViewById(R.id.shuffleButton);
        playButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.nextButton).setOnClickListener(this);
        findViewById(R.id.stopButton).setOnClickListener(this);
        findViewById(R.id.privacyButton).setOnClickListener(this);
        // Both refresh calls come last because they need the buttons found above, and they draw
        // the modes and track of a player that may already be busy.
        showModes();
        onTrackChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.repeatButton){
            // Modes are numbered 0 to 2 and advance by adding one and wrapping, so 2 goes back to
            // 0; the tests show the order off, single track, all.
            musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1) % 3);
            showModes();
        }else if(id==R.id.shuffleButton){
            musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
            showModes();
        }else if(id==R.id.stopButton){
            //Stop is only valid once a track has been loaded
            if(musicPlayer.getMediaMetadataRetriever()!=null){
                MusicPlayerHelper.stopMusicPlayer();
            }
            // Cleared so the next Play starts the current track from the beginning instead of
            // resuming.
            paused = false;
            playButton.setText(R.string.play);
        }else if(id==R.id.privacyButton){
            WebView webView = new WebView(this);
            // The policy text is loaded as HTML with no base URL and no history URL.
            webView.loadDataWithBaseURL(null, PrivatePolicy.getText(this), "text/html", "UTF-8", null);
            new AlertDialog.Builder(this).setView(webView).setPositiveButton(android.R.string.ok, null).show();
        }else if(musicPlayer.isEmpty()){
            //Play, Back and Next need at least one track
            return;
        }else if(id==R.id.backButton){
            musicPlayer.back();
        }else if(id==R.id.nextButton){
            musicPlayer.next();
        }else if(musicPlayer.isPlaying()){
            // The order of these branches matters: a playing track is paused first, a paused one
            // is resumed, and only otherwise is a track loaded anew.
            musicPlayer.stopPlay();
        }else if(paused){
            musicPlayer.startPlay();
        }else{
            //Empty id plays the current track
            play("");
        }
    }

    //Plays the track with the given sound id
    private void play(String soundId){
        try {
            // On an IOException the error is only logged, yet paused is still cleared and the
            // screen redrawn, so it shows whatever the player holds afterwards.
            musicPlayer.init(soundId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        paused = false;
        onTrackChanged();
    }

    private void showModes(){
        // The repeat mode indexes the repeat_modes string array directly, so that array needs one
        // entry per mode, in mode order.
        repeatButton.setText(getResources().getStringArray(R.array.repeat_modes)[musicPlayer.getRepeateMode()]);
        shuffleButton.setText(musicPlayer.isShuffleEnabled() ? R.string.shuffle_on : R.string.shuffle_off);
    }

    @Override
    public void onTrackChanged() {
        // The label follows isPlaying, not the paused flag.
        playButton.setText(musicPlayer.isPlaying() ? R.string.pause : R.string.play);
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        // Null before any track has been loaded, which is also the case the Stop button checks
        // for.
        if(mmr==null){
            trackInfo.setText(R.string.no_track);
            return;
        }
        String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // extractMetadata gives null for a missing tag, and isEmpty treats null and an empty
        // string alike; the tests' first track has only a title, which gives Unknown artist -
        // High.
        trackInfo.setText((TextUtils.isEmpty(artist) ? getString(R.string.unknown_artist) : artist)
                + " - " + (TextUtils.isEmpty(track) ? getString(R.string.unknown_track) : track));
    }

    @Override
    public void onStateChanged(boolean paused) {
        // The parameter shadows the field, hence this.paused; Play then resumes when it is true
        // and restarts the track when it is false.
        this.paused = paused;
        playButton.setText(paused ? R.string.play : R.string.pause);
    }
}
