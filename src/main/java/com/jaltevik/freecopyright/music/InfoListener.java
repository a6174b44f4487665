package com.jaltevik.freecopyright.music;

/** Receives the info read for a track. */
public interface InfoListener {
    void onInfo(TrackInfo info);
}
