/*
 * Records in a download-cache index file that one key's file has been downloaded to a given path,
 * then reports the outcome. It asks AudioCacheService for the map of that file and, when that
 * gives null, reads the file, or starts from a new map if the file does not exist. It then sets
 * the path, the cached flag and the DOWNLOADED status and writes the map back under the same file
 * name. A local broadcast ending in SAVED or ERROR returns all of the request's extras.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, for a
 * download that ends after the service switched to another cache. The broadcast carries the
 * request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.SymeVo.healty.uswa99dev.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent on success and on failure alike. A FileNotFoundException from the read is handled
        // above, so a missing index file still ends in SAVED.
        Intent done = new Intent("com.SymeVo.healty.uswa99dev.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
