/*
 * Drives the real activity and player on Robolectric's main looper and prints what a user would
 * see. run first fixes every track's length and makes asset data sources comparable, then builds
 * the activity, which creates the shared player that all later steps read from MusicPlayerHelper.
 * Each tap picks a root view (the notification's expanded layout, a showing dialog or the activity
 * window), searches it for the word, clicks the match and lets the looper run. show then walks the
 * same views, strips any loaded page to text and matches the player's data source against each
 * asset to name the track. The app and activity fields are set in run and must exist before tap or
 * show is called.
 */
package skins.slender.man.mcpe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import skins.slender.man.mcpe.activities.MediaPlayerActivity;
import skins.slender.man.mcpe.mediaplayer.MusicPlayer;
import skins.slender.man.mcpe.mediaplayer.MusicPlayerHelper;

/**
 * Starts the app as a person would, with Robolectric as the Android host, not a test of its own.
 * It opens MediaPlayerActivity, performs the comma-separated taps of -Dtaps and, after the start
 * and after each tap, prints the screen, the notification and which track is playing.
 * A tap is a text shown on the screen (a control's word, a track's name), "notification:" and the
 * word of a notification button (Play, Back, Next, Close), or "wait" to let the track play to its end.
 * It stands in for the device's audio decoder: every track lasts a fixed TRACK_MS (2 seconds).
 * Run: mvn -q test -Dtest=PlayerStart -Dtaps="low_tone.wav,Pause,Play,notification:Next,wait"
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    /**
     * Duration reported for every data source, so wait and the end of a track can be driven by the
     * fake clock.
     */
    private static final int TRACK_MS = 2000;
    private static final String NOTIFICATION = "notification:";
    private Application app;
    private Activity activity;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every data source gets this length and a preparation delay of 0, so preparing completes
        // without waiting for the clock.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(TRACK_MS, 0));
        // An asset opened from the APK is told apart by the start offset of its file descriptor;
        // show builds the same key to name the playing track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        // Must come after setup, because the player only exists once onCreate has run; calls made
        // in a wrong state are then handled the way the platform handles them, rather than ignored
        // or asserted.
        shadowOf(MusicPlayerHelper.getMusicPlayer()).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        show("start");
        // With no property the split gives one empty entry, which the check below skips; trimming
        // lets the list be written with spaces after commas.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                show(tap(tap.trim()));
            }
        }
    }

    private String tap(String tap) {
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        if (tap.equals("wait")) {
            if (!player.isPlaying()) {
                return "wait: nothing is playing";
            }
            // Runs the clock for exactly the time left: 500 ms into a 2000 ms track it idles 1500
            // ms, which reaches the track's end and whatever the player does there.
            idle(player.getDuration() - player.getCurrentPosition());
            return "wait: the track played to its end";
        }
        boolean onNotification = tap.startsWith(NOTIFICATION);
        String word = onNotification ? tap.substring(NOTIFICATION.length()) : tap;
        View root;
        if (onNotification) {
            Notification notification = notification();
            if (notification == null) {
                return tap + ": there is no notification";
            }
            // Inflates a fresh view tree from the notification's RemoteViews, so its buttons can
            // be searched and clicked like the screen's own views.
            root = notification.bigContentView.apply(app, null);
        } else {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is still showing covers the screen, so taps go to it first, for
            // example the OK button under the privacy page.
            root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
        }
        View view = find(root, word);
        if (view == null) {
            return tap + ": not found";
        }
        // A list row is clicked through its AdapterView so the item click listener runs; a plain
        // performClick on the row would not reach it.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        // Zero time still runs the work already posted to the main looper, such as broadcasts and
        // listener callbacks.
        idle(0);
        return tap;
    }

    private void idle(long ms) {
        // Moves Robolectric's clock forward by ms and runs every main-thread task that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    //The first shown view whose text or description is the word or starts with it and ":"
    private static View find(View view, String word) {
        // A hidden view hides its whole subtree, so matches are never made inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Buttons are TextViews and match on their text, while image buttons and other views match
        // on their content description.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // The colon rule lets a bare word hit a label with a value: Shuffle matches Shuffle: on.
        if (text != null && (text.toString().equals(word) || text.toString().startsWith(word + ":"))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first in child order, so the first match in that order wins.
                View found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts, List<WebView> webViews) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is checked first because it is itself a ViewGroup; its page is printed later
        // instead of its children being walked.
        if (view instanceof WebView) {
            webViews.add((WebView) view);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, webViews);
            }
        }
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The app's notification is taken to be the first one posted; with none posted the caller
        // reports that instead.
        return all.isEmpty() ? null : all.get(0);
    }

    private void show(String after) throws Exception {
        System.out.println("=== " + after);
        List<String> texts = new ArrayList<>();
        List<WebView> webViews = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, webViews);
        System.out.println("screen: " + String.join(" | ", texts));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            collect(dialog.getWindow().getDecorView(), texts, webViews);
            System.out.println("dialog: " + String.join(" | ", texts));
        }
        for (WebView webView : webViews) {
            // The first pattern removes script and style blocks and comments even across lines,
            // with the backreference closing the same tag it opened; the second turns every
            // remaining tag into a space.
            String page = shadowOf(webView).getLastLoadDataWithBaseURL().data
                    .replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>|<!--.*?-->", "")
                    .replaceAll("<[^>]+>", " ");
            int shown = 0;
            for (String line : page.split("\n")) {
                // shown still counts past four but only the first four non-blank lines are
                // printed.
                if (!line.trim().isEmpty() && shown++ < 4) {
                    System.out.println("page: " + line.trim());
                }
            }
        }
        Notification notification = notification();
        System.out.println(notification == null ? "notification: none" : "notification: "
                + notification.extras.getString(Notification.EXTRA_TITLE) + " "
                + notification.extras.getString(Notification.EXTRA_TEXT));
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        String playing = "nothing is playing";
        // When nothing plays the empty array skips the search; otherwise each asset's offset key,
        // built as at setup, is compared with the player's data source.
        for (String file : player.isPlaying() ? app.getAssets().list("sounds") : new String[0]) {
            String asset = "sounds/" + file;
            try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
                if (DataSource.toDataSource("apk@" + afd.getStartOffset()).equals(shadowOf(player).getDataSource())) {
                    playing = "playing " + asset;
                }
            }
        }
        System.out.println("sound: " + playing);
    }
}
