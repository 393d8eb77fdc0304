package com.SymeVo.healty.uswa99dev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background load of a track's details, cancelled when the screen no longer waits for it.
 */
public abstract class MetadataLoader<P> extends AsyncTask<P, Void, Object> {

    /**
     * Reads artist, album and year from a retriever whose data source is set; releases it.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }
}
