package com.jaltevik.freecopyright.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Robolectric's part as the app's host, which Android plays on a device: it runs the services that
 * the app starts or binds (Robolectric only records them), plays media, and gives the media
 * framework the tags of each downloaded WAV file's INFO chunk.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    AudioService audioService;

    Host() {
        // A new process: the app's static state starts empty.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "registry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audioplayer_1583982051_2ad224a397_PlaylistManager.setLastPlaylist(null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Runs the main looper and every service started, and what they start in turn, until all is done. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            start(intent);
        }
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric records a bind among the starts too: it has no action.
            if (intent.getAction() != null) {
                cacheService.onStartCommand(intent, 0, 1);
            }
        } else if (name.equals(AudioService.class.getName())) {
            if (audioService == null) {
                audioService = Robolectric.buildService(AudioService.class).create().get();
            }
            audioService.onStartCommand(intent, 0, 1);
        } else {
            try {
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                        .create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (path != null && new File(path).exists()) {
            addTags(path);
        }
    }

    /** Gives the media framework the artist, album and genre of a WAV file's LIST INFO chunk. */
    static void addTags(String path) {
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            if (!text(wav, 0, 4).equals("RIFF") || !text(wav, 8, 4).equals("WAVE")) {
                throw new IOException("not a WAV file: " + path);
            }
            for (int chunk = 12; chunk + 12 <= wav.limit(); chunk += 8 + ((wav.getInt(chunk + 4) + 1) & ~1)) {
                if (text(wav, chunk, 4).equals("LIST") && text(wav, chunk + 8, 4).equals("INFO")) {
                    int end = chunk + 8 + wav.getInt(chunk + 4);
                    for (int tag = chunk + 12; tag + 8 <= end; tag += 8 + ((wav.getInt(tag + 4) + 1) & ~1)) {
                        String value = text(wav, tag + 8, wav.getInt(tag + 4)).split("\0")[0];
                        int key = "IART".equals(text(wav, tag, 4)) ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                                : "IPRD".equals(text(wav, tag, 4)) ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                                : "IGNR".equals(text(wav, tag, 4)) ? MediaMetadataRetriever.METADATA_KEY_GENRE : -1;
                        if (key >= 0) {
                            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), key, value);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                    new IllegalArgumentException(e));
        }
    }

    private static String text(ByteBuffer buffer, int offset, int length) {
        return new String(buffer.array(), offset, length, StandardCharsets.ISO_8859_1);
    }
}
