package com.SymeVo.healty.uswa99dev;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's index: a CacheItem per URL. Cached files lie in one folder of the shared
 * storage; the index itself is written by AudioCacheSaver and read by AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteFinished(String key, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The index as it is written to a file. */
    Serializable toSerializable() {
        return new HashMap<>(items);
    }

    static AudioCacheMap fromSerializable(Object stored) {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) stored).entrySet()) {
            map.items.put((String) entry.getKey(), (CacheItem) entry.getValue());
        }
        return map;
    }

    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.SymeVo.healty.uswa99dev/files/audio_cache").getPath();
    }

    /** A file in the cache folder named after the URL's last segment, made unique by the URL's hash. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Takes over the other map's items for URLs that this one does not know. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
