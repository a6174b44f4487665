/*
 * Starts the app under Robolectric with the fresh static state and running services that Host
 * provides, then reports what a new user would see. The screen is picked with a system property
 * and must be the player activity or a subclass, because it is cast to one. After setup and after
 * each tap, Host.run drains the services the app started. A long press waits until a toast appears
 * or the dialog stops showing its placeholder message. The title, status, grid rows, any showing
 * dialog and any toast are then printed, and the dialog and screen are drawn to PNG files.
 */
package com.jaltevik.freecopyright.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a new user, with Robolectric as its host: opens the player screen
 * (-Dscreen names another), taps the track titled -Dtap and holds the one titled -Dhold, prints
 * what the screen shows and writes target/screenshot.png (and target/dialog.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Created before the activity so the static state is reset and the cache service is bound
        // before setup.
        Host host = new Host();
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("screen", "Audioplayer_1583982051_2ad224a397")).asSubclass(Activity.class);
        Audioplayer_1583982051_2ad224a397 activity =
                (Audioplayer_1583982051_2ad224a397) Robolectric.buildActivity(screen).setup().get();
        host.run();
        // Takes the first RecyclerView found depth-first in the window.
        RecyclerView grid = find(activity.getWindow().getDecorView(), RecyclerView.class);
        String tap = System.getProperty("tap");
        if (tap != null) {
            track(grid, tap).performClick();
            host.run();
        }
        String hold = System.getProperty("hold");
        if (hold != null) {
            track(grid, hold).performLongClick();
            String gettingInfo = activity.getString(R.string.getting_track_info);
            // Waits up to five seconds; the result is not checked, so whatever shows at timeout
            // still gets printed.
            host.waitFor(() -> ShadowToast.getLatestToast() != null
                    || !gettingInfo.contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        }
        System.out.println("== " + activity.getTitle());
        System.out.println("status: " + activity.statusView.getText());
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child must be a TextView, or the cast throws.
            System.out.println("track " + (i + 1) + ": " + ((TextView) grid.getChildAt(i)).getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing keeps a dialog that was already dismissed out of the report.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:\n" + shadowOf((AlertDialog) dialog).getMessage());
            screenshot(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        screenshot(activity.getWindow().getDecorView(), "target/screenshot.png");
    }

    /**
     * Only children laid out at the moment are searched, so a track scrolled out of view counts as
     * absent.
     */
    private static View track(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(((TextView) grid.getChildAt(i)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new IllegalArgumentException("no track titled " + title);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition lets leaf views skip the loop and return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void screenshot(View view, String path) throws IOException {
        // Uses the laid-out size; NATIVE graphics mode on the class is what makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
