package com.jaltevik.freecopyright.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished for a cache file other than the current one:
 * the item EXTRA_KEY gets its file at EXTRA_PATH in the map of AUDIO_CACHE_FILENAME, which is
 * written back. Broadcasts SAVED or ERROR with the request's extras (key, path and autoplay).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.jaltevik.freecopyright.music.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.jaltevik.freecopyright.music.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setItemPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
