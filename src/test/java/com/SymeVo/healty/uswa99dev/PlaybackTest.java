/*
 * Drives the audio screen and AudioService through taps, menus and the main looper clock, and
 * checks what plays and what the screen shows. DeviceHost delivers the service intents and settles
 * all work after each action, and its media players report every track as 30 seconds long. Several
 * tests reopen or recreate the screen to check that the current track, shuffle and repeat modes
 * survive. Rows are found by laying the screen out, and the current row is recognised by its bold
 * title.
 */
package com.SymeVo.healty.uswa99dev;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Built per test, so each test starts with cleared static state and a fresh AudioService.
     */
    private final DeviceHost host = new DeviceHost();

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Settling after each click lets the started intents reach the service before the next check.
     */
    private void click(Audio568514 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private static void play(Audio568514 activity, DeviceHost host, int position) {
        DeviceHost.row(activity, position).performClick();
        host.settle();
    }

    /**
     * Advances the main looper's clock, running the timed updates that would be due within that
     * time.
     */
    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The row whose title is drawn bold, as the current track's, or -1. */
    private static int currentRow(Audio568514 activity) {
        // The list always has five rows; each one is laid out and checked in turn.
        for (int k = 0; k < 5; ++k) {
            Typeface face = ((TextView) DeviceHost.row(activity, k).findViewById(R.id.row_title)).getTypeface();
            if (face != null && face.getStyle() == Typeface.BOLD) {
                return k;
            }
        }
        return -1;
    }

    /** Presses Next once a row and tells the rows drawn as current, in turn. */
    private String walkWithNext(Audio568514 activity) {
        StringBuilder rows = new StringBuilder();
        for (int k = 0; k < 5; ++k) {
            click(activity, R.id.next);
            rows.append(currentRow(activity));
        }
        return rows.toString();
    }

    /** Lays the screen out in a window too short for the whole list and tells if the row shows. */
    private static boolean shortWindowShows(Audio568514 activity, int position) {
        // At 400 pixels high, unlike the default 1280, not every row fits, so a row far down has
        // no view holder unless the list is scrolled.
        DeviceHost.layOut(activity, 400);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position) != null;
    }

    @Test
    public void tappingARowPlaysItAndPauseThenPlayResumes() {
        Audio568514 activity = host.open(Audio568514.class);
        play(activity, host, 0);
        assertTrue(service().isPlaying());
        assertEquals("Morning Stretch", DeviceHost.text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        elapse(3500);
        // 3500 ms shows as "0:03", since partial seconds are dropped; the total is 30000 ms, or
        // "0:30".
        assertEquals("0:03", DeviceHost.text(activity, R.id.time_current));
        assertEquals("0:30", DeviceHost.text(activity, R.id.time_total));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);

        click(activity, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        boolean sawHidden = false;
        // Four samples 500 ms apart catch at least one moment when the blinking time is hidden.
        for (int k = 0; k < 4; ++k) {
            elapse(500);
            sawHidden |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue("the time blinks while paused", sawHidden);
        int pausedAt = service().getCurrentPosition();

        click(activity, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        // Play after pause resumes from where the track stopped rather than from the start.
        assertTrue(service().getCurrentPosition() >= pausedAt);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void anAutoPlayRequestPlaysItsTrackOnceAndARotationKeepsWhatPlays() {
        // Asks the screen, through its start intent, to play track index 1, "Walk in the Park",
        // once it opens.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Audio568514.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio568514> controller = Robolectric.buildActivity(Audio568514.class, open);
        Audio568514 activity = host.open(controller);
        assertEquals("Walk in the Park", service().getCurrentItem().title);
        click(activity, R.id.next);
        // The recreated screen gets the same intent; the track stays "Walk on the Beach", so the
        // auto-play request is not carried out a second time.
        controller.recreate();
        host.settle();
        assertEquals("Walk on the Beach", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    /**
     * Starts a PLAY for track index 1 of a playlist that no screen has expanded yet.
     */
    private void playWaitingFor(String playlistId) {
        Intent play = new Intent("com.SymeVo.healty.uswa99dev.audio.action.PLAY", null,
                RuntimeEnvironment.getApplication(), AudioService.class);
        play.putExtra("com.SymeVo.healty.uswa99dev.extra.PLAYLIST_ID", playlistId);
        play.putExtra("com.SymeVo.healty.uswa99dev.extra.TRACK_INDEX", 1);
        RuntimeEnvironment.getApplication().startService(play);
        host.settle();
    }

    @Test
    public void aPlayThatWaitsForAScreensPlaylistStartsWhenTheScreenExpandsIt() {
        playWaitingFor("Audio568514/playlist_1008377_798291_568514");
        host.open(Audio568514.class);
        // Playback begins only once the screen has expanded the playlist that the request named.
        assertEquals("Walk in the Park", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        playWaitingFor("Audio568678/playlist_1008377_798291_568678");
        host.open(Audio568678.class);
        // Index 1 of the other screen's playlist is "Rain".
        assertEquals("Rain", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void nextAndPreviousMovePlaybackOrOnlyTheSelection() {
        Audio568514 activity = host.open(Audio568514.class);
        click(activity, R.id.next);
        // While stopped, Next moves only the selection: two presses mark row 1 and nothing plays.
        click(activity, R.id.next);
        assertTrue(service().isStopped());
        assertEquals(1, currentRow(activity));
        // Play then starts the selected row, not row 0.
        click(activity, R.id.play);
        assertEquals("Walk in the Park", service().getCurrentItem().title);

        click(activity, R.id.next);
        assertEquals("Walk on the Beach", DeviceHost.text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Walk in the Park", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleOnThenOffWalksTheListInOrder() {
        Audio568514 activity = host.open(Audio568514.class);
        click(activity, R.id.indicator_shuffle);
        // Shuffle turned on and then off again must leave the list in its plain order.
        click(activity, R.id.indicator_shuffle);
        assertEquals("01234", walkWithNext(activity));
    }

    @Test
    public void shuffleSavedOnShufflesTheReopenedList() {
        ActivityController<Audio568514> controller = Robolectric.buildActivity(Audio568514.class);
        click(host.open(controller), R.id.indicator_shuffle);
        // Starting from the plain order makes the loop reopen the screen at least once.
        String walk = "01234";
        // A shuffled order can be a rotation of the list by chance: reopen the screen again then.
        for (int tries = 0; tries < 4 && "0123401234".contains(walk); ++tries) {
            controller.pause().stop().destroy();
            host.settle();
            controller = Robolectric.buildActivity(Audio568514.class);
            walk = walkWithNext(host.open(controller));
        }
        assertFalse(walk, "0123401234".contains(walk));
        // Sorted, the walk must hold each row exactly once.
        char[] rows = walk.toCharArray();
        java.util.Arrays.sort(rows);
        assertEquals("01234", new String(rows));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio568514 activity = host.open(Audio568514.class);
        play(activity, host, 0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly, with fromUser set, as a drag to 20000 ms would do.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        host.settle();
        assertTrue(service().getCurrentPosition() >= 20000);
        assertEquals("0:20", DeviceHost.text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleAreSavedAndRepeatAllWrapsAround() {
        ActivityController<Audio568514> controller = Robolectric.buildActivity(Audio568514.class);
        Audio568514 activity = host.open(controller);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The filter shown with repeat off is kept, so the later reset can be compared against it.
        PorterDuffColorFilter off = (PorterDuffColorFilter) repeat.getColorFilter();
        // Each tap on the repeat indicator moves to the next mode: first current song, then all
        // songs.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, repeat.getColorFilter());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        host.settle();
        Audio568514 again = host.open(Audio568514.class);
        // Prepares the menu so its checked items reflect the modes that were saved and reloaded.
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // Shuffle is turned off, so the track after the last row is the first row.
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        host.settle();

        play(again, host, 4);
        // Running past the last track's 30 seconds ends it, and repeat all wraps around to row 0.
        elapse(DeviceHost.TRACK_MILLIS + 1000);
        host.settle();
        assertEquals("Morning Stretch", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        host.settle();
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        // With repeat off the indicator has the same filter as at the start.
        assertEquals(off, ((ImageButton) again.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void optionsMenuStopsSharesAndGoesToTheCurrentTrack() {
        Audio568514 activity = host.open(Audio568514.class);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Healty Audio",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        play(activity, host, 4);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Once a track plays, the shared text names it and adds its URL.
        assertEquals("Listening to Evening Calm http://localhost:8000/evening.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        // In the short window row 4 is not laid out until the menu scrolls the list to it.
        assertFalse(shortWindowShows(activity, 4));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertTrue(shortWindowShows(activity, 4));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRestartsTheTrack() {
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 1, "Play");
        assertEquals("Walk in the Park", service().getCurrentItem().title);
        // Five seconds in, the restart must bring the position back under one second.
        elapse(5000);
        host.choose(activity, 1, "Restart from the beginning");
        assertTrue(service().getCurrentPosition() < 1000);
        host.choose(activity, 1, "Pause");
        assertTrue(service().isPaused());
        host.choose(activity, 1, "Play");
        assertTrue(service().isPlaying());
        host.choose(activity, 1, "Stop");
        assertTrue(service().isStopped());
    }

    @Test
    public void aPlayerErrorShowsItsMessageAsTheTitle() {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the shadow of the media player that the service creates, so the test can raise an
        // error on it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        Audio568514 activity = host.open(Audio568514.class);
        play(activity, host, 0);
        // The error goes to the player's error listener, as if playback had failed.
        player[0].invokeErrorListener(1, -1004);
        host.settle();
        // The error replaces the track title with a message naming the track, and playback stops.
        assertEquals("Unable to play Morning Stretch", DeviceHost.text(activity, R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void reopeningTheScreenShowsThePlayingTrack() {
        ActivityController<Audio568514> controller = Robolectric.buildActivity(Audio568514.class);
        Audio568514 activity = host.open(controller);
        // Row 3 is "Healty Radio"; it is still playing when the screen is destroyed.
        play(activity, host, 3);
        controller.pause().stop().destroy();
        host.settle();
        Audio568514 again = host.open(Audio568514.class);
        // The new screen shows the track the service is still playing and offers Pause.
        assertEquals("Healty Radio", DeviceHost.text(again, R.id.track_title));
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
        // The service's foreground notification opens this screen and marks the launch as coming
        // from the notification.
        Intent open = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio568514.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }
}
