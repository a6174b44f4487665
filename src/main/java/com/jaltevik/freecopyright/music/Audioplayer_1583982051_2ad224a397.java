/*
 * Runs the player screen. onCreate builds a status line over a two-column grid, listens for the
 * playlist service's loaded, not-loaded and expanded broadcasts, asks that service to load
 * playlist.json and binds AudioCacheService; the cache field stays null until the binding
 * connects. A not-loaded answer triggers expandCatalogue, any other answer fills the grid from the
 * service's last playlist. A tap passes the track to AudioItemLoader and on success to
 * AudioService; a long press reads the cached file's tags on a worker thread and shows them in
 * dialog 2. Subclasses swap the callbacks through the overridable factory methods.
 */
package com.jaltevik.freecopyright.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. It loads the saved playlist through the playlist service, or expands and
 * saves the bundled catalogue when there is none, and shows its tracks in a grid. A tap plays a
 * track from the audio cache, a long press shows the track's info.
 */
public class Audioplayer_1583982051_2ad224a397 extends Activity {

    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * The cache index file the cache service is told to use once connected.
     */
    static final String CACHE_FILE = "audio_cache.json";
    /**
     * Joined with the names in expandCatalogue to form the extra keys of the expand request.
     */
    private static final String EXTRA_PREFIX = "com.jaltevik.freecopyright.music.PlaylistManager.extra.";

    String licenseUrl = "";
    String infoTitle;
    String infoAuthor;
    String infoLicense;
    String infoSourceUrl;
    String infoNotes;
    String infoDescription;
    boolean infoDialogRequested;
    /** The text of dialog 2. */
    private String infoText = "";
    private AlertDialog infoDialog;

