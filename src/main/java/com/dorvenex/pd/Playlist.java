/*
 * A Playlist is only made by PlaylistBuilder.build, which copies the builder's fields and track
 * list. PlaylistLoader turns a Playlist into JSON in the app's private files and back, rebuilding
 * it through a builder. Both helpers keep a volatile PENDING, RUNNING, DONE state and a cancel
 * flag that another thread may set while work runs. Cancellation is checked only at fixed points,
 * so work past the last check still finishes.
 */
package com.dorvenex.pd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is made by a PlaylistBuilder and kept in the app's files folder
 * by a PlaylistLoader, as one JSON object: {"timestamp": ms, "playlist": {...}}.
 */
public class Playlist {

    private enum State { PENDING, RUNNING, DONE }

    public final String id;
    public final String title;
    public final String author;
    public final String description;
    public final String language;
    public final String image;
    public final String category;
    public final long expires;
    /**
     * The int and long arrays are the builder's own arrays, not copies, and may be null; only the
     * track list is copied.
     */
    public final int[] badTracks;
    public final int[] missingFiles;
    public final int[] fullSetIndexes;
    public final long[] trackDurations;
    public final List<AudioItem> tracks;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        language = builder.language;
        image = builder.image;
        category = builder.category;
        expires = builder.expires;
        badTracks = builder.badTracks;
        missingFiles = builder.missingFiles;
        fullSetIndexes = builder.fullSetIndexes;
        trackDurations = builder.trackDurations;
        // Copying the list keeps this playlist apart from later addTracks calls on the same
        // builder.
        tracks = new ArrayList<>(builder.tracks);
    }

    /**
     * Collects the fields and tracks of a new playlist. cancel() may come from another thread;
     * build() then gives null.
     */
    public static class PlaylistBuilder {
        /**
         * The id is fixed at construction, while the other fields are public and set directly
         * before build().
         */
        private final String id;
        public String title;
        public String author;
        public String description;
        public String language;
        public String image;
        public String category;
        public long expires;
        public int[] badTracks;
        public int[] missingFiles;
        public int[] fullSetIndexes;
        public long[] trackDurations;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        /**
         * PENDING until build() first runs, RUNNING while it runs, and DONE after each build()
         * returns.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel: entry i of each makes the i-th track.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Every array must be at least as long as files; otherwise
            // ArrayIndexOutOfBoundsException is thrown after the earlier tracks were already
            // added. Extra entries in the other arrays are ignored.
            for (int i = 0; i < files.length; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            state = State.RUNNING;
            try {
                // Checked before and after constructing, so a cancel that arrives during
                // construction still yields null.
                if (cancelled)
                    return null;
                Playlist playlist = new Playlist(this);
                return cancelled ? null : playlist;
            } finally {
                // The state becomes DONE on every exit, including the null returns.
                state = State.DONE;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Loads a playlist from a file in the app's files folder, or saves one there. Setting
     * cancelMode to CANCELLED from another thread stops the load or save.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCELLED }

        /**
         * Read at fixed points in load and save; setting it later has no effect on work already
         * past them.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * When the file was saved, in ms since the epoch.
         */
        public long timestamp;

        /**
         * The playlist is either the one given to the constructor, for save, or the one load
         * parsed. failed is true when the loaded file held no playlist object.
         */
        private Playlist playlist;
        private boolean failed;
        private volatile State state = State.PENDING;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it cannot be
         * read or parsed. A cancelled load returns with no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel seen before reading, or after reading but before parsing, returns with no
            // exception and leaves playlist and timestamp as they were. isCancelled is the only
            // way to tell that case apart.
            state = State.RUNNING;
            try {
                if (isCancelled())
                    return;
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    text = readAll(in);
                }
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(text);
                // A missing or non-numeric timestamp throws JSONException, reported as
                // IOException. A missing or null "playlist" only sets failed, and the previous
                // playlist is kept.
                timestamp = json.getLong("timestamp");
                JSONObject saved = json.optJSONObject("playlist");
                failed = saved == null;
                if (!failed)
                    playlist = fromJson(saved);
            } catch (JSONException e) {
                // Only JSONException is wrapped here; read errors from the stream pass through as
                // they are.
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                state = State.DONE;
            }
        }

        /**
         * Null until a load succeeds, unless a playlist was passed to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp. A cancelled save writes
         * nothing and throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // The JSON is built completely before the cancel check, so a cancel during
                // building still writes nothing. Once writing starts, it runs to the end.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                // With no playlist, put with a null value leaves the key out, so a later load of
                // that file sets failed.
                json.put("playlist", playlist == null ? null : toJson(playlist));
                byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
                if (isCancelled())
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                // MODE_PRIVATE replaces any existing file. If the write throws, timestamp keeps
                // its old value.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist file " + filename, e);
            } finally {
                state = State.DONE;
            }
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Reads to the end of the stream and decodes it as UTF-8, the encoding save writes.
         */
        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("language", playlist.language);
            json.put("image", playlist.image);
            json.put("category", playlist.category);
            json.put("expires", playlist.expires);
            // A null array comes back from the helper as null and put drops the key, so fromJson
            // reads it back as null; trackDurations is left out the same way.
            json.put("badTracks", toJson(playlist.badTracks));
            json.put("missingFiles", toJson(playlist.missingFiles));
            json.put("fullSetIndexes", toJson(playlist.fullSetIndexes));
            if (playlist.trackDurations != null) {
                JSONArray durations = new JSONArray();
                for (long duration : playlist.trackDurations)
                    durations.put(duration);
                json.put("trackDurations", durations);
            }
            JSONArray tracks = new JSONArray();
            // Each track keeps only file, title, description and trackType. A null value is left
            // out by put and restored as null by optString with a null fallback.
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("file", item.file);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("trackType", item.trackType);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static JSONArray toJson(int[] values) {
            if (values == null)
                return null;
            JSONArray array = new JSONArray();
            for (int value : values)
                array.put(value);
            return array;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Fields missing from the JSON come back as null, and expires as 0.
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
            builder.author = json.optString("author", null);
            builder.description = json.optString("description", null);
            builder.language = json.optString("language", null);
            builder.image = json.optString("image", null);
            builder.category = json.optString("category", null);
            builder.expires = json.optLong("expires");
            builder.badTracks = intArray(json.optJSONArray("badTracks"));
            builder.missingFiles = intArray(json.optJSONArray("missingFiles"));
            builder.fullSetIndexes = intArray(json.optJSONArray("fullSetIndexes"));
            JSONArray durations = json.optJSONArray("trackDurations");
            if (durations != null) {
                builder.trackDurations = new long[durations.length()];
                for (int i = 0; i < durations.length(); i++)
                    builder.trackDurations[i] = durations.getLong(i);
            }
            JSONArray tracks = json.optJSONArray("tracks");
            // A missing tracks array gives a playlist with no tracks. A track entry that is not an
            // object throws JSONException.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                builder.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("trackType", null)));
            }
            // No other thread holds this local builder, so cancel() is never called on it and
            // build() returns a Playlist.
            return builder.build();
        }

        private static int[] intArray(JSONArray array) throws JSONException {
            if (array == null)
                return null;
            int[] values = new int[array.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = array.getInt(i);
            return values;
        }
    }
}
