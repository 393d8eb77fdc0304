package com.SymeVo.healty.uswa99dev;

/**
 * How remote audio is played: streamed while it loads, or downloaded first.
 */
public enum PlaybackType {
    STREAM,
    DOWNLOAD
}
