package com.SymeVo.healty.uswa99dev;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
