package com.jaltevik.freecopyright.music;

/** A loaded track, as the older player screen names it. */
class LoadedTrack extends LoadResult {

    LoadedTrack(String uri, String path) {
        super(uri, path);
    }
}
