/*
 * Loads a saved cache index in the background: onHandleIntent reads the named private file through
 * read, hands the resulting map to AudioCacheService.registerCache, and reports the outcome as a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The merge flag of the
 * request is echoed back untouched, so the receiver decides what to do with the loaded map. read
 * is also called directly by AudioCacheUpdater.
 */
package com.jaltevik.freecopyright.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file EXTRA_FILENAME from the app's private files and registers its map under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_MERGE_AND_DELETE = "com.jaltevik.freecopyright.music.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.jaltevik.freecopyright.music.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map gets the service's default size bound and no delete listener.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            // Only the first line is parsed, since AudioCacheSaver writes the whole index as one
            // JSON object; an empty file yields an empty map.
            String line = reader.readLine();
            if (line != null) {
                cache.putJson(new JSONObject(line));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
