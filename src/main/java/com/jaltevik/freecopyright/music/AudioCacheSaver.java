/*
 * Writes the registered cache index to disk as a foreground service: onCreate first enters the
 * foreground with a download notification, then onHandleIntent looks up the map by file name in
 * AudioCacheService and serializes it through write. The result is broadcast as SAVED or ERROR
 * with the file name. write and startForeground are shared with AudioCacheUpdater.
 */
package com.jaltevik.freecopyright.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that file in the app's private files,
 * then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.jaltevik.freecopyright.music.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.jaltevik.freecopyright.music.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Services started with startForegroundService must go to the foreground. */
    static void startForeground(Service service) {
        // Uses the notification id R.id.audio_cache_notification on the audio_cache channel;
        // AudioCacheUpdater calls this too, so both services post under the same id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content, and toJson().toString() yields a single line,
        // which is what AudioCacheLoader.read expects.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // ERROR is the default, sent both when findCache returns null and when writing fails.
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
