package com.jaltevik.freecopyright.music;

final class Audioplayer_1583982050_5f32f16eda$17 implements TrackInfoCallback {

	final Audioplayer_1583982050_5f32f16eda this$0;
	final AudioItem val$item;

	Audioplayer_1583982050_5f32f16eda$17(Audioplayer_1583982050_5f32f16eda audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	/**
	 * Missing info still opens the dialog. Empty strings replace artist, album and genre so
	 * nothing from an earlier track remains. The fields and updateTrackInfo run before
	 * showDialog(2) so the dialog shows the new values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.infoTitle = val$item.title;
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoFile = val$item.file;
		this$0.updateTrackInfo();
		this$0.trackInfoAvailable = true;
		this$0.releaseTrackInfoLoader();
		this$0.showDialog(2);
	}

}
