/*
 * Plays a list of audio tracks through a bound AudioService, shows the list in a RecyclerView, and
 * offers per-track actions such as setting a ringtone, sharing, caching, showing track info and
 * play, pause or stop. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the Audio568514_PlaylistManager service, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds the playback and cache
 * services and registers three receivers; onStop saves the playlist and undoes both, so each
 * visible period has one set of bindings. The audioService and playlist fields are shared by
 * nearly every method, and when the service plays the same playlist the activity adopts the
 * service's instance. Track info uses managed dialog 3 (progress), whose onPrepareDialog starts a
 * metadata task, and dialog 2 (results), which loadTrackInfo fills and shows.
 */
package com.SymeVo.healty.uswa99dev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio568514 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils.getDefaultTitleId, and both
     * share paths format the app title from it when a track gives no text.
     */
    int defaultTitleId = -1;
    /**
     * Stays 0 until onToolbarSwatchReady receives a swatch other than white; only then is the
     * controls bar painted with it.
     */
    private int toolbarColor; // music controls background color
    /**
     * The starting value is replaced in applyToolbarColors, either by a contrast of the toolbar
     * theme's background or by the swatch's title color. It tints play, pause, previous, next, the
     * time and title texts, and the shuffle and repeat icons when those modes are active.
     */
    private int primaryColor = 0xdfffffff; // control text and icons
    /**
     * Derived in applyToolbarColors from the toolbar background and primaryColor. It tints shuffle
     * and repeat when they are off, so the off state looks different from the on state.
     */
    private int secondaryColor = 0xdfffffff; // button mode icons
    /**
     * Text last shown as the track title. setTrackTitle writes it and onCreate restores it. It is
     * kept across recreation and compared with R.string.no_track to decide whether the service's
     * now-playing text still has to be fetched.
     */
    private String statusText;
    /**
     * Assigned only in playbackConnection.onServiceConnected and cleared in onDestroy. It is null
     * until binding completes, which is why almost every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Assigned in cacheConnection.onServiceConnected. While it is null, the context menu actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * At most one task runs at a time: startCacheTask cancels any previous task before starting a
     * new one, and onStop cancels the current one.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * True from onServiceConnected until onStop or a lost connection. When it is true, playTrack
     * refreshes the UI directly instead of binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bind request is outstanding, so that onStart does not issue a second bindService
     * before the first connects. It is cleared only in onStop.
     */
    private boolean bindingInProgress = false;
    /**
     * Guards onStart against binding the cache service twice. onStop unbinds and clears it.
     */
    private boolean cacheBound;
    /**
     * Registered in onStart and unregistered and set to null in onStop. The null check in onStart
     * therefore registers exactly one instance per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * This flag and the three below gate which context menu entries are offered and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Local broadcasts within this app process. Every receiver here is registered and unregistered
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The playlist the screen shows. It is replaced when the manager loads or expands a list, and
     * by the service's own instance when both refer to the same playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackType streamType = PlaybackType.STREAM;
    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // Media controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. The blinker and stopBlinking toggle its visibility.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * This button and the next are looked up in onCreate or lazily in updatePlayPauseVisibility.
     * At any time exactly one of the two is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Permission handling
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, this records a ringtone request that waits for a
     * permission. The type is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the
     * permission request code; the value is the track position. -1 in either field means nothing
     * is pending.
     */
    private int pendingPermissionValue = -1;

    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the text on screen instead
     * of queuing behind the last one.
     */
    private Toast toast = null;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Metadata results
     * use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Records the display rotation in onCreate.
     */
    private int lastRotation = -1;

    // Playlist stuff
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false. When it is true, refreshPlaylistView or onServiceConnected
     * starts track 0 once and then clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Track position requested by the starting intent. It takes precedence over pendingAutoPlay
     * and is reset to -1 once it has been used.
     */
    private int autoPlayIndex = -1;
    /**
     * Looked up in onCreate and used without a null check by several handlers, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // Action bar stuff
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is kept across recreation.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
     * is kept across recreation.
     */
    private boolean refreshPending;

    /**
     * True between onRetainCustomNonConfigurationInstance, which runs on a configuration change,
     * and the next onPause.
     */
    private boolean retainingInstance;

    // Metadata stuff
    private StatusListenerService metadataHelper;
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static boolean ready = true;
    /**
     * Static checker shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker helper = new AndromoActivity.ParentActivityChecker();

    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True from loadTrackInfo until the info dialog is confirmed or cancelled. It is saved so that
     * a recreated screen shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The fields from here to trackInfoDescription hold the texts the info dialog shows. Each is
     * saved and restored by name in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is 0 for a freshly loaded dialog and the saved
     * offset after recreation.
     */
    int trackInfoScrollY;
    /**
     * The metadata load in progress, if any. It is cancelled in onDestroy and when the progress
     * dialog is cancelled, and set to null once results arrive.
     */
    MetadataLoader metadataTask;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, so a recreated
     * screen can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewHtml with a live stream's URI and saved under the key "LastBad7Html". Being
     * volatile, a write to it is visible to reads on other threads.
     */
    volatile String lastHtml;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.SymeVo.healty.uswa99dev.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.SymeVo.healty.uswa99dev.R.string.Audio568514_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.SymeVo.healty.uswa99dev.R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first: the toolbar and the content view that the findViewById
        // calls below rely on are set up there.
        super.onCreate(savedInstanceState);

        // Fetched once and reused by onStart and onStop, so a receiver is unregistered through the
        // same manager that registered it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568514_activity_title);

        // Initialize media controls
        ViewStub mediaControlsStub = findViewById(com.SymeVo.healty.uswa99dev.R.id.music_controls);
        // The stub exists only before its first inflation. After that findViewById returns the
        // inflated layout instead, so this block runs only once per view hierarchy.
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(com.SymeVo.healty.uswa99dev.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id. onToolbarSwatchReady later finds it as R.id.music_controls.
            mediaControlsStub.setInflatedId(View.NO_ID);

            View inflated = mediaControlsStub.inflate();
            if (inflated == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // The lookup is needed only when the field is still null; updatePlayPauseVisibility does
        // the same lazy lookup later.
        if (playButton == null) {
            playButton = findViewById(com.SymeVo.healty.uswa99dev.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.SymeVo.healty.uswa99dev.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton skipPrevButton = findViewById(com.SymeVo.healty.uswa99dev.R.id.prev);
        if (skipPrevButton != null) {
            skipPrevButton.setOnClickListener(this);
        }
        ImageButton skipNextButton = findViewById(com.SymeVo.healty.uswa99dev.R.id.next);
        if (skipNextButton != null) {
            skipNextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(com.SymeVo.healty.uswa99dev.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(com.SymeVo.healty.uswa99dev.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Each row is a track from the adapter. A fixed size lets the RecyclerView skip a relayout
        // of its own bounds when the adapter's contents change.
        playlistView = findViewById(com.SymeVo.healty.uswa99dev.R.id.recycler);
        // This should improve performance.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // -1 is the field's initial value, so the lookup runs at most once per instance.
        if (defaultTitleId == -1) {
            defaultTitleId = AppUtils.getDefaultTitleId(this);
        }

        // Set when restoring a track info dialog; the playlist is then reloaded without a max age.
        boolean restoringTrackInfo;

        // Each key read here matches one that onSaveInstanceState writes. A missing boolean reads
        // as false and a missing string as null.
        if (savedInstanceState != null) {
            // Set again below if a track info load was in progress, so the playlist reload can
            // tell that the screen is returning to a dialog.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was open. The managed dialog comes
            // back, and its onPrepareDialog fetches the info again.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored text goes to the title view at once, so the title does not blank until
            // the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore how the refresh action looked and whether the playlist
            // needs loading, without waiting for the manager.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The check on savedInstanceState keeps a rotated screen from starting the requested track
        // a second time.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A recreated screen does not take the request again.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // On every create the first-track fallback starts off; only code outside this method can
        // turn it on.
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, this screen waits for its broadcast
        // instead of starting a second request.
        if (!Audio568514_PlaylistManager.isLoadingOrExpanding(this)) {
            // Get the playlist
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_types,
                            com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_files);

            // Whether the playlist is expandable depends on the track type and file resource
            // arrays, which Playlist.isExpandable reads.
            if (playlistExpandable) {
                // This is expandable, so we'll need to refresh (to load) it.
                needRefresh = true;

                // A saved playlist up to one day old is accepted on a normal start.
                long maxLoadTime = (!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
                // receiver answers NOT_LOADED by calling expandPlaylist.
                loadPlaylistFile(maxLoadTime);
            } else {

                // Not expandable, so just use it.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its expander this same id.
                expander.playlistId = "Audio568514/playlist_1008377_798291_568514";
                // Reads four parallel resource arrays (files, titles, descriptions, types) and
                // returns the expander that receives the settings below.
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_files,
                        com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_titles,
                        com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_descriptions,
                        com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_types);
                // Shuffle and repeat come from the saved preferences, so the built list starts in
                // the modes the user last picked.
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                // From here on the playlist field is non-null for non-expandable lists, without
                // waiting for any broadcast.
                playlist = trackExpander.build();

                // Attaches the adapter and, if the services are bound, starts the cache task and
                // any requested auto-play.
                refreshPlaylistView();
            }
        } else {
            // On recreation, needRefresh was already restored from the saved state. Only a fresh
            // start recomputes it while the manager is busy.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_types,
                                com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner at once, or, if the menu is not built yet, records it through
            // refreshPending.
            if (Audio568514_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Audio volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the layout's contentAdLayout container. onDelayedAdLoad repeats this
        // call.
        AdManager.loadContentAd(this,
                findViewById(com.SymeVo.healty.uswa99dev.R.id.contentAdLayout));

        // Only the initial rotation is recorded.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // White is the sentinel that makes applyToolbarColors derive the colors from the toolbar
        // theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Picks primaryColor and secondaryColor and tints the controls. Color.WHITE means the colors
     * are derived from the toolbar theme's background; any other value becomes primaryColor
     * directly. If the theme attribute does not resolve (0), primaryColor keeps its previous value
     * and secondaryColor equals it.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        // Called with WHITE from onCreate, and from onToolbarSwatchReady when the swatch's title
        // color is white.
        if (toolbarTextColor == Color.WHITE) {
            // Use foreground of current theme.
            final int toolbarRes =
                    ThemeUtils.resolveThemeResId(this, com.SymeVo.healty.uswa99dev.R.attr.toolbar_theme);
            // 0 means the theme defines no toolbar_theme, so the primaryColor set earlier is kept.
            if (toolbarRes != 0) {
                // Calculate a contrasting color.
                final int tempPrimary =
                        ThemeUtils.getBackgroundColor(this, toolbarRes);
                primaryColor = ThemeUtils.getContrastColor(tempPrimary);
            }
        } else {
            primaryColor = toolbarTextColor;
        }

        // Starts equal to primaryColor, so without a toolbar theme the on and off mode icons share
        // one color.
        secondaryColor = primaryColor;
        final int toolbarRes =
                ThemeUtils.resolveThemeResId(this, com.SymeVo.healty.uswa99dev.R.attr.toolbar_theme);
        // The theme is resolved a second time so that secondaryColor is derived from the same
        // background in both branches above.
        if (toolbarRes != 0) {
            final int tempPrimary =
                    ThemeUtils.getBackgroundColor(this, toolbarRes);
            secondaryColor = ThemeUtils.getSecondaryColor(tempPrimary, primaryColor);
        }

        // The play, pause, previous and next icons and the three text views take primaryColor; the
        // shuffle and repeat indicators take secondaryColor.
        ImageView imageView = findViewById(com.SymeVo.healty.uswa99dev.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(com.SymeVo.healty.uswa99dev.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(com.SymeVo.healty.uswa99dev.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(com.SymeVo.healty.uswa99dev.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(com.SymeVo.healty.uswa99dev.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(com.SymeVo.healty.uswa99dev.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(com.SymeVo.healty.uswa99dev.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(com.SymeVo.healty.uswa99dev.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(com.SymeVo.healty.uswa99dev.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Called with colors taken from a swatch. A white swatch leaves the controls' background
     * unchanged but still recolors the icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != Color.WHITE) {
            this.toolbarColor = color;
            LinearLayout linearLayout = findViewById(com.SymeVo.healty.uswa99dev.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // If the title color is white, the colors are derived from the theme again instead of
        // taken from the swatch.
        applyToolbarColors(titleTextColor);
    }

    /**
     * Binds the two services and registers three local receivers. Each is guarded, so a repeated
     * onStart without onStop adds nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a preference changed while the screen was hidden takes effect
        // here.
        streamType = PodcastPreferences.getPlaybackType(this);
        // bindingInProgress stays true until onStop, so later starts within the same visible
        // period do not bind again.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The START action and player type 0 ride on the bind intent to the service.
            Intent audioIntent = new Intent("com.SymeVo.healty.uswa99dev.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Once connected, the cache service loads its data and starts the playlist cache task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The filter covers the five playback broadcasts that AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            final IntentFilter playbackFilter = new IntentFilter(
                    "com.SymeVo.healty.uswa99dev.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.SymeVo.healty.uswa99dev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.SymeVo.healty.uswa99dev.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.SymeVo.healty.uswa99dev.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.SymeVo.healty.uswa99dev.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        // Covers the success and error broadcasts that SetRingtoneService sends.
        if (setRingtoneReceiver == null) {
            final IntentFilter downloadFilter =
                    new IntentFilter("com.SymeVo.healty.uswa99dev.SetRingtoneService.RINGTONE_SET");
            downloadFilter.addAction("com.SymeVo.healty.uswa99dev.SetRingtoneService.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, downloadFilter);
            }
        }

        // The filter covers the five manager outcomes that PlaylistManagerReceiver handles; they
        // are matched by full action string.
        if (playlistManagerReceiver == null) {
            final IntentFilter pmFilter = new IntentFilter(
                    "com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }

        // Initialize UI
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists come from the manager, so only they need refreshing after the
        // screen was stopped.
        if (playlistExpandable) {
            AdManager.onRestart();
            // EXPANDED asks for a fresh expansion; SAVED reloads the file, accepting a copy up to
            // one day old.
            final PlaylistStatus status = Audio568514_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and player state are written here on every pause, so refreshPlaylistView
     * can restore the scroll position on the next visit.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current position and state so we can
        // restore it on startup.
        savePlaybackState();

        // Cleared here so that it is true only between a configuration change and the next pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                findViewById(com.SymeVo.healty.uswa99dev.R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels background work, unbinds both services and unregisters the
     * receivers. The save comes first, while the playlist field and the manager's state are still
     * current.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; an expansion started by
        // expandPlaylist asks the manager to save afterwards.
        if (playlistExpandable && !Audio568514_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist
            savePlaylistFile();
        }

        // The task reads audioCacheService, which is unbound just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An explicit unbindService does not trigger onServiceDisconnected, so the flags are
        // cleared here; the next onStart then binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // audioCacheService keeps its last reference, but cacheBound false makes the next onStart
        // bind again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is set to null after unregistering, so the next onStart registers a new
        // one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        // Removes any refresh spinner and clears refreshPending, so a restart does not show a
        // stale spinner.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task means its callback does not post dialog work for a screen that is
        // being destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Cleared after the task is cancelled; onSaveInstanceState has already run by now when it
        // is needed.
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate.
        super.onSaveInstanceState(outState);

        // Only written while a load is in progress; onCreate treats a present value as a dialog
        // being restored.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // null is written as-is; onCreate reads it back as null.
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is up. Otherwise the key is absent
        // and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.SymeVo.healty.uswa99dev.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // This and the next two flags let onCreate restore the refresh action and the playlist
        // mode without asking the manager.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        // State is restored in onCreate()
    }

    /**
     * True only when the service is bound, the screen has a playlist, and the service's playlist
     * counts as the same one by isSamePlaylist. The seek bar, buttons and receivers use this to
     * decide whether the service's state applies to this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The result arrives as
     * PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING has the manager write the file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio568514_PlaylistManager.class);

        // The list built here has only the id, modes and activity name; the manager receives it
        // through setCurrentPlaylist and fills in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio568514/playlist_1008377_798291_568514";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist pl = expander.build();

        // Passed through a static setter rather than the intent; the manager's broadcast handler
        // later reads it back with getCurrentPlaylist.
        Audio568514_PlaylistManager.setCurrentPlaylist(pl);

        // Each extra is a resource id rather than data, so the manager reads the arrays itself.
        // The filename matches the one used by the load and save intents.
        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.FILES_RES_ID",
                com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_files);
        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.TITLES_RES_ID",
                com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_titles);
        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_descriptions);
        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.SymeVo.healty.uswa99dev.R.array.Audio568514_track_types);
        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.FILENAME",
                "Audio568514_playlist.json");
        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // startService rather than bind: the expansion continues even if this screen stops before
        // it finishes.
        startService(intent);

        // Shows a spinner in the refresh item, or records it for onCreateOptionsMenu;
        // PLAYLIST_EXPANDED or an expanding error hides it.
        showRefreshAction();
    }

    /**
     * Shows the current playlist, restores the scroll position, starts cache reconciliation and
     * carries out any pending auto-play. It is called after every change of the playlist field.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once with this activity as click, menu and context menu listener;
        // later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this /* context menu listener */,
                            playlist, com.SymeVo.healty.uswa99dev.R.layout.audio_list_row_audio568514);
            playlistView.setAdapter(adapter);
        } else {
            // Update track status, etc.
            PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            // Giving the adapter the new playlist keeps the rows' track status in step with the
            // field.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is the first fully visible row written by savePlaybackState; 0 if none was
        // saved.
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Does nothing unless the cache service is bound and there is a playlist.
        startCacheTask();

        if (playlist != null) {
            if (audioService != null) {
                // An explicit index takes precedence over the first-track fallback. Playback
                // starts only if the service is stopped, or paused on a different playlist, so a
                // track of this list that is paused is left alone. Either way the request is used
                // up.
                if (autoPlayIndex >= 0) {
                    // Start particular track
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For example, the service is paused on this same playlist: no track starts,
                    // and autoPlayIndex still returns to -1.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Start first track
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The same rule as above, applied to track 0.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public final void onTrackClicked(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Starts the track at the given position through the service. The index is selected in the
     * activity's playlist first, so the service receives a list whose current item is already set.
     */
    private void playTrack(int position) {
        // Selected even when no service is bound yet, so the highlighted row follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter rather than the playlist field; if the adapter has no
        // item there, nothing is sent to the service.
        PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            // Without a bound service, the tap only changes the selected index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackChangeCount = 0;
                audioService.setTrackChanged(false);
                // Sent with startService so that playback keeps running after this screen unbinds;
                // TRACK_INDEX names the row.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.SymeVo.healty.uswa99dev.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces setTrackTitle to look the view up again before the next title update.
                titleView = null;
                // Not bound yet: binding with the same intent makes onServiceConnected refresh the
                // UI. When bound, the UI is refreshed directly.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position goes to the activity's
     * own getPreferences file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.SymeVo.healty.uswa99dev.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon, stores the mode,
     * and shows the message if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // updateRepeatIcon uses primaryColor for ONE_TRACK and ALL_TRACKS and secondaryColor for
        // OFF.
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the stored mode is final by the time
                // getRepeatMode next reads it.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, stores the mode, and shows the message if it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL just records the mode on the list.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioList = null;
        if (audioService != null) {
            audioList = audioService.getPlaylist();
        }
        // The service's list gets the mode even when it is a different playlist from this
        // screen's.
        if (audioList != null) {
            audioList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports that the service list already has the activity list's
                // order, for instance when both fields hold one object that was shuffled above, it
                // is not shuffled again.
                if (playlist == null || audioList.hasSameOrder(playlist) == false) {
                    audioList.shuffle();
                }
            }
        }

        // SHUFFLE tints with primaryColor; SEQUENTIAL resets the drawable and tints with
        // secondaryColor.
        updateShuffleIcon(newMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // Enum valueOf never returns null; it throws for an unknown name. The fallback chain
            // below therefore runs only when the preferences object is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // Falls back to the playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL when none is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // As in getRepeatMode, valueOf throws on an unknown stored name instead of returning
            // null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the scroll position, and when there is a playlist its state and current index, to the
     * activity's preferences. refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Only a fully visible row counts, so a row cut off at the top is not the one
            // restored.
            int itemIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), as with an empty list, is saved as 0.
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        // playerState and currentTrack are written here; this screen does not read
                        // them back.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the menu, keeping the share icon and the refresh item only when enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.SymeVo.healty.uswa99dev.R.menu.audio_list_options_menu, menu);
        // With the icon enabled, share is always shown as an action icon; otherwise the item is
        // removed.
        if (shareIconEnabled) {
            final MenuItem item = menu.findItem(com.SymeVo.healty.uswa99dev.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(com.SymeVo.healty.uswa99dev.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.SymeVo.healty.uswa99dev.R.id.share);
        }

        // refreshMenuItem is kept only for expandable playlists; showRefreshAction and
        // hideRefreshAction work on it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.SymeVo.healty.uswa99dev.R.id.refresh);
            // Replays a spinner request that arrived before the menu was built; showRefreshAction
            // then clears refreshPending.
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.SymeVo.healty.uswa99dev.R.id.refresh);
        }

        // The superclass's three-argument overload finishes the menu with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries always
     * reflect the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(com.SymeVo.healty.uswa99dev.R.id.shuffle_mode);
        if (item != null) {
            SubMenu menuTemp = item.getSubMenu();
            if (menuTemp != null) {
                int id = com.SymeVo.healty.uswa99dev.R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the on entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = com.SymeVo.healty.uswa99dev.R.id.shuffle_mode_off;
                }
                item = menuTemp.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.SymeVo.healty.uswa99dev.R.id.repeat_mode);
        if (item != null) {
            SubMenu menuTemp = item.getSubMenu();
            if (menuTemp != null) {
                // OFF and any unlisted value leave repeat_mode_off checked.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = com.SymeVo.healty.uswa99dev.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = com.SymeVo.healty.uswa99dev.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.SymeVo.healty.uswa99dev.R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                }
                item = menuTemp.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items. The result is true when this method handled the item,
     * otherwise whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.SymeVo.healty.uswa99dev.R.id.goto_current_track:
                // -1 means no track is selected; the toast tells the user instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, com.SymeVo.healty.uswa99dev.R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case com.SymeVo.healty.uswa99dev.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so super.onOptionsItemSelected is
                // still called for them.
                handled = false;
                break;

            case com.SymeVo.healty.uswa99dev.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Each repeat item has an effect only when there is a playlist; otherwise it is passed
            // on to the superclass.
            case com.SymeVo.healty.uswa99dev.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF , null);
                    handled = true;
                }
                break;

            case com.SymeVo.healty.uswa99dev.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS , null);
                    handled = true;
                }
                break;

            case com.SymeVo.healty.uswa99dev.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK , null);
                    handled = true;
                }
                break;

            // Saving the scroll position first lets refreshPlaylistView restore it once the
            // expanded list arrives.
            case com.SymeVo.healty.uswa99dev.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            // The text comes from, in order: the service's now-playing text plus its web URI when
            // prepared, else a description of the playlist's current track, else the app title.
            case com.SymeVo.healty.uswa99dev.R.id.share:
                String description = "";
                // isPrepared marks that the service has a track ready, so its now-playing text and
                // current item describe something real.
                if (audioService != null && audioService.isPrepared()) {
                    String npText = audioService.getNowPlayingText();
                    if (npText != null && npText.length() > 0 &&
                            !npText.equals(getString(com.SymeVo.healty.uswa99dev.R.string.no_track))) {
                        description = getString(com.SymeVo.healty.uswa99dev.R.string.listening_to,
                                npText);
                    }
                    // A web URI is appended after a space; for example, text "Song" becomes the
                    // listening_to message for "Song" followed by " " and the URI.
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasWebUri()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + ai.uri;
                    }
                } else {
                    // Used when the service has nothing prepared; -1 means no track is current.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Reached when nothing above produced text; the app title stands in for the track.
                if (description.length() == 0) {
                    description = getString(com.SymeVo.healty.uswa99dev.R.string.listening_to,
                            AppUtils.getTitle(this, defaultTitleId));
                }

                // ACTION_SEND with plain text lets the user choose any app that accepts shared
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
                break;

            // Stop goes through the service's stop action and is reported handled even with no
            // service bound.
            case com.SymeVo.healty.uswa99dev.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        // Items not matched above, and any left with handled false, go to the superclass.
        return ((handled) || (super.onOptionsItemSelected(item)));
    }

    /**
     * Fills a row's context menu. The group id encodes the action and the item id is the track
     * position, which onContextItemSelected decodes. Group 6 is track info; 1, 2 and 3 are
     * ringtone, notification and alarm sounds; 4 is share.
     */
    @Override
    public final void onBuildContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        // An invalid position leaves the menu empty.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Only a real item gets its title as the header and a track info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    com.SymeVo.healty.uswa99dev.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.SymeVo.healty.uswa99dev.R.string.audio_context_menu_title);
        }
        // Ringtones are offered only on devices that report a phone type.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0,
                    com.SymeVo.healty.uswa99dev.R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    com.SymeVo.healty.uswa99dev.R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    com.SymeVo.healty.uswa99dev.R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    com.SymeVo.healty.uswa99dev.R.string.audio_context_menu_share);
        }
        // Groups 11-19 download and play the track; each is offered where its handler can act.
        boolean cacheable = item != null && item.isCacheable() && !item.type.isLiveStream();
        // Each cacheable item shows one set of entries: stop (13) while it is queued or
        // downloading, delete (19) when it is already cached, and otherwise cache-and-play (11)
        // and download (12).
        if (cacheable && audioCacheService != null) {
            CacheItem.Status cacheStatus = audioCacheService.getItem(item.uri).status;
            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_stop_caching);
            } else if (audioCacheService.isInCache(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // current is true only if isPlayingPlaylist holds, which implies audioService is non-null;
        // so the short-circuited audioService calls below never run on null.
        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            // 15 marks the current track and 14 any other; onContextItemSelected treats both as
            // play.
            menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        }
        // Stop is offered only for the current track while the service is not stopped.
        if (current && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart seeks the current prepared track to 0, and for a cacheable item resets its saved
        // cache progress.
        if ((current && audioService.isPrepared()) || (cacheable && audioCacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Carries out the context menu action picked for a row. It decodes the group id (the action)
     * and the item id (the track position) that onBuildContextMenu assigned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 is passed on to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {  // No track
            return super.onContextItemSelected(menuItem);
        }
        int menuGroup = menuItem.getGroupId();

        // Group 6 only stores the item and opens progress dialog 3; onPrepareDialog then starts
        // the metadata load.
        if (menuGroup == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (menuGroup) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Writing system settings is checked first; without that permission the user
                    // is sent to the settings screen, and onActivityResult resumes the request
                    // later.
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String description = describeTrack(ai);
                            if (description.length() == 0) {
                                description = getString(com.SymeVo.healty.uswa99dev.R.string.listening_to,
                                        AppUtils.getTitle(this, defaultTitleId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the track and plays it afterwards. The play intent is wrapped in a
            // PendingIntent that the cache service fires when the download finishes; it carries
            // the track index, the playlist id, the manager's action prefix, the title, and a
            // second PendingIntent that reloads the playlist file.
            case 11: { // Cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestIds.nextId.
                        // PendingIntents that differ only in extras would otherwise match and
                        // replace each other.
                        int playRequestCode = RequestIds.nextId();
                        Playlist audioPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.SymeVo.healty.uswa99dev.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        // The prefix lets the receiver of the play intent address this screen's
                        // playlist manager.
                        playIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.PLAYLIST_MANAGER_PREFIX", Audio568514_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.TITLE", title);
                        }
                        // Reloads the saved playlist JSON, the same file that savePlaylistFile
                        // writes.
                        Intent loadPlaylistIntent = Audio568514_PlaylistManager.createLoadIntent(this, "Audio568514_playlist.json");
                        playIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.nextId(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the request goes straight to it;
                            // otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.SymeVo.healty.uswa99dev.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, com.SymeVo.healty.uswa99dev.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: the bound service starts it, or a DOWNLOAD intent with AUTOPLAY false
            // is sent instead.
            case 12: { // Download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.SymeVo.healty.uswa99dev.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: { // Stop caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Both play groups start the row's track from the start of playTrack.
            case 14:
            case 15: { // Play
                playTrack(position);
                break;
            }

            // Pausing acts only on the service's current track of this same playlist; the
            // track-change counter is reset first.
            case 16: // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.trackChangeCount = 0;
                    audioService.setTrackChanged(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.trackChangeCount = 0;
                    audioService.setTrackChanged(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            // For the current track, seeks to 0 and zeroes its cached progress. For another track,
            // only the cached progress is zeroed, which needs the cache service. The list is
            // redrawn when either happened.
            case 18: // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean trackWasReset = false;
                    // Before seeking, the track-change counter and flag are reset, as on the other
                    // service actions.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackChangeCount = 0;
                        audioService.setTrackChanged(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        trackWasReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        trackWasReset = true;
                    }
                    // Redrawing the rows shows the reset progress.
                    if (trackWasReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound service, or as a DELETE intent when it is not bound.
            case 19: { // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.SymeVo.healty.uswa99dev.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Before Android 6.0 (M) there is no runtime check for writing system settings, so it counts
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then either sets the sound at once (storage already granted) or asks
     * for WRITE_EXTERNAL_STORAGE. The permissionType is used as the request code, so
     * onRequestPermissionsResult can map the answer back to 1, 2 or 3.
     */
    private void ensureStoragePermissionThenSetRingtone(int permissionType, int value) {
        pendingPermissionType = permissionType;
        pendingPermissionValue = value;

        // Without the grant, the rationale dialog comes first when Android says one should be
        // shown; otherwise the request is made directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The dialog's OK starts the request; cancel, the negative button or dismissing it
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType was set above, so the request code
                                        // is 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio568514.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Skip requesting the permission and just don't do anything else
                                        pendingPermissionType = -1;
                                        // Clearing both fields keeps a later onActivityResult from
                                        // resuming this dropped request.
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission is already available, start operation
            switch (permissionType) {
                // 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
                // only clears the pending state.
                case 1:
                    setRingtoneForItem(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(value, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the synchronous path, so no later callback repeats the action.
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Shows a message with OK and Cancel. Both buttons share one click listener, which tells them
     * apart by its which argument; the cancel listener covers back or a tap outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onPositiveButton,
                                      DialogInterface.OnCancelListener onCancel) {
        // The support-library AlertDialog builder creates and shows the dialog in one chain.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveButton)
                .setNegativeButton(android.R.string.cancel, onPositiveButton)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermissionThenSetRingtone; the track
     * position is read from pendingPermissionValue. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, which Android delivers when the request is interrupted,
        // counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                } // else, permission denied
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                } // else, permission denied
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                } // else, permission denied
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared after every result, including the codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Records the request and asks the user to open the settings screen where this app can be
     * allowed to modify system settings. The answer comes back through onActivityResult with
     * request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int value) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionValue = value;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system page for the
                                // package named in the data URI.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SymeVo.healty.uswa99dev"));
                                // onActivityResult recognizes request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Can't modify settings without this permission
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * Turns loaded metadata into the info dialog's fields, closes the progress dialog and opens
     * dialog 2. The dialog work is posted to the main thread's handler. onPrepareDialog calls it
     * directly when a stream URI is not new.
     */
    void loadTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Clearing these before posting marks the load as finished, so cancelling the progress
        // dialog afterwards does nothing.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 instead of dismissing it makes the managed dialog be
                    // created fresh next time.
                    removeDialog(3);

                    // Null, or the same reference as TrackMetadata.empty(), gives a title-only
                    // dialog with no server section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The song title goes below the item title after one blank line; for
                        // example "Station", a blank line, then "Song".
                        final String RETURN = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                            audioItem.title
                                            + RETURN
                                            + RETURN
                                            + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-empty value makes onPrepareDialog show the server section.
                        trackInfoShoutcast = describeServer(Audio568514.this, metadata);
                    }
                    // This path has no artist, album or year, so those rows stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the dialog only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A Shoutcast server's state, a line each.
     */
    static String describeServer(Context context, TrackMetadata metadata) {
        // Produces five lines (status, current and unique listeners, peak, maximum, bitrate)
        // joined by the platform line separator, with no trailing separator.
        final String RETURN = System.getProperty("line.separator");
        // Any non-zero status counts as online.
        String statusText = (metadata.status != 0 ?
                context.getString(R.string.metadata_status_online) :
                context.getString(R.string.metadata_status_offline));
        return statusText + RETURN +
                context.getString(R.string.metadata_current_listeners,
                        metadata.currentListeners,
                        metadata.uniqueListeners) + RETURN +
                context.getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) + RETURN +
                context.getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) + RETURN +
                context.getString(R.string.metadata_bitrate,
                        metadata.bitrate);
    }

    /**
     * The metadata load is over: its task and item are dropped.
     */
    static void clearTrackInfo(Audio568514 activity) {
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * Tags that a file lacks come back as null; the dialog's fields hold them as empty text.
     */
    static void bindTrackInfoFields(Audio568514 activity) {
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
     * A new track info dialog starts at the top.
     */
    static void updateTrackInfoState(Audio568514 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * isNewHtml
     * Check if the metadata is new.
     */
    private boolean isNewHtml(String htmlText) {
        // Returns false for null and for text equal to lastHtml. While lastHtml is null, any
        // non-null text is new; for example, with lastHtml equal to "x", "x" gives false and "y"
        // gives true.
        if (htmlText == null || htmlText.equals(lastHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 shows progress while it loads. Android
     * keeps them and calls onPrepareDialog before each showing; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate, since the metadata tasks report no progress.
            case 3: // Progress dialog (getting track info)
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only an outstanding task is cancelled; then the dialog is removed so it
                        // is created again for the next request.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts loading the pending item's
     * metadata. Android calls this before each showing of a managed dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Skipped while showingTrackInfo is false, such as after the user closed the dialog.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each field is a heading, a line and a text view; all three are shown when the
                // field has text and all three are hidden when it is empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted to run after layout; trackInfoScrollY is 0 for new
                        // info and the saved offset after recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Progress dialog (getting track info)
            // The load starts here, so restoring a screen whose progress dialog was open starts
            // the load again.
            AudioItem audioItem = pendingTrackItem;
            // With no item, a TrackInfoFailure is posted instead of a task.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new TrackInfoFailure(this));
                }
                return;
            }

            // A live stream is queried only when its URI differs from lastHtml; otherwise the
            // dialog opens at once with empty metadata.
            if (audioItem.type.isLiveStream()) { // Internet radio station
                if (isNewHtml(audioItem.uri)) {
                    pendingTrackItem = audioItem;
                    AudioLoadCallback streamMetadataCallback =
                            new AudioLoadCallback(this, audioItem);

                    StreamMetadataTask metadataTask =
                            new StreamMetadataTask(streamMetadataCallback);
                    this.metadataTask = metadataTask;

                    // Runs with the stream URI; its callback delivers the result.
                    metadataTask.execute(new String[]{audioItem.uri});
                } else {
                    loadTrackInfo(audioItem, TrackMetadata.empty());
                }
            } else { // File
                // Files always start a task; the callback receives the item so it can build the
                // dialog.
                pendingTrackItem = audioItem;
                TrackInfoLoadedCallback audioMetadataCallback =
                        new TrackInfoLoadedCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    // Local file
                    LocalMetadataTask metadataTask =
                            new LocalMetadataTask(audioMetadataCallback);
                    this.metadataTask = metadataTask;

                    // Bundled assets sit under the playlist's folder when one is set; for example
                    // folder "audio" and URI "a.mp3" give "audio/a.mp3".
                    String trackName = audioItem.uri;
                    String audioFolder = this.playlist.folder;
                    if (audioFolder != null && !"".equals(audioFolder)) {
                        trackName = audioFolder + "/" + audioItem.uri;
                    }

                    try {
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, as with a compressed asset.
                        AssetFileDescriptor fd = getAssets().openFd(trackName);
                        metadataTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException iox) {
                        iox.printStackTrace();

                        // The failed load is cleared, and TrackInfoFallback is posted with the
                        // item.
                        this.metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, audioItem));
                        }
                    }
                } else {
                    // Remote file
                    RemoteMetadataTask metadataTask =
                            new RemoteMetadataTask(audioMetadataCallback);
                    // Remote files are read from their URI in the background.
                    this.metadataTask = metadataTask;
                    metadataTask.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    /**
     * Resumes or drops a ringtone request after the write-settings screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses; the result code is not
        // checked, since canWriteSettings reflects what the user set.
        if (requestCode == 50) { // Write settings permission screen
            if (canWriteSettings()) {
                // Both values must still be recorded; a dismissed dialog may already have cleared
                // them.
                if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
                    ensureStoragePermissionThenSetRingtone(pendingPermissionType, pendingPermissionValue);
                }
            } else {
                // Without the permission the request is dropped.
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the path
     * the service gives exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Puts the seek bar at 0 and the current-time label at "0:00"; the seek bar is looked up again
     * if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(com.SymeVo.healty.uswa99dev.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers assign newPlaylist to the playlist field first, so the instance check below asks
        // whether the service already holds this very object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.beginSync is called before any comparison of the two lists.
                Playlist.beginSync();
                // When the service holds a different object, the code returns early unless
                // isSamePlaylist matches, so the service keeps an unrelated list.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // This return skips setPlaylist below, leaving the service's list untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while its item equals the service's
                    // current item; otherwise the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            // Matched first by item, then by URI; for example, an item whose
                            // fields changed but whose URI stayed the same is still found.
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) {
                                // If no item is found, index stays -1 and nothing is selected.
                                index = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Select this index
                    if (newPlaylist.isValidIndex(index)) {
                        // Only valid indexes are selected; -1 leaves the new list's selection as
                        // it was.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show the right
                // status.
                newPlaylist.state = audioService.getState();
            }
            // Even with no service playlist, the new list is handed over, and the track-change
            // counter restarts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.trackChangeCount = 0;
        }
    }

    /**
     * Requires both the cache service and a playlist. It is called from refreshPlaylistView and
     * from the cache connection, so whichever of them comes last starts the task.
     */
    private void startCacheTask() {
        if (audioCacheService != null && playlist != null) {
            // Cancelling the previous task keeps two scans from updating the same cache entries.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and with playback state,
     * off the main thread. doInBackground returns a Boolean that is true when any record changed;
     * onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Set by startCacheTask before execute; the background code reads the playlist and
         * services through it.
         */
        Audio568514 owner;

        /**
         * Runs off the main thread; it stops early whenever the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean dataChanged = false;

            // Either missing dependency returns false (nothing changed).
            if (owner.playlist == null || owner.audioCacheService == null) {
                return new Boolean(dataChanged);
            }

            // Caching and downloading depend on NetworkUtil's current answers; disabled caching
            // un-flags cached items.
            boolean enableCache = NetworkUtil.canCache();
            boolean enableDownload = NetworkUtil.canDownload();

            AudioItem currentItem = null;
            boolean samePlaylist = false;
            // With a service bound, playback status is reconciled as well; the else branch only
            // reconciles files.
            if (owner.audioService != null) {
                samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() stands in as the current
                // item.
                if (samePlaylist) {
                    currentItem = owner.audioService.getCurrentItem();
                } else {
                    // The empty item stands in for the current item of a different list.
                    currentItem = AudioItem.empty();
                }

                // The size is read once; each pass checks for cancellation first.
                int playlistSize = owner.playlist.size();
                for (int k = 0; k < playlistSize; ++k) {
                    if (isCancelled()) {
                        return new Boolean(dataChanged);
                    }

                    AudioItem audioItem = owner.playlist.getItem(k);
                    if (audioItem == null) {
                        continue;
                    }
                    String url = audioItem.uri;
                    // Marks the service's current item, whose status is set live below.
                    boolean isCurrentItem = audioItem.isSameItem(currentItem);

                    // Only tracked URIs have cache records to correct.
                    if (owner.audioCacheService.isTracked(url)) {
                        CacheItem item = owner.audioCacheService.getItem(url);
                        // A record flagged cached loses the flag when caching is off or its file
                        // is gone.
                        if (item.cached) {
                            if (!(enableCache && owner.isCachedFileAvailable(item.fileName))) {
                                owner.audioCacheService.setFlagged(url, false);
                                dataChanged = true;
                            }
                        } else if (item.status == CacheItem.Status.DOWNLOADED) {
                            if (enableCache && owner.isCachedFileAvailable(item.fileName)) {
                                owner.audioCacheService.setFlagged(url, true);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                            }
                            dataChanged = true;
                        }

                        // The status was read before the changes above, so a record just reset to
                        // NONE can still start its queued download here.
                        CacheItem.Status status = item.status;
                        // Queued downloads start only when downloads are allowed and the item is
                        // cacheable and not a live stream.
                        if (enableDownload && status == CacheItem.Status.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                owner.audioCacheService.startDownload(audioItem.uri);
                            }
                        } else if (status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING) {
                            // A PLAYING or STREAMING mark on any track other than the service's
                            // current one becomes STOPPED.
                            if (!samePlaylist || !isCurrentItem) {
                                owner.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                dataChanged = true;
                            }
                        }
                    }

                    // The current track is marked STREAMING, PLAYING or PAUSED from the service's
                    // state, whether or not it is tracked.
                    if (samePlaylist && isCurrentItem) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                            }
                            dataChanged = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                            dataChanged = true;
                        }
                    }
                }
            } else {
                // Without a service only file state is reconciled; playback statuses are left as
                // they are.
                int playlistSize = owner.playlist.size();
                for (int k = 0; k < playlistSize; ++k) {
                    if (isCancelled()) {
                        return new Boolean(dataChanged);
                    }

                    AudioItem audioItem = owner.playlist.getItem(k);
                    if (audioItem == null) {
                        continue;
                    }
                    String url = audioItem.uri;
                    if (owner.audioCacheService.isTracked(url)) {
                        CacheItem item = owner.audioCacheService.getItem(url);
                        // A cached record whose file is still usable is skipped and counts as no
                        // change.
                        if (item.cached) {
                            if (enableCache && owner.isCachedFileAvailable(item.fileName)) {
                                continue;
                            }
                            owner.audioCacheService.setFlagged(url, false);
                        } else {
                            // Records that are neither cached nor DOWNLOADED are left alone.
                            if (item.status != CacheItem.Status.DOWNLOADED) {
                                continue;
                            }
                            if (enableCache && owner.isCachedFileAvailable(item.fileName)) {
                                owner.audioCacheService.setFlagged(url, true);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                            }
                        }
                        // Reached only when one of the updates above ran.
                        dataChanged = true;
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        /**
         * Empty: a cancelled scan needs no cleanup.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the scan changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged.booleanValue()) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the current-time label visible, so a blink does not leave it
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist the seek bar is enabled and filled in; otherwise everything is reset to
     * "no track".
     */
    private void updatePlaybackUi() {
        // Looked up again on every call because onStop clears the field.
        seekBar = findViewById(com.SymeVo.healty.uswa99dev.R.id.seekbar);

        if (seekBar != null) {
            // isPlayingPlaylist repeats the null check, so this only proceeds when the service
            // plays this screen's list.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are in milliseconds, and the seek bar's maximum is the
                // track duration.
                if (audioService.isPrepared()) {
                    // There's something to seek over.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is fetched only when no title was shown yet or it still
                    // reads "no track".
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // We haven't received an update, so we
                        // need to set the text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position and shows as 0 and "0:00".
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    msec = audioService.getDuration();
                    if (msec != -1) {
                        setTotalTimeText(TimeFormatter.format(msec));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater refreshes the bar and the label every 1000
                    // ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener on every call; only user drags seek, and only while the service
                // plays this list.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Programmatic setProgress calls have fromUser false, so updates
                                // from the service never seek.
                                if (fromUser && audioService != null ) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Update play/pause button
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // When the service is absent or plays another list, the controls show a stopped
                // state and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Update the state
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAge is passed in milliseconds. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent(
                "com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.action.LOAD",
                null, this, Audio568514_PlaylistManager.class);

        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.FILENAME", "Audio568514_playlist.json");
        // maxAge goes to the manager as the MAX_AGE_MILLISECS extra; the callers pass one day or
        // 0.
        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Asks the manager to write the playlist to the same file that loadPlaylistFile reads.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.action.SAVE",
                null, this, Audio568514_PlaylistManager.class);

        intent.putExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.FILENAME", "Audio568514_playlist.json");
        // The playlist travels through the static setter rather than the intent; only the filename
        // is sent as an extra.
        Audio568514_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the service is playing this
     * screen's playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Narrows the caller's flag, so playback of another list shows the play button.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(com.SymeVo.healty.uswa99dev.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(com.SymeVo.healty.uswa99dev.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle indicator's look for the given mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(com.SymeVo.healty.uswa99dev.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                // SHUFFLE only changes the tint; the current drawable is kept.
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                // Any other mode restores the shuffle drawable and the inactive tint.
                case SEQUENTIAL:
                default: {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint: OFF and unlisted modes take secondaryColor,
     * ONE_TRACK and ALL_TRACKS take primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(com.SymeVo.healty.uswa99dev.R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.SymeVo.healty.uswa99dev.R.attr.colorPrimary));
                    // This setColorFilter replaces the one on the previous line, so ALL_TRACKS
                    // ends up tinted with primaryColor in SRC_IN mode.
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK: {
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the current one; null or empty messages show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.SymeVo.healty.uswa99dev.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.SymeVo.healty.uswa99dev.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(com.SymeVo.healty.uswa99dev.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the seek bar and the time label once a second while the service plays. It reposts
     * itself only while isPlaying holds, so pausing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getCurrentPosition();
                    // -1 is passed to setProgress as is, and the label shows "0:00".
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    // Posting on the seek bar ties the loop to that view; the task stops as soon
                    // as playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets up the screen once the playback service connects: refreshes the UI, blinks when paused,
     * shares one playlist with the service, carries out any pending auto-play, and redraws the
     * mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder, so this connection expects a service in the same
            // process.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // From here, playTrack updates the UI directly instead of binding.
            serviceBound = true;

            // Runs before the playlist merge below, so the controls first reflect the service's
            // own state.
            updatePlaybackUi();

            // If the service was in a paused state, notify the user of that fact.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Both playlists are needed before deciding whose list wins.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that matches this screen's list replaces the field, so
                // screen and service share one object. An empty or missing service list is
                // replaced by this screen's list.
                if (serviceList != null && serviceList.size() != 0) {
                    // If the service is playing the same playlist, overwrite
                    // the activity's playlist.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The adapter receives the same object, so row status follows the
                        // service's changes.
                        playlist = serviceList;
                        audioService.trackChangeCount = 0;
                        audioService.setTrackChanged(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service's counter and track-changed flag are reset along with the new
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.trackChangeCount = 0;
                    audioService.setTrackChanged(false);
                }

                // An explicit index takes precedence over playing the first track; both requests
                // are used up here.
                if (autoPlayIndex >= 0) {
                    // Start particular track
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Start first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are set from stored modes even without a playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection is lost, for example if the service's process dies;
        // audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it switches to the shared cache file, merges this screen's
     * own cache file into it, and then reconciles the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // The merge runs after the switch, so loadAndMerge works on the cache switchCache
            // selected.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio568514_cache.dat");
            // Started only after the cache data is loaded, since the task reads the tracked
            // records.
            startCacheTask();
        }

        // Called when the connection is lost; cacheBound false makes the next onStart bind again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataHelper = null;
        }
    };

    /**
     * Blinks the current-time label to signal a paused track. onServiceConnected, the Paused
     * broadcast and the playlist-loaded handler start it; stopBlinking stops it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick sets the label from blinkVisible and then flips it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Puts a spinner in the refresh item, or records the request in refreshPending when the menu
     * does not exist yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request; without a menu item only the flag changes.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshPending = false;
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the new playlist and share it
     * with the service, NOT_LOADED starts an expansion, and errors while expanding hide the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For this and every action below, the string matches one added to pmFilter in
            // onStart.
            if ("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the playlist held before this broadcast replaces it: the
                // service takes the new list if it has no list or plays the old one.
                boolean playerIsPlaying = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerIsPlaying = true;
                }

                // Modes come from the preferences, since the stored file may hold different ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static field; a null list leaves the
                // screen unchanged.
                Playlist pl = Audio568514_PlaylistManager.getCurrentPlaylist();
                if (pl == null) {
                    return;
                }
                // The field must hold the new list before syncPlaylistWithService, which compares
                // against it.
                playlist = pl;

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // May itself give the service the new list.
                syncPlaylistWithService(playlist);

                // Update the playlist view and save the playlist file.
                refreshPlaylistView();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                // The loaded list, now carrying the current modes, is written back through the
                // manager.
                savePlaylistFile();

                // Replace the audioService's playlist.
                if (playerIsPlaying) {
                    // audioService is non-null whenever playerIsPlaying is true.
                    audioService.setPlaylist(playlist);
                    audioService.trackChangeCount = 0;
                }
                // After the swap the controls are refreshed, and a paused track of this list
                // starts blinking.
                updatePlaybackUi();
                // As in onServiceConnected, a paused service playing this list starts the blinker.
                if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources, which also
                // shows the spinner.
                expandPlaylist();
            } else if ("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as the LOADED branch, without saving: expandPlaylist asked the
                // manager to save after expanding.
                boolean playerIsPlaying = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerIsPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null list skips the swap but still hides the spinner below.
                Playlist pl = Audio568514_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Update the playlist view.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Replace the audioService's playlist.
                    if (playerIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackChangeCount = 0;
                    }
                }
                // Hidden whether or not a list arrived, which ends the spinner started by
                // expandPlaylist.
                hideRefreshAction();
            } else if ("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.SymeVo.healty.uswa99dev.Audio568514.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws for any other
                // name.
                final String errorName =
                        intent.getStringExtra("com.SymeVo.healty.uswa99dev.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // An absent extra is ignored; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    switch (status) {
                        // Loading and saving errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls, but only while the service plays
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any broadcast about another list is ignored entirely.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The STATE extra holds the name of an AudioService.State constant.
            if ("com.SymeVo.healty.uswa99dev.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.SymeVo.healty.uswa99dev.extra.STATE");

                // Each state resets or starts the parts of the UI tied to it; afterwards the rows
                // are redrawn for every state.
                switch (AudioService.State.valueOf(state)) {
                    // The pause button shows from Preparing onward, and the seek bar starts at 0
                    // until the service reports a position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is cleared to empty unless it already reads "no track".
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // Leaving "no track" in place keeps updatePlaybackUi's title test working.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // A full refresh sets the seek bar's range and starts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the label blinking.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the state
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SymeVo.healty.uswa99dev.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is in milliseconds, with 0 when the extra is absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.SymeVo.healty.uswa99dev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.SymeVo.healty.uswa99dev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track". While stopped with a real title shown, the new
                // text is replaced by empty, so a stopped track shows no title.
                String status = intent.getStringExtra("com.SymeVo.healty.uswa99dev.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // The stopped case keeps the title empty, as the Stopped state handling above
                    // does.
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.SymeVo.healty.uswa99dev.broadcast.ERROR".equals(action)) {
                // A message, when present, replaces the title; a null message leaves it.
                String errorMessage =
                        intent.getStringExtra("com.SymeVo.healty.uswa99dev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService's success and error broadcasts; neither currently triggers
     * any action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SymeVo.healty.uswa99dev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;   // Nothing to do after the ringtone has been set
            } else if ("com.SymeVo.healty.uswa99dev.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * A device without a TelephonyManager counts as phone capable; PHONE_TYPE_NONE does not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the track at trackIndex as the given sound type through SetRingtoneService. The request
     * is refused with a toast when external storage is not mounted, there is no playlist, the
     * index is invalid, the track is a live stream, or a ringtone is asked for on a device without
     * a phone.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        // Storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream cannot be set as a sound.
                    if (item.type.isLiveStream()) { // Live stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // still allowed without one.
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist's folder and the type; its results
                    // come back as local broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SymeVo.healty.uswa99dev.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SymeVo.healty.uswa99dev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SymeVo.healty.uswa99dev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } // else, external storage is not available
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws.
     * setRingtoneForItem only ever receives these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone); break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Perform a human-readable description of the AudioItem.
     *
     * @return the human-readable description of the AudioItem
     */
    private String describeTrack(AudioItem ai) {
        // Builds the share text for one track. It lists the title, then artist, album and year in
        // parentheses, then any web URI; without a title it uses the URI alone.
        String description = "";

        // For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
        if (ai != null && ai.title != null && ai.title.length() > 0) {
            String artist = ai.artist;
            String album = ai.album;
            String year = ai.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            description = ai.title;
            // The parentheses appear only when at least one of artist, album or year is present.
            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                // Commas separate only the parts present, so the text never has a leading or
                // doubled comma.
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", ";
                        description += album;
                    }
                    if (hasYear) {
                        description += ", ";
                        description += year;
                    }
                } else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        description += ", ";
                        description += year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            }

            // A web URI follows after a space; other URIs are left out.
            if (ai.hasWebUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += ai.uri;
            }

        } else if (ai != null && ai.uri != null &&
                ai.uri.length() > 0) {
            // Without a title only the URI is used, even when it is not a web URI.
            description = ai.uri;
        }

        // The result is always passed through the listening_to format, even when the description
        // is empty.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service; previous and next go to
     * the service when it plays this list and otherwise move the local selection; shuffle toggles
     * and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }

        final int viewId = v.getId();

        // Play hands this screen's playlist to the service, then asks it to play the current
        // index, or 0 without a playlist.
        if (viewId == com.SymeVo.healty.uswa99dev.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackChangeCount = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // PLAYER_TYPE 0 matches the value sent when binding in onStart.
                i.putExtra("com.SymeVo.healty.uswa99dev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.SymeVo.healty.uswa99dev.extra.PLAYER_TYPE", 0);
                startService(i);
            }
        } else if (viewId == com.SymeVo.healty.uswa99dev.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == com.SymeVo.healty.uswa99dev.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == com.SymeVo.healty.uswa99dev.R.id.prev) {
            // If the service plays another list, previous only moves this list's selection and
            // redraws the rows.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                // Without a playlist there is nothing to move, so a toast says so.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == com.SymeVo.healty.uswa99dev.R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == com.SymeVo.healty.uswa99dev.R.id.indicator_shuffle) {
            // A SEQUENTIAL mode turns shuffle on; any other mode turns it off, each with its own
            // toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == com.SymeVo.healty.uswa99dev.R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

}
