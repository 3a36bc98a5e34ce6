/*
 * Runs on the IntentService worker thread, one intent at a time. The filename extra names both the
 * private file that is read and the key the map is registered under. The result broadcast carries
 * that filename back so the receiver can tell which load finished.
 */
package com.mivorio.dev453956.app913139;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers the map under the file's name, and reports the
 * outcome to AudioCacheService by local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The broadcast action is this prefix plus LOADED, FILE_NOT_FOUND or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev453956.app913139.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String outcome;
        try {
            // The map is registered only when readFrom returns, so a failed read registers
            // nothing.
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(this, filename));
            outcome = "LOADED";
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent(BROADCAST_PREFIX + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge flag is echoed back unchanged, and is false when the request had none. The
        // loader never acts on it itself.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
