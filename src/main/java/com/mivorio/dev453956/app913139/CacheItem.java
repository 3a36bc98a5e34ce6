package com.mivorio.dev453956.app913139;

import android.content.Context;

/** One episode's entry in the audio cache: its status, stored file, keep flag and saved seek position. */
public class CacheItem {

    /**
     * Whether a status counts as playing or downloading is decided by its users.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED;

        /** The status as the screens show it; "" for none. */
        public String getDescription(Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case STOPPED:
                    return context.getString(R.string.status_stopped);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                // NONE and READY have no text of their own.
                default:
                    return "";
            }
        }
    }

    /**
     * Every caller of empty() gets this one instance, so writing its fields changes what all of
     * them see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The downloaded file is kept. */
    public volatile boolean cached;
    /** Absolute path of the stored file, or "" when there is none. */
    public volatile String fileName = "";
    /**
     * Volatile, like the other fields, so a status set on a download thread is seen by the screens
     * without locking.
     */
    public volatile CacheStatus status = CacheStatus.NONE;
    /** Saved seek position in ms; -1 when none is stored. */
    public volatile int progress = -1;

    public static CacheItem empty() {
        return EMPTY;
    }
}
