/*
 * Tests AudioCacheService under Robolectric against PodcastHost, covering downloads, failed
 * downloads, cancelling, deleting, autoplay, saving and reloading the cache, and merging a second
 * cache file. setUp starts the host and calls registerMap with null for both cache file names. It
 * then registers one local receiver that turns each cache and downloader broadcast into a short
 * string in events, and starts and binds the service. Each test drives the bound service and waits
 * through ServiceHost.await until the service's status or the recorded events show the outcome.
 * Event assertions rely on startAndBind clearing the list after its own startup broadcast.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Name of the cache file the service selects; theCacheSurvivesARestart looks for it with
     * getFileStreamPath, so it is a file in the app's private files directory.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Second cache file name, which aSecondCacheFileIsMergedAndRemoved writes and then expects
     * mergeAndDelete to remove.
     */
    private static final String PODCAST_CACHE_FILE = "Podcast35598_cache.dat";
    /**
     * First episode, the one whose downloaded bytes are compared with
     * PodcastHost.episodeBody("1").
     */
    private static final String EPISODE = PodcastHost.episodeUrl(1);

    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by the receiver in setUp; each entry is the action's last segment plus any status and
     * error extras, such as "STATUS_CHANGE QUEUED" or "ERROR HTTP 404 Not Found".
     */
    private final List<String> events = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
        // Both names get this call before the service is bound; theCacheSurvivesARestart repeats
        // it for CACHE_FILE before building its second service.
        AudioCacheService.registerMap(CACHE_FILE, null);
        AudioCacheService.registerMap(PODCAST_CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "ALREADY_IN_CACHE", "SAVED"}) {
            // The receiver later cuts each full action back to the text after its last dot, so
            // these read as bare names such as "DOWNLOADED".
            filter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast." + action);
        }
        // Downloader progress is recorded as "PROGRESS"; tests wait for it to know a transfer is
        // under way.
        filter.addAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For example "com.mivorio.dev453956.app913139.AudioCache.broadcast.DELETED"
                // becomes "DELETED".
                String event = action.substring(action.lastIndexOf('.') + 1);
                if (intent.hasExtra(AudioCacheService.EXTRA_STATUS)) {
                    event += " " + intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                }
                if (intent.hasExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)) {
                    event += " " + intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                }
                events.add(event);
            }
        }, filter);
        cache = startAndBind();
    }

    /** Starts and binds the cache the way the podcast screens do, and selects the shared cache file. */
    private AudioCacheService startAndBind() throws Exception {
        host.service(AudioCacheService.class, AudioCacheService.ACTION_START);
        // A one-element array lets the anonymous ServiceConnection pass the service out of its
        // callback, which runs after bindService returns.
        final AudioCacheService[] bound = new AudioCacheService[1];
        application.startService(new Intent(AudioCacheService.ACTION_START, null, application, AudioCacheService.class));
        application.bindService(new Intent(AudioCacheService.ACTION_START, null, application, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder must be a LocalBinder whose serviceReference yields the service; any
                // other binder type fails the cast.
                bound[0] = (AudioCacheService) ((LocalBinder<?>) service).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.await(() -> bound[0] != null);
        bound[0].select(CACHE_FILE);
        // Startup is only treated as finished once select has produced an ERROR broadcast;
        // clearing the list afterwards keeps that broadcast out of every test's assertions.
        host.await(() -> events.contains("ERROR"));
        events.clear();
        return bound[0];
    }

    private void downloadAndWait(String url) throws Exception {
        assertTrue(cache.download(url, false));
        // Waits for either end status, so the helper also returns for URLs that fail; the caller
        // checks which one it got.
        host.await(() -> cache.getStatus(url) == CacheItem.CacheStatus.DOWNLOADED || cache.getStatus(url) == CacheItem.CacheStatus.ERROR);
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheFolder() throws Exception {
        downloadAndWait(EPISODE);
        // Only the first PROGRESS is removed, so the exact list that follows holds only if there
        // was exactly one progress broadcast.
        assertTrue(events.remove("PROGRESS"));
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED]",
                events.toString());
        assertTrue(cache.isCached(EPISODE));
        File file = new File(cache.getPath(EPISODE));
        // The file must sit directly inside the cache map's directory.
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(PodcastHost.episodeBody("1"), Files.readAllBytes(file.toPath()));

        // A second request for a cached URL still returns true but answers ALREADY_IN_CACHE,
        // leaves the item READY, and must leave the service out of the foreground.
        assertTrue(cache.download(EPISODE, false));
        host.await(() -> events.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(EPISODE));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithoutAFile() throws Exception {
        // Two kinds of failure: a 404 and a response whose content type is HTML; each one's
        // message is checked at the end of the loop.
        for (String url : new String[] {PodcastHost.BASE_URL + "/missing.mp3", PodcastHost.BASE_URL + "/page.html"}) {
            // Cleared for each URL so the wait for the error message sees only that URL's
            // broadcasts.
            events.clear();
            downloadAndWait(url);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(url));
            assertFalse(new File(cache.getPath(url)).exists());
            assertFalse(cache.isCached(url));
            host.await(() -> events.contains("ERROR " + (url.endsWith("html") ? "Unacceptable content-type." : "HTTP 404 Not Found")));
        }
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws Exception {
        String url = PodcastHost.episodeUrl(3);
        assertTrue(cache.download(url, false));
        // Waiting for progress makes the cancel hit a running transfer rather than a queued one.
        host.await(() -> events.contains("PROGRESS"));
        cache.cancel(url);
        File file = new File(cache.getPath(url));
        // The download stops at its next progress check and takes its partial file with it.
        host.await(() -> cache.getStatus(url) == CacheItem.CacheStatus.CANCELLED && !new File(file.getPath() + ".part").exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(url));
        // Neither the final file nor its ".part" file may remain.
        assertFalse(file.exists());
    }

    @Test
    public void cancellingAQueuedDownloadReportsNoError() throws Exception {
        String running = PodcastHost.episodeUrl(3);
        String queued = PodcastHost.episodeUrl(2);
        assertTrue(cache.download(running, false));
        host.await(() -> events.contains("PROGRESS"));
        // Queued behind the running episode, then cancelled before it starts.
        assertTrue(cache.download(queued, false));
        cache.cancel(queued);
        assertTrue(cache.download(EPISODE, false));
        host.await(() -> cache.getStatus(EPISODE) == CacheItem.CacheStatus.DOWNLOADED);
        // The test expects the cancelled queued episode to reach DOWNLOADED rather than ERROR by
        // the time the later EPISODE download has finished.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(queued));
    }

    @Test
    public void deletingADownloadRemovesItsFile() throws Exception {
        downloadAndWait(EPISODE);
        File file = new File(cache.getPath(EPISODE));
        assertTrue(cache.delete(EPISODE));
        host.await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
    }

    @Test
    public void autoplayFiresOnceTheFileIsComplete() throws Exception {
        // -1 means the receiver has not run; File.length gives 0 for a missing file, so any value
        // of 0 or more shows it fired.
        final long[] sizeWhenFired = {-1};
        // Registered on the application rather than the local manager, because
        // PendingIntent.getBroadcast sends a normal broadcast.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sizeWhenFired[0] = new File(cache.getPath(EPISODE)).length();
            }
        }, new IntentFilter("test.PLAY"));
        PendingIntent play = PendingIntent.getBroadcast(application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.download(EPISODE, false, true, play));
        host.await(() -> sizeWhenFired[0] >= 0);
        // Equal to the full body length, so the play intent fired only after the whole file was
        // written.
        assertEquals(PodcastHost.episodeBody("1").length, sizeWhenFired[0]);
    }

    @Test
    public void theCacheSurvivesARestart() throws Exception {
        downloadAndWait(EPISODE);
        // A stored progress of 61000 that must come back unchanged after the restart.
        cache.setProgress(EPISODE, 61000);
        String path = cache.getPath(EPISODE);
        AudioCacheService.saveCache(application, cache);
        // saveCache finishes asynchronously, so the test waits for the file to appear.
        host.await(() -> application.getFileStreamPath(CACHE_FILE).exists());

        AudioCacheService.registerMap(CACHE_FILE, null);
        // A separate instance from a new ServiceHost, so the path, progress and status it reports
        // must come from the saved file.
        AudioCacheService restarted = new ServiceHost().service(AudioCacheService.class, AudioCacheService.ACTION_START);
        restarted.select(CACHE_FILE);
        host.await(() -> events.contains("LOADED"));
        assertTrue(restarted.isCached(EPISODE));
        assertEquals(path, restarted.getPath(EPISODE));
        assertEquals(61000, restarted.getProgress(EPISODE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getStatus(EPISODE));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        cache.setProgress(EPISODE, 1000);
        AudioCacheService.saveCache(application, cache);
        // A short pause so the first save is under way before the second change is made.
        Thread.sleep(5);
        cache.setProgress(EPISODE, 2000);
        host.await(() -> events.contains("SAVED"));
        AudioCacheService.saveCache(application, cache);
        // The second saveCache must queue a start of AudioCacheSaver, so the change made while the
        // first save ran still counts as unsaved.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(application).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aSecondCacheFileIsMergedAndRemoved() throws Exception {
        // A standalone map holding progress 5000 and status READY, written under the second file
        // name for the service to merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress(EPISODE, 5000, CacheItem.CacheStatus.READY);
        old.writeTo(application, PODCAST_CACHE_FILE);

        cache.mergeAndDelete(PODCAST_CACHE_FILE);
        // The merge counts as done only when LOADED has arrived and the second file is gone.
        host.await(() -> events.contains("LOADED") && !application.getFileStreamPath(PODCAST_CACHE_FILE).exists());
        assertEquals(5000, cache.getProgress(EPISODE));
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(EPISODE));
    }
}
