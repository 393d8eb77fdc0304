/*
 * Runs MediaMetadataRetriever on a URL off the main thread and hands the tags, or null, to the
 * callback.
 */
package com.SymeVo.healty.uswa99dev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags over HTTP; a file that cannot be read reports null.
 */
public class RemoteMetadataTask extends MetadataLoader<String> {
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The headers overload of setDataSource treats the string as a network source; the
            // empty map sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A failed read reaches the callback as null.
        callback.onTrackInfoLoaded((TrackInfo) result);
    }
}
