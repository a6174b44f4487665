/*
 * Runs HTTP downloads queued as intents on IntentService's single worker thread, writing each
 * response body to the requested file and reporting each stage by local broadcast. Cancellation
 * works through shared state. onStartCommand runs on the main thread before a request is queued,
 * and it records a cancel time per URI in a static map. download checks that map before connecting
 * and again before each buffer is written. Any outcome other than DOWNLOADED deletes the target
 * file before the final broadcast goes out.
 */
package com.jaltevik.freecopyright.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time. Every broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras back. A
 * CANCEL takes effect at once, in onStartCommand, on the downloads of its URI requested before it.
 */
public class FileDownloader extends IntentService {

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.jaltevik.freecopyright.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PREFIX = "com.jaltevik.freecopyright.music.extra.";
    private static final String ACTION_CANCEL = "com.jaltevik.freecopyright.music.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.jaltevik.freecopyright.music.FileDownloader.broadcast.";

    /** Cancel time by URI. */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here, not in onHandleIntent, so it takes effect while an earlier
        // download of the same URI is still running on the worker thread. A missing timestamp
        // extra is recorded as 0.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand still queues the cancel intent for the worker, so it is skipped
        // here once it reaches the worker; it was already recorded.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The result starts as CANCELLED because download returns false only when it sees a
        // cancel.
        String result = "CANCELLED";
        String message = null;
        try {
            if (download(intent, file)) {
                result = "DOWNLOADED";
            }
        } catch (IOException e) {
            result = "ERROR";
            message = e.toString();
        }
        // This removes a partial or unwanted file after CANCELLED or ERROR. If the error came
        // before the file was opened, there may be no file, and delete then just returns false.
        if (!"DOWNLOADED".equals(result)) {
            file.delete();
        }
        // message stays null except on ERROR, so the extra is always put but carries text only on
        // failure.
        send(broadcastIntent(intent, result).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    /** Returns false when cancelled. */
    private boolean download(Intent intent, File file) throws IOException {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long requested = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        // Checked before connecting, so a download cancelled while it waited in the queue never
        // opens a connection.
        if (isCancelled(uri, requested)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Matching is by prefix, so an entry text/html also rejects "text/html;
            // charset=utf-8". The rejection happens before the file is created.
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    if (type.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type + " for " + uri);
                    }
                }
            }
            send(broadcastIntent(intent, "DOWNLOADING"));
            // The value is -1 when the server sends no length, and that -1 is passed on unchanged
            // as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // shown starts at 0, so the first chunk always sends PROGRESS, and after that at most
            // one is sent every 250 ms. Example: chunks written 0, 100 and 300 ms after the first
            // send PROGRESS at 0 and at 300.
            long shown = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked once per chunk. Returning here leaves the partial file for
                    // onHandleIntent to delete.
                    if (isCancelled(uri, requested)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - shown >= 250) {
                        shown = System.currentTimeMillis();
                        send(broadcastIntent(intent, "PROGRESS").putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            // Runs on success, cancel and error alike, including the early returns inside the
            // stream loop.
            connection.disconnect();
        }
    }

    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancels.get(uri);
        // Only a cancel stamped at or after the request's own time counts, so a download requested
        // after a cancel of the same URI still runs. Example: a cancel at 100 stops requests
        // stamped 100 or earlier but not one stamped 101.
        return (cancelled != null) && (cancelled >= requested);
    }

    private static Intent broadcastIntent(Intent request, String result) {
        // putExtras copies every request extra into the broadcast, so a receiver can tell which
        // URI and path it concerns. Because the broadcast carries CATEGORY_DEFAULT, a receiver's
        // filter must list that category to match.
        return new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
