/*
 * Keeps one in-memory audio cache map for the selected cache file and coordinates separate loader,
 * saver, downloader and updater services that read and write it, exchanging results with them
 * through local broadcasts. Callers act through the public methods or through start intents, and
 * outcomes are republished as this service's own STATUS_CHANGE, DOWNLOADED, ERROR and similar
 * broadcasts. Each download call raises the service to the foreground and counts as one active
 * hold; when the count returns to zero the map is saved if it changed and the foreground
 * notification is removed. The four result receivers are registered in onCreate and unregistered
 * in onDestroy, and they match each result against the file names being loaded, saved or selected
 * before acting. A static registry keyed by cache file name holds maps across file switches and is
 * filled before the saver is started.
 */
package com.mivorio.dev453956.app913139;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each ACTION constant is a start-command action dispatched in onStartCommand, each BROADCAST
 * constant is an outgoing local broadcast sent with CATEGORY_DEFAULT, and the EXTRA constants name
 * the intent fields that carry keys, paths, file names, statuses and autoplay data between this
 * service, its callers and the worker services.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    public static final String ACTION_START = "com.mivorio.dev453956.app913139.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev453956.app913139.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev453956.app913139.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev453956.app913139.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev453956.app913139.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev453956.app913139.AudioCache.action.DELETE";
    /**
     * Carries the new status as the enum constant's name under EXTRA_STATUS and the item key under
     * EXTRA_FILE, so listeners must turn the name back into a CacheStatus with valueOf.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev453956.app913139.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev453956.app913139.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev453956.app913139.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app913139.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app913139.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev453956.app913139.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app913139.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev453956.app913139.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev453956.app913139.AudioCache.broadcast.SAVED";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev453956.app913139.extra.OVERWRITE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app913139.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev453956.app913139.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.mivorio.dev453956.app913139.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev453956.app913139.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev453956.app913139.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app913139.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.mivorio.dev453956.app913139.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev453956.app913139.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev453956.app913139.extra.AUTOPLAY_INTENT";

    /**
     * Channel id for the download progress notification; the channel itself is created in onCreate
     * on Android O and later, and the builder below is bound to it.
     */
    private static final String DOWNLOADING_NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * Preferences file holding a boolean flag for each cache file that a merge load could not find
     * or has already merged; mergeAndDelete reads these flags before asking the loader again.
     */
    private static final String CACHE_NOT_FOUND_PREFERENCES = "AudioCacheService";
    /**
     * Prepended to the cache file name to form the flag key, so a file named a.cache is tracked
     * under notfound_a.cache.
     */
    private static final String CACHE_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Static so maps survive across service instances; it stays null until the first registerMap
     * call, and findCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Cache file the active cacheMap belongs to, empty until the first select; downloads carry it
     * so the downloader receiver can tell results for this file from results for a file selected
     * earlier.
     */
    private String currentFilename = "";
    /**
     * A cache file to load once the running save reports any outcome; both load() and the saver
     * receiver clear it after starting that load.
     */
    private String pendingFilename = "";
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by switchTo and mergeAndCheckDeleteNeeded and set to null in onDestroy, which is
     * why every public accessor checks it for null first.
     */
    AudioCacheMap cacheMap;
    /**
     * Outside listener that receives every status change after the STATUS_CHANGE broadcast, when
     * it is set.
     */
    private AudioCacheApi.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty; a second save request for the same
     * name is dropped, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the cache file an ordinary load is reading, or empty; load() skips a repeat request
     * for it, and loader results for other names are ignored unless they are merge loads.
     */
    private String loadingFilename;
    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds. The cache counts as changed
     * only while lastChangeTime is strictly later than lastSaveTime. A finished save stamps
     * lastSaveTime with the time it started, so changes made while it was writing still count.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver just before the saver starts, then copied into lastSaveTime when that
     * save succeeds.
     */
    private long saveStartTime;
    private long lastChangeTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of foreground holds: each download call past its duplicate check adds one, and each
     * finished, cancelled or failed tracked download, or each request that started nothing,
     * removes one. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeCount;
    /**
     * Keys with a download in flight, created on first use and reset to null whenever it becomes
     * empty, so isDownloading must treat null as an empty set.
     */
    private Set<String> downloadingSet;
    /**
     * Attached to every map this service creates or adopts, turning each deletion outcome into a
     * DELETED broadcast with key and path, or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                notifyDeleted(key, path);
            } else {
                notifyError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached as the status listener of whichever map is current; stamping lastChangeTime on
     * every status change is what makes hasChanged true, so the next saveIfChanged writes the map.
     */
    private AudioCacheApi.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key,
                        status);
            }
        }
    };

    /**
     * Handles results from the loader. Ordinary loads come from load() and replace the current
     * map; merge loads come from mergeAndDelete, carry MERGE_AND_DELETE, and fold another cache
     * file into the current map without changing currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app913139.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Nothing is broadcast when the registry holds no map for the merged file,
                        // because mergeAndCheckDeleteNeeded then returns false.
                        if (mergeAndCheckDeleteNeeded(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge set, if the registry now holds a different map for this file,
                        // the entries gathered in the interim map are absorbed into it and it
                        // becomes current; if it is the same map, only the listeners are
                        // reattached.
                        switchTo(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Stamping the change time makes the freshly merged map count as changed,
                        // so the next saveIfChanged writes it back.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        // Clearing the name lets a later load() request read this file again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    // Only a cancellation of the load in flight is reported; a cancelled merge
                    // load has no matching name and is ignored.
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app913139.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file named in a merge load is flagged in preferences, so later
                    // mergeAndDelete calls skip it; no broadcast is sent for this case.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    notifyGenericError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app913139.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; errors from the ordinary load in
                // flight become a generic ERROR broadcast and free the name for a retry.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Static so it takes any context; null or empty names are ignored, and apply writes the flag
     * asynchronously, so a read in the same process sees it at once while the disk write finishes
     * later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_NOT_FOUND_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(CACHE_NOT_FOUND_PREFIX + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Handles results from the saver, accepting only the file named in savingFilename; every
     * accepted outcome clears that name and then starts any pending load, so a failed save does
     * not hold up the next load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app913139.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // On success the save start time becomes the save time rather than now, so
                    // with a save started at 1000 and a change at 1500, hasChanged stays true
                    // after the save completes at 2000.
                    lastSaveTime = saveStartTime;
                    notifySaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app913139.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    notifyCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app913139.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    notifyGenericError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. Each one names the cache file it was started for; a result
     * updates the current map when that file is current or the map already holds the key, and
     * other results are ignored, except DOWNLOADED, which is also passed to the updater for a file
     * that is no longer current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev453956.app913139.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                        (isCurrentFile || cacheMap.contains(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Tracking the key here as well as in download() means the later DOWNLOADED,
                    // CANCELLED or ERROR result finds it and releases the foreground hold.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addDownloading(key);
                    notifyDownloading(key, path);
                }
                return;
            }
            if ("com.mivorio.dev453956.app913139.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the entry kept; delete() reverses this after it removes the file.
                        cacheMap.setKeep(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // A download for another cache file autoplays once the updater has saved it.
                        if (autoplay && isCurrentFile) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone
                                }
                            }
                        }
                        // A download for the current file always gives back a hold, even when the
                        // key is no longer tracked; a download tracked for another file gives it
                        // back here only when the current map also holds the key.
                        boolean wasDownloading = isCurrentFile || isDownloading(key);
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        if (wasDownloading) {
                            --activeCount;
                            // Clamping keeps extra outcome events from driving the count negative;
                            // when the last hold ends the map is saved if it changed and the
                            // ongoing notification is removed.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the file is not current but the current map also holds the key, both
                    // the update above and this hand-off run, so the entry is written into both
                    // caches.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, key, path, intent);
                    }
                }
                return;
            }
            // Shows progress for the running download: the notification text is the last path
            // segment, with a path such as /music/song.mp3 shown as song.mp3; backslash is tried
            // only when the path has no forward slash.
            if ("com.mivorio.dev453956.app913139.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                        (isCurrentFile || cacheMap.contains(key))) {
                    long bytes = intent.getLongExtra("com.mivorio.dev453956.app913139.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev453956.app913139.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String shortName = "";
                    if (path != null) {
                        shortName = path;
                        int slash = shortName.lastIndexOf('/');
                        if (slash < 0) {
                            slash = shortName.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            shortName = shortName.substring(slash + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // Uses the same id passed to startForeground in download(), so the foreground
                    // notification is updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.mivorio.dev453956.app913139.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                        (isCurrentFile || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    // The status is always set for a matching key, but the hold is given back only
                    // for the current file or a tracked key, matching the holds taken by
                    // download().
                    if (isCurrentFile || isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev453956.app913139.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                        (isCurrentFile || cacheMap.contains(key))) {
                    // A message from the downloader is passed on with the key; without one, the
                    // generic error carries an empty key and no message.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        notifyError(key, message);
                    } else {
                        notifyGenericError();
                    }
                    if (isCurrentFile || isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater started for downloads that finished after their cache file
     * stopped being current; these are not filtered by currentFilename, since the key may not be
     * in the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app913139.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone
                            }
                        }
                    }
                    // A download started for a file that is no longer current keeps its key
                    // tracked past the downloader's DOWNLOADED event, because that handler clears
                    // keys only for the current file or map, so its hold is released here.
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Untracked keys still get a DOWNLOADED broadcast, so listeners hear about
                        // every saved update.
                        notifyDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.mivorio.dev453956.app913139.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled or failed updates send no broadcast; they only release the hold of
                    // a still-tracked key.
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev453956.app913139.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService() {
        // The status listener is attached later in onCreate, so status changes made before then
        // produce no broadcast.
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * With a live instance it saves directly; otherwise it starts the service with SAVE_CACHE and
     * ONLY_IF_CHANGED and no file name, which onStartCommand resolves to the current file. A null
     * context does nothing.
     */
    static void saveCache(Context context, AudioCacheService audioCache) {
        if (context != null) {
            if (audioCache != null) {
                audioCache.saveIfChanged();
            } else {
                Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }

    /**
     * The last registration for a name wins, a null map removes the entry, and empty or null names
     * are ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Always saves under currentFilename, so before any file is selected the empty name makes
     * startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * A request for the file already being saved is dropped, while a save for a different file
     * replaces savingFilename, after which only that newer save's results are accepted.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    // Hands a file downloaded for another cache file to the updater service.
    private void startUpdater(String cacheFilename, String key, String path, Intent source) {
        // All three values must be non-empty. The downloader broadcast's extras, including any
        // autoplay flag and pending intent, are copied first, then the cache file name, key and
        // path are set explicitly so they take precedence.
        if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.mivorio.dev453956.app913139.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.mivorio.dev453956.app913139.extra.KEY", key);
            intent.putExtra("com.mivorio.dev453956.app913139.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * An unregistered file gets a new empty map registered under its name and a load is started; a
     * registered map is adopted with this service's listeners, absorbing the old map only when
     * merge is set. currentFilename changes in both cases.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap otherCacheMap = findCacheMap(filename);
        if (otherCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerMap(filename, cacheMap);
            load(filename);
        } else {
            otherCacheMap.deleteListener = deleteListener;
            otherCacheMap.statusListener = statusListener;
            if (merge && cacheMap != null && otherCacheMap != cacheMap) {
                otherCacheMap.absorb(cacheMap);
            }
            cacheMap = otherCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * For example, a save started at 1000 sets lastSaveTime to 1000, so a change at 1000 leaves
     * this false while a change at 1001 makes it true.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Used for merge loads. When the registry holds a map for the other file, it absorbs the
     * current map, becomes current and is registered under the current file name; the other file
     * is then deleted in the background, flagged as not found and dropped from the registry.
     * Returns true only in that case, and currentFilename stays unchanged.
     */
    private boolean mergeAndCheckDeleteNeeded(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap otherCacheMap = findCacheMap(filename);
            if (otherCacheMap != null) {
                otherCacheMap.deleteListener = deleteListener;
                otherCacheMap.statusListener = statusListener;
                if (otherCacheMap != cacheMap && cacheMap != null) {
                    otherCacheMap.absorb(cacheMap);
                }
                cacheMap = otherCacheMap;
                registerMap(currentFilename, cacheMap);
                // the merged cache file is no longer needed
                File cacheFile = getFileStreamPath(filename);
                String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(cachePath);
                }
                // The flag is written whether or not the file existed or the delete succeeds, so
                // mergeAndDelete will not request this file again.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused; callers set the content text before each build, and the progress set
     * by the PROGRESS handler stays on the builder for later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOADING_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns null for null or empty names, and before any map has been registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service; returning true from onUnbind asks the
        // system to call onRebind when clients bind again.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before startForeground posts a notification on Android O and
        // later; low importance and disabled lights and vibration keep progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(DOWNLOADING_NOTIFICATION_CHANNEL, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // AudioCacheMap.EMPTY is replaced with a new map before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = this.statusListener;

        // The broadcast manager is set above before any receiver is registered here, and each
        // receiver is registered once, guarded by its field being null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app913139.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app913139.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app913139.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app913139.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight names start empty, so the first save or load request for any file
                // is not taken for a duplicate.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app913139.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app913139.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app913139.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app913139.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared by calling equals on it, so every start intent must carry an
        // action.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // starting only brings the service up
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the current file; if none is selected
            // either, save and load do nothing for an empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last save.
            if (!onlyIfChanged || hasChanged()) {
                save(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            load(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // setting items through intents is not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Download requests through intents use the four-argument download, so overwrite and
            // autoplay can be set, and the pending intent may be absent.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // Not sticky: if the system kills the service, it is not restarted until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no result can reach a service being torn down; the final save's
        // result is therefore never received by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here keeps startSaver from dropping the final save below because
            // an earlier save of the same file was still marked as running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // Detaching the listeners keeps a map that is still in the static registry from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Reselecting the current file does nothing. With no file selected yet, the switch merges, so
     * items gathered before the first selection join the chosen file. Otherwise the current map is
     * registered and saved under its own name before switching without a merge.
     */
    public void select(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }
                registerMap(currentFilename, cacheMap);
                save(currentFilename);
            }
            switchTo(filename, false);
        }
    }

    @Override
    public int getProgress(String key) {
        if (cacheMap != null) {
            // Returns -1 when no map exists, letting callers tell that from a real progress value.
            return cacheMap.progressOf(key);
        } else {
            return -1;
        }
    }

    public boolean contains(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /** The absolute path of a stored file name; a name without a folder lies in the cache folder. */
    public String getFilePath(String fileName) {
        // A name such as song.mp3 is joined to the map's folder, an absolute path is returned
        // unchanged, and without a map the name comes back as given.
        if (new File(fileName).isAbsolute() || cacheMap == null) {
            return fileName;
        }
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public CacheItem.CacheStatus getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setKeep(String key, boolean status) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, status);
        }
    }

    /**
     * Tracked keys are those with a download started and no outcome seen yet; null keys are never
     * tracked.
     */
    boolean isDownloading(String key) {
        return downloadingSet != null && key != null && downloadingSet.contains(key);
    }

    /**
     * All notify methods send through the local broadcast manager with CATEGORY_DEFAULT, so
     * receivers must include that category in their filters to receive them.
     */
    private void notifySaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Differs from notifyError by an empty key and no message, which tells listeners the error is
     * not tied to one item.
     */
    void notifyGenericError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void load(String filename) {
        // A second request for the file already loading is ignored until the loader receiver
        // clears loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // A load started directly for the pending file satisfies it, so the saver receiver
            // will not load it again.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    private void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Requests a merge load of another cache file into the current map, unless that file is
     * flagged as not found or is the current file. It does not touch loadingFilename, so it can
     * run beside an ordinary load, and its result arrives through the loader receiver.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(CACHE_NOT_FOUND_PREFERENCES, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(CACHE_NOT_FOUND_PREFIX + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.mivorio.dev453956.app913139.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public boolean download(String key, boolean autoplay) {
        return download(key, false, autoplay, null);
    }

    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already tracked key returns true without taking a second foreground hold.
        if (isDownloading(key)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The hold is taken before any check, so each path that starts no download must call
        // releaseForeground to give it back.
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached entry whose file still exists is reported as already cached and set to
            // READY; if the file has gone, a fresh download is started instead.
            if (!overwrite && cacheMap.isCached(key)) {
                String cachedPath = cacheMap.getPath(key);
                File theFile = new File(cachedPath);
                if (theFile.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    notifyAlreadyInCache(key, cachedPath);
                    releaseForeground();
                    return true;
                }
            }
            if (NetworkChecker.isNetworkAvailable()) {
                cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                File theFolder = new File(cacheMap.getDirectory());
                // The cache folder is created before the path is built, so the downloader can
                // write into it.
                theFolder.mkdirs();
                String path = cacheMap.buildPath(key);
                cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                intent.putExtra("com.mivorio.dev453956.app913139.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra("com.mivorio.dev453956.app913139.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev453956.app913139.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // HTML answers are listed as unacceptable, so an error page is not stored as
                // audio.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev453956.app913139.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);

                // Tracking the key makes repeated download calls for it return early until an
                // outcome arrives.
                addDownloading(key);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    /** Ends the foreground that download() took for a request that started no download. */
    private void releaseForeground() {
        // Gives back the single hold taken by download() and, as the last one, saves if changed
        // and removes the notification.
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * An ArraySet keeps the usually small set of keys compact; it is created on first use and
     * dropped again when emptied elsewhere.
     */
    private void addDownloading(String key) {
        if (downloadingSet == null) {
            downloadingSet = new android.support.v4.util.ArraySet<>();
        }
        downloadingSet.add(key);
    }

    private void notifyAlreadyInCache(String key, String cachedPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, cachedPath);
        broadcastManager.sendBroadcast(intent);
    }

    public boolean delete(final String key) {
        // Returns false when there is no map, no key, no network or no cached entry, without
        // changing anything.
        if (cacheMap == null || key == null || key.length() <= 0 || !NetworkChecker.isNetworkAvailable() ||
                !cacheMap.isCached(key)) {
            return false;
        }
        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            File theFile = new File(path);
            // An existing file is removed by a background task, and the entry is reset and
            // announced only in its callback; a missing file resets the entry at once with no
            // broadcast.
            if (theFile.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cacheMap.setKeep(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            notifyDeleted(key, path);
                        } else {
                            notifyError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
                return true;
            } else {
                cacheMap.setKeep(key, false);
                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
        }
        // An entry with an empty path also returns true, though nothing was changed.
        return true;
    }

    public void cancel(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            // Only queued or downloading items are cancelled; the downloader's CANCELLED broadcast
            // then sets the status and releases the hold.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev453956.app913139.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.mivorio.dev453956.app913139.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev453956.app913139.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

}
