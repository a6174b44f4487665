/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.jaltevik.freecopyright.music;

import android.widget.Toast;

final class Audioplayer_1583982051_2ad224a397$19 implements Runnable  {

    Audioplayer_1583982051_2ad224a397$19(Audioplayer_1583982051_2ad224a397 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,  R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
    
    final Audioplayer_1583982051_2ad224a397 outer;
}
