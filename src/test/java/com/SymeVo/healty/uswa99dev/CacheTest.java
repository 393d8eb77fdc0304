/*
 * Exercises the audio cache service against a local stub server: downloading, playing from the
 * cache, cancelling, deleting, failures and the on-disk index. A local broadcast receiver records
 * the suffix of each cache broadcast and keeps the last intent, so tests can read its extras.
 * DeviceHost creates and binds the services, delivers their started intents and runs their work
 * until nothing is left. Some tests use pick and waitFor instead of choose so they can act while a
 * download or save is still running on its worker thread.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import localserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * This file is row 4 of the screen's list, titled "Evening Calm".
     */
    private static final String EVENING = "http://localhost:8000/evening.wav";
    private static final String PREFIX = "com.SymeVo.healty.uswa99dev.AudioCache.";
    /**
     * Not final: the restart test replaces the host to start over as a new process would.
     */
    private DeviceHost host = new DeviceHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Intent last;
    private StubServer server;

    @Before
    public void start() throws Exception {
        // Storage is reported as mounted for every test before any service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every file and page below is served by this stub from localhost:8000.
        server = StubServer.start();
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        // An intent carrying a category only matches a filter that lists it, so the filter needs
        // the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "broadcast." is 10 characters, so PREFIX + "broadcast.DELETED" is recorded as
                // "DELETED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10));
                // The last intent is kept so a test can read the file and error extras it carried.
                last = intent;
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Always the same instance, the one the host created and bound when it was built.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private File cachedFile() {
        return new File(cache().getPath(EVENING));
    }

    @Test
    public void downloadAndPlayCachesThenPlaysTheFileAndSavesTheIndex() {
        // An array lets the anonymous receiver store the value it reads.
        int[] progressShown = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // The value read at the last PROGRESS broadcast is what the test checks
                // afterwards.
                progressShown[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }, new IntentFilter("com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.PROGRESS") {{
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 4, "Download and play");
        assertTrue(cache().isInCache(EVENING));
        // 2044 bytes is the full size of the stub's file.
        assertEquals(2044, cachedFile().length());
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Evening Calm", player.getCurrentItem().title);
        // Not streaming means the player is reading the cached copy, not the URL.
        assertFalse(player.isStreaming());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(2044, progressShown[0]);

        // Starting the download again directly, for a URL that is already cached, must only report
        // it as cached.
        Intent again = new Intent(PREFIX + "action.DOWNLOAD", null, app, AudioCacheService.class);
        again.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI", EVENING);
        app.startService(again);
        host.settle();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void downloadAndPlayWhileTheOtherScreenPlaysLoadsThisPlaylistFirst() {
        Audio568678 other = host.open(Audio568678.class);
        DeviceHost.row(other, 0).performClick();
        host.settle();
        AudioService player = host.service(AudioService.class);
        // The other screen's playlist is the current one before this screen's download and play.
        assertEquals("Audio568678/playlist_1008377_798291_568678", player.getPlaylist().id);

        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 4, "Download and play");
        // Download and play switches the player to this screen's playlist before it starts the
        // track.
        assertEquals("Audio568514/playlist_1008377_798291_568514", player.getPlaylist().id);
        assertEquals("Evening Calm", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopCachingCancelsASlowDownload() {
        // Slowing the stub keeps the download in DOWNLOADING long enough to stop it.
        server.setSlowFiles(true);
        Audio568514 activity = host.open(Audio568514.class);
        // pick does not settle, so the download keeps running on its worker while the test waits
        // for its status.
        host.pick(activity, 4, "Download");
        host.waitFor(() -> cache().getItem(EVENING).status == CacheItem.Status.DOWNLOADING, 5000);
        host.choose(activity, 4, "Stop caching");
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(EVENING).status);
        assertFalse(cache().isInCache(EVENING));
        assertFalse(cachedFile().exists());
        // Neither the finished file nor the partial ".part" file may be left behind.
        assertFalse(new File(cachedFile() + ".part").exists());
    }

    @Test
    public void deleteCachedFileRemovesItAndTheFlagAndTheIndexKeepsTheDeletion() throws Exception {
        Audio568514 activity = host.open(Audio568514.class);
        // Made now: making it later runs the main looper.
        host.service(AudioCacheSaver.class);
        host.pick(activity, 4, "Download");
        // Stops as the download is recorded and the index save is started, before it runs.
        host.waitFor(() -> cache().isInCache(EVENING), 5000);
        File file = cachedFile();
        assertTrue(file.exists());
        // The file is deleted while the index is written, and unflagged after the write.
        host.pick(activity, 4, "Delete cached file");
        // The delete runs on a worker thread, so the test polls until the file is gone.
        while (file.exists()) {
            DeviceHost.sleep(5);
        }
        DeviceHost.sleep(50);
        // Hands out the intents queued so far without waiting for their work, so the index write
        // can proceed.
        host.deliver();
        File index = app.getFileStreamPath("audio_cache.dat");
        while (!index.exists()) {
            DeviceHost.sleep(5);
        }
        DeviceHost.sleep(50);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache().isInCache(EVENING));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
        // The host never destroys services itself, so this is called directly to make the service
        // write its index.
        cache().onDestroy();
        host.settle();
        // Reading the index back from disk shows that the deletion was saved as well.
        assertFalse(AudioCacheLoader.read(app, "audio_cache.dat").isCached(EVENING));
    }

    @Test
    public void aRefusedOrFailedDownloadIsAnErrorAndCachesNothing() {
        Audio568514 activity = host.open(Audio568514.class);
        // A URL that serves an HTML page is started directly, since no row points to it.
        Intent page = new Intent(PREFIX + "action.DOWNLOAD", null, app, AudioCacheService.class);
        page.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI", "http://localhost:8000/news.html");
        app.startService(page);
        host.settle();
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
        assertEquals("http://localhost:8000/news.html", last.getStringExtra("com.SymeVo.healty.uswa99dev.extra.FILE"));
        // The message names the refused content type followed by the URL.
        assertEquals("Unacceptable type text/html http://localhost:8000/news.html",
                last.getStringExtra("com.SymeVo.healty.uswa99dev.extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, cache().getItem("http://localhost:8000/news.html").status);
        assertFalse(cache().isInCache("http://localhost:8000/news.html"));

        // With the server gone, the download of a listed file fails too.
        server.stop();
        host.choose(activity, 4, "Download");
        assertEquals(CacheItem.Status.ERROR, cache().getItem(EVENING).status);
        assertFalse(cache().isInCache(EVENING));

        // With no active network, starting a download must fail at once and leave the URL
        // untracked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache().startDownload("http://localhost:8000/other.wav"));
        assertFalse(cache().isTracked("http://localhost:8000/other.wav"));
    }

    @Test
    public void aDownloadRefusedWithoutNetworkIsNotCountedAndTheNextOneEndsTheForeground() {
        Audio568514 activity = host.open(Audio568514.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the refused download.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.choose(activity, 4, "Download");
        assertFalse(cache().isTracked(EVENING));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.choose(activity, 4, "Download");
        assertTrue(cache().isInCache(EVENING));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // The foreground stops after this one download, so the refused download left nothing
        // counted as running.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aRestartKeepsTheCacheAndMergesTheOldPlaylistCacheOnce() throws Exception {
        // A cache file in the old per-playlist name, holding one downloaded entry, stands for data
        // left by an earlier install.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://localhost:8000/old.wav", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio568514_cache.dat", old);
        ActivityController<Audio568514> controller = Robolectric.buildActivity(Audio568514.class);
        Audio568514 activity = host.open(controller);
        assertTrue(cache().isTracked("http://localhost:8000/old.wav"));
        // After the merge the old file is removed, so it is not read again.
        assertFalse(app.getFileStreamPath("Audio568514_cache.dat").exists());
        host.choose(activity, 4, "Download");
        // The screen and the cache service are both torn down so the merged index is saved.
        controller.pause().stop().destroy();
        host.settle();
        cache().onDestroy();
        host.settle();

        // A new host clears the static cache state, as a new process start would.
        host = new DeviceHost();
        // The old file is written again; if it were merged a second time, it would be removed.
        AudioCacheSaver.write(app, "Audio568514_cache.dat", old);
        host.open(Audio568514.class);
        assertTrue(cache().isInCache(EVENING));
        assertTrue(cache().isTracked("http://localhost:8000/old.wav"));
        // The file is still there, so the second start did not merge it again.
        assertTrue("merged once only", app.getFileStreamPath("Audio568514_cache.dat").exists());
    }
}
