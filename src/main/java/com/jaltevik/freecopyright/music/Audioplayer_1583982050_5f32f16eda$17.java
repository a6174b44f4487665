/*
 * Handles a track-info result for one item by closing dialog 3 and cancelling the request. It
 * fills the player's info fields and opens dialog 2; a null result leaves artist, album and genre
 * empty.
 */
package com.jaltevik.freecopyright.music;

final class Audioplayer_1583982050_5f32f16eda$17 implements TrackInfoCallback {

	final Audioplayer_1583982050_5f32f16eda outer;
	final AudioItem item;

	Audioplayer_1583982050_5f32f16eda$17(Audioplayer_1583982050_5f32f16eda audioplayer, AudioItem audioItem) {
		outer = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		// Title and file always come from the item, not from the result.
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoFile = item.file;
		outer.updateTrackInfo();
		outer.trackInfoAvailable = true;
		// The loader is released only after the fields are filled, and before dialog 2 opens.
		outer.releaseTrackInfoLoader();
		outer.showDialog(2);
	}

}