    TextView statusView;
    final TrackAdapter adapter = new TrackAdapter();
    AudioCacheApi cache;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceConnection connection = new CacheConnection();
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    /**
     * Identifies the current info request; readInfo delivers its result only while this field
     * still holds the same listener, so cancelInfoRequest or a newer request makes older results
     * drop.
     */
    private InfoListener infoRequest;
    private Thread infoLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusView);
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        String broadcast = Audioplayer_1583982051_2ad224a397_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts so its answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1583982051_2ad224a397_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // Binding is asynchronous; until CacheConnection runs, cache is null, so play does nothing
        // and requestInfo reports no info.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** Expands the bundled catalogue into a new playlist and saves it. */
    private void expandCatalogue() {
        // Gives the playlist service a fresh playlist named catalogue before the expand request is
        // sent; the receiver later reads the service's last playlist.
        Audioplayer_1583982051_2ad224a397_PlaylistManager.setLastPlaylist(
                new Playlist("catalogue", getString(R.string.app_name)));
        // The request names the four catalogue resource arrays and the same file onCreate loads,
        // with the save flag set.
        startService(new Intent(Audioplayer_1583982051_2ad224a397_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1583982051_2ad224a397_PlaylistManager.class)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.catalogue_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.catalogue_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.catalogue_track_types)
                .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    void play(AudioItem item) {
        // Taps before the cache service connects are ignored.
        if (cache != null) {
            new AudioItemLoader(this, cache).load(item, loadCallback(item));
        }
    }

    /**
     * Overridden by Audioplayer_1583982050_5f32f16eda to wrap the callback in a TrackLoader.
     */
    AudioItemLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1583982051_2ad224a397$16(this, item);
    }

    /** What the status line shows below the playing track. */
    String statusText() {
        // The Audioplayer_1583982050_5f32f16eda subclass returns its lastErrorMessage instead.
        return licenseUrl;
    }

    private void onLoaded(AudioItem item, LoadResult result) {
        // AudioService releases any player it holds before starting this path, so a new track
        // replaces the one playing.
        startService(AudioService.createPlayIntent(this, result.path));
        statusView.setText(getString(R.string.playing, item.title, statusText()));
    }

    /** Shows dialog 3 while the track's tags are read from its cached file, then dialog 2. */
    void requestInfo(final AudioItem item) {
        showDialog(3);
        final String path = (cache != null) ? cache.getCachedFilePath(item.file) : "";
        // No bound cache, no file flag or a file missing from disk all lead to noInfoCallback,
        // posted to the main handler so it runs after this call returns.
        if (cache == null || !cache.hasFile(item.file) || !new File(path).exists()) {
            handler.post(noInfoCallback(item));
            return;
        }
        final InfoListener request = infoRequest = infoCallback(item);
        // A new thread is started per request; an earlier one is not stopped, but its result is
        // dropped because infoRequest no longer matches.
        infoLoader = new Thread(() -> readInfo(item, path, request));
        infoLoader.start();
    }

    InfoListener infoCallback(AudioItem item) {
        return new Audioplayer_1583982051_2ad224a397$17(this, item);
    }

    Runnable noInfoCallback(AudioItem item) {
        return new Audioplayer_1583982051_2ad224a397$18(this, item);
    }

    Runnable infoFailedCallback() {
        return new Audioplayer_1583982051_2ad224a397$19(this);
    }

    private void readInfo(AudioItem item, String path, InfoListener request) {
        final TrackInfo info = new TrackInfo();
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            // The artist tag fills both author and artist.
            info.author = info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (IOException | RuntimeException e) {
            runOnUiThread(infoFailedCallback());
            return;
        }
        info.license = licenseUrl;
        info.sourceUrl = item.file;
        runOnUiThread(() -> {
            // The comparison runs on the UI thread, where requestInfo replaces the request.
            if (infoRequest == request) {
                request.onInfo(info);
            }
        });
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings so the formatted info never shows null.
        return (value != null) ? value : "";
    }

    private void updateInfoText() {
        setInfoText(getString(R.string.track_info, infoTitle, infoAuthor, infoLicense, infoSourceUrl,
                infoNotes, infoDescription));
    }

    /**
     * Updates the open dialog as well, because a managed dialog is created once by onCreateDialog
     * and then reused, and the dialog reference is stored there for this.
     */
    void setInfoText(String text) {
        infoText = text;
        if (infoDialog != null) {
            infoDialog.setMessage(text);
        }
    }

    private void cancelInfoRequest() {
        infoRequest = null;
    }

    private void releaseInfoLoader() {
        infoLoader = null;
    }

    /**
     * Static forwarders let other classes, such as Audioplayer_1583982050_5f32f16eda, reach these
     * private methods.
     */
    static void access$3300(Audioplayer_1583982051_2ad224a397 outer, AudioItem item, LoadResult result) {
        outer.onLoaded(item, result);
    }

    static void access$5100(Audioplayer_1583982051_2ad224a397 outer) {
        outer.updateInfoText();
    }

    static void access$5300(Audioplayer_1583982051_2ad224a397 outer) {
        outer.cancelInfoRequest();
    }

    static void access$5500(Audioplayer_1583982051_2ad224a397 outer) {
        outer.releaseInfoLoader();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return infoDialog = new AlertDialog.Builder(this).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the not-loaded answer is singled out; loaded and expanded both refresh the
            // grid.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandCatalogue();
            } else {
                adapter.setTracks(Audioplayer_1583982051_2ad224a397_PlaylistManager.getLastPlaylist().tracks);
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a LocalBinder whose service implements AudioCacheApi;
            // any other binder throws ClassCastException.
            cache = (AudioCacheApi) ((LocalBinder<?>) binder).getService();
            cache.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so play and requestInfo stop using the lost service.
            cache = null;
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Copies the elements into the adapter's own list, so later changes to the passed list do
         * not show until the next call.
         */
        void setTracks(List<AudioItem> playlist) {
            tracks.clear();
            tracks.addAll(playlist);
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 32, 24, 32);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind, so a recycled view acts on the item it now shows.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                requestInfo(item);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
