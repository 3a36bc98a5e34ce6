package com.mivorio.dev453956.app913139;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks the episode
 * downloaded in that file's map, saves the file, and reports SAVED (with the autoplay extras) or
 * ERROR to AudioCacheService by local broadcast.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev453956.app913139.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_KEY = "com.mivorio.dev453956.app913139.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startInForeground(this);
        String filename = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent result = new Intent(BROADCAST_PREFIX + "SAVED");
        try {
            // The registered map is used first, so the change also shows in memory. Otherwise the
            // file is read, and a missing file starts a new map.
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev453956.app913139.extra.PATH"));
            map.setKeep(key, true);
            // The status is set last, so any listener fires after the path and keep flag are in
            // place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeTo(this, filename);
            // SAVED carries every extra of the request, including the filename, key and path.
            // ERROR carries only the key.
            result.putExtras(intent);
        } catch (IOException e) {
            // This covers both a failed read of an existing file and a failed write.
            result.setAction(BROADCAST_PREFIX + "ERROR");
            result.putExtra(EXTRA_KEY, key);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
