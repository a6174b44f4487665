package com.jaltevik.freecopyright.music;

/** Receives the info read for a track, as the older player screen names it. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
