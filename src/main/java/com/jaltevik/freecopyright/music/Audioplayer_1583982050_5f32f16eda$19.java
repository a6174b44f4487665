/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained. It leaves the
 * player's info fields unchanged.
 */
package com.jaltevik.freecopyright.music;

import android.widget.Toast;

final class Audioplayer_1583982050_5f32f16eda$19 implements Runnable {

	final Audioplayer_1583982050_5f32f16eda outer;

	Audioplayer_1583982050_5f32f16eda$19(Audioplayer_1583982050_5f32f16eda audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
