/*
 * Owns the single MediaPlayer that plays the current playlist's tracks, and keeps the playback
 * state that bound screens read. Start commands select, pause, stop or move tracks. A PLAY for a
 * playlist the service does not hold is parked in the pending fields until a playlist manager
 * hands that playlist over through the static instance, and the hand-over is posted to the main
 * thread. Each state change is mirrored into the playlist, broadcast locally and shown in a
 * foreground notification. Player callbacks advance the playlist, or stop on error.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: assets under the playlist's folder, remote files
 * (from the download cache when a copy is there) and live streams. Clients bind to it for its
 * state and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells them what happens
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.SymeVo.healty.uswa99dev.audio.action.";
    private static final String BROADCAST_PREFIX = "com.SymeVo.healty.uswa99dev.broadcast.";
    private static final String EXTRA_PREFIX = "com.SymeVo.healty.uswa99dev.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    /** The cache index file that the download cache keeps (see Audio568514). */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy. It lets the static hand-over methods reach the
     * running service from the managers' threads. When no service runs it is null, and a hand-over
     * is then dropped.
     */
    private static volatile AudioService instance;

    /**
     * Incremented by changeTrack on each move to another track, including moves made while
     * stopped.
     */
    public int trackChangeCount;
    private boolean trackChanged;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    private String nowPlayingText = "";
    /** A PLAY for a playlist the service does not hold waits here for the manager's hand-over. */
    private String pendingPlaylistId;
    /**
     * Track index of the parked PLAY; -1 plays the playlist's current track, or its first.
     */
    private int pendingTrackIndex = -1;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; on older systems CHANNEL_ID is passed to
        // the builder without a channel behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        stop();
        // Clears the static reference only if no newer service instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A PLAY without PLAYLIST_ID, or with the id of the playlist already held, plays at once.
        // A different id first waits for that playlist to be loaded.
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // After the system kills the process, the service is not restarted unless start requests
        // are pending.
        return START_NOT_STICKY;
    }

    /**
     * Shows the incoming TITLE at once and fires the PLAYLIST_LOAD_INTENT so that a manager loads
     * the playlist. If that PendingIntent was cancelled nothing will arrive, so the wait is
     * abandoned. Without a load intent the request stays parked until a hand-over with the same id
     * arrives.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    /** Called by the playlist managers, on their worker threads, with a playlist they loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The post moves the work to the main thread, the thread on which start commands change the
     * same fields. A playlist whose id does not match the parked request is ignored, and so is one
     * that arrives after the wait was abandoned, so a late load cannot replace what was requested
     * since.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        // Cleared before playing, so a second hand-over with the same id is
                        // ignored, such as an expanded copy arriving after the loaded one.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Plays the track at index; a paused track resumes and a playing one goes on. A negative
     * index means the playlist's current track, or its first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // For example, a playlist with no current track (-1) starts at index 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // An index past the end is ignored, and the current track does not change.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // stop() sets currentItem to null, so a stopped service always starts the track anew.
        // While the track is preparing or playing, the request changes nothing.
        if (item.isSameItem(currentItem) && player != null) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        start(item);
    }

    /**
     * Plays the track the playlist moved to; while stopped, the move only selects it and the
     * screens redraw their rows on the repeated Stopped state.
     */
    private void changeTrack(int index) {
        // -1 means the playlist did not move, as happens with an empty list.
        if (index != -1) {
            trackChangeCount++;
            trackChanged = true;
            if (state != State.Stopped) {
                start(playlist.getItem(index));
            } else {
                setState(State.Stopped);
            }
            // Sent after the new track is started or selected, so receivers already find the moved
            // current index in the playlist.
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        }
    }

    private void start(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title);
        try {
            String cachedPath = cachedPath(item);
            // Streaming means playing straight from the network: the track is neither an asset nor
            // a downloaded copy.
            streaming = !item.isAsset() && cachedPath == null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed at once.
                afd.close();
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            setState(State.Preparing);
            // Preparation runs in the background and ends in onPrepared or onError, so network
            // sources do not block the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failure to open or set the source takes the same path as a player error: stop,
            // then an ERROR broadcast naming the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** The downloaded copy of a remote file, when the download cache holds one. */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A copy counts only when the index marks the URI as cached and its file still exists.
        // Otherwise the URI is streamed.
        if (cache != null && !item.isAsset() && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion follows the repeat mode. After the last track with repeat OFF, -1 stops
        // playback; ONE_TRACK gives the same index again, which replays it.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            changeTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before stop(), which clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing, title));
        broadcast(intent);
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Stopping when already stopped sends no broadcast and leaves the foreground state as it
        // is.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int msec) {
        // Only a prepared player can seek. Otherwise the request is dropped without a broadcast.
        if (isPrepared()) {
            player.seekTo(msec);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", msec);
            broadcast(intent);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is readable from the playlist as well as from the service.
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
        if (newState == State.Stopped) {
            // Once stopped, the notification is removed along with the foreground status. Every
            // other state posts the notification again with the current text and ongoing flag.
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.activityClassName != null) {
            // Without an activity class, the intent names no component.
            open.setClassName(this, playlist.activityClassName);
        }
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its extras
        // on each rebuild. The notification is ongoing only while a track is playing.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(state == State.Playing)
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setTrackChanged(boolean changed) {
        trackChanged = changed;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getDuration() {
        // Returns -1 while stopped or preparing, when the player has no duration to report.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
