package com.jaltevik.freecopyright.music;

import android.widget.Toast;

final class Audioplayer_1583982050_5f32f16eda$19 implements Runnable {

	final Audioplayer_1583982050_5f32f16eda this$0;

	Audioplayer_1583982050_5f32f16eda$19(Audioplayer_1583982050_5f32f16eda audioplayer) {
		this$0 = audioplayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
