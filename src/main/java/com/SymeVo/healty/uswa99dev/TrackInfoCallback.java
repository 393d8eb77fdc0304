package com.SymeVo.healty.uswa99dev;

/**
 * Receives the tags read from an audio file.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
