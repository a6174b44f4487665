package com.jaltevik.freecopyright.music;

final class Audioplayer_1583982050_5f32f16eda$18 implements Runnable {

	final Audioplayer_1583982050_5f32f16eda this$0;
	final AudioItem val$item;

	Audioplayer_1583982050_5f32f16eda$18(Audioplayer_1583982050_5f32f16eda audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.releaseTrackInfoLoader();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoFile = val$item.file;
		this$0.updateTrackInfo();
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}
