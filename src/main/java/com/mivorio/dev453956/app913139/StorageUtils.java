package com.mivorio.dev453956.app913139;

import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Tells whether downloads can be stored, and copies streams. */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** True when external storage is mounted for writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Copies the rest of in to out; neither is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // The 8 KiB buffer bounds memory whatever the stream's size.
        byte[] buffer = new byte[8192];
        // Only -1 ends the loop, so a read of 0 bytes just tries again.
        for (int read; (read = in.read(buffer)) != -1; ) {
            // Only the bytes read are written, since the last read usually fills part of the
            // buffer.
            out.write(buffer, 0, read);
        }
    }
}
