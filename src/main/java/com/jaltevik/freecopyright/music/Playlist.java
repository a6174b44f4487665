/*
 * Holds a playlist's header fields and its mutable track list, and offers two ways to produce one.
 * PlaylistLoader reads or writes a playlist as a single JSON line in the app's private files.
 * PlaylistExpander assembles one from parallel string arrays. Both use the LoaderState values, and
 * their volatile state lets another thread cancel a run; the track loops check it between items.
 * load, withTracks and build leave a CANCELLED set during their run in place, but save replaces
 * it.
 */
package com.jaltevik.freecopyright.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks. PlaylistLoader reads and writes it as one line of
 * JSON in the app's private files; PlaylistExpander builds it from the catalogue's string arrays.
 */
public class Playlist {

    public final String id;
    public final String name;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public String license;
    /**
     * The reference is final but the list is mutable; builders and tests add tracks to it
     * directly.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file. Its state tells a cancelled or failed load apart from a
     * finished one; the managers set it to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { WAITING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from the main thread is seen by the loop in fromJson.
         */
        public volatile LoaderState state = LoaderState.WAITING;
        /** When the loaded file was last written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            // This replaces any earlier CANCELLED. Only a cancel that arrives after this line
            // survives the load.
            state = LoaderState.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Reached only after openFileInput succeeded, so a missing file throws before
                // timestamp changes.
                timestamp = context.getFileStreamPath(filename).lastModified();
                // Only the first line is parsed. An empty file gives a null playlist and so
                // FAILED.
                String line = reader.readLine();
                playlist = (line == null) ? null : fromJson(new JSONObject(line));
            } catch (JSONException e) {
                // Malformed JSON, or a missing id or tracks key, ends in FAILED instead of an
                // exception. An IOException still propagates, skipping the state check below, so
                // state then stays RUNNING.
                playlist = null;
            }
            // A cancel during the read keeps CANCELLED. The partial playlist fromJson returned in
            // that case is still stored.
            if (state == LoaderState.RUNNING) {
                state = (playlist == null) ? LoaderState.FAILED : LoaderState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces an existing file. No newline is written, which matches load's
            // single readLine.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // Set to DONE even if a cancel came in while writing.
            state = LoaderState.DONE;
        }

        /**
         * context is not used. The result is null before any load on the no-argument constructor,
         * and after a failed load.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isWaiting() {
            return state == LoaderState.WAITING;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // id and tracks are required, since getString and getJSONArray throw when they are
            // missing; the other fields fall back to null. toJson's put with a null value removes
            // the key, so null fields are absent from the file and come back as null here.
            Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
            result.description = json.optString("description", null);
            result.artwork = json.optString("artwork", null);
            result.author = json.optString("author", null);
            result.category = json.optString("category", null);
            result.license = json.optString("license", null);
            JSONArray items = json.getJSONArray("tracks");
            // Stops between tracks once cancelled, returning the tracks read so far.
            for (int i = 0; i < items.length() && !isCancelled(); i++) {
                JSONObject item = items.getJSONObject(i);
                result.tracks.add(new AudioItem(item.getString("file"), item.optString("title", null),
                        item.optString("description", null), item.optInt("type")));
            }
            return result;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem track : playlist.tracks) {
                items.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("artwork", playlist.artwork)
                    .put("author", playlist.author).put("category", playlist.category)
                    .put("license", playlist.license).put("tracks", items);
        }
    }

    /**
     * Builds a playlist from the header fields and the catalogue's parallel string arrays, one
     * AudioItem a row. cancel() may be called from another thread while withTracks runs.
     */
    public static class PlaylistExpander {

        private final String id;
        private final String name;
        public String description;
        public String artwork;
        public String author;
        public String category;
        public String license;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.WAITING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * All four arrays are indexed up to files.length, so each must be at least that long. Each
         * type string is trimmed and then parsed, so " 3 " gives 3, while a non-number throws
         * NumberFormatException.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A cancel that came before this call is not overwritten.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        Integer.parseInt(trackTypes[i].trim())));
            }
            return this;
        }

        /** Returns null once cancelled. */
        public Playlist build() {
            // Tracks gathered before a cancel are discarded, and the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.license = license;
            // Copies the entries into the playlist's own list, so later changes to either list
            // don't affect the other.
            playlist.tracks.addAll(tracks);
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isWaiting() {
            return state == PlaylistLoader.LoaderState.WAITING;
        }
    }
}
