package com.jaltevik.freecopyright.music;

/** Told when the status of a cached URI changes. */
public interface AudioCacheStatusListener {
    void onStatusChanged(String filename, CacheItem.Status status);
}
