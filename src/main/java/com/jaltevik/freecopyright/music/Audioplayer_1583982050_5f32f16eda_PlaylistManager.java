/*
 * An IntentService that loads, saves and expands playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in
 * the volatile field and in private shared preferences, so other components can poll progress
 * through the static getStatus helpers without binding. The loaded or expanded playlist lives in a
 * static field shared with callers: save reads it, and expand replaces it with its result. Cancel
 * is acted on in onStartCommand, which runs on the main thread before the intent is queued, so it
 * can flag a loader or expander that is already running.
 */
package com.jaltevik.freecopyright.music;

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

public class Audioplayer_1583982050_5f32f16eda_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.jaltevik.freecopyright.music.Audioplayer_1583982050_5f32f16eda.PlaylistManager.";
    private static final String PREFS_NAME = "com.jaltevik.freecopyright.music.Audioplayer_1583982050_5f32f16eda.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.jaltevik.freecopyright.music.PlaylistManager.extra.";
    
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    
    public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile; the shared-preferences copy is what the static helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so once set it stays true for the life of
     * this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Kept in fields so onStartCommand and onDestroy can reach whichever operation is in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives any single service instance; load and expand replace it, save reads
     * it.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1583982050_5f32f16eda_PlaylistManager() {
        super("Audioplayer_1583982050_5f32f16eda_PlaylistManager");
    }
    
    public static String getPrefix() {
        return PREFIX;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    /**
     * EXPANDING also counts as loading here, so this is true for both phases.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit intent that starts this service with the load action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1583982050_5f32f16eda_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the age check, so the stored playlist
        // is loaded however old it is.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583982050_5f32f16eda_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        // The cancel action reaches this dispatch too, after onStartCommand has already handled
        // it, and it matches no branch that does work.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
            // carries only the status.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins even if a playlist came back, because a cancel may arrive while
            // load is running.
            if (cancelled
                 || (playlistLoader != null && playlistLoader.isCancelled())
                 || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }            
            // A null playlist means NOT_FOUND, STALE or ERROR_LOADING, or a cancel seen only
            // inside the loader; the not-loaded broadcast carries the status name so receivers can
            // tell these apart.
            if (playlist != null) {
                Intent broadcast = createPlaylistLoadedIntent(filename, playlist);
                broadcastManager.sendBroadcast(broadcast);
            }
            else {
                Intent broadcast = createPlaylistNotLoadedIntent(filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
            // ERROR_SAVING if it is null.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the whole expansion works on one playlist even if another
            // thread calls setCurrentPlaylist meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String inputPlaylistId = playlist.id;
            // All four ids must be supplied; getStringArray throws Resources.NotFoundException for
            // an id it cannot find, and nothing here catches it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set save becomes true and
            // savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander copies the source playlist's id, name and metadata and takes
                    // its tracks from the four parallel resource arrays.
                    playlistExpander = new Playlist.PlaylistExpander(
                        playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                            resources.getStringArray(typesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.category = playlist.category;
                        playlistExpander.author = playlist.author;
                        playlistExpander.artwork = playlist.artwork;
                        newPlaylist = playlistExpander
                            .withTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that lands while build runs discards any result and reports against the
            // original playlist id.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist; currentPlaylist is swapped below.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Swapped before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the expanded playlist.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving moves the stored status on from EXPANDED to SAVING and then SAVED or
                // ERROR_SAVING, so a caller polling afterwards never sees EXPANDED.
                if (save) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, inputPlaylistId);
            }
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    
    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException, setting the
     * matching status in each case except a cancel, which leaves it at LOADING for the caller to
     * replace. The clock is read before load, so age counts from the start of loading: with maxAge
     * 86,400,000 and a timestamp two days old, age is 172,800,000, which exceeds maxAge and gives
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    if (maxAge > 0) {
                        final long age = now - playlistLoader.timestamp;
                        // A negative age, from a timestamp later than now, is also treated as
                        // stale.
                        if ((age < 0) || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    // AudioService gets the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    result = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(
                        result);
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Also replaces currentPlaylist, so it must be given a non-null playlist and called only on
     * success.
     */
    private Intent createPlaylistLoadedIntent(String filename, Playlist playlist) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        return result;
    }
    
    private Intent createPlaylistNotLoadedIntent(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as loadPlaylist left it, for example NOT_FOUND or STALE.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        return result;
    }
    
    /**
     * Wraps the playlist in a loader to write it out. Success sends the saved broadcast; an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,  null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, and onDestroy leaves this loader alone while the status is
        // SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,  null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra tells receivers which stage failed or was cancelled; filename and playlist
     * id are added only when known.
     */
    private void broadcastError(String filename, String inputPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (inputPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, inputPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
   
    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,  MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * IntentService calls this on the main thread before queuing the intent, which is why a cancel
     * can reach work that is already running on the worker thread. The cancel intent is still
     * passed to super, so it is also queued and later reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled during a save, so a save that is writing can finish; the
        // expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                (playlistLoader.isWaiting() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
            (playlistExpander.isWaiting() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
