/*
 * Checks the player screen, the shared MusicPlayer and its notification together on Robolectric.
 * setUp clears the static player and the player's started flag, fixes every track's length, keys
 * asset data sources by their start offset and gives only the first track a title tag, then builds
 * the activity, which creates a new player. The helpers tap controls or rows and then run the main
 * looper, so each assertion sees the state after all posted work. source builds the same offset
 * key the player receives, which lets assertPlaying name the loaded track. finishTrack advances
 * the clock by one track length to reach a track's end.
 */
package skins.slender.man.mcpe.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import skins.slender.man.mcpe.R;
import skins.slender.man.mcpe.mediaplayer.MusicPlayer;
import skins.slender.man.mcpe.mediaplayer.MusicPlayerHelper;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    /**
     * Length given to every track, so finishTrack reaches exactly one track's end.
     */
    private static final int TRACK_MS = 2000;
    //Tracks in the order the screen lists them; the first one carries a title tag
    private static final String[] TRACKS = {"high_tone.wav", "low_tone.wav", "middle_tone.wav"};

    private Application app;
    private MediaPlayerActivity activity;
    private MusicPlayer player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(TRACK_MS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Only the first track has a title, so it shows as Unknown artist - High and the others
        // show both fields as unknown.
        ShadowMediaMetadataRetriever.addMetadata(source(TRACKS[0]), MediaMetadataRetriever.METADATA_KEY_TITLE, "High");
        //The sandbox keeps statics between tests: start as a fresh app would
        ReflectionHelpers.setStaticField(MusicPlayerHelper.class, "musicPlayer", null);
        ReflectionHelpers.setStaticField(MusicPlayer.class, "started", false);
        activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        player = MusicPlayerHelper.getMusicPlayer();
        // Set after setup, because the player only exists once onCreate has run.
        shadowOf(player).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    }

    private DataSource source(String track) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd("sounds/" + track)) {
            return DataSource.toDataSource("apk@" + afd.getStartOffset());
        }
    }

    private void assertPlaying(String track) throws Exception {
        assertEquals(source(track), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapTrack(int position) {
        ListView list = activity.findViewById(R.id.trackList);
        // The row view can be null because the activity's listener reads the item from the list by
        // position.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    //Resource id of the image that the expanded notification shows in the given view
    private int notificationImage(int viewId) {
        View view = notifications().get(0).bigContentView.apply(app, null);
        // Reports which drawable resource the image was created from, so play and pause icons can
        // be told apart.
        return shadowOf(((ImageView) view.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startListsTheTracksUnderAssetsSounds() {
        ListView list = activity.findViewById(R.id.trackList);
        assertEquals(TRACKS.length, list.getAdapter().getCount());
        for (int i = 0; i < TRACKS.length; i++) {
            assertEquals(TRACKS[i], list.getAdapter().getItem(i));
        }
        assertEquals("No track loaded", text(R.id.trackInfo));
        assertEquals("Play", text(R.id.playButton));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tappingATrackPlaysItAndShowsTheNotification() throws Exception {
        tapTrack(1);

        assertPlaying(TRACKS[1]);
        assertEquals("Pause", text(R.id.playButton));
        assertEquals("Unknown artist - Unknown track", text(R.id.trackInfo));
        Notification notification = notifications().get(0);
        assertEquals("Now playing:", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Unknown artist - Unknown track", notification.extras.getString(Notification.EXTRA_TEXT));
        // A track with no cover art shows the music_disk drawable in the expanded notification.
        assertEquals(R.drawable.music_disk, notificationImage(R.id.notificationCover));
    }

    @Test
    public void playPausesAndResumesFromTheScreen() throws Exception {
        tapTrack(0);
        click(R.id.playButton);

        // The first Play tap on a playing track pauses it but leaves the notification posted, now
        // showing the play icon.
        assertFalse(player.isPlaying());
        assertEquals("Play", text(R.id.playButton));
        assertEquals(1, notifications().size());
        assertEquals(R.drawable.play_button_bg, notificationImage(R.id.notificationPlay));

        click(R.id.playButton);
        assertPlaying(TRACKS[0]);
        assertEquals("Pause", text(R.id.playButton));
        assertEquals(R.drawable.pause_button_bg, notificationImage(R.id.notificationPlay));
    }

    @Test
    public void backAndNextWrapAroundAndShowTheNewTrack() throws Exception {
        tapTrack(1);
        // Starting from track 1, two Next taps go to 2 and then wrap to 0; Back from 0 then wraps
        // to 2.
        click(R.id.nextButton);
        click(R.id.nextButton);
        assertPlaying(TRACKS[0]);
        assertEquals("Unknown artist - High", text(R.id.trackInfo));
        assertEquals("Unknown artist - High", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        click(R.id.backButton);
        assertPlaying(TRACKS[2]);
        assertEquals("Unknown artist - Unknown track", text(R.id.trackInfo));
    }

    @Test
    public void shuffleMakesNextAndBackPickARandomTrack() throws Exception {
        click(R.id.shuffleButton);
        assertEquals("Shuffle: on", text(R.id.shuffleButton));
        // The player's field r is given a Random seeded with 5, and a second Random with the same
        // seed gives the indexes Next and Back are expected to pick.
        ReflectionHelpers.setField(player, "r", new Random(5));
        Random expected = new Random(5);
        tapTrack(0);

        click(R.id.nextButton);
        assertPlaying(TRACKS[expected.nextInt(TRACKS.length)]);
        click(R.id.backButton);
        assertPlaying(TRACKS[expected.nextInt(TRACKS.length)]);

        click(R.id.shuffleButton);
        assertEquals("Shuffle: off", text(R.id.shuffleButton));
        assertFalse(player.isShuffleEnabled());
    }

    private void tapNotification(String action) {
        // The notification's actions are sent as plain broadcasts, and the player is expected to
        // react as it does to its notification buttons.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationButtonsPauseResumeSkipAndClose() throws Exception {
        tapTrack(1);
        tapNotification(MusicPlayer.WIDGET_BUTTON);
        assertFalse(player.isPlaying());
        assertEquals("Play", text(R.id.playButton));
        assertEquals(1, notifications().size());

        tapNotification(MusicPlayer.WIDGET_BUTTON);
        assertPlaying(TRACKS[1]);
        tapNotification(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertPlaying(TRACKS[2]);
        tapNotification(MusicPlayer.WIDGET_BUTTON_BACK);
        assertPlaying(TRACKS[1]);

        // Close stops playback, removes the notification and resets the screen's label to Play.
        tapNotification(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertFalse(player.isPlaying());
        assertTrue(notifications().isEmpty());
        assertEquals("Play", text(R.id.playButton));
    }

    @Test
    public void anotherTrackAndPlayAfterStopPlay() throws Exception {
        tapTrack(0);
        // Tapping another row while one plays switches straight to the new track.
        tapTrack(2);
        assertPlaying(TRACKS[2]);

        click(R.id.stopButton);
        // After Stop the paused flag is false, so Play loads the current track afresh; it plays
        // track 2 again and posts a new notification.
        click(R.id.playButton);
        assertPlaying(TRACKS[2]);
        assertEquals("Pause", text(R.id.playButton));
        assertEquals(1, notifications().size());
    }

    @Test
    public void repeatControlCyclesTheThreeModes() {
        assertEquals("Repeat: off", text(R.id.repeatButton));
        click(R.id.repeatButton);
        // Single track repeat is the one mode that sets the media player to loop; moving to repeat
        // all turns looping off again.
        assertEquals(MusicPlayer.SINGLE_TRACK_REPEATE, player.getRepeateMode());
        assertTrue(player.isLooping());
        assertEquals("Repeat: single track", text(R.id.repeatButton));
        click(R.id.repeatButton);
        assertEquals(MusicPlayer.REPEATE_ALL, player.getRepeateMode());
        assertFalse(player.isLooping());
        assertEquals("Repeat: all", text(R.id.repeatButton));
        click(R.id.repeatButton);
        assertEquals(MusicPlayer.NO_REPEATE, player.getRepeateMode());
        assertEquals("Repeat: off", text(R.id.repeatButton));
    }

    @Test
    public void noRepeatPlaysOnAndStopsOnTheFirstTrackAfterTheLast() throws Exception {
        tapTrack(1);
        // With repeat off the end of track 1 moves on to track 2; the end of the last track loads
        // track 0 but leaves it stopped, with the button reading Play.
        finishTrack();
        assertPlaying(TRACKS[2]);

        finishTrack();
        assertEquals(source(TRACKS[0]), shadowOf(player).getDataSource());
        assertFalse(player.isPlaying());
        assertEquals("Play", text(R.id.playButton));
        assertEquals("Unknown artist - High", text(R.id.trackInfo));
    }

    @Test
    public void repeatAllGoesOnFromTheFirstTrackAfterTheLast() throws Exception {
        // Two taps move the mode from off through single track to all, so the end of the last
        // track goes on playing from track 0.
        click(R.id.repeatButton);
        click(R.id.repeatButton);
        tapTrack(2);
        finishTrack();

        assertPlaying(TRACKS[0]);
        assertEquals("Pause", text(R.id.playButton));
    }

    @Test
    public void singleTrackRepeatLoopsTheTrack() throws Exception {
        click(R.id.repeatButton);
        tapTrack(1);
        // Two track lengths pass, yet looping keeps track 1 loaded and playing.
        finishTrack();
        finishTrack();

        assertPlaying(TRACKS[1]);
    }

    @Test
    public void notificationTapOpensThePlayerScreen() throws Exception {
        tapTrack(0);
        // Sending the notification's content intent should start this activity.
        notifications().get(0).contentIntent.send();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void stopEndsPlaybackAndRemovesTheNotification() throws Exception {
        tapTrack(0);
        click(R.id.stopButton);

        assertFalse(player.isPlaying());
        // STOPPED rather than paused, and the notification is gone as well.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertTrue(notifications().isEmpty());
        assertEquals("Play", text(R.id.playButton));
    }

    @Test
    public void initAgainReleasesTheOldPlayer() throws Exception {
        tapTrack(0);
        MusicPlayerHelper.initMusicPlayer(app);

        // END is the state the media player reaches once released, so a second init must release
        // the previous player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void privacyPolicyShowsThePageWithTheAppName() {
        click(R.id.privacyButton);

        WebView webView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(webView);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The page is checked for the expected name and for the absence of another name.
        assertTrue(page.contains("Track Player Holdings, Inc."));
        assertFalse(page.contains("Brightleaf"));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void withNoTracksPlayBackAndNextDoNothing() {
        // An empty track list makes the activity's empty check stop Play, Back and Next before
        // they reach the player.
        player.setSounds(new ArrayList<>());
        click(R.id.playButton);
        click(R.id.backButton);
        click(R.id.nextButton);

        assertFalse(player.isPlaying());
        assertTrue(notifications().isEmpty());
        assertEquals("Play", text(R.id.playButton));
    }
}
