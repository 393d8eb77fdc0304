/*
 * Loads a cache index from an app-private file and registers it under its file name with
 * AudioCacheService.putCache. Each request is handled in onHandleIntent on the IntentService
 * worker thread. It always ends with a local broadcast that names the outcome and carries the file
 * name back, along with the merge flag from the request.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache index file FILENAME and registers it under that name
 * (AudioCacheService.putCache); MERGE_AND_DELETE is handed back to the receiver.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE = "com.SymeVo.healty.uswa99dev.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name extra uses AudioCacheSaver's key, so the loader and saver use the same
        // extra.
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // The map is registered only after a full read; if the read fails, nothing is put.
            AudioCacheService.putCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR.
        Intent done = new Intent("com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        // Missing from the request, the merge flag goes back as false.
        done.putExtra(EXTRA_MERGE, intent.getBooleanExtra(EXTRA_MERGE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Reads one serialized object and rebuilds the map; anything other than a map of String keys
     * to CacheItem values throws ClassCastException, which onHandleIntent reports as ERROR.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return AudioCacheMap.fromSerializable(in.readObject());
        } finally {
            in.close();
        }
    }
}
