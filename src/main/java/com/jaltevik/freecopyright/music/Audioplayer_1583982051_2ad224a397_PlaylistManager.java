/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string of each queued intent. Results reach other components in three ways:
 * local broadcasts, the static lastPlaylist, and a status name persisted in private
 * SharedPreferences that the static readStatus helpers read from any context. A load reads a file
 * through Playlist.PlaylistLoader and applies an age limit. An expand fills the last playlist with
 * tracks from string-array resources and can then save it. A cancel intent is acted on in
 * onStartCommand on the main thread: it flags the worker's loader and expander while they run.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audioplayer_1583982051_2ad224a397_PlaylistManager extends IntentService {
    /**
     * Public extra keys, so receivers can read the filename, playlist id and status name from the
     * broadcasts sent here.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jaltevik.freecopyright.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.jaltevik.freecopyright.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.jaltevik.freecopyright.music.PlaylistManager.extra.STATUS";
    /**
     * Shared between the worker thread and static callers; it is set after a successful load or
     * expand and is the input for both the expand and the save actions.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Each action string begins with the value returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.jaltevik.freecopyright.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jaltevik.freecopyright.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaltevik.freecopyright.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaltevik.freecopyright.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaltevik.freecopyright.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions are sent only through the local broadcast manager, so they stay inside
     * this app process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.broadcast.ERROR";
    /**
     * Preferences file that stores the status, so it can be read after this service is destroyed
     * or from other components.
     */
    private static final String SP_PLAYLIST_STATUS = "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.jaltevik.freecopyright.music.Audioplayer_1583982051_2ad224a397.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Creates an intent for this service that loads the given playlist file
     * without any check on its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583982051_2ad224a397_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age disables the freshness check in loadPlaylist, unlike an intent without this
        // extra, which onHandleIntent treats as one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Loads a playlist from the filename.
     *
     * @param filename the file to load the playlist from
     * @param maxAgeMillis maximum age in milliseconds acceptable for
     *                     the file; zero or less disables the check.
     * @return the loaded playlist or <code>null</code> if the loading
     * fails because the file does not exist, or the file is too old
     * compared to <code>maxAgeMillis</code> or because of a loading error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark this loader
        // cancelled while load blocks.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long startTs = System.currentTimeMillis();
                storage.load(this, filename);
                // On cancel the status stays as set by the caller and null is returned.
                if ((storage.isCancelled()) || (storage.hasFailed())) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING); // unreadable playlist
                    }
                } else {
                    // Check the age
                    long fileAge = startTs - storage.timestamp;
                    // For example, with the one-day default (86,400,000 ms) and a file stamped two
                    // hours before startTs, fileAge is 7,200,000 and the playlist is accepted. A
                    // timestamp after startTs gives a negative age and is STALE unless the check
                    // is disabled.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sets
                        // lastPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND); // playlist NOT FOUND
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING); // generic LOADING error
            }
        }
        return playlist;
    }

    /**
     * Volatile because the main thread writes cancellation state through these fields while the
     * worker thread reads it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander builder;

    public Audioplayer_1583982051_2ad224a397_PlaylistManager() {
        super("Audioplayer_1583982051_2ad224a397_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast path uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running a save is not marked cancelled; only load and expand work is
        // interrupted when the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isWaiting())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isWaiting())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, skips saving and falls through to the error
        // path. There, ERROR_SAVING is stored and an error broadcast goes out.
        if (playlist != null && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING); // STARTED SAVING
            // The loader is reused as the writer, wrapping the playlist, and the field lets
            // onStartCommand reach it.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try { // blocking saving
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED); // SAVED OK
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Something wrong with the playlist, the filename or the saving
        setStatus(PlaylistStatus.ERROR_SAVING); // generic SAVING error
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every status change goes both to the field and to SharedPreferences, so in-process
     * broadcasts and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(SP_KEY_STATUS, status);
    }

    private LocalBroadcastManager broadcastManager;

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns UNKNOWN when the status has never been stored; otherwise it returns the last name
     * that setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SP_PLAYLIST_STATUS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SP_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * commit writes synchronously on the worker thread, so the status is on disk before the
     * following broadcast is sent.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_PLAYLIST_STATUS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the value most recently set, so callers must call setStatus before this
     * to report the right failure.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING); // LOADING
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks the service-wide flag as well as the loader, since a cancel may
                    // arrive between creating the loader and loading.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING); // CANCELLED LOADING
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING); // LOADING ERROR
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    // EVENT BROADCAST BRAND NEW PLAYLIST LOADED
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so a receiver that calls getLastPlaylist sees the new
                    // playlist.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Broadcast "playlist not loaded"
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason stored by loadPlaylist, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // EXTRA STATUS
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING); // EXPANDING
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // Expansion works on whatever the last load or expand left, taking its id, name
                // and metadata for the new playlist.
                Playlist emptyPlaylist = lastPlaylist;
                if (emptyPlaylist != null) {
                    playlistId = emptyPlaylist.id;
                    // Missing resource ids default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save only follows when the flag is set and the filename is not empty.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources res = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); // CANCELLED BUILDING
                        sendErrorBroadcast(null, emptyPlaylist.id);
                        return;
                    } else if (emptyPlaylist != null && (res = getResources()) != null) {
                        builder = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.name);
                        if (builder != null) {
                            // The four arrays are passed together to withTracks, which builds the
                            // tracks from them.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            builder.description = emptyPlaylist.description;
                            builder.artwork = emptyPlaylist.artwork;
                            builder.author = emptyPlaylist.author;
                            builder.category = emptyPlaylist.category;
                            expandedPlaylist = builder.withTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The expander may have been cancelled from onStartCommand during build; that
                    // outcome wins over any result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); // CANCELLED BUILDING
                        sendErrorBroadcast(null, emptyPlaylist.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED); // EXPANDED
                        // AudioService hears first; then lastPlaylist is replaced and the
                        // broadcast is sent, and only then may a save start.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist sends its own saved or error broadcast after the
                            // expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING); // GENERIC ERROR EXPANDING
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING); // GENERIC ERROR EXPANDING
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds at this point, which may be null; savePlaylist
                // then reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING); // SAVING
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the cancellation for any loader or
            // expander still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
