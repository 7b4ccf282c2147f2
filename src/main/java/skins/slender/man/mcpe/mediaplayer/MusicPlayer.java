package skins.slender.man.mcpe.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import skins.slender.man.mcpe.R;
import skins.slender.man.mcpe.activities.MediaPlayerActivity;
import skins.slender.man.mcpe.db.tables.items.Sound;
import skins.slender.man.mcpe.interfaces.OnButtonsClickListener;

/**
 * Class for manage music playing
 * It maintains shuffleMode, repeateMode, playing track, etc
 * */

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {
    //A list with sound elements
    private List<Sound> sounds;
    /**
     * Notification text built by setName, e.g. "Unknown artist - Song".
     */
    private String name;
    //Current displaying track
    private int currentSound = 0;
    //Media metadata retriever to get artist name, track name and embedded cover
    private MediaMetadataRetriever mmr;
    //Name of the artist
    private String artist;
    //Name of the track
    private String track;
    //NO_REPEATE - playlist is played once. At the end it returns to the first track and stops
    public static final int NO_REPEATE = 0;
    /**
     * Repeats only the current track through setLooping(true); see setRepeateMode.
     */
    public static final int SINGLE_TRACK_REPEATE = 1;
    //Playlist is played infinity time.
    public static final int REPEATE_ALL = 2;
    //Repeate mode
    private int repeateMode = NO_REPEATE;
    //Enable playing  tracks randomly when next or previous button is pressed
    public boolean shuffleEnabled = false;
    /**
     * Built only on API 16+ by addNotification16, then reposted by startPlay and stopPlay.
     */
    private Notification musicNotification;
    /**
     * Shared RemoteViews; edits to it only appear after the next notify.
     */
    private RemoteViews view;
    private NotificationManager mNotificationManager;
    //Listener for updating info when changing track or playing state has been changed
    private MusicPlayerListener musicPlayerListener;
    private final Context context;
    private PendingIntent resultPendingIntent;
    /**
     * Broadcast actions sent by the notification buttons and matched by SwitchButtonListener.
     */
    public static final String WIDGET_BUTTON = "skins.slender.man.mcpe.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "skins.slender.man.mcpe.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "skins.slender.man.mcpe.WIDGET_BUTTON_CLOSE";
    public static final String WIDGET_BUTTON_BACK = "skins.slender.man.mcpe.WIDGET_BUTTON_BACK";
    private Random r = new Random();
    private SwitchButtonListener swl;
    /**
     * Static, so it is shared by all players and read by the receiver to decide whether play
     * pauses or resumes.
     */
    private static boolean started;

    /**
     * Sound values are asset paths; every track is opened from context's assets.
     */
    public MusicPlayer(Context context){
        this.context=context;
        mNotificationManager = (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        //Looping is only enabled in single track repeate mode
        setLooping(false);
        //Add listener for completing track
        setOnCompletionListener(this);
        swl = new SwitchButtonListener();
        //Custom listener for notification buttons
        SwitchButtonListener.setListener(this);
        IntentFilter filter = new IntentFilter(WIDGET_BUTTON);
        filter.addAction(WIDGET_BUTTON_NEXT);
        filter.addAction(WIDGET_BUTTON_BACK);
        filter.addAction(WIDGET_BUTTON_CLOSE);
        context.registerReceiver(swl,
                filter);
        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

// Adds the back stack for the Intent
        stackBuilder.addParentStack(MediaPlayerActivity.class);
// Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

// Gets a PendingIntent containing the entire back stack
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // loadTrack and init fill in cover, title and artist before start posts the notification.
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);



    }

    /**
     * With looping on, the single track mode never advances here.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        //Flag looping set to true if only one track should play
        if(repeateMode==SINGLE_TRACK_REPEATE){
            return;
        }
            // If shuffle mode is Enabled playlist will play randomly
            if (shuffleEnabled) {
                // May pick the track that just ended. Shuffle ignores repeateMode, so playback
                // does not stop on its own.
                currentSound = r.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else {
                switch(repeateMode){
                    //Playlist will stop untill user intruduces some action
                    //Before stoping it goes to fist track
                    case NO_REPEATE:{
                        if(currentSound<(sounds.size()-1)){
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // started is cleared before loadTrack, so the first track is prepared
                            // but not played.
                            currentSound=0;
                            started=false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    //Playlist will go all times while user interacts with playlist
                    case REPEATE_ALL:{
                        if(currentSound<(sounds.size()-1)){
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // started is still true, so loadTrack restarts from the first track.
                            currentSound=0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }

            }



    }

    //SetSound info;
    public void setSounds(List<Sound> sounds){
        this.sounds = sounds;
    }

    /**
     * True only for an empty list; next, back and loadTrack need at least one sound.
     */
    public boolean isEmpty(){
        if(sounds.size()==0){
            return true;
        }else{
            return false;
        }
    }

    //Set current track index based on sound id
    private void selectSound(String soundId){
        // First matching id wins; with no match currentSound stays as it was.
        for(int i=0;i<sounds.size();i++){
            if(sounds.get(i).getSoundId().equals(soundId)){
                currentSound = i;
                break;
            }
        }
    }
    //Load track and prepare it to be ready to start
    private void loadTrack() throws IOException {
        //Get an AssetFileDescriptor of mp3 file
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if(mmr!=null){
            mmr.release();
        }
        //Create MediaMetadataRetriever object to set data source to get the metadata
        mmr = new MediaMetadataRetriever();
        //Set the file descriptor to mmr
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Metadata is read before reset() so track and artist describe the new file.
        track =mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Returns the player to Idle, which setDataSource requires on a player already in use.
        reset();
        setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
        prepare();
        afd.close();
        // Replaces empty artist or track with placeholders before name is built.
        setName();
        byte[] art = mmr.getEmbeddedPicture();
        Bitmap songImage;
        //If a track has a embedded cover add it as notification image, else will use default image
        if(art!=null){
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            songImage = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, songImage);
        }else{
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle,track);
        view.setTextViewText(R.id.notificationArtist,artist);

        //Keep playing the new track if the player was playing
        if(started){
            start();
        }
    }

    //Init the track with the given sound id, if id is empty plays the current track
    public void init(String soundId) throws IOException {

        //Get track index
        if(!TextUtils.isEmpty(soundId)){
            // An unknown id keeps the current index.
            selectSound(soundId);
        }

        //Get an AssetFileDescriptor of mp3 file
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if(mmr!=null){
            mmr.release();
        }
        //Create MediaMetadataRetriever object to set data source to get the metadata
        mmr = new MediaMetadataRetriever();
        //Set the file descriptor to mmr
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        this.track =mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] art = mmr.getEmbeddedPicture();
        Bitmap songImage;
        //If a track has a embedded cover add it as notification image, else will use default image
        if(art!=null){
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            songImage = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, songImage);
        }else{
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        setName();
        view.setTextViewText(R.id.notificationTitle,this.track);
        view.setTextViewText(R.id.notificationArtist,artist);
        // Returns the player to Idle, as in loadTrack, so a player already in use takes the new track.
        reset();
        //Set file descriptor for playing
        setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
        //Prepare track for playing
        prepare();
        afd.close();
        // Full volume on both channels.
        setVolume(1,1);
        start();


    }

    //Returns Mediametadata retriever object to get information about track
    public MediaMetadataRetriever getMediaMetadataRetriever(){
        return mmr;

    }

    //Set listener for track and playing state changes
    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener){
        this.musicPlayerListener = musicPlayerListener;
    }

    //Set name of the track
    public void setName(){
        if(TextUtils.isEmpty(artist)){
            artist = "Unknown artist";
        }
        if(TextUtils.isEmpty(track)){
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }

    /**
     * Modes other than the three constants turn looping off and make onCompletion do nothing when
     * shuffle is off.
     */
    public void setRepeateMode(int mode){
        repeateMode = mode;
        switch (mode){
            case SINGLE_TRACK_REPEATE:{
                setLooping(true);
                break;
            }
            default:{
                setLooping(false);
            }
        }
    }

    //If enabled track will go randomly
    public void enableShuffleRepeate(boolean enabled){
        shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled(){
        return shuffleEnabled;
    }

    public int getRepeateMode(){
        return repeateMode;
    }

    /**
     * Each start reposts the notification, so it shows the track just loaded.
     */
    @Override
    public void start() {
        super.start();
        // Before API 16 the notification has no custom view and no buttons.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
            addNotification();
        }else{
            addNotification16();
        }
        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16(){
        // Each button has its own action, so the four PendingIntents stay distinct despite sharing
        // request code 0.
        Intent playIntent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        Intent nextIntent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        Intent closeIntent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, closeIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        Intent backIntent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, backIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);

        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();
        // Shows the pause icon because this runs only while playing.
        view.setImageViewResource(R.id.notificationPlay,R.drawable.pause_button_bg);
        // Buttons appear only in the expanded layout.
        musicNotification.bigContentView = view;
        // Id 0 replaces the player's earlier notification.
        mNotificationManager.notify(0, musicNotification);
    }

    private void addNotification() {
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(0, mBuilder.build());
    }
    //Unregisters the notification buttons' receiver before releasing the player
    @Override
    public void release() {
        context.unregisterReceiver(swl);
        super.release();
    }

    @Override
    public void stop() {
        // cancelAll removes every notification of this app, not just id 0.
        mNotificationManager.cancelAll();
        super.stop();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            // Icon reset so the next notify shows play.
            view.setImageViewResource(R.id.notificationPlay,R.drawable.play_button_bg);

        }
        started = false;

    }

    /**
     * Close button path: removes the notification, unlike stopPlay, which keeps it with a play
     * icon.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            view.setImageViewResource(R.id.notificationPlay,R.drawable.play_button_bg);
        }
        // musicPlayerListener must be set; true means playback is paused.
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if (currentSound < (sounds.size() - 1)) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Listener is notified even if loading the track failed.
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if (currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void startPlay() {
        super.start();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            view.setImageViewResource(R.id.notificationPlay,R.drawable.pause_button_bg);

            // Reposts the notification built by the last start call on API 16+.
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    @Override
    public void stopPlay() {
        // super.pause keeps the notification, unlike the overridden pause.
        super.pause();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            view.setImageViewResource(R.id.notificationPlay,R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);

        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Registered in the constructor; clickListener is static, so the most recently built
     * MusicPlayer receives the button events.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {
        private static OnButtonsClickListener clickListener;
        private static void setListener(OnButtonsClickListener listener){
            clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WIDGET_BUTTON)){
                // The play button toggles on the static started flag.
                if(started){
                    if(clickListener!=null){
                        clickListener.stopPlay();
                    }

                }else{
                    if(clickListener!=null){
                        clickListener.startPlay();
                    }
                }
            }else if(intent.getAction().equals(WIDGET_BUTTON_NEXT)){

                  if(clickListener!=null){
                      clickListener.next();
                  }

            }else if(intent.getAction().equals(WIDGET_BUTTON_BACK)){
                if(clickListener!=null){
                    clickListener.back();
                }
            }else if(intent.getAction().equals(WIDGET_BUTTON_CLOSE)){
                if(clickListener!=null){
                    clickListener.pause();
                }
            }
            Log.d("BUTTON_INTENT", intent.getAction());

        }
    }

    /**
     * onStateChanged gets true after pausing and false after resuming.
     */
    public static interface MusicPlayerListener{
        public void onTrackChanged();
        public void onStateChanged(boolean paused);
    }
}
