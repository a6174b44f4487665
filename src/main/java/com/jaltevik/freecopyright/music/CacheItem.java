package com.jaltevik.freecopyright.music;

/**
 * What the audio cache knows of one URI: its download status, whether its file is in the cache,
 * the client's int flags and the path of its file.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean hasFile;
    public int flags;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
