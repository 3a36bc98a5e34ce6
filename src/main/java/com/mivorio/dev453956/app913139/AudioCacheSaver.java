package com.mivorio.dev453956.app913139;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, in the foreground, and reports
 * SAVED or ERROR to AudioCacheService by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev453956.app913139.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a cache-writing service in the foreground, on the cache's notification channel. */
    static void startInForeground(Service service) {
        // The "audio_cache" channel has to exist for this notification to show on Android 8 and
        // later.
        Notification notification = new Notification.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service goes into the foreground before the write and leaves it after the broadcast,
        // once for each intent handled.
        startInForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // When no map is registered under the filename, ERROR is reported and the file is not
        // touched.
        String outcome = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, filename);
                outcome = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent result = new Intent(BROADCAST_PREFIX + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
