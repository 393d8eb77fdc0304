/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Loading reads a playlist file through a file
 * handler and keeps it only if it is recent enough. Expanding builds a new playlist from the
 * current one plus track data taken from string-array resources. Saving writes the current
 * playlist to a file. The static current playlist links these steps: a successful load or
 * expansion replaces it, and expand and save read it, so a load must succeed first. Each status
 * change is also written to shared preferences so other components can query progress through the
 * static helpers.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests on
 * a service on a separate handler thread.
 */
public class Audio568678_PlaylistManager extends IntentService {
    /**
     * Handler of the latest load or save. It is volatile because cancel requests and onDestroy run
     * on the main thread and mark it cancelled while the worker thread is reading or writing.
     */
    private volatile Playlist.FileHandler loader;
    /**
     * Builder of the latest expansion. It is volatile for the same cross-thread cancellation as
     * the loader.
     */
    private volatile Playlist.Expander expander;
    /**
     * Static, so it is shared by every instance of the service and outlives a single run; loads
     * and expansions replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status. Broadcasts report this value, while getStatus reads the
     * persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and never cleared, so later load or expand
     * requests handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public Audio568678_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio568678_PlaylistManager");
    }

    /**
     * Common prefix of every action and broadcast string above, for example prefix plus
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.";
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in onHandleIntent and its helpers
        // goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running read or write is marked cancelled, except that the handler is left untouched
        // while the status is SAVING, so a save in progress is not cancelled here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.FileHandler.State.CANCELLED;
        }
        // An expansion that is still adding tracks or building is cancelled the same way.
        if (this.expander != null && (this.expander.isAddingTracks() || this.expander.isBuilding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio568678_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the age check off, because loadPlaylist accepts any age when
        // the limit is zero or less.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }



    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // cancelling
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist expanded;
        Playlist playlist;
        String playlistId = null;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age is one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename ends the load with ERROR_LOADING and an error broadcast
            // that carries no filename when it was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the read, because a cancel can arrive while reading. A cancelled
            // expander left from an earlier expand request also counts here.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist returns a playlist only when the status became FRESH.
            if (playlist != null) {
                final Intent loadIntent = new Intent();
                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadIntent);
                return;
            }
            // This is reached on NOT_FOUND, STALE or ERROR_LOADING, the last also when the loader
            // failed without throwing.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name tells receivers why nothing was loaded.
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(notLoadedIntent);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            expanded = null;
            // Expanding needs a current playlist from an earlier load or expansion; otherwise it
            // ends with ERROR_EXPANDING.
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // A missing extra gives 0, which names no resource, so all four IDs must be supplied
            // for getStringArray to succeed.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not empty. A null filename still passes
            // this test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources r = getResources();
                if (r != null) {
                    // The expander starts with the id and name of the current playlist; its
                    // description, author, genre and language are copied next.
                    expander = new Playlist.Expander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(trackTypesResId);
                        this.expander.description = playlist.description;
                        this.expander.author = playlist.author;
                        this.expander.genre = playlist.genre;
                        this.expander.language = playlist.language;
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, because a cancel can arrive while tracks are added.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expansion replaces the current playlist, so a later save request writes the
                // expanded one.
                currentPlaylist = expanded;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(expandedIntent);
                // The save runs only after the expanded broadcast, so the status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
                return;
            }
            // Reached when expanded is still null, for example when getResources returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }


    /**
     * Reads the file and returns a playlist only when the read was neither cancelled nor failed
     * and the file is recent enough; every other outcome returns null and leaves its reason in the
     * status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.FileHandler();
        if (this.loader != null) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = now - this.loader.lastModified;
                    // With the default limit of one day, a file changed 2 hours ago has an age of
                    // 7,200,000 ms and is accepted, while one changed 25 hours ago is STALE. A
                    // modification time in the future gives a negative age, which is also STALE.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Used by the save action and by expand with save, and ends with either a saved broadcast or
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by a writing handler, so cancel requests and onDestroy act on
            // this write.
            this.loader = new Playlist.FileHandler(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit writes synchronously, so the new status is stored before this returns and getStatus
     * sees it at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * True only while an expansion is in progress according to the stored status.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * The extra always holds the current status name; filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
