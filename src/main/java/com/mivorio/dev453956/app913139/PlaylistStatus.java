package com.mivorio.dev453956.app913139;

/** The outcome of the playlist manager's last request, stored by name. */
public enum PlaylistStatus {
    /**
     * Values are stored by name, so renaming a constant breaks reading saved values; reordering
     * does not.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
