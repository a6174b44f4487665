/*
 * Robolectric tests of AudioCacheService, its downloader and AudioCacheMap against
 * LocalMusicServer, checked mostly through local broadcasts. setUp gives each test a Host whose
 * cache service has a.json as its current file. It records every matching broadcast as the last
 * segment of its action plus any status extra, so expectations compare ordered strings. Each step
 * is followed by host.run() before results are checked. host.waitFor is used where a result, such
 * as a file deletion, arrives later.
 */
package com.jaltevik.freecopyright.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.jaltevik.freecopyright.music.AudioCache.action.";

    private Host host;
    private AudioCacheService cache;
    private LocalMusicServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.cacheService;
        server = new LocalMusicServer();
        // The filter combines FileDownloader's PROGRESS with AudioCache broadcasts.
        // CATEGORY_DEFAULT is added because FileDownloader's broadcasts carry that category and
        // would not match without it.
        IntentFilter filter = new IntentFilter("com.jaltevik.freecopyright.music.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED", "LOADED",
                "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction("com.jaltevik.freecopyright.music.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // Example: an action ending in .STATUS_CHANGE with status QUEUED is recorded as
                // "STATUS_CHANGE QUEUED"; an action with no status extra keeps just its last
                // segment.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        // The list is cleared after the initial run so each test sees only the broadcasts its own
        // steps cause.
        cache.setCurrentFile("a.json");
        host.run();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void command(String action, String extra, String value) {
        // Every command is delivered with startId 1 and is followed by host.run().
        cache.onStartCommand(new Intent(ACTION + action).putExtra(extra, value), 0, 1);
        host.run();
    }

    @Test
    public void downloadLandsInTheCacheAndAutoplaysThenIsAlreadyThere() throws Exception {
        String uri = server.url("morning.wav");
        PendingIntent autoplay = PendingIntent.getService(host.app, 0,
                AudioService.createPlayIntent(host.app, "autoplay.wav"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra("com.jaltevik.freecopyright.music.extra.AUTOPLAY", true)
                .putExtra("com.jaltevik.freecopyright.music.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        host.run();
        // remove drops one PROGRESS entry and fails the test if there was none. The exact list
        // below then also rules out a second one, whose count would depend on timing.
        assertTrue(broadcasts.remove("PROGRESS"));
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, "
                + "STATUS_CHANGE DOWNLOADED, DOWNLOADED, SAVED]", broadcasts.toString());
        assertTrue(cache.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/music/morning.wav")),
                Files.readAllBytes(Paths.get(cache.getCachedFilePath(uri))));
        assertTrue(cache.getCachedFilePath(uri).startsWith(cache.getCacheDirectory()));
        // The autoplay PendingIntent handed in with the download must have started playback once
        // the file was saved.
        assertTrue(host.audioService.player.isPlaying());

        broadcasts.clear();
        // A second request for an already cached URI still returns true, but it yields READY and
        // ALREADY_IN_CACHE instead of a new download.
        assertTrue(cache.downloadFile(uri));
        host.run();
        assertEquals("[STATUS_CHANGE READY, ALREADY_IN_CACHE]", broadcasts.toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorAndLeavesNoFile() {
        // page.html is served as text/html, and the test expects the download to end in ERROR with
        // no file left at the target path.
        String uri = server.url("page.html");
        assertTrue(cache.downloadFile(uri));
        // The path is read before the download runs, so the existence check below targets the file
        // the downloader was given.
        String path = cache.getCachedFilePath(uri);
        host.run();
        assertTrue(broadcasts.contains("ERROR"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
        assertFalse(cache.hasFile(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelStopsTheQueuedDownload() {
        String uri = server.url("river.wav");
        cache.downloadFile(uri);
        // The started downloader intent is captured rather than run, so the cancel can be
        // delivered first.
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.cancelDownload(uri);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // cancels is a static map shared by every FileDownloader instance, so recording the cancel
        // on a fresh instance stops the download that host starts afterwards. This holds only if
        // the cancel's timestamp is not earlier than the download's.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(cancel, 0, 1);
        host.start(download);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getCachedFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = server.url("night.wav");
        cache.downloadFile(uri);
        host.run();
        String path = cache.getCachedFilePath(uri);
        command("DELETE", AudioCacheService.EXTRA_FROM_URI, uri);
        // The deletion finishes after the command returns, so the test polls for DELETED.
        assertTrue(host.waitFor(() -> broadcasts.contains("DELETED")));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(uri));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = server.url("night.wav");
        cache.downloadFile(uri);
        host.run();
        cache.deleteCachedFile(uri);
        // The service is destroyed before the deletion can report, yet DELETED must still arrive.
        cache.onDestroy();
        assertTrue(host.waitFor(() -> broadcasts.contains("DELETED")));
    }

    @Test
    public void firstCurrentFileTakesOverTheItemsAlreadyHeld() {
        // A service built without host and with no current file yet, holding one item before
        // setCurrentFile is called.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setItemInt("track", 7);
        fresh.setCurrentFile("c.json");
        host.run();
        assertEquals(7, fresh.getCacheItem("track").flags);
    }

    @Test
    public void savedIndexComesBackWhenItsFileIsCurrentAgain() {
        cache.setItemInt("track", 7);
        // An empty EXTRA_FILENAME is sent, and the test then expects SAVED.
        command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "");
        assertTrue(broadcasts.contains("SAVED"));
        cache.setCurrentFile("b.json");
        host.run();
        assertFalse(cache.isCached("track"));
        AudioCacheService.registerCache("a.json", null);
        cache.setCurrentFile("a.json");
        host.run();
        assertEquals(7, cache.getCacheItem("track").flags);
    }

    @Test
    public void mergeAndDeleteMovesItemsIntoTheCurrentFile() throws Exception {
        cache.setItemInt("track", 7);
        cache.setCurrentFile("b.json");
        host.run();
        cache.mergeAndDelete("a.json");
        host.run();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(7, cache.getCacheItem("track").flags);
        // The old file is removed later, so the test polls for its absence.
        assertTrue(host.waitFor(() -> !host.app.getFileStreamPath("a.json").exists()));
    }

    @Test
    public void downloadsForALeftCacheFileAreRecordedThroughTheUpdaterOrReleased() {
        String uri = server.url("river.wav");
        cache.downloadFile(uri);
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.downloadFile(server.url("page.html"));
        Intent failing = shadowOf(host.app).getNextStartedService();
        // The switch to b.json comes after both downloads were queued for a.json and before either
        // runs.
        cache.setCurrentFile("b.json");
        host.start(download);
        host.start(failing);
        host.run();
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertFalse(cache.isCached(uri));
        assertTrue(AudioCacheService.findCache("a.json").hasFile(uri));
        // The failed page.html download must not keep the service in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void sizeBoundEvictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        File file = File.createTempFile("evicted", ".wav");
        List<String> deleted = new ArrayList<>();
        // A map bounded at 2 items whose delete callback records each URI together with the
        // deletion result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        map.setItemPath("old", file.getPath());
        map.setItemFlag("old", true);
        map.setItemFlag("kept", false);
        // Touching old makes kept the least recently used. With a bound of 2, adding new evicts
        // kept, which has no path, and adding newer then evicts old, whose file gets deleted with
        // result true.
        map.hasFile("old");
        map.setItemFlag("new", false);
        assertFalse(map.isCached("kept"));
        map.setItemFlag("newer", false);
        assertTrue(host.waitFor(() -> deleted.size() == 1));
        assertEquals("[old true]", deleted.toString());
        assertFalse(file.exists());
    }
}
