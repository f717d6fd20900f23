package com.dordenor.umbulngentiaw;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio tracks with its play order, current track and shuffle and repeat modes.
 * Indexes name positions in items; order is the play order used while shuffling.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /**
     * MANUAL for the next control; TRACK_ENDED when the service reaches a track's end.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The assets folder that holds the asset tracks: an asset opens as folder + "/" + uri.
     */
    static final String DEFAULT_FOLDER = "audio";

    public String id;
    public String name;
    public String description;
    public String language;
    public String category;
    public String options;
    public String key;
    public String className;
    public Type type;
    public String folder = DEFAULT_FOLDER;
    public Builder.Source source;
    public String origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items;
    public List<Integer> order;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex;

    private static Random random;

    Playlist(List<AudioItem> tracks) {
        items = new ArrayList<>(tracks);
        order = new ArrayList<>();
        for (int ii = 0; ii < items.size(); ii++) {
            order.add(ii);
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * The playlist that a file read by the playlist manager holds.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        this(new ArrayList<AudioItem>());
        try {
            final JSONObject json = file.playlist;
            id = string(json, "id");
            name = string(json, "name");
            description = string(json, "description");
            language = string(json, "language");
            category = string(json, "category");
            options = string(json, "options");
            key = string(json, "key");
            className = string(json, "className");
            type = json.isNull("type") ? null : Type.valueOf(json.getString("type"));
            folder = string(json, "folder");
            source = json.isNull("source") ? null : Builder.Source.valueOf(json.getString("source"));
            origin = string(json, "origin");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray tracks = json.getJSONArray("items");
            for (int ii = 0; ii < tracks.length(); ii++) {
                final JSONObject track = tracks.getJSONObject(ii);
                final AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            final JSONArray playOrder = json.getJSONArray("order");
            for (int ii = 0; ii < playOrder.length(); ii++) {
                order.add(playOrder.getInt(ii));
            }
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private static String string(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("description", description).put("language", language)
                .put("category", category).put("options", options).put("key", key).put("className", className)
                .put("type", (type != null) ? type.name() : null).put("folder", folder)
                .put("source", (source != null) ? source.name() : null).put("origin", origin)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("order", new JSONArray(order));
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return json.put("items", tracks);
    }

    // A playlist is dynamic -- loaded, refreshed and saved by the playlist manager -- when its
    // track arrays name remote tracks and an unmetered network is up to reach them; with asset
    // tracks only, offline or on metered data, the static list is built from the arrays.
    public static boolean isExpandable(Context context) {
        boolean remote = false;
        for (String word : context.getResources().getStringArray(R.array.Audio198339_track_types)) {
            final AudioItem.Type trackType = AudioItem.Type.parse(word);
            remote |= (trackType == AudioItem.Type.REMOTE_FILE || trackType == AudioItem.Type.LIVE_STREAM);
        }
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return remote && network != null && network.isConnected() && !cm.isActiveNetworkMetered();
    }

    /**
     * Makes the shared random source that shuffles play orders ready.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the current track's index, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves the list with no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isPlayable(int index) {
        final AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /**
     * Two playlists match when they are the same list (id, key and activity class), whatever
     * their tracks, order, modes or current track.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtil.equal(id, other.id) && ObjectUtil.equal(key, other.key)
                && ObjectUtil.equal(className, other.className);
    }

    /**
     * Makes a new random play order holding every index once, the current track first.
     */
    public void shuffle() {
        prepare();
        final List<Integer> shuffled = new ArrayList<>();
        for (int ii = 0; ii < items.size(); ii++) {
            shuffled.add(ii);
        }
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = shuffled;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK keeps the track; past
     * the last track ALL_TRACKS wraps to the first, otherwise no track is current.
     */
    public void advance(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int position = position() + 1;
        if (position >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS wraps to the
     * last, otherwise the first track stays current.
     */
    public void previous() {
        int position = position() - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    private boolean inPlayOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size();
    }

    private int position() {
        return inPlayOrder() ? order.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        if (!isValidIndex(position)) {
            return -1;
        }
        return inPlayOrder() ? order.get(position) : position;
    }

    private static void addTracks(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes, PlaylistBuilder expander) {
        for (int ii = 0; ii < files.length; ii++) {
            if (expander != null && expander.isCancelled()) {
                break;
            }
            items.add(new AudioItem(files[ii], titles[ii], descriptions[ii], AudioItem.Type.parse(trackTypes[ii])));
        }
    }

    /**
     * Builds the static playlist from the track arrays, or the empty seed that the playlist
     * manager expands.
     */
    public static class Builder {
        public enum Source { ARRAYS }

        public String key;
        public Source source;
        public Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            tracks.clear();
            addTracks(tracks, files, titles, descriptions, trackTypes, null);
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(tracks);
            playlist.id = key;
            playlist.key = key;
            playlist.source = source;
            playlist.type = type;
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * The playlist manager's expansion of a playlist from the track arrays; cancel() stops it
     * between tracks.
     */
    public static class PlaylistBuilder {
        public enum BuilderState { PENDING, IN_PROGRESS, COMPLETED, CANCELLED }

        public volatile BuilderState state = BuilderState.PENDING;
        public String id;
        public String name;
        public String description;
        public String language;
        public String category;
        public String options;
        public String key;
        public String className;
        public Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public synchronized void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        private synchronized void moveTo(BuilderState newState) {
            if (state != BuilderState.CANCELLED) {
                state = newState;
            }
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(BuilderState.IN_PROGRESS);
            Playlist.addTracks(tracks, files, titles, descriptions, trackTypes, this);
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(tracks);
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.options = options;
            playlist.key = key;
            playlist.className = className;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            moveTo(BuilderState.COMPLETED);
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was made.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, IN_PROGRESS, COMPLETED, CANCELLED, FAILED }

        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        public long timestamp;
        JSONObject playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                this.playlist = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        private synchronized void moveTo(PlaylistFileState newState) {
            if (state != PlaylistFileState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the named file of the app's private files; stops early once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or holds no playlist
         */
        public void read(Context context, String filename) throws IOException {
            moveTo(PlaylistFileState.IN_PROGRESS);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = root.getLong("timestamp");
                playlist = root.getJSONObject("playlist");
            } catch (JSONException e) {
                moveTo(PlaylistFileState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
            moveTo(PlaylistFileState.COMPLETED);
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                final JSONObject root = new JSONObject().put("timestamp", timestamp).put("playlist", playlist);
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
