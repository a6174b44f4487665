/*
 * Drives the playlist manager service through Robolectric and checks the local broadcasts and
 * static state it leaves behind. Before each test, a receiver is registered for the manager's five
 * broadcast actions and appends every delivered intent to a list, and the static last playlist is
 * cleared. Each handle call builds the service, runs one intent on the test thread, then idles the
 * main looper so queued broadcasts reach that list. The tests cover an expand, save and load round
 * trip, the load failure statuses, expanding without a current playlist, a cancel ahead of a
 * queued load, and two older manager classes reading the same file.
 */
package com.jaltevik.freecopyright.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name, so both follow the manager's own prefix.
     */
    private static final String PREFIX = Audioplayer_1583982051_2ad224a397_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are spelled out here rather than taken from the manager, so a renamed extra fails
     * these tests.
     */
    private static final String EXTRA = "com.jaltevik.freecopyright.music.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order; JUnit makes a new test instance per method, so each test starts
     * with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent that carries the default category only matches a filter listing it, while
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The last playlist is static and outlives a single test, so a test that needs one must
        // set it itself.
        Audioplayer_1583982051_2ad224a397_PlaylistManager.setLastPlaylist(null);
    }

    private <T extends IntentService> void handle(Class<T> manager, Intent intent) {
        // handleIntent runs onHandleIntent synchronously here, not on the service's worker thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so without this idle the
        // broadcasts list would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handle(Intent intent) {
        handle(Audioplayer_1583982051_2ad224a397_PlaylistManager.class, intent);
    }

    private Intent action(String name) {
        // Passing the context and class makes the intent explicit, targeting the manager directly.
        return new Intent(PREFIX + "action." + name, null, app, Audioplayer_1583982051_2ad224a397_PlaylistManager.class);
    }

    private Intent expand(String filename) {
        // Expands from the four catalogue arrays and asks for a save to filename afterwards.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.catalogue_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.catalogue_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalogue_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String last(String extra) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // Gives the last broadcast's action suffix and one extra, e.g. "…broadcast.PLAYLIST_SAVED"
        // with FILENAME "list.json" gives "PLAYLIST_SAVED list.json", and an absent extra gives "…
        // null".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + extra);
    }

    /** Expands the catalogue under a header with every field, saved to the file. */
    private void saveCatalogue(String filename) {
        // Every header field is set so the round trip compares each of them against non-null
        // values.
        Playlist header = new Playlist("catalogue", "Bundled");
        header.description = "All tracks";
        header.artwork = "cover.png";
        header.author = "Stub Ensemble";
        header.category = "Ambient";
        Audioplayer_1583982051_2ad224a397_PlaylistManager.setLastPlaylist(header);
        handle(expand(filename));
    }

    @Test
    public void expandThenSaveThenLoadGivesTheSamePlaylist() {
        saveCatalogue("list.json");
        // The expand broadcast comes first and the save broadcast last, so one intent produced
        // both in order.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED list.json", last("FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1583982051_2ad224a397_PlaylistManager.readStatus(app));
        Playlist saved = Audioplayer_1583982051_2ad224a397_PlaylistManager.getLastPlaylist();

        // Cleared so the playlist checked next can only have come from the file.
        Audioplayer_1583982051_2ad224a397_PlaylistManager.setLastPlaylist(null);
        handle(Audioplayer_1583982051_2ad224a397_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals("PLAYLIST_LOADED catalogue", last("PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583982051_2ad224a397_PlaylistManager.readStatus(app));
        assertSamePlaylist(saved, Audioplayer_1583982051_2ad224a397_PlaylistManager.getLastPlaylist());
        // Pins catalogue values so the comparison can't pass on empty or default tracks.
        assertEquals("Night", saved.tracks.get(2).title);
        assertEquals(-3, saved.tracks.get(1).type);
    }

    static void assertSamePlaylist(Playlist expected, Playlist actual) {
        // Header fields are joined into one string so a single assert covers them.
        assertEquals(expected.id + expected.name + expected.description + expected.artwork + expected.author
                + expected.category, actual.id + actual.name + actual.description + actual.artwork + actual.author
                + actual.category);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem a = expected.tracks.get(i);
            AudioItem b = actual.tracks.get(i);
            assertEquals(a.file + a.title + a.description + a.type, b.file + b.title + b.description + b.type);
        }
    }

    @Test
    public void loadReportsStaleMissingCorruptAndUnnamedFiles() throws Exception {
        saveCatalogue("old.json");
        // Two days is 2 × 86,400,000 ms before now, enough for the load to report STALE.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // Built by hand rather than with createLoadIntent, so the raw action and FILENAME extra
        // are tested too.
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last("STATUS"));

        handle(Audioplayer_1583982051_2ad224a397_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last("STATUS"));

        try (FileOutputStream out = app.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            // Cut-off JSON, so parsing fails and the load reports ERROR_LOADING.
            out.write("{\"id\":".getBytes());
        }
        handle(Audioplayer_1583982051_2ad224a397_PlaylistManager.createLoadIntent(app, "corrupt.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last("STATUS"));
        // The other two managers must also recover from the corrupt file: one is no longer
        // loading, the other records ERROR_LOADING.
        handle(Audioplayer_1583982050_538fb82b9b_PlaylistManager.class,
                Audioplayer_1583982050_538fb82b9b_PlaylistManager.createLoadIntent(app, "corrupt.json"));
        assertFalse(Audioplayer_1583982050_538fb82b9b_PlaylistManager.isLoading(app));
        handle(Audioplayer_1583982050_5f32f16eda_PlaylistManager.class,
                Audioplayer_1583982050_5f32f16eda_PlaylistManager.createLoadIntent(app, "corrupt.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1583982050_5f32f16eda_PlaylistManager.getStatus(app));

        // A LOAD without a filename yields an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        handle(action("LOAD"));
        assertEquals("ERROR ERROR_LOADING", last("STATUS"));
    }

    @Test
    public void expandNeedsACurrentPlaylistAndSaveWritesTheExpandedOne() {
        handle(expand("list.json"));
        assertEquals("ERROR ERROR_EXPANDING", last("STATUS"));

        Audioplayer_1583982051_2ad224a397_PlaylistManager.setLastPlaylist(new Playlist("catalogue", "Bundled"));
        // With an empty filename, the expected status is EXPANDED rather than SAVED.
        handle(expand(""));
        assertEquals("PLAYLIST_EXPANDED catalogue", last("PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1583982051_2ad224a397_PlaylistManager.readStatus(app));
        assertEquals(3, Audioplayer_1583982051_2ad224a397_PlaylistManager.getLastPlaylist().tracks.size());
        // The expanded playlist must be the very object AudioService holds in its static field,
        // not a copy.
        assertSame(Audioplayer_1583982051_2ad224a397_PlaylistManager.getLastPlaylist(),
                ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertFalse(app.getFileStreamPath("list.json").exists());

        // SAVE writes the current expanded playlist to the given file.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals("PLAYLIST_SAVED copy.json", last("FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1583982051_2ad224a397_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void cancelStopsTheQueuedLoad() {
        saveCatalogue("list.json");
        Audioplayer_1583982051_2ad224a397_PlaylistManager.setLastPlaylist(null);
        Audioplayer_1583982051_2ad224a397_PlaylistManager manager = Robolectric.buildIntentService(
                Audioplayer_1583982051_2ad224a397_PlaylistManager.class).create().get();
        // The cancel reaches onStartCommand before the load is handled, as when a cancel arrives
        // while a load is still queued.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(Audioplayer_1583982051_2ad224a397_PlaylistManager.createLoadIntent(app, "list.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_LOADING", last("STATUS"));
        // A cancelled load leaves no playlist behind.
        assertNull(Audioplayer_1583982051_2ad224a397_PlaylistManager.getLastPlaylist());
    }

    @Test
    public void olderManagersLoadWhatTheFullestSaved() {
        // The newest manager writes a file with every header field, which the two older classes
        // must read back in full.
        saveCatalogue("list.json");
        Playlist saved = Audioplayer_1583982051_2ad224a397_PlaylistManager.getLastPlaylist();
        handle(Audioplayer_1583982050_538fb82b9b_PlaylistManager.class,
                Audioplayer_1583982050_538fb82b9b_PlaylistManager.createLoadIntent(app, "list.json"));
        assertSamePlaylist(saved, Audioplayer_1583982050_538fb82b9b_PlaylistManager.getCurrentPlaylist());
        handle(Audioplayer_1583982050_5f32f16eda_PlaylistManager.class,
                Audioplayer_1583982050_5f32f16eda_PlaylistManager.createLoadIntent(app, "list.json"));
        assertSamePlaylist(saved, Audioplayer_1583982050_5f32f16eda_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583982050_5f32f16eda_PlaylistManager.getStatus(app));
    }
}
