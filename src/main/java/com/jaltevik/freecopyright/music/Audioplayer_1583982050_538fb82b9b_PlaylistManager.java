/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Status is held in a volatile field and
 * also written to private shared preferences, so the static helpers can read it from any context
 * without a service instance. Loading reads a file and checks its age. Expanding builds a new
 * playlist from the current one plus tracks read from resource string arrays, and can then save
 * it. Cancel requests are caught in onStartCommand on the main thread and flag the loader and
 * expander, which the worker checks once its step returns.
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

public class Audioplayer_1583982050_538fb82b9b_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. Only a successful load or expand sets it here;
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * Every write goes through setStatus, which keeps the field and the stored preference equal.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can mark the running loader or expander
     * cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here, so it also affects every later intent
     * this instance handles.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1583982050_538fb82b9b_PlaylistManager() {
        super("Audioplayer_1583982050_538fb82b9b_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.";
    }
    
    /**
     * These helpers read the stored preference, not the field. They therefore reflect the last
     * status any instance wrote, even one that has stopped.
     */
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * EXPANDING counts as loading as well as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status ==PlaylistStatus.EXPANDING;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader wraps the playlist being written, so it is left alone and the
    	// save is not flagged cancelled.
    	if (this.status != PlaylistStatus.SAVING)
    		if (loader != null && (loader.isRunning() || loader.isWaiting()))
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isWaiting() || expander.isRunning()))
        	expander.cancel();
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect even while the worker is inside a long
        // load or expand. The cancel intent is still passed to super and queued, but
        // onHandleIntent does nothing with it.
        if (intent != null)
            if ("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.action.LOAD"
                    .equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than one day are rejected; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // A null or empty name gives ERROR_LOADING. The broadcast then has no FILENAME
                // extra, because broadcastError skips null.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins over any result loadPlaylist
                    // returned. This includes an expander left cancelled by an earlier EXPAND in
                    // this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                    		|| (this.expander != null && this.expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getCurrentPlaylist gets
                        // the playlist just loaded.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.action.EXPAND"
                    .equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist newPlaylist = null;
            	
            	Playlist plst = currentPlaylist;
            	String playlistId;
            	// Expansion needs a current playlist to start from; without one it reports
            	// ERROR_EXPANDING with no extras.
            	if (plst != null)
            		playlistId = plst.id;
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// Each id defaults to 0, which is not a valid resource id, so callers must supply
            	// all four arrays.
            	int filesResId = intent.getIntExtra(
            			"com.jaltevik.freecopyright.music.PlaylistManager.extra.FILES_RES_ID", 0);
        		int titlesResId = intent.getIntExtra(
        				"com.jaltevik.freecopyright.music.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsResId = intent.getIntExtra(
        				"com.jaltevik.freecopyright.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int trackTypesResId = intent.getIntExtra(
        				"com.jaltevik.freecopyright.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		String filename = intent.getStringExtra(
        				"com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME");
        		// An empty filename turns saving off. A null filename still follows the extra, and
        		// savePlaylist then rejects it with ERROR_SAVING.
        		boolean saveAfterExpanding = ("".equals(filename)) ? false : 
                	intent.getBooleanExtra(
                				"com.jaltevik.freecopyright.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        		// A cancel that arrived before this point skips reading resources entirely.
        		if (this.cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, plst.id);
        			return;
        		} else {
	        		Resources resources =
	        			getResources();
	        		if (resources != null) {
	        			// The new playlist takes the current playlist's id and name, and the lines
	        			// below copy its description, category, author and license. Receivers
	        			// therefore see the same PLAYLIST_ID after expansion.
	        			expander = new Playlist.PlaylistExpander(
	    	        			plst.id, plst.name);
	        			if (expander != null) {
	        				String[] files = resources.getStringArray(
	        						filesResId);
	        				String[] titles = resources.getStringArray(
	        						titlesResId);
	        				String[] descriptions = resources.getStringArray(
	        						descriptionsResId);
	        				String[] trackTypes = resources.getStringArray(
	        						trackTypesResId);
	        				expander.description =
	        					plst.description;
	        				expander.category =
	        					plst.category;
	        				expander.author =
	        					plst.author;
	        				expander.license =
	        					plst.license;
	        				newPlaylist = expander.withTracks(
	        						files, titles, descriptions, trackTypes)
	        							.build();
	        			}
	        		}
        		}
            	// A cancel that came in while the tracks were being built takes precedence, even
            	// if build returned a playlist.
            	if (this.expander != null && this.expander.isCancelled()) {
        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	    	broadcastError(null, playlistId);
        		} else if (newPlaylist != null) {
                    // Status becomes EXPANDED before AudioService is told and before the broadcast
                    // is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
            		
                    if (newPlaylist == null) {
            	    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
            	    }
            		// The save runs on the same worker thread after the broadcast. So
            		// PLAYLIST_EXPANDED arrives first, then status moves to SAVING and on to SAVED
            		// or ERROR_SAVING.
            		if (saveAfterExpanding)
            			savePlaylist(newPlaylist, filename);
            	} else {
            		// Reached when getResources gave null or build produced no playlist.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if ("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.action.SAVE"
                    .equals(action)) {
            	// Saves whatever the static current playlist holds, not a playlist carried by the
            	// intent; a null one ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
            } else if ("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // в onStartCommand()
            }
        }
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The preference name and key must match
	 * saveStatus. Enum valueOf throws IllegalArgumentException if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null)
        	if (sp.contains("STATUS"))
        		status = PlaylistStatus.valueOf(
                        sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
    
    /**
     * Returns null on any failure. Stale, not-found, unreadable and I/O errors set their own
     * status, but a cancelled loader leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
        // Assigned to the field before loading starts, so a cancel on the main thread can reach
        // this loader mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
    		try {
                // Age is measured from when this request began, not from when the file finished
                // reading.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // a positive maxAge rejects playlists that are too old or dated in the future
                    long age = startTime - loader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a timestamp two days before
                    // startTime give an age of 172,800,000, which is over the limit, so the result
                    // is STALE and null is returned. With maxAge 0 any age passes.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                	playlist =
                		loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before the caller checks for cancellation, so it
                    // can receive a playlist the caller then reports as CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
    		} catch (FileNotFoundException e) {
    			// Caught before IOException because it is a subclass of it; otherwise a missing
    			// file would be reported as ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// Either input missing gives ERROR_SAVING plus an error broadcast, with no save attempt.
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	} else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist. onDestroy checks status
            // SAVING before touching it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
        		try {
        			loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
        		} catch (IOException e) {
        			e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
            	}
    	}
    }

	/**
	 * Every status change goes through here so the field and the stored value never differ.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it stands, so each caller sets the status before calling this.
        broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
        	SharedPreferences.Editor spe = sp.edit();
        	if (spe != null) {
        		spe.putString(key, value.name());
        			// commit writes synchronously on the worker thread, so readStatus sees the new
        			// value as soon as setStatus returns.
        			spe.commit();
        	}
        }
    }

	/**
	 * Builds an explicit intent for this service. A max age of 0 disables the staleness check, so
	 * a playlist loaded this way is never rejected as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.jaltevik.freecopyright.music.Audioplayer_1583982050_538fb82b9b.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1583982050_538fb82b9b_PlaylistManager.class);
        intent.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jaltevik.freecopyright.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
	}

}
