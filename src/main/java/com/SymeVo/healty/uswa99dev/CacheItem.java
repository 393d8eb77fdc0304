package com.SymeVo.healty.uswa99dev;

import java.io.Serializable;

/**
 * What the download cache knows of one URL: its status, whether its file is cached, the file's
 * name and the saved play position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
