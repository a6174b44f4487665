/*
 * Keeps the per-URI cache index as an access-ordered LinkedHashMap, so each get moves an item to
 * the most recent end and iteration starts at the least recently used one. Setters create missing
 * items through itemFor, which triggers evict; evict removes entries under the lock but deletes
 * their files outside it and reports through deleteCallback. setItemStatus notifies statusCallback
 * only on a real change. toJson and putJson convert the index to and from the form the saver and
 * loader use.
 */
package com.jaltevik.freecopyright.music;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem for each URI, in the order of last use. Past its size bound the
 * least recently used item is dropped and its file deleted, with the result told to
 * deleteCallback. Status changes are told to statusCallback. Files live in the app's cache
 * directory, which Android gives as java.io.tmpdir.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public AudioCacheStatusListener statusCallback;
    public CacheDeleteListener deleteCallback;

    private final int maxSize;
    /**
     * The true flag selects access order; hasFile, getCacheItem, getItemStatus and
     * getCachedFilePath call get and so count as uses, while isCached uses containsKey and leaves
     * the order unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.hasFile;
    }

    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback is a new unstored item, so changes made to it never reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getItemStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : null;
    }

    public synchronized String getCachedFilePath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    public String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** The path in the cache directory for the URI's file, keeping the URI's file extension. */
    public String createTempPath(String uri) {
        // For example, a URI ending in /music/song.mp3 gives the name song.mp3 and the extension
        // .mp3, so the file is the hex of the URI's hashCode plus .mp3; a last segment without a
        // dot gives no extension, and a URI with no slash is taken whole.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(getCacheDirectory(),
                Integer.toHexString(uri.hashCode()) + ((dot >= 0) ? name.substring(dot) : "")).getPath();
    }

    public synchronized void setItemFlag(String uri, boolean hasFile) {
        itemFor(uri).hasFile = hasFile;
    }

    public synchronized void setItemInt(String uri, int flags) {
        itemFor(uri).flags = flags;
    }

    public synchronized void setItemPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    /**
     * Flags and status are set under separate locks, so another thread may see the new flags
     * before the new status.
     */
    public void setItemIntWithStatus(String uri, int flags, CacheItem.Status status) {
        setItemInt(uri, flags);
        setItemStatus(uri, status);
    }

    public void setItemStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemFor(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener is read once into a local and called after the lock is released, so a
        // concurrent change of statusCallback cannot slip in between the null check and the call.
        AudioCacheStatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** Takes every item of the other map, replacing this map's item for the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, then each entry is put under this map's
        // lock, so the two locks are never held together; the CacheItem objects themselves are
        // shared, not copied.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            synchronized (this) {
                items.put(entry.getKey(), entry.getValue());
            }
            // Eviction runs after each put, so when the other map alone exceeds the bound its
            // earliest merged entries are dropped again.
            evict();
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry becomes an object with status, file, flags and path, the form putJson
            // reads back.
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("file", item.hasFile).put("flags", item.flags).put("path", item.path));
        }
        return json;
    }

    synchronized void putJson(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.hasFile = entry.getBoolean("file");
            item.flags = entry.getInt("flags");
            item.path = entry.getString("path");
            items.put(uri, item);
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    /** Drops the least recently used items past the size bound, deleting their files. */
    private void evict() {
        while (true) {
            final String uri;
            final CacheItem item;
            synchronized (this) {
                if (items.size() <= maxSize) {
                    return;
                }
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                uri = eldest.getKey();
                item = eldest.getValue();
                items.remove(uri);
            }
            // Only items whose file flag is set and whose file is still on disk get a delete;
            // others leave the index without any callback.
            if (item.hasFile && new File(item.path).exists()) {
                new FileDeleteTask(success -> {
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteResult(uri, item.path, success);
                    }
                }).execute(item.path);
            }
        }
    }
}
