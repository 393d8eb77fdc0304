/*
 * Writes the cache index registered under a file name with AudioCacheService to the app-private
 * file of that name. Each request runs in onHandleIntent on the IntentService worker thread. It
 * ends with a local broadcast of SAVED or ERROR that carries the file name.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.putCache) to the app's
 * file of that name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.SymeVo.healty.uswa99dev.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // With no map registered under the name, nothing is written and the result is ERROR.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                write(this, fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.SymeVo.healty.uswa99dev.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * MODE_PRIVATE replaces an existing file of that name. The object written is a HashMap copy of
     * the items, which AudioCacheLoader.read reads back.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeObject(map.toSerializable());
        } finally {
            out.close();
        }
    }
}
