/*
 * Sends action intents to the Audio568514 playlist service and checks the local broadcasts it
 * answers with. listen registers one receiver for the five broadcast actions, and that receiver
 * appends each intent to broadcasts in arrival order. send starts the service, lets the host
 * settle, and describes the newest entry as its action suffix plus its STATUS extra. Each test
 * builds on the broadcast list and on the static current playlist that saveAPlaylist or
 * setCurrentPlaylist leave behind.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerRulesTest {
    private static final String PREFIX = "com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.";
    private static final String EXTRA = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.";
    private final DeviceHost host = new DeviceHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the receiver from listen; send and describe read it by index, so a reply has
     * to be recorded by the time host.settle returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Returns the description of the last broadcast, so a request that broadcasts nothing makes
     * the index -1 and get throws. A null filename leaves the extra out entirely, which is how a
     * missing filename is tested.
     */
    private String send(String action, String filename, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio568514_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        host.settle();
        return describe(broadcasts.size() - 1);
    }

    /**
     * The extra 10 characters skip "broadcast.", so a PREFIX + "broadcast.PLAYLIST_SAVED" action
     * with no STATUS extra gives "PLAYLIST_SAVED null".
     */
    private String describe(int index) {
        Intent broadcast = broadcasts.get(index);
        return broadcast.getAction().substring(PREFIX.length() + 10) + " " + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private void saveAPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio568514/test";
        // Sets the static current playlist that SAVE writes out; with no playlist set, SAVE
        // reports ERROR_SAVING, as the last test shows.
        Audio568514_PlaylistManager.setCurrentPlaylist(expander.addTracks(app, R.array.Audio568514_track_files,
                R.array.Audio568514_track_titles, R.array.Audio568514_track_descriptions,
                R.array.Audio568514_track_types).build());
        assertEquals("PLAYLIST_SAVED null", send("SAVE", "list.json", 0));
    }

    @Test
    public void aFileOlderThanItsMaxAgeIsStaleAndNotUsed() {
        saveAPlaylist();
        assertEquals("PLAYLIST_LOADED null", send("LOAD", "list.json", 60000));
        // Backdating by 120000 ms puts the file at twice the 60000 ms max age, so the same load
        // now reports STALE; other.json was never written and reports NOT_FOUND.
        assertTrue(app.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 120000));
        assertEquals("PLAYLIST_NOT_LOADED STALE", send("LOAD", "list.json", 60000));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send("LOAD", "other.json", 60000));
    }

    @Test
    public void aFileThatIsNotAPlaylistIsALoadingErrorInBothManagers() throws Exception {
        java.io.OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // An unfinished JSON object, so the file exists but cannot be read as a playlist.
        out.write("{\"id\": ".getBytes("UTF-8"));
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send("LOAD", "broken.json", 0));
        // The other manager's broadcasts use a different action prefix that listen does not
        // register, so its result is read through getStatus instead.
        Intent other = new Intent("com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.action.LOAD", null, app,
                Audio568678_PlaylistManager.class);
        other.putExtra(EXTRA + "FILENAME", "broken.json");
        app.startService(other);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio568678_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelEndsLoadsAndExpansionsAsCancelled() {
        saveAPlaylist();
        // The cancel is sent before the load and still turns it into CANCELLED_LOADING, so
        // cancellation is not limited to a request already running.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio568514_PlaylistManager.class));
        host.settle();
        assertEquals("ERROR CANCELLED_LOADING", send("LOAD", "list.json", 0));
        int before = broadcasts.size();
        send("EXPAND", "list.json", 0);
        // describe(before) is the first broadcast produced by EXPAND, which need not be the last
        // one that send returned.
        assertEquals("ERROR CANCELLED_EXPANDING", describe(before));
    }

    @Test
    public void aMissingFilenameOrPlaylistIsAnErrorWithItsStatus() {
        assertEquals("ERROR ERROR_LOADING", send("LOAD", null, 0));
        // The current playlist is static and saveAPlaylist in other tests sets it, so it is
        // cleared here to leave EXPAND and SAVE with nothing to work on.
        Audio568514_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", send("EXPAND", "list.json", 0));
        assertEquals("ERROR ERROR_SAVING", send("SAVE", "list.json", 0));
    }
}
