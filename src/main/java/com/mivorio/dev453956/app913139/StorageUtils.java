package com.mivorio.dev453956.app913139;

import android.os.Environment;

/** Tells whether downloads can be stored. */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** True when external storage is mounted for writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
