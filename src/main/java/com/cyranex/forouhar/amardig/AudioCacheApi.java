package com.cyranex.forouhar.amardig;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi
{
    /**
     * Hears every status set on an entry of a cache map.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
