/*
 * Covers the Audio568678 screen: its first opening expands and saves its playlist, a later opening
 * loads the saved file, rows play on tap, and Track info works for a stream, an asset and a
 * playlist whose file is missing. actions joins the actions of every intent DeviceHost recorded in
 * host.delivered, so the tests check which playlist requests were made by substring. Asset
 * metadata is keyed by the asset's start offset through the DataSource transform, the same keys
 * TrackInfoTest uses.
 */
package com.SymeVo.healty.uswa99dev;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import localserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
    private static final String NL = System.getProperty("line.separator");
    private final DeviceHost host = new DeviceHost();

    /**
     * Each action is followed by a space, so contains matches any part of any recorded action.
     */
    private String actions() {
        StringBuilder all = new StringBuilder();
        for (Intent intent : host.delivered) {
            all.append(intent.getAction()).append(' ');
        }
        return all.toString();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndLoadsTheSavedOneNextTime() {
        ActivityController<Audio568678> controller = Robolectric.buildActivity(Audio568678.class);
        Audio568678 activity = host.open(controller);
        assertEquals("More Audio", activity.getSupportActionBar().getTitle());
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Rain", AudioScreenStartTest.rowTitle(activity, 1));
        // The expanded playlist is written to the app's files on the first opening; the second
        // opening depends on it.
        assertTrue(activity.getFileStreamPath("Audio568678_playlist.json").exists());

        // The first activity is taken through to destroy before delivered is cleared, so actions
        // afterwards lists only what the second opening sent.
        controller.pause().stop().destroy();
        host.settle();
        host.delivered.clear();
        Audio568678 second = host.open(Audio568678.class);
        assertEquals("Waves", AudioScreenStartTest.rowTitle(second, 2));
        assertTrue(actions().contains("Audio568678.PlaylistManager.action.LOAD"));
        // Loading the saved file is enough; no new expansion is requested.
        assertFalse(actions().contains("Audio568678.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingARowPlaysIt() {
        Audio568678 activity = host.open(Audio568678.class);
        DeviceHost.row(activity, 2).performClick();
        host.settle();
        // The player is checked only after settle, once the tap has reached the service.
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Waves", player.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAStreamAndAnAsset() throws Exception {
        StubServer server = StubServer.start();
        try {
            server.setSong("Night Talk");
            // Asset descriptors become "asset@" plus their start offset, the same key under which
            // the artist tag for breathing.wav is registered.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + RuntimeEnvironment.getApplication()
                    .getAssets().openFd("audio/breathing.wav").getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Calm Voice");
            Audio568678 activity = host.open(Audio568678.class);
            host.choose(activity, 3, "Track info");
            // Row 3 is the stream: the station name, a blank line and the current song, then stats
            // that show zero listeners because this test connects none.
            assertEquals("Healty Radio" + NL + NL + "Night Talk", TrackInfoTest.shown(R.id.title_text));
            assertTrue(TrackInfoTest.shown(R.id.shoutcast_text).startsWith("Online" + NL + "Listeners: 0 (0 unique)"));

            ShadowDialog.getLatestDialog().dismiss();
            // Robolectric prepares a managed dialog only when it creates it; Android prepares it
            // at every showDialog. Dropping it lets the next showDialog(2) prepare it as Android does.
            activity.removeDialog(2);
            host.choose(activity, 0, "Track info");
            assertEquals("Breathing", TrackInfoTest.shown(R.id.title_text));
            assertEquals("Calm Voice", TrackInfoTest.shown(R.id.artist_text));
            // No year tag was registered, so the year row is hidden and shown returns null.
            assertEquals(null, TrackInfoTest.shown(R.id.year_text));

            // A stream without stats shows its title alone, also when asked again, and the progress
            // dialog is not shown over it (Robolectric's removeDialog leaves every dialog showing, so
            // the one on top is the one shown last).
            server.setStatsEnabled(false);
            // Two rounds check that the title is shown alone each time once stats are off.
            for (int request = 0; request < 2; ++request) {
                ShadowDialog.getLatestDialog().dismiss();
                activity.removeDialog(2);
                host.choose(activity, 3, "Track info");
                assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
                assertEquals("Healty Radio", TrackInfoTest.shown(R.id.title_text));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackInfoFailures() throws Exception {
        // The playlist file is written before opening, so the screen loads this single-track
        // playlist, whose file does not exist, instead of expanding its own.
        Playlist.Expander expander = new Playlist.Expander("Audio568678/playlist_1008377_798291_568678", null);
        new Playlist.FileHandler(expander.addTracks(new String[]{"missing.wav"}, new String[]{"Lost"},
                new String[]{"Gone for good"}, new String[]{"file"}).build())
                .write(RuntimeEnvironment.getApplication(), "Audio568678_playlist.json");
        Audio568678 activity = host.open(Audio568678.class);
        host.choose(activity, 0, "Track info");
        assertEquals("Lost", TrackInfoTest.shown(R.id.title_text));
        assertEquals("Gone for good", TrackInfoTest.shown(R.id.description_text));

        // Dialog 3 requested directly, with no row chosen for it, ends in the failure toast.
        activity.showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
