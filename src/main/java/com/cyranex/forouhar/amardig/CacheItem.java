package com.cyranex.forouhar.amardig;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap, kept under the track's URI.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The state of a track's download and playback.
     */
    public enum State
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is kept in the cache (the map's cached flag).
     */
    public boolean persistent;
    /**
     * Name of the downloaded file inside the cache map's directory; empty when none.
     */
    public String fileName = "";
    public State state = State.NONE;
    public int progress;
    /**
     * Saved playback position in milliseconds.
     */
    public int position;

    /**
     * One shared empty item, for lookups that find no entry.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
