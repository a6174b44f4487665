/*
 * Resolves a track to a local file: load first reports the licence, then answers at once when the
 * index has the file and it exists on disk, and otherwise waits for the cache service's download
 * broadcast for the track's URL before calling onLoaded.
 */
package com.jaltevik.freecopyright.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/** Gets a track's file through the audio cache, downloading it when it is not cached. */
public class AudioItemLoader {

    public interface LoadCallback {
        /** The licence of the track, with its licence type from the catalogue's track types. */
        void onLicense(String licenseUrl, int licenseType);

        void onLoaded(LoadResult result);
    }

    private final Context context;
    private final AudioCacheApi cache;

    public AudioItemLoader(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    public void load(final AudioItem item, final LoadCallback callback) {
        callback.onLicense(context.getString(R.string.license_url), item.type);
        String path = cache.getCachedFilePath(item.file);
        // Both checks are needed; an index entry whose file was removed from disk leads to a fresh
        // download.
        if (cache.hasFile(item.file) && new File(path).exists()) {
            callback.onLoaded(new LoadResult(item.file, path));
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before downloadFile is called, so a broadcast sent during
        // that call is not missed.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast covers every download, so only the one for this track's URL is
                // handled; the receiver then removes itself, giving one onLoaded per load.
                if (item.file.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onLoaded(new LoadResult(item.file,
                            intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
                }
            }
        }, filter);
        cache.downloadFile(item.file);
    }
}
