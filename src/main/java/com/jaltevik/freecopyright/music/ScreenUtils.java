package com.jaltevik.freecopyright.music;

import android.content.Context;
import android.content.res.Configuration;

/** Screen facts for laying out the track grid. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Large and extra large screens. */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** In pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
