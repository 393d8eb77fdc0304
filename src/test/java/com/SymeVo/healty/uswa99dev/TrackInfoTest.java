/*
 * Tests the Track info dialog of Audio568514 against a StubServer started before and stopped after
 * each test. File tags are registered with the metadata retriever shadow under the same data
 * source keys the app produces, and shown reads one field from the latest dialog. Streams are
 * checked against the server's song and stats, and assets and remote files against their tags. The
 * remaining tests cover failed stats, missing files, rotation and cancelling the progress dialog.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;

import localserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private final DeviceHost host = new DeviceHost();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Asset file descriptors are told apart by where the asset starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns null for a view that is not VISIBLE, which is how hidden rows are asserted; the view
     * must exist in the latest dialog, or getVisibility throws.
     */
    static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Artist and year are always added, album only when non-null, so a null album leaves that key
     * without a value.
     */
    private static void tag(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        if (album != null) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Gives the key an asset is known by once the transform from startServer applies: "asset@"
     * followed by its start offset.
     */
    private static String asset(String name) throws Exception {
        AssetFileDescriptor fd = org.robolectric.RuntimeEnvironment.getApplication().getAssets().openFd(name);
        return "asset@" + fd.getStartOffset();
    }

    @Test
    public void aLiveStreamShowsItsSongAndTheServersState() throws Exception {
        server.setSong("Morning Show");
        // Opening the live URL and reading one byte keeps a listener connected, which the stats
        // then count as 1 listener and a peak of 1.
        InputStream listener = new URL("http://localhost:8000/live").openStream();
        try {
            listener.read();
            Audio568514 activity = host.open(Audio568514.class);
            host.pick(activity, 3, "Track info");
            // Right after pick the progress dialog is the latest dialog; the result replaces it
            // only once the host settles.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            host.settle();
            assertEquals("Healty Radio" + NL + NL + "Morning Show", shown(R.id.title_text));
            assertEquals("Online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 64 kbps", shown(R.id.shoutcast_text));
            assertEquals("Live talk and music.", shown(R.id.description_text));
        } finally {
            listener.close();
        }
    }

    @Test
    public void anAssetShowsItsTagsAndHidesEmptyRows() throws Exception {
        // No album is tagged, so both the album value and its heading are hidden, and an asset has
        // no stats row.
        tag(asset("audio/morning.wav"), "Healty Coach", null, "2024");
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 0, "Track info");
        assertEquals("Morning Stretch", shown(R.id.title_text));
        assertEquals("Healty Coach", shown(R.id.artist_text));
        assertEquals("2024", shown(R.id.year_text));
        assertEquals(null, shown(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
        assertEquals(null, shown(R.id.shoutcast_text));
    }

    @Test
    public void aRemoteFileShowsItsTags() {
        // Remote files are tagged under their URL, the data source used for row 4.
        tag("http://localhost:8000/evening.wav", "Night Choir", "Calm", "2023");
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 4, "Track info");
        assertEquals("Night Choir", shown(R.id.artist_text));
        assertEquals("Calm", shown(R.id.album_text));
    }

    @Test
    public void aBadStatsPageShowsTheTitleAloneAndIsNotAskedForAgain() {
        // With stats disabled, the first request shows the title alone and makes exactly one stats
        // request.
        server.setStatsEnabled(false);
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 3, "Track info");
        assertEquals("Healty Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals(1, server.statsRequests());

        ShadowDialog.getLatestDialog().dismiss();
        // The second request idles only the main looper; the dialog is already showing with the
        // title, and settling afterwards makes no further stats request.
        host.pick(activity, 3, "Track info");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Healty Radio", shown(R.id.title_text));
        host.settle();
        assertEquals(1, server.statsRequests());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionAndNoItemShowsAToast() throws Exception {
        // A saved playlist with one missing file makes row 0 unreadable; the dialog still shows
        // title and description and hides the artist.
        Playlist.Expander expander = new Playlist.Expander("Audio568514/playlist_1008377_798291_568514", null);
        new Playlist.FileHandler(expander.addTracks(new String[]{"missing.wav"}, new String[]{"Lost"},
                new String[]{"Gone for good"}, new String[]{"file"}).build())
                .write(org.robolectric.RuntimeEnvironment.getApplication(), "Audio568514_playlist.json");
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 0, "Track info");
        assertEquals("Lost", shown(R.id.title_text));
        assertEquals("Gone for good", shown(R.id.description_text));
        assertEquals(null, shown(R.id.artist_text));

        activity.showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheDialogAndRestartsALoad() {
        server.setSong("Evening News");
        ActivityController<Audio568514> controller = Robolectric.buildActivity(Audio568514.class);
        Audio568514 activity = host.open(controller);
        host.pick(activity, 3, "Track info");
        // Rotating while the load runs keeps the progress dialog, and the load that starts again
        // fills in the result after settle.
        host.rotate(controller);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        assertEquals("Healty Radio" + NL + NL + "Evening News", shown(R.id.title_text));

        View dialogWindow = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // ScrollView clamps scrollTo to its content, so the dialog is first laid out at most 260
        // pixels tall to give it a bounded height.
        dialogWindow.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(260, View.MeasureSpec.AT_MOST));
        dialogWindow.layout(0, 0, 600, dialogWindow.getMeasuredHeight());
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 12);
        host.rotate(controller);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Healty Radio" + NL + NL + "Evening News", shown(R.id.title_text));
        assertEquals("Live talk and music.", shown(R.id.description_text));
        // The scroll position of 12 set before the second rotation is what the recreated activity
        // holds in trackInfoScrollY.
        assertEquals(12, controller.get().trackInfoScrollY);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() {
        // The 1500 ms stats delay keeps the load running when the progress dialog is cancelled.
        server.setStatsDelay(1500);
        Audio568514 activity = host.open(Audio568514.class);
        host.pick(activity, 3, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertFalse(activity.showingTrackInfo);
        // No result dialog follows the cancel: the progress dialog stays the latest one and no
        // track is left pending.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertEquals(null, activity.pendingTrackItem);
    }
}
