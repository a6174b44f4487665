/*
 * Robolectric tests of the two player screens driven through their track grid. Tapping a tile
 * downloads a track from LocalMusicServer and plays it; holding a tile shows the track's info in a
 * dialog, or a toast when that fails. A screen uses the playlist savePlaylist stored, or the
 * bundled catalogue when no such file exists. Each step is followed by host.run() before the
 * screen is checked. The last test drives ColumnGridLayoutManager on its own to check span counts
 * at set widths.
 */
package com.jaltevik.freecopyright.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private static final String LICENSE = "https://creativecommons.org/licenses/by/4.0/";

    private Host host;
    private LocalMusicServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new LocalMusicServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Both screen classes satisfy this bound, so the older screen is a subclass of the current
     * one.
     */
    private <T extends Audioplayer_1583982051_2ad224a397> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    /** A playlist of served tracks, as an earlier run of the app saved it. */
    private void savePlaylist() throws Exception {
        Playlist playlist = new Playlist("served", "Served");
        // Types -1 and 0 are stored as given. The third URL serves bytes that are not audio.
        playlist.tracks.add(new AudioItem(server.url("morning.wav"), "Morning", "A rising tone.", -1));
        playlist.tracks.add(new AudioItem(server.url("river.wav"), "River", "A steady tone.", 0));
        playlist.tracks.add(new AudioItem(server.url("broken.wav"), "Broken", "No audio.", 0));
        // Saved under the screen's own PLAYLIST_FILE, so opening the screen reads it instead of
        // the catalogue.
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1583982051_2ad224a397.PLAYLIST_FILE);
    }

    private static RecyclerView grid(Audioplayer_1583982051_2ad224a397 screen) {
        // The grid is found as the second child of the status view's parent, so the tests depend
        // on that layout order.
        return (RecyclerView) ((ViewGroup) screen.statusView.getParent()).getChildAt(1);
    }

    private static List<String> titles(Audioplayer_1583982051_2ad224a397 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(screen).getChildCount(); i++) {
            titles.add(((TextView) grid(screen).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void tap(Audioplayer_1583982051_2ad224a397 screen, int position) {
        grid(screen).getChildAt(position).performClick();
        host.run();
    }

    /** Closes what is shown, holds a track and returns the info dialog's text, or the toast's. */
    private String hold(Audioplayer_1583982051_2ad224a397 screen, int position) throws Exception {
        // The toast is reset so that a toast from an earlier hold is not mistaken for this one.
        ShadowToast.reset();
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        grid(screen).getChildAt(position).performLongClick();
        String gettingInfo = screen.getString(R.string.getting_track_info);
        // Info arrives later, so this waits until a toast appears or the dialog leaves its
        // getting-info text. The wait's result is not asserted; a timeout shows up as a wrong text
        // in the comparison.
        host.waitFor(() -> ShadowToast.getLatestToast() != null || !gettingInfo.contentEquals(dialogText()));
        return (ShadowToast.getLatestToast() != null) ? "toast: " + ShadowToast.getTextOfLatestToast() : dialogText();
    }

    private static String dialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void newUserSeesTheBundledCatalogueInAGridAndItIsSaved() {
        Audioplayer_1583982051_2ad224a397 screen = open(Audioplayer_1583982051_2ad224a397.class);
        // With no saved file, the bundled catalogue is shown and then written out, which the
        // checks below confirm.
        assertEquals("[Morning, River, Night]", titles(screen).toString());
        assertTrue(grid(screen).getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1583982051_2ad224a397_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath(Audioplayer_1583982051_2ad224a397.PLAYLIST_FILE).exists());
    }

    @Test
    public void tappedTrackOfTheSavedPlaylistIsDownloadedAndPlayedWithItsLicence() throws Exception {
        savePlaylist();
        Audioplayer_1583982051_2ad224a397 screen = open(Audioplayer_1583982051_2ad224a397.class);
        // The saved playlist replaces the catalogue, so Broken appears in place of Night.
        assertEquals("[Morning, River, Broken]", titles(screen).toString());
        tap(screen, 0);
        String path = host.cacheService.getCachedFilePath(server.url("morning.wav"));
        assertTrue(host.cacheService.hasFile(server.url("morning.wav")));
        assertTrue(host.audioService.player.isPlaying());
        // The player's data source is the cached file's path, not the served URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(host.audioService.player).getDataSource());
        assertEquals("Playing Morning\n" + LICENSE, screen.statusView.getText().toString());
    }

    @Test
    public void heldTrackShowsItsInfoOrTheFallbackOrAToast() throws Exception {
        savePlaylist();
        Audioplayer_1583982051_2ad224a397 screen = open(Audioplayer_1583982051_2ad224a397.class);
        tap(screen, 0);
        // Broken is tapped so its unusable file is fetched before it is held below.
        tap(screen, 2);
        assertEquals("Morning\nAuthor: Stub Ensemble\nLicence: " + LICENSE + "\nSource: "
                + server.url("morning.wav") + "\n\nA rising tone.", hold(screen, 0));
        // River was not tapped above, and its expected info keeps the labels with empty values.
        assertEquals("River\nAuthor: \nLicence: \nSource: \n\nA steady tone.", hold(screen, 1));
        // The held file that is not audio yields the toast instead of a dialog.
        assertEquals("toast: Unable to get track info", hold(screen, 2));
    }

    @Test
    public void olderScreenPlaysAndShowsTheTagsThroughItsOwnCallbacks() throws Exception {
        savePlaylist();
        Audioplayer_1583982050_5f32f16eda screen = open(Audioplayer_1583982050_5f32f16eda.class);
        tap(screen, 0);
        assertTrue(host.audioService.player.isPlaying());
        assertEquals("Playing Morning\n" + LICENSE, screen.statusView.getText().toString());
        tap(screen, 2);
        // The older screen shows the tags read from the file itself: artist, album and genre,
        // followed by the URL.
        assertEquals("Morning\nArtist: Stub Ensemble\nAlbum: Test Tones\nGenre: Ambient\n\n"
                + server.url("morning.wav"), hold(screen, 0));
        assertEquals("River\nArtist: \nAlbum: \nGenre: \n\n" + server.url("river.wav"), hold(screen, 1));
        assertEquals("toast: Unable to get track info", hold(screen, 2));
    }

    @Test
    public void gridSpanFollowsTheRecyclerWidthOnLargeScreensOnly() {
        // Under the default qualifiers the screen is not large, so the span stays 2 even at 2000
        // pixels.
        assertEquals(2, spanCount(2000));
        RuntimeEnvironment.setQualifiers("w1000dp-h800dp-xlarge-mdpi");
        // On an xlarge screen the span follows the width: 2000 pixels gives 4, and 1000 gives 2.
        assertEquals(4, spanCount(2000));
        assertEquals(2, spanCount(1000));
    }

    /** The span count once a recycler that had no width yet is laid out that wide. */
    private static int spanCount(int width) {
        // Starts at a span of 2, the value expected whenever the width leaves it unchanged.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        recycler.setLayoutManager(manager);
        manager.onAttachedToWindow(recycler);
        recycler.layout(0, 0, width, 100);
        // The global layout is dispatched after the recycler is laid out at the given width, and
        // the span is read after it.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        return manager.getSpanCount();
    }
}
