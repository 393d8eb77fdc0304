/*
 * Reads artist, album and year from an asset's descriptor in the background. The result, null on
 * failure, goes to the callback on the UI thread.
 */
package com.SymeVo.healty.uswa99dev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags; a file that cannot be read reports null.
 */
public class LocalMetadataTask extends MetadataLoader<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public LocalMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A descriptor that the retriever rejects gives null instead of failing the task.
            return null;
        } finally {
            try {
                // The descriptor is closed whether or not reading succeeded; readTags releases the
                // retriever.
                fd.close();
            } catch (java.io.IOException ignore) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfoLoaded((TrackInfo) result);
    }
}
