package com.jaltevik.freecopyright.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// ----------------------------------------------------------------------
// AudioCacheService: used by service and clients to manage audio cache.
// ----------------------------------------------------------------------

public class AudioCacheService extends Service
	implements AudioCacheApi {

	// List of Broadcasts sent
	// ----------------------------------------------------------------------
	public static final String BROADCAST_DOWNLOADING =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_STATUS_CHANGE =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED =
		"com.jaltevik.freecopyright.music.AudioCache.broadcast.DELETED";

	// List of Intent extras sent
	// ----------------------------------------------------------------------
	public static final String EXTRA_STATUS =
		"com.jaltevik.freecopyright.music.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE =
		"com.jaltevik.freecopyright.music.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILENAME =
		"com.jaltevik.freecopyright.music.extra.FILENAME";
	public static final String EXTRA_FROM_URI =
		"com.jaltevik.freecopyright.music.extra.FROM_URI";
	public static final String EXTRA_TO_PATH =
		"com.jaltevik.freecopyright.music.extra.TO_PATH";
	public static final String EXTRA_FILE =
		"com.jaltevik.freecopyright.music.extra.FILE";
	public static final String EXTRA_KEY =
		"com.jaltevik.freecopyright.music.extra.KEY";
	public static final String EXTRA_PATH =
		"com.jaltevik.freecopyright.music.extra.PATH";

	// notification IDs
	// ----------------------------------------------------------------------
	public static final int AUDIO_DOWNLOAD_NOTIFICATION_ID
		= R.id.audio_download_notification;

	// storage settings
	// ----------------------------------------------------------------------
	static int defaultCacheSize() { return 1024; }

	// internals
	// ----------------------------------------------------------------------
	private String currentFileName = "";			// name of current cache file
	private long lastChangeTime = 0;				// timestamp for last cache change
	private long lastSaveTime = 0;					// timestamp for last cache save
	private String savingFileName;					// name of file being saved
	private String loadingFileName;					// name of file being loaded
	private String pendingLoadFileName = "";		// name of file loaded after saving (if any)

	// default callback for AudioCacheMap when deleting tracks
	// ----------------------------------------------------------------------
	private AudioCacheMap.CacheDeleteListener deleteListener =
			new AudioCacheMap.CacheDeleteListener() {

		// handle cache delete result
		@Override
		public final void onDeleteResult(
				String uri, String path, boolean success) {

			// send failed status broadcast if file not deleted
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri,
					getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * deleteListener is declared above this field, so it is already set when this initializer
	 * runs. cacheStatusListener is declared below and is still null here, which is why onCreate
	 * attaches the status callback.
	 */
	private AudioCacheMap cache =					// current cache information map.
		new AudioCacheMap(defaultCacheSize(), deleteListener);

	// default callback for AudioCacheMap when status changes for tracks
	// ----------------------------------------------------------------------
	private AudioCacheStatusListener cacheStatusListener =
			new AudioCacheStatusListener() {

		// handle status changes
		@Override
		public final void onStatusChanged(String filename, CacheItem.Status status) {
			// Every status change marks unsaved changes for hasUnsavedChanges and saveIfChanged.
			lastChangeTime = System.currentTimeMillis();

			// send broadcast
			// --------------------------------------------------------------

			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is sent as its enum name.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, filename);
			localBroadcastManager.sendBroadcast(intent);

			// call user listener
			// --------------------------------------------------------------

			if (statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};

	// user callback for AudioCache changes
	// ----------------------------------------------------------------------
	private AudioCacheStatusListener statusListener;

	// onBind
	// ----------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	// onCreate
	// ----------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();

		// init shared things
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
			(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the channel id in getNotificationBuilder. On Android
			// O and later, a notification posted to a channel that does not exist is not shown.
			NotificationChannel channel =
				new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(
				Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// init cache object
		// --------------------------------------------------------------

		if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) {
			cache = new AudioCacheMap(
				defaultCacheSize(), deleteListener);
		}

		// Attached here rather than in the field initializer, because cacheStatusListener was
		// still null when the cache field was first built.
		cache.statusCallback = cacheStatusListener;

		// create download receiver
		// --------------------------------------------------------------

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.jaltevik.freecopyright.music.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.jaltevik.freecopyright.music.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jaltevik.freecopyright.music.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.jaltevik.freecopyright.music.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jaltevik.freecopyright.music.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
					downloaderReceiver, filter);
			}
		}

		// create saver receiver
		// --------------------------------------------------------------

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.jaltevik.freecopyright.music.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.jaltevik.freecopyright.music.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.jaltevik.freecopyright.music.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(
					saverReceiver, filter);
				savingFileName = "";
			}
		}

		// create loader receiver
		// --------------------------------------------------------------

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(
					loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// create updater receiver
		// --------------------------------------------------------------

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.jaltevik.freecopyright.music.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.jaltevik.freecopyright.music.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.jaltevik.freecopyright.music.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(
					updaterReceiver, filter);
			}
		}
	}

	// onDestroy
	// ----------------------------------------------------------------------
	@Override
	public void onDestroy() {

		// release receivers
		// --------------------------------------------------------------

		if (downloaderReceiver != null) {
			// Receivers are unregistered before cache is set to null below. Their handlers use
			// cache without a null check.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// save cache-info if needed
		// --------------------------------------------------------------

		saveIfChanged();

		// free cache info properly
		// --------------------------------------------------------------

		if (cache != null) {
			// The static registry may still hold this map, since saveIfChanged registers it
			// through startSaving. Its callbacks are detached so it does not call back into this
			// destroyed service.
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}

		cache = null;

		// call parent
		super.onDestroy();
	}

	// onLowMemory
	// ----------------------------------------------------------------------
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// onStartCommand for service control.
	// ----------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must be non-null. With START_NOT_STICKY, the system does not
		// restart this service with a null intent.
		String action = intent.getAction();

		if (action.equals("com.jaltevik.freecopyright.music.AudioCache.action.START")) {
			// nothing to do
		}

		// save cache data if changed.
		else if (action.equals("com.jaltevik.freecopyright.music.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((filename == null) || (filename.length() == 0)) {
				// An empty name falls back to currentFileName. If both are empty, startSaving
				// ignores the request.
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					filename = currentFileName;
				}
			}

			// only save if changed (option), or unconditionally:
			if (!intent.getBooleanExtra("com.jaltevik.freecopyright.music.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges()) {
				// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
				saveFile(filename);
			}
		}

		// load cache data
		// --------------------------------------------------------------

		else if (action.equals("com.jaltevik.freecopyright.music.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					// Same fallback as for saving. With neither name set, nothing is loaded.
					startLoading(currentFileName);
				}
			} else {
				startLoading(filename);
			}
		}

		// download audio file
		// --------------------------------------------------------------

		else if (action.equals("com.jaltevik.freecopyright.music.AudioCache.action.DOWNLOAD")) {
			// The boolean extras default to false when absent, and the autoplay PendingIntent may
			// be null.
			download(
				intent.getStringExtra(EXTRA_FROM_URI),
				intent.getBooleanExtra("com.jaltevik.freecopyright.music.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.jaltevik.freecopyright.music.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.jaltevik.freecopyright.music.extra.AUTOPLAY_INTENT")
			);
		}

		// delete audio file
		// --------------------------------------------------------------

		else if (action.equals("com.jaltevik.freecopyright.music.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// done
		// ------------------------------------------------------------------

		return START_NOT_STICKY;
	}

	// onTaskRemoved
	// ----------------------------------------------------------------------
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	// onUnbind
	// ----------------------------------------------------------------------
	@Override
	public boolean onUnbind(Intent intent) {
		// use returned true instead of onRebind
		return true;
	}

	// internals: instances
	// --------------------------------------------------------------

	// local broadcast manager to handle broadcasts and intents
	LocalBroadcastManager localBroadcastManager;

	// map of cache maps by file name
	private static Map<String, AudioCacheMap> registry = null;

	// notification builder and UI
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	// broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private Set<String> pendingDownloads;			// downloads pending
	private int activeDownloadCount;				// download instances being run (peaks, may overlap)

	// gets unsaved change status
	// --------------------------------------------------------------
	private boolean hasUnsavedChanges() {
		// Both times start at 0, so a new instance reports no unsaved changes. lastChangeTime
		// moves on every status change and load. lastSaveTime moves only when the saver reports
		// SAVED for the file being saved.
		return (lastChangeTime > lastSaveTime);
	}

	// creates the download notification builder on first use.
	// --------------------------------------------------------------
	private NotificationCompat.Builder getNotificationBuilder()
		{

		// return existing builder
		if (notificationBuilder != null) {
			// One builder is reused for every download notification. PROGRESS overwrites its text
			// and progress, so each caller sets the content text again; download() resets it to
			// empty.
			return notificationBuilder;
		}

		// init builder
		notificationBuilder =
			new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);

		// return built
		return notificationBuilder;
	}

	// counts a download and shows the foreground notification.
	private void startForegroundNotification(Notification notification) {
		// This increment pairs with the decrements in the receivers. The foreground notification
		// is removed only when the count drops to zero. All downloads share
		// AUDIO_DOWNLOAD_NOTIFICATION_ID, so overlapping downloads show as one notification.
		activeDownloadCount++;
		startForeground(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
	}

	// cache map registry
	// --------------------------------------------------------------

	public static void registerCache(String filename, AudioCacheMap cache) {

		// check or abort
		// --------------------------------------------------------------

		if ((filename == null) || (filename.length() <= 0)) {
			// Null or empty names are ignored, so nothing is registered for an unnamed file.
			return;
		}

		// setup registry if not in use yet
		// --------------------------------------------------------------

		if (registry == null) {
			// The registry is static, so maps kept here outlive any single service instance.
			registry = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		// register cache
		// --------------------------------------------------------------

		if (registry != null) {
			if (cache != null) {
				// ConcurrentHashMap rejects null values, so a null cache removes the entry instead
				// of storing it.
				registry.put(filename, cache);
			} else {
				registry.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, and before anything has been registered.
	 */
	public static AudioCacheMap findCache(String filename) {

		// check or abort
		// --------------------------------------------------------------

		if ((filename == null) || (filename.length() <= 0)) {
			return null;
		}

		// check or abort
		// --------------------------------------------------------------

		if (registry == null) {
			return null;
		}

		// return found cache
		// --------------------------------------------------------------

		return registry.get(filename);
	}

	/**
	 * The "notfound_" flag written here is read by mergeAndDelete, which then skips that file.
	 * Null or empty names write nothing.
	 */
	private static void markFileNotFound(Context context, String filename) {
		// store flag
		if ((filename != null) && (filename.length() > 0)) {

			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// background saving
	// --------------------------------------------------------------

	private void startSaving(String filename, AudioCacheMap cache) {

		// abort if empty or map or instance not available
		if ((filename == null) || (filename.length() <= 0) ||
				(cache == null) || (filename.equals(savingFileName))) {
			// A second request for the file already being saved is dropped.
			// AudioCacheSaverReceiver clears savingFileName on any outcome the saver reports.
			return;
		}

		Intent intent = new Intent(
			this, AudioCacheSaver.class);

		// create saver service intent
		registerCache(filename, cache);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The map is registered under the file name before the saver starts, because the intent
		// carries only the name.
		savingFileName = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	// changes current file
	// --------------------------------------------------------------

	private void switchToFile(String newFile, boolean fromCurrent) {

		// get if already exists
		AudioCacheMap newCache = findCache(newFile);

		// is in use?
		if (newCache == null) {
			// new, unless the current data is taken over
			if (!fromCurrent || (cache == null)) {
				cache = new AudioCacheMap(
					defaultCacheSize(), deleteListener);
			}

			cache.statusCallback = cacheStatusListener;

			registerCache(newFile, cache);
			// The map is registered before loading starts. The loader's LOADED result is
			// applied only if its name equals currentFileName, which is set at the end of this
			// method.
			startLoading(newFile);
		} else {
			// from new instance
			newCache.deleteCallback = deleteListener;
			// Callbacks are set again because a map taken from the registry may have had them
			// cleared in onDestroy.
			newCache.statusCallback = cacheStatusListener;

			// copy current data if needed
			if (fromCurrent && (cache != null) && (newCache != cache)) {
				// With fromCurrent, the data of the map being left is merged into the registered
				// map before that map becomes current.
				newCache.mergeFrom(cache);
			}

			// set current cache instance
			cache = newCache;
		}

		// register new filename
		currentFileName = newFile;
	}

	/**
	 * Handles MERGE_AND_DELETE loads. It merges the current map into the map registered under
	 * filename, makes that map current and registers it under currentFileName. It then deletes the
	 * stored file, flags it not found and drops its registry entry. Returns false for the current
	 * file, an empty name, or a name with no registered map.
	 */
	private boolean mergeLoadedFile(String filename) {

		// return false if null file
		if ((filename == null) || (filename.length() <= 0) ||
				filename.equals(currentFileName)) {
			return false;
		}

		// try to find cache map from same filename.

		AudioCacheMap loadedCache = findCache(filename);

		if (loadedCache != null) {

			// is in use?
			if (loadedCache != null) {

				loadedCache.deleteCallback = deleteListener;
				loadedCache.statusCallback = cacheStatusListener;

				// copy current data if not null
				if ((loadedCache != cache) && (cache != null)) {
					loadedCache.mergeFrom(cache);
				}

				// set current cache instance
				cache = loadedCache;

				// register under current filename
				registerCache(currentFileName, cache);
			}

			// delete cache file:

			File file = getFileStreamPath(filename);
			// getFileStreamPath resolves the name inside the app's private files directory. The
			// deletion runs on FileDeleteTask, and its result is ignored.

			if (file.exists()) {
				// task to delete files without blocking UI:
				FileDeleteTask task = new FileDeleteTask(
					new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onFileDeleted(boolean success) {
						}
					});

				task.execute(file.getAbsolutePath());
			}

			// and acknowledge.
			markFileNotFound(this, filename);

			// file unregistered from any data
			if (filename != null && filename.length() > 0 && registry != null) {
				// Removed only after the map was registered under currentFileName, so the data
				// stays reachable under the current name.
				registry.remove(filename);
			}

			return true;

		} else {
			// fail
			return false;
		}
	}

	private void saveIfChanged() {

		if (!hasUnsavedChanges()) {
			return;
		}

		startSaving(currentFileName, cache);
	}

	public class AudioCacheSaverReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// saved
			// --------------------------------------------------------------

			if ("com.jaltevik.freecopyright.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// ignore if not current
				if ((filename == null) || (!filename.equals(savingFileName))) {
					return;
				}

				// Results for any name other than savingFileName returned above, so a late result
				// from an earlier save cannot end the current one.
				lastSaveTime = System.currentTimeMillis();

				// send broadcast
				// --------------------------------------------------------------

				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(newIntent);

				// cancel file saving status
				// --------------------------------------------------------------

				savingFileName = "";

				// start loading if pending
				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
					// Every outcome (saved, cancelled, error) clears savingFileName and then
					// starts any load that was waiting for this save.
					startLoading(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}

			// cancelled
			// --------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// ignore if not current
				if ((filename == null) || (!filename.equals(savingFileName))) {
					return;
				}

				broadcastCancelled(filename);

				// cancel file saving status
				// --------------------------------------------------------------

				savingFileName = "";

				// start loading if pending
				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
					startLoading(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}

			// error
			// --------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// ignore if not current
				if ((filename == null) || (!filename.equals(savingFileName))) {
					return;
				}

				broadcastError();

				// cancel file saving status
				// --------------------------------------------------------------

				savingFileName = "";

				// start loading if pending
				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
					startLoading(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}
	}

	// LOAD SAVED DATA
	// --------------------------------------------------------------

	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// loaded
			// --------------------------------------------------------------

			if ("com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// ignore empty file name
				if ((filename == null) || (filename.length() <= 0)) {
					return;
				}

				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.jaltevik.freecopyright.music.extra.MERGE_AND_DELETE", false);

				// merge with current if mergeAndDelete is turned on.
				// ----------------------------------------------------

				if (mergeAndDelete) {

					// ignore if same file.
					if (mergeLoadedFile(filename)) {
						// Merge loads are not checked against loadingFileName, because
						// mergeAndDelete starts them without setting it. The merged data is marked
						// changed so that it gets saved later.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}

				} else {

					// apply loaded data except if file has changed.
					// ------------------------------------------------

					if (filename.equals(currentFileName)) {

						// Loads for a file that is no longer current are dropped. loadingFileName
						// is cleared only after switchToFile, so while it still names this file, a
						// startLoading reached from there returns early.
						switchToFile(filename, true);

						// remove pending if it is the loaded file
						if (filename.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}

						// mark as changed:
						lastChangeTime = System.currentTimeMillis();

						// send broadcast
						// ------------------------------------------------

						broadcastLoaded(filename);

						// file loading status finished
						// ------------------------------------------------

						loadingFileName = "";
					}
				}
			}

			// cancelled
			// --------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// ignore if not file being loaded
				if ((filename == null) || (!filename.equals(loadingFileName))) {
					return;
				}

				// send broadcast
				// --------------------------------------------------------------

				broadcastCancelled(filename);

				// cancel file loading status
				// --------------------------------------------------------------

				loadingFileName = "";
			}

			// file not found
			// --------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.jaltevik.freecopyright.music.extra.MERGE_AND_DELETE", false);

				// ignore if not file being loaded (unless merge and delete)
				if (mergeAndDelete) {
					// A missing file in a merge load is flagged so that mergeAndDelete skips it
					// next time. The loadingFileName check does not apply to these loads.
					markFileNotFound(AudioCacheService.this, filename);
					return;
				} else if ((filename == null) || (!filename.equals(loadingFileName))) {
					return;
				}

				// send broadcast
				// --------------------------------------------------------------

				broadcastError();

				// cancel file loading status
				// --------------------------------------------------------------

				loadingFileName = "";
			}

			// error
			// --------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.jaltevik.freecopyright.music.extra.MERGE_AND_DELETE", false);

				// ignore if not file being loaded (unless merge and delete)
				if (mergeAndDelete) {
					// Errors of merge loads end here without a broadcast.
					return;
				} else if ((filename == null) || (!filename.equals(loadingFileName))) {
					return;
				}

				// send broadcast
				// --------------------------------------------------------------

				broadcastError();

				// cancel file loading status
				// --------------------------------------------------------------

				loadingFileName = "";
			}
		}
	}

	// UPDATE AUDIO CACHE (pending items)
	// --------------------------------------------------------------

	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// saved
			// --------------------------------------------------------------

			if ("com.jaltevik.freecopyright.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String uri = intent.getStringExtra(EXTRA_KEY);

				// ignore if nothing to update
				if ((uri == null) || (uri.length() <= 0)) {
					return;
				}

				String path = intent.getStringExtra(EXTRA_PATH);

				boolean autoPlay = intent.getBooleanExtra(
					"com.jaltevik.freecopyright.music.extra.AUTOPLAY", false);

				if (autoPlay) {
					PendingIntent pendingIntent = intent.getParcelableExtra(
						"com.jaltevik.freecopyright.music.extra.AUTOPLAY_INTENT");

					if (pendingIntent != null) {
						// A cancelled PendingIntent is ignored, and the result is still recorded
						// below.
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// show downloaded status.
				if (isPending(uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// all done?
					broadcastDownloaded(uri, path);
					// Only URIs pending here release a count. Results for other URIs are broadcast
					// and nothing more.
					--activeDownloadCount;

					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						// Clamping keeps extra completions from pushing the count below zero.
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					// not started here
					broadcastDownloaded(uri, path);
				}
			}

			// cancelled
			// --------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String uri = intent.getStringExtra(EXTRA_KEY);

				// ignore if not need to update
				if ((uri == null) || (uri.length() <= 0)) {
					return;
				}

				if (isPending(uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// all done
					--activeDownloadCount;

					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			// error
			// --------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String uri = intent.getStringExtra(EXTRA_KEY);

				// ignore if nothing to update
				if ((uri == null) || (uri.length() <= 0)) {
					return;
				}

				if (isPending(uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// all done
					--activeDownloadCount;

					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	// file download handler
	// --------------------------------------------------------------

	public class FileDownloaderReceiver
			extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// check if not current
			String cacheFileName = intent.getStringExtra("com.jaltevik.freecopyright.music.extra.AUDIO_CACHE_FILENAME");
			// ownFile is true when the download was requested for the cache file that is current
			// now, as named by download(). Other downloads are handled only if their URI is in the
			// current map. Finished ones are also forwarded to AudioCacheUpdater.
			boolean ownFile = (cacheFileName != null) && cacheFileName.equals(currentFileName);

			// DOWNLOADING
			// ----------------------------------------------------------------------

			if ("com.jaltevik.freecopyright.music.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				// ignore if not in use
				if (!ownFile && !cache.isCached(fromUri)) {
					return;
				}

				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

				// pendingDownloads is a set, so repeated DOWNLOADING broadcasts for one URI leave
				// a single entry.
				addPendingDownload(fromUri);

				final Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_DOWNLOADING);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FROM_URI, fromUri);
				newIntent.putExtra(EXTRA_TO_PATH, toPath);
				localBroadcastManager.sendBroadcast(newIntent);
			}

			// DOWNLOADED
			// ----------------------------------------------------------------------

			if ("com.jaltevik.freecopyright.music.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				// ignore if not in use
				if (ownFile || cache.isCached(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					cache.setItemFlag(fromUri, true);
					cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

					boolean autoPlay = intent.getBooleanExtra(
						"com.jaltevik.freecopyright.music.extra.AUTOPLAY", false);

					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(
							"com.jaltevik.freecopyright.music.extra.AUTOPLAY_INTENT");

						// A cancelled PendingIntent is ignored.
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// only downloads counted here release the foreground
					boolean wasPending = ownFile || isPending(fromUri);

					// wasPending was read above, before the URI is removed here. After the
					// removal, isPending would always return false.
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// show downloaded always if is not in use
					broadcastDownloaded(fromUri, toPath);

					// Each counted completion lowers the count. At zero, the count is clamped,
					// pending changes are saved and the foreground notification is removed.
					// Example: with two downloads running, the first DOWNLOADED leaves 1 and the
					// notification stays; the second leaves 0 and the notification goes.
					if (wasPending) {
						--activeDownloadCount;

						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// let the updater store the result in the cache file it belongs to
				if (!ownFile) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					// Own files were already updated in the current map above. For any other cache
					// file, AudioCacheUpdater writes the result and gets the file name, key and
					// path. Nothing is forwarded unless both cacheFileName and toPath are non-empty.
					if ((cacheFileName != null) && (cacheFileName.length() > 0) &&
							(toPath != null) && (toPath.length() > 0)) {
						Intent serviceIntent = new Intent(
							"com.jaltevik.freecopyright.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							getApplicationContext(), AudioCacheUpdater.class);
						serviceIntent.putExtras(intent.getExtras());
						serviceIntent.putExtra("com.jaltevik.freecopyright.music.extra.AUDIO_CACHE_FILENAME", cacheFileName);
						serviceIntent.putExtra(EXTRA_KEY, fromUri);
						serviceIntent.putExtra(EXTRA_PATH, toPath);

						ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
					}
				}
			}

			// PROGRESS
			// ----------------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				// ignore if not in use
				if (!ownFile && !cache.isCached(fromUri)) {
					return;
				}

				long progress = intent.getLongExtra("com.jaltevik.freecopyright.music.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.jaltevik.freecopyright.music.extra.TOTAL_BYTES", 0);
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				String filename = (toPath != null) ? fileNameOf(toPath) : "";

				// Progress uses the foreground notification id, so it updates that notification in
				// place. setOnlyAlertOnce keeps the repeated updates silent.
				Notification notification =
						getNotificationBuilder()
							.setContentText(filename)
							.setProgress(
								(int)total, (int)progress,false)
							.build();

				// show notification
				notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
			}

			// CANCELLED
			// ----------------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				// ignore if not in use
				if (ownFile || cache.isCached(fromUri)) {
					cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
				}

				// release the download if it was counted here, for whichever cache file
				if (ownFile || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Downloads for the current cache file release a count even when their URI
					// is not in pendingDownloads.
					--activeDownloadCount;

					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			// ERROR
			// ----------------------------------------------------------------------

			else if ("com.jaltevik.freecopyright.music.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				// ignore if not in use
				if (ownFile || cache.isCached(fromUri)) {
					cache.setItemStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage =
						intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						// message is sent as the file extra
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_ERROR);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_FILE, errorMessage);
						localBroadcastManager.sendBroadcast(newIntent);
					} else {
						// With no message, the generic error is sent, and its EXTRA_FILE is empty.
						broadcastError();
					}
				}

				// release the download if it was counted here, for whichever cache file
				if (ownFile || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					--activeDownloadCount;

					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	// helpers
	// --------------------------------------------------------------

	final void broadcastDownloaded(String fromUri, String toPath) {
		// send notification
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		// send broadcast
		// --------------------------------------------------------------

		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		// send broadcast
		// --------------------------------------------------------------

		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// send status broadcast
		// --------------------------------------------------------------

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		// send status broadcast
		// --------------------------------------------------------------

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// send status broadcast
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	// file name part of a path
	// --------------------------------------------------------------

	private static String fileNameOf(String filePath) {

		if (filePath == null) {
			return "";
		}

		// Takes the text after the last '/', or after the last '\\' when there is no '/'. Example:
		// "/cache/a/song.mp3" gives "song.mp3", "dir\\b.ogg" gives "b.ogg", and "song.mp3" comes
		// back unchanged.
		int separator = filePath.lastIndexOf('/');

		if (separator < 0) {
			separator = filePath.lastIndexOf('\\');
		}

		if (separator >= 0) {
			filePath = filePath.substring(separator + 1);
		}

		return filePath;
	}

	// saves file
	// ----------------------------------------------------------------------

	private void saveFile(String filename) {
		startSaving(filename, cache);
	}

	// load cache data
	// ----------------------------------------------------------------------

	final void startLoading(String filename) {

		// abort if empty or same name is already being loaded
		if ((filename == null) || (filename.length() <= 0) ||
				(filename.equals(loadingFileName))) {
			return;
		}

		Intent intent = new Intent(
			this, AudioCacheLoader.class);

		// create loader service intent
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFileName = filename;

		startService(intent);

		// if file being loaded, clear to make new finish file load:
		if (filename.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	/* adds task to file being set as pending. */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = (new ArraySet<String>());
		}

		pendingDownloads.add(uri);
	}

	// implementation of AudioCacheApi (to clients)
	// ======================================================================

	// native accessors:
	// ----------------------------------------------------------------------

	public final boolean hasFile(String key) {
		return (cache != null) ? cache.hasFile(key) : false;
	}

	public final boolean isCached(String key) {
		return (cache != null) ? cache.isCached(key) : false;
	}

	public final CacheItem getCacheItem(String key) {
		return (cache != null) ? cache.getCacheItem(key) : CacheItem.empty();
	}

	public final String getFileName(String filePath) {
		return (cache != null) ? cache.getFileName(filePath) : "";
	}

	public final String getCachedFilePath(String key) {
		return (cache != null) ? cache.getCachedFilePath(key) : "";
	}

	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	// control
	// ----------------------------------------------------------------------

	public final void setCurrentFile(String newCurrentName) {

		// newCurrentName must be non-null. An empty name is ignored.
		if (newCurrentName.length() <= 0) {
			return;
		}

		// set file without moving
		if (cache != null) {
			if (newCurrentName.equals(currentFileName)) {
				return;
			} else if ((currentFileName != null) && (currentFileName.length() > 0)) {
				// keep in registry and save
				registerCache(currentFileName, cache);
				// The file being left stays registered, so switching back reuses its map without
				// reloading. It is also saved before the switch.
				saveFile(currentFileName);
			} else {
				// no current file yet: take over the current data
				switchToFile(newCurrentName, true);
				// With no current file name, the present data moves into the new file instead of
				// it starting empty.
				return;
			}
		}

		// switch to new file
		switchToFile(newCurrentName, false);
	}

	public final void setItemFlag(String uri, boolean status) {
		if (cache != null) {
			cache.setItemFlag(uri, status);
		}
	}

	public final void setItemInt(String uri, int flags) {
		if (cache != null) {
			cache.setItemInt(uri, flags);
		}
	}

	public final void setItemIntWithStatus(String uri, int flags, CacheItem.Status status) {
		if (cache != null) {
			cache.setItemIntWithStatus(uri, flags, status);
		}
	}

	public final void setItemStatus(String uri, CacheItem.Status status) {
		if (cache != null) {
			cache.setItemStatus(uri, status);
		}
	}

	public final void mergeAndDelete(String filename) {

		// filename must be non-null.
		if (filename.length() <= 0) {
			return;
		}

		// skip files marked as not found and the current file
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);

			boolean skip = (prefs != null) && prefs.getBoolean("notfound_" + filename, false);

			// skip?
			if (skip || filename.equals(currentFileName)) {
				// Files flagged by markFileNotFound and the current file are never merged.
				return;
			}
		}

		// load it for merging:
		Intent loadIntent = new Intent(
			this, AudioCacheLoader.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra("com.jaltevik.freecopyright.music.extra.MERGE_AND_DELETE", true);

		// loadingFileName is left unchanged. Results of this load are recognised by the
		// MERGE_AND_DELETE flag on the loader's broadcasts.
		startService(loadIntent);
	}

	// download file at background process.
	public final boolean download(
			String fromUri, boolean overwrite,
			boolean autoPlay, PendingIntent pendingIntent) {

		// A URI already in pendingDownloads returns before the count is raised, so repeating a
		// request does not count it twice.
		if (isPending(fromUri)) {
			return true;
		}

		// Returns false with no cache, no URI or no connection. Returns true when the download is
		// already pending, already on disk, or has been requested.
		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
			return false;
		}

		// download normally if not in cache or if requested.
		if (overwrite || !cache.hasFile(fromUri)) {
			// ok
		} else {
			// if file is in cache now
			String filePath = cache.getCachedFilePath(fromUri);
			// Only a file that exists counts as cached. If the map lists it but the file is gone,
			// the download goes ahead.
			File downloaded = new File(filePath);

			if (downloaded.exists()) {
				// change status to ready
				cache.setItemStatus(fromUri, CacheItem.Status.READY);

				// skip and send as local, don't overwrite
				broadcastAlreadyInCache(fromUri, filePath);

				// Returns true without a pending entry. The client gets BROADCAST_ALREADY_IN_CACHE
				// instead of DOWNLOADED.
				return true;
			}
		}

		// check connectivity.
		if (ConnectivityUtil.isConnected()) {
			// do
		} else {
			// not downloadable
			return false;
		}

		// foreground mode, show notification
		startForegroundNotification(
			getNotificationBuilder().setContentText("").build());

		// set pending status at local state in case state sending is slow
		cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);

		// send download service request
		File cacheDir = new File(cache.getCacheDirectory());

		// force create (if dirs not available yet)
		cacheDir.mkdirs();

		// status to local buffer
		String toPath = cache.createTempPath(fromUri);
		// The item path is set before TO_PATH is read back from the map below.
		cache.setItemPath(fromUri, toPath);

		Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH,
			cache.getCachedFilePath(fromUri));
		intent.putExtra("com.jaltevik.freecopyright.music.extra.ACCEPT_HEADER",
			"audio/*");
		intent.putExtra("com.jaltevik.freecopyright.music.extra.AUTOPLAY", autoPlay);

		// not enqueued, replace earlier attempts
		intent.putExtra("com.jaltevik.freecopyright.music.extra.OVERWRITE", false);

		// add intent for auto-playing if given.
		if (pendingIntent != null) {
			intent.putExtra("com.jaltevik.freecopyright.music.extra.AUTOPLAY_INTENT", pendingIntent);
		}

		// cache file the download belongs to.
		intent.putExtra("com.jaltevik.freecopyright.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
		// AUDIO_CACHE_FILENAME lets FileDownloaderReceiver tell whether the result belongs to the
		// file that is still current when it arrives.
		intent.putExtra("com.jaltevik.freecopyright.music.extra.TIMESTAMP", System.currentTimeMillis());

		// reject html responses
		ArrayList<String> validationExtra = new ArrayList<String>();
		validationExtra.add("text/html");
		intent.putStringArrayListExtra(
			"com.jaltevik.freecopyright.music.extra.UNACCEPTABLE_MIME_TYPES", validationExtra);

		// send download request
		// ---------------------------------------------------------------------

		startService(intent);
		// Added after the request is sent. The isPending check at the top of this method reads it.
		addPendingDownload(fromUri);

		// start downloading
		return true;
	}

	// whether a download for the URI was started here and is not finished
	final boolean isPending(String uri) {
		return (pendingDownloads != null) && (uri != null) &&
			pendingDownloads.contains(uri);
	}

	public final boolean downloadFile(String uri) {
		// download to cache, no overwrite
		return download(uri, false, false, null);
	}

	public final void cancelDownload(String uri) {

		// abort cancel request if not queued or downloading.
		if ((cache == null) || (uri == null) || (uri.length() <= 0)) {
			return;
		} else {
			CacheItem.Status status = cache.getItemStatus(uri);

			// Only QUEUED or DOWNLOADING items are cancelled. download() sets QUEUED before
			// sending its request, so a request that was just sent can already be cancelled.
			if ((status != CacheItem.Status.QUEUED) &&
					(status != CacheItem.Status.DOWNLOADING)) {
				return;
			}
		}

		// Send cancellation request.
		// ----------------------------------------------------------------------

		Intent intent =
			new Intent("com.jaltevik.freecopyright.music.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);

		// cancel by URI and current timestamp to prevent canceling possible next downloads.
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra("com.jaltevik.freecopyright.music.extra.TIMESTAMP", System.currentTimeMillis());
		// The cache file name goes with the cancel, as it does with the download request.
		intent.putExtra("com.jaltevik.freecopyright.music.extra.AUDIO_CACHE_FILENAME", currentFileName);

		startService(intent);
	}

	public final boolean deleteCachedFile(String uri) {

		// abort deletion if no cache or broken URI:
		if ((cache == null) || (uri == null) || (uri.length() <= 0) ||
				!ConnectivityUtil.isConnected() || !cache.hasFile(uri)) {
			// Returns false with no cache, no URI, no connection or no file recorded. Otherwise it
			// returns true before the asynchronous deletion finishes.
			return false;
		}

		// get cached file path by URI.
		final String path = cache.getCachedFilePath(uri);

		// check if path was null
		if ((path == null) || (path.length() <= 0)) {
			// unable to check or delete
			return true;
		}

		// delete file
		// --------------------------------------------------------------

		if (new File(path).exists()) {
			// task to delete files without blocking UI:
			FileDeleteTask task = new FileDeleteTask(

				// set callback to send broadcast back or handle error
				new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onFileDeleted(boolean success) {
						// cache is read when the task completes, so the update goes to whichever
						// map is current at that time, and to none once the service is destroyed.
						if (success) {
							// unset fileStatus if file was deleted
							if (cache != null) {
								cache.setItemFlag(uri, false);
								cache.setItemStatus(uri, CacheItem.Status.READY);
							}

							// send broadcast and complete
							broadcastDeleted(uri, path);
						} else {
							broadcastErrorMessage(uri,
								getString(R.string.unable_to_delete_file, path));
						}
					}
				});

			task.execute(path);
		} else {
			// just fix fileStatus and success
			cache.setItemFlag(uri, false);
			// A file already missing on disk is treated as deleted, with no broadcast.
			cache.setItemStatus(uri, CacheItem.Status.READY);
		}

		return true;
	}

	final void broadcastDeleted(String uri, String path) {
		// send deleted status broadcast
		// --------------------------------------------------------------

		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
}
