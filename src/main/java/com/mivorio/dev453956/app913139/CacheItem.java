package com.mivorio.dev453956.app913139;

/** One episode's entry in the audio cache: its status, stored file, keep flag and saved seek position. */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The downloaded file is kept. */
    public volatile boolean cached;
    /** Absolute path of the stored file, or "" when there is none. */
    public volatile String fileName = "";
    public volatile CacheStatus status = CacheStatus.NONE;
    /** Saved seek position in ms; -1 when none is stored. */
    public volatile int progress = -1;

    public static CacheItem empty() {
        return EMPTY;
    }
}
