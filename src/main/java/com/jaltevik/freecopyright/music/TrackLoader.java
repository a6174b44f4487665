package com.jaltevik.freecopyright.music;

/**
 * Hands what AudioItemLoader reports to the older player screen's load callback: the licence as a
 * status message, the loaded file as a LoadedTrack.
 */
final class TrackLoader implements AudioItemLoader.LoadCallback {

    interface LoadCallback {
        void onLoaded(LoadedTrack result);

        void onStatus(String value, int status);
    }

    private final LoadCallback callback;

    TrackLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLicense(String licenseUrl, int licenseType) {
        callback.onStatus(licenseUrl, licenseType);
    }

    @Override
    public void onLoaded(LoadResult result) {
        callback.onLoaded(new LoadedTrack(result.uri, result.path));
    }
}
