package com.mivorio.dev453956.app913139;

/** What the episode list reads from the audio cache. */
public interface AudioCacheApi {

    /** Saved seek position in ms, or -1 when none is stored. */
    int getProgress(String key);

    /**
     * The key is the episode's URL.
     */
    CacheItem.CacheStatus getStatus(String key);

    /**
     * The listener gets the key and the status it has after the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
