/*
 * Keeps a playlist's tracks, the current index and the rules for moving between them. next and
 * previous find the current track's position in the play order, step it, and map the position back
 * to a track index. Shuffle uses a permuted order, and the repeat mode decides whether a completed
 * last track wraps. PlaylistExpander builds playlists from resource arrays, Expander replaces
 * playlist-file tracks with their M3U entries, and FileHandler reads and writes JSON files. A
 * PlaylistExpander must be constructed before an Expander reads an asset list, because its
 * constructor stores the asset manager.
 */
package com.SymeVo.healty.uswa99dev;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, a play order for shuffling and the
 * repeat mode that decides what follows the last track.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL comes from the user's buttons and always wraps; COMPLETED follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Assets of every playlist lie under this folder. */
    static final String ASSET_FOLDER = "audio";

    /** Lets an Expander, which is given no context, open the .m3u assets it expands. */
    private static AssetManager assets;

    public String id;
    public String name;
    public String description;
    public String author;
    public String genre;
    public String language;
    /**
     * Asset URIs are resolved under this folder when played. The builders here leave it at
     * ASSET_FOLDER; FileHandler restores a saved one.
     */
    public String folder = ASSET_FOLDER;
    public String activityClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Mirror of the service's playback state, written by the service on each change.
     */
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** Play order: order.get(k) is the index of the k-th track to play. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 when no track is current; setCurrentIndex keeps it in range or at -1.
     */
    private int currentIndex = -1;
    /** False until order is shuffled: a list whose mode is SHUFFLE shuffles it before it moves. */
    private boolean shuffled;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // The list is kept, not copied; the builders here pass fresh copies.
        this.items = items;
        for (int k = 0; k < items.size(); ++k) {
            // The order starts as the identity, e.g. 0, 1, 2 for three tracks.
            order.add(k);
        }
    }

    /**
     * A playlist is expandable when one of its tracks is itself a playlist file.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int k = 0; k < types.length; ++k) {
            // An unknown type name makes fromName throw. Only indices within the types array are
            // checked, and a file entry counts when its name ends in .m3u, whatever its type.
            if (AudioItem.Type.fromName(types[k]) == AudioItem.Type.PLAYLIST
                    || (k < files.length && files[k].toLowerCase().endsWith(".m3u"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to prepare: the activity and the service change playlists on the UI thread only.
     */
    public static void beginSync() {
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id is never the same as another.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a list of three tracks, clears the current track to
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int k = 0; k < items.size(); ++k) {
            // Same item means same URI and title; the first match wins.
            if (items.get(k).isSameItem(item)) {
                return k;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int k = 0; k < items.size(); ++k) {
            if (items.get(k).uri.equals(uri)) {
                return k;
            }
        }
        return -1;
    }

    public void shuffle() {
        // Only the play order is permuted. Item indices, and so the current index, stay the same.
        Collections.shuffle(order);
        shuffled = true;
    }

    /**
     * Moves to the track after the current one in play order and returns its index, or -1 when a
     * completed last track has nothing after it (repeat OFF).
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Repeat ONE_TRACK returns the same index without moving, but only for completion; a
        // MANUAL next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        int position = playOrder() + 1;
        if (position >= order.size()) {
            // Sequentially, with three tracks and track 2 current: completion with repeat OFF
            // returns -1 and keeps 2 current, while ALL_TRACKS or a MANUAL move wraps to 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = playOrder() - 1;
        // Previous always wraps and ignores the repeat mode. From the first position, or with no
        // current track, it goes to the last position.
        currentIndex = trackAt(position < 0 ? order.size() - 1 : position);
        return currentIndex;
    }

    private int playOrder() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            // Sequential play uses the index itself as the position and never reads order, even
            // after an earlier shuffle.
            return currentIndex;
        }
        if (!shuffled) {
            shuffle();
        }
        // -1 when no track is current, so next starts from the first position of the order.
        return order.indexOf(currentIndex);
    }

    /** The track at a position of the play order: the list's own order unless shuffling. */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order.get(position);
    }

    static AudioItem[] tracksOf(String[] files, String[] titles, String[] descriptions, String[] types) {
        AudioItem[] tracks = new AudioItem[files.length];
        for (int k = 0; k < files.length; ++k) {
            // Shorter arrays leave the missing fields empty: a track without a title or
            // description gets "", and one without a type is FILE.
            tracks[k] = new AudioItem(files[k], k < titles.length ? titles[k] : "",
                    k < descriptions.length ? descriptions[k] : "",
                    AudioItem.Type.fromName(k < types.length ? types[k] : null));
        }
        return tracks;
    }

    /**
     * Builds a screen's playlist from its resource arrays, as they are, without expanding it.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // Stores the application's asset manager in the static field that Expander.readM3u
            // uses.
            assets = context.getApplicationContext().getAssets();
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // Each call appends, so several resource sets are joined in call order.
            Collections.addAll(tracks, tracksOf(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId)));
            return this;
        }

        public Playlist build() {
            // Copying the tracks lets later addTracks calls leave this playlist unchanged. Name,
            // description and folder keep their defaults.
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(tracks));
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A SHUFFLE playlist has its order shuffled here, before its first move.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist: each playlist-file track (.m3u, an asset or a remote file) is replaced
     * by the tracks it lists. Can be cancelled from another thread.
     */
    public static class Expander {
        enum State { IDLE, ADDING_TRACKS, BUILDING, DONE, CANCELLED }

        public String description;
        public String author;
        public String genre;
        public String language;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel is called from another thread while tracks are added or the
         * playlist is built.
         */
        private volatile State state = State.IDLE;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.ADDING_TRACKS;
            for (AudioItem track : tracksOf(files, titles, descriptions, types)) {
                // Checked before each track, so a cancel stops a long expansion between lists;
                // build then returns null.
                if (state == State.CANCELLED) {
                    return this;
                }
                // Only tracks typed PLAYLIST are read as lists. A list that fails to open or read
                // adds no tracks, and the remaining tracks are still processed.
                if (track.type == AudioItem.Type.PLAYLIST) {
                    try {
                        tracks.addAll(readM3u(track));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    tracks.add(track);
                }
            }
            return this;
        }

        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.BUILDING;
            Playlist playlist = new Playlist(id, new ArrayList<>(tracks));
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.language = language;
            // Playlist ids start with the class name of the screen that shows them.
            if (id != null && id.indexOf('/') > 0) {
                // For example, the id "MainActivity/morning" gives this package name plus
                // ".MainActivity". An id without a slash, or one starting with a slash, leaves the
                // class name null.
                playlist.activityClassName = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
            }
            // A cancel that arrived while the playlist was being built still discards it.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isAddingTracks() {
            return state == State.ADDING_TRACKS;
        }

        public boolean isBuilding() {
            return state == State.BUILDING;
        }

        /**
         * Reads an extended M3U list: "#EXTINF:seconds,title" lines name the entry that follows.
         */
        private List<AudioItem> readM3u(AudioItem list) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            // Asset lists are always read from ASSET_FOLDER, whatever folder the playlist uses.
            // Remote lists are fetched by URL.
            InputStream in = list.isAsset() ? assets.open(ASSET_FOLDER + "/" + list.uri) : new URL(list.uri).openStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Morning" gives the title "Morning"; the text before the
                        // first comma is dropped.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // An entry without a preceding #EXTINF takes its own line as title. Each
                        // entry takes the list track's title as description, and the title is
                        // reset after use so it never carries over.
                        entries.add(new AudioItem(line, title != null ? title : line, list.title, AudioItem.Type.FILE));
                        title = null;
                    }
                }
            } finally {
                in.close();
            }
            return entries;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    public static class FileHandler {
        enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        public long lastModified;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public void read(Context context, String filename) throws IOException {
            state = State.READING;
            File file = context.getFileStreamPath(filename);
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                // Line breaks are dropped, which JSON does not need. A CANCELLED state stops
                // reading early; this class never sets it, so it can only come from another
                // thread.
                for (String line; (line = reader.readLine()) != null && state != State.CANCELLED; ) {
                    text.append(line);
                }
            } finally {
                reader.close();
            }
            if (state == State.CANCELLED) {
                // A cancelled read keeps the previous playlist and lastModified.
                return;
            }
            lastModified = file.lastModified();
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed file leaves the previous playlist in place and marks the handler
                // FAILED.
                state = State.FAILED;
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null until a read succeeds, unless a playlist was given to the constructor.
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json drops keys whose value is null, so absent fields read back as null. The
                // exception is title and description, which optString returns as "".
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            // Repeat and shuffle modes and the play order are not saved, so a playlist read back
            // starts SEQUENTIAL with repeat OFF.
            return new JSONObject().put("id", p.id).put("name", p.name).put("description", p.description)
                    .put("author", p.author).put("genre", p.genre).put("language", p.language)
                    .put("folder", p.folder).put("activityClassName", p.activityClassName)
                    .put("currentIndex", p.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, each track's uri and type, and the id are required. A missing one throws
            // JSONException, and the read ends FAILED.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int k = 0; k < tracks.length(); ++k) {
                JSONObject t = tracks.getJSONObject(k);
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                        t.optString("description"), AudioItem.Type.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.getString("id"), items);
            p.name = json.optString("name", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.genre = json.optString("genre", null);
            p.language = json.optString("language", null);
            p.folder = json.optString("folder", ASSET_FOLDER);
            p.activityClassName = json.optString("activityClassName", null);
            // Goes through setCurrentIndex, so a saved index past the end of the tracks becomes
            // -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
