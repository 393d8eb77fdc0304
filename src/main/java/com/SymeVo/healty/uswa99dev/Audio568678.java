/*
 * Lists a bundled playlist, plays chosen tracks through AudioService and shows each track's
 * details in a dialog. Audio568678_PlaylistManager does the loading, saving and building of the
 * playlist. Requests go to it as service intents, and its answers come back as local broadcasts to
 * PlaylistManagerReceiver. A "not loaded" answer makes the screen build the playlist from resource
 * arrays, and a loaded or built playlist is read back with getCurrentPlaylist. Track info takes
 * two managed dialogs. Dialog 3 is a progress dialog, and preparing it starts a metadata lookup
 * chosen by the item's kind. Each lookup's callback fills the trackInfo fields and opens dialog 2,
 * which shows them. Those fields, the pending item and the dialog's scroll position go into the
 * saved instance state, so a rotation restores them.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second audio screen: its playlist, played through AudioService, and each track's info.
 * It shares Audio568514's layouts.
 */
public class Audio568678 extends AndromoActivity
        implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Each action sent to the playlist manager and each broadcast heard from it is PREFIX plus a
     * suffix, for example PREFIX + "action.LOAD". Extras use the shorter EXTRA_PREFIX, so the two
     * must not be swapped.
     */
    private static final String PREFIX = "com.SymeVo.healty.uswa99dev.Audio568678.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.SymeVo.healty.uswa99dev.PlaylistManager.extra.";
    /**
     * The same file name goes with load, save and expand, so all three work on one stored
     * playlist.
     */
    private static final String PLAYLIST_FILE = "Audio568678_playlist.json";
    private static final String PLAYLIST_ID = "Audio568678/playlist_1008377_798291_568678";

    /**
     * Created when the activity is built, so posted runnables run later on the main thread. This
     * lets onPrepareDialog defer dialog changes until it has returned.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the binding connects. It stays null before that, and onTrackClicked ignores clicks
     * until then.
     */
    private AudioService audioService;
    /**
     * Lets onStart bind only once and onStop unbind only when a binding exists.
     */
    private boolean serviceBound;
    /**
     * Null until a playlist broadcast arrives, so clicks, the context menu and the save in onStop
     * all check it first.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;

    /**
     * Inflated the first time dialog 2 is created and reused after that; onPrepareDialog and
     * onSaveInstanceState only touch it when it is non-null.
     */
    private View trackInfoView;
    /**
     * True only while dialog 2 should show; both of its buttons clear it, so a dismissed dialog is
     * not filled again after a restore.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details view; onPrepareDialog scrolls back to it after a restore, and
     * a new track's info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The lookup now running, kept so that onDestroy and cancelling dialog 3 can cancel it.
     */
    MetadataLoader metadataTask;
    /**
     * The item whose details are wanted; it is saved across rotation so that preparing dialog 3
     * again restarts its lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Set by AudioLoadCallback.onError; when a live item's uri equals it, onPrepareDialog skips
     * the stream lookup and shows empty metadata.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base onCreate passes this to setDisplayHomeAsUpEnabled, so the toolbar shows no up
     * arrow.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568678_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate lays out audio_main and sets up the toolbar, so it must run before
        // findViewById looks for the recycler.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio568678_activity_title);

        playlistView = findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));

        // Restores exactly the keys onSaveInstanceState writes; a missing key reads back as null,
        // false or the default 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // Skipped while the manager is already loading or expanding, for example after a rotation,
        // so no second load starts; the running one answers by broadcast.
        if (!Audio568678_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist up to one day old is used; an older or missing one is expanded again.
            Intent intent = new Intent(PREFIX + "action.LOAD", null, this, Audio568678_PlaylistManager.class);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
            intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound with BIND_AUTO_CREATE, so the binding creates AudioService if it is not running;
        // the connection then fills audioService.
        if (!serviceBound) {
            bindService(new Intent(this, AudioService.class), playbackConnection, BIND_AUTO_CREATE);
        }
        // A null receiver means none is registered, because onStop unregisters it and sets it to
        // null; this keeps onStart from registering twice.
        if (playlistManagerReceiver == null) {
            // The filter takes all three manager answers; PlaylistManagerReceiver tells NOT_LOADED
            // apart from the other two.
            IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is handed to the manager through setCurrentPlaylist, and the intent carries
        // only the file name. No save is sent while the manager is saving or expanding.
        if (playlist != null && !Audio568678_PlaylistManager.isSavingOrExpanding(this)) {
            Audio568678_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(PREFIX + "action.SAVE", null, this, Audio568678_PlaylistManager.class);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
            startService(intent);
        }
        // Unbinding here pairs with the binding made in onStart.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running when the activity is destroyed is cancelled, and the reference is
        // dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when one exists, so on restore a missing key leaves
        // pendingTrackItem null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while dialog 2 is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Makes an empty playlist with the playlist id and this class name and sets it as current. It
     * then asks the manager to fill it from the four track resource arrays and save it to
     * PLAYLIST_FILE. The EXPANDED broadcast later leads to showPlaylist.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        expander.activityClassName = getClass().getName();
        Audio568678_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(PREFIX + "action.EXPAND", null, this, Audio568678_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio568678_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio568678_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio568678_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio568678_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A null playlist is ignored, so the list keeps what it shows. The first playlist creates the
     * adapter with this screen as context and as both listeners; later ones are passed to the
     * adapter already there.
     */
    private void showPlaylist(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        playlist = loaded;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio568514));
        } else {
            ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Ignores negative positions, clicks before a playlist has arrived and clicks before the
     * service is bound. Otherwise the playlist and the service both learn the new index, the play
     * intent carries it as TRACK_INDEX, and every row is redrawn.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0 || playlist == null || audioService == null) {
            return;
        }
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.SymeVo.healty.uswa99dev.extra.TRACK_INDEX", position);
        startService(intent);
        playlistView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The item id is the row position, which lets onContextItemSelected find the item again; group
     * 6 marks the track info entry.
     */
    @Override
    public final void onBuildContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Stores the chosen item and opens dialog 3, whose preparation starts the lookup; a null
        // item makes that preparation post TrackInfoFailure.
        if (menuItem.getGroupId() == 6 && playlist != null) {
            pendingTrackItem = playlist.getItem(menuItem.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Called when a lookup ends or is cancelled: it drops the task and the pending item, so
     * neither is cancelled again or saved on rotation.
     */
    static void clearTrackInfo(Audio568678 activity) {
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * Turns a null artist, album or year into "", for example when a TrackInfo has no artist; the
     * description and title are left as they are.
     */
    static void bindTrackInfoFields(Audio568678 activity) {
        if (activity.trackInfoArtist == null) {
            activity.trackInfoArtist = "";
        }
        if (activity.trackInfoAlbum == null) {
            activity.trackInfoAlbum = "";
        }
        if (activity.trackInfoYear == null) {
            activity.trackInfoYear = "";
        }
    }

    /**
     * New details open at the top, and only a restored value scrolls further down.
     */
    static void updateTrackInfoState(Audio568678 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * A live stream's details: the station title over the song title, and the server's state.
     */
    void loadTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The progress dialog goes away before the details dialog opens.
        removeDialog(3);
        clearTrackInfo(this);
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // A null or empty result keeps only the station title. Otherwise a non-empty song title is
        // added under it after a blank line: "Radio" and "Song" become "Radio", an empty line,
        // then "Song".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String RETURN = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + RETURN + RETURN + metadata.getSongTitle();
            }
            // The server text comes from Audio568514.describeServer and fills the shoutcast row.
            trackInfoShoutcast = Audio568514.describeServer(this, metadata);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        updateTrackInfoState(this);
        // Set before showDialog(2), because onPrepareDialog fills the view only while this is
        // true.
        showingTrackInfo = true;
        showDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and prepared on each show; dialog 2 keeps its
        // inflated view in trackInfoView for that preparation.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            // The indeterminate progress dialog stands for the running lookup; its cancel listener
            // stops that lookup.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Acts only while a lookup is recorded; with no task, cancelling just closes
                    // the dialog.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        clearTrackInfo(Audio568678.this);
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The title row always shows, with the track_has_no_title text when the title is null or
        // empty; the other five rows hide when empty.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
            showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so that the scroll runs after the dialog's views have been laid out with
            // their new text.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // Also runs again after a rotation, which restarts the load of the saved item.
            AudioItem item = pendingTrackItem;
            // With no item there is nothing to look up, so the failure toast is posted.
            if (item == null) {
                handler.post(new TrackInfoFailure(this));
            } else if (item.type.isLiveStream()) {
                // A live stream whose uri equals lastBadHtml gets no new lookup; the posted call
                // shows its item details with empty metadata.
                if (item.uri.equals(lastBadHtml)) {
                    // Posted, as Audio568514 does, so that dialog 3 is shown before it is removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadTrackInfo(item, TrackMetadata.empty());
                        }
                    });
                } else {
                    // Live streams are read by StreamMetadataTask, whose AudioLoadCallback ends in
                    // loadTrackInfo; the task is recorded before it starts so that cancelling can
                    // reach it.
                    StreamMetadataTask task = new StreamMetadataTask(new AudioLoadCallback(this, item));
                    metadataTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                LocalMetadataTask task = new LocalMetadataTask(new TrackInfoLoadedCallback(this, item));
                try {
                    AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                    metadataTask = task;
                    task.execute(fd);
                } catch (IOException e) {
                    // If the asset cannot be opened, the dialog still shows the item's title and
                    // description.
                    clearTrackInfo(this);
                    handler.post(new TrackInfoFallback(this, item));
                }
            } else {
                // Any item that is neither a live stream nor an asset is looked up remotely by its
                // uri.
                RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoLoadedCallback(this, item));
                metadataTask = task;
                task.execute(item.uri);
            }
        }
    }

    /** A detail row shows only when it has a value. */
    private void showRow(int headingId, int lineId, int textId, String value) {
        // Null and empty values both hide the heading, line and text; for example a year of ""
        // makes all three GONE.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Expects the service's binder to be a LocalBinder and takes the AudioService from its
     * serviceReference.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * A NOT_LOADED answer builds the playlist anew. LOADED and EXPANDED both show the manager's
     * current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else {
                showPlaylist(Audio568678_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Passes a stream lookup's result on to loadTrackInfo for the item it was made for.
     */
    static final class AudioLoadCallback implements StreamMetadataTask.TrackCallback {
        final Audio568678 outer;
        final AudioItem item;

        AudioLoadCallback(final Audio568678 activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackMetadata result) {
            // The result may be null or empty; loadTrackInfo then shows only the item's own title
            // and description.
            this.outer.loadTrackInfo(this.item, result);
        }

        @Override
        public final void onError(final String remoteContent, final int errorCode) {
            // Only error codes -3 and -1 keep the remote content in lastBadHtml. Any other code is
            // dropped and leaves the field unchanged.
            if (errorCode == -3 || errorCode == -1) {
                this.outer.lastBadHtml = remoteContent;
            }
        }
    }

    /**
     * Receives the result of the asset and remote lookups and opens the details dialog for its
     * item.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio568678 outer;
        final AudioItem item;

        TrackInfoLoadedCallback(final Audio568678 activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown, so the two never appear at once.
            this.outer.removeDialog(3);
            Audio568678.clearTrackInfo(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            // A null trackInfo still opens the dialog. Artist, album and year are blanked so values
            // from a previous track are not shown.
            if (trackInfo != null) {
                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoYear = trackInfo.year;
            }
            else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            // Only live streams have server details, so that row stays hidden here.
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            // Any null artist, album or year from trackInfo becomes "" here.
            Audio568678.bindTrackInfoFields(this.outer);
            this.outer.showingTrackInfo = true;
            Audio568678.updateTrackInfoState(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Runs when the asset's file cannot be opened; it is posted so that it runs after
     * onPrepareDialog has returned.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio568678 outer;
        final AudioItem item;

        TrackInfoFallback(final Audio568678 activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This has the same result as a null track info: only the item's title and description are
            // filled in, and every other field is blank.
            this.outer.removeDialog(3);
            Audio568678.clearTrackInfo(this.outer);
            Audio568678.updateTrackInfoState(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audio568678.bindTrackInfoFields(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item, so it never opens the details dialog.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audio568678 outer;

        TrackInfoFailure(final Audio568678 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is dropped first, then a long toast reports the failure.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
