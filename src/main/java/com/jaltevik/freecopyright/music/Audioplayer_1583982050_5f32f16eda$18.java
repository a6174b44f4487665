/*
 * Fallback for one item when no track info arrives. It opens dialog 2 with only the item's title
 * and file, and clears artist, album, genre and comment.
 */
package com.jaltevik.freecopyright.music;

final class Audioplayer_1583982050_5f32f16eda$18 implements Runnable {

	final Audioplayer_1583982050_5f32f16eda outer;
	final AudioItem item;

	Audioplayer_1583982050_5f32f16eda$18(Audioplayer_1583982050_5f32f16eda audioplayer, AudioItem audioItem) {
		outer = audioplayer;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		// Here the loader is released before the fields are set.
		outer.releaseTrackInfoLoader();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoFile = item.file;
		outer.updateTrackInfo();
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
