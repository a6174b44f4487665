/*
 * Declares the cache operations a bound client calls on AudioCacheService: lookups by key, item
 * updates, downloads and file deletion. AudioItemLoader relies on hasFile, getCachedFilePath and
 * downloadFile, and the player screen calls setCurrentFile as soon as the service connects.
 */
package com.jaltevik.freecopyright.music;

import android.app.PendingIntent;

/** What AudioCacheService offers the clients that bind it. */
public interface AudioCacheApi {
    boolean hasFile(String key);
    boolean isCached(String key);
    CacheItem getCacheItem(String key);
    String getFileName(String filePath);
    String getCachedFilePath(String key);
    String getCacheDirectory();
    void setCurrentFile(String newCurrentName);
    void setItemFlag(String uri, boolean status);
    void setItemInt(String uri, int flags);
    void setItemIntWithStatus(String uri, int flags, CacheItem.Status status);
    void setItemStatus(String uri, CacheItem.Status status);
    void mergeAndDelete(String filename);
    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);
    boolean downloadFile(String uri);
    void cancelDownload(String uri);
    boolean deleteCachedFile(String uri);
}
