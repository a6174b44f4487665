package com.jaltevik.freecopyright.music;

/**
 * The older generation of the player screen. It is the same screen: its own callbacks take the
 * load status message, and show the artist, album and genre tags as the track info.
 */
public class Audioplayer_1583982050_5f32f16eda extends Audioplayer_1583982051_2ad224a397 {

    String lastErrorMessage = "";
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    boolean trackInfoAvailable;

    @Override
    AudioItemLoader.LoadCallback loadCallback(AudioItem item) {
        return new TrackLoader(new Audioplayer_1583982050_5f32f16eda$16(this, item));
    }

    @Override
    InfoListener infoCallback(AudioItem item) {
        TrackInfoCallback callback = new Audioplayer_1583982050_5f32f16eda$17(this, item);
        return callback::onTrackInfo;
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new Audioplayer_1583982050_5f32f16eda$18(this, item);
    }

    @Override
    Runnable infoFailedCallback() {
        return new Audioplayer_1583982050_5f32f16eda$19(this);
    }

    @Override
    String statusText() {
        return lastErrorMessage;
    }

    void onTrackLoaded(AudioItem item, LoadedTrack track) {
        access$3300(this, item, track);
    }

    void updateTrackInfo() {
        setInfoText(getString(R.string.track_tags, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoFile));
    }

    void cancelTrackInfoRequest() {
        access$5300(this);
    }

    void releaseTrackInfoLoader() {
        access$5500(this);
    }
}
