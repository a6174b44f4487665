/*
 * Load callback bound to one audio item. It passes the loaded track, with that item, to the
 * player.
 */
package com.jaltevik.freecopyright.music;

final class Audioplayer_1583982050_5f32f16eda$16 implements TrackLoader.LoadCallback {

	final Audioplayer_1583982050_5f32f16eda outer;
	final AudioItem item;

	Audioplayer_1583982050_5f32f16eda$16(Audioplayer_1583982050_5f32f16eda audioplayer, AudioItem audioItem) {
		outer = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadedTrack result) {
		outer.onTrackLoaded(item, result);
	}

	@Override
	public final void onStatus(String value, int status) {
		// Only status codes -3 and -1 keep their message as the player's last error; every other
		// code is ignored.
		if (status == -3 || status == -1)
			outer.lastErrorMessage = value;
	}
}
