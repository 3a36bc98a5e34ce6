/*
 * Tests Podcast35598_PlaylistManager, a service driven by intents whose actions start with PREFIX
 * and whose extras start with EXTRA. The cases are expanding the podcast feed into a playlist and
 * saving it, loading a saved file within a maximum age, and failing when the feed host is down.
 * setUp records each broadcast as its action's last segment plus any STATUS extra. readStatus
 * gives the outcome, which tests check against the broadcast. The constants and expand are
 * package-visible and static because AudioServiceTest reuses them.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PREFIX = "com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev453956.app913139.PlaylistManager.extra.";
    static final String FILE = "Podcast35598_playlist.json";
    /**
     * Playlist id the expanded playlist must keep; AudioServiceTest sends it as PLAYLIST_ID.
     */
    static final String ID = "Podcast35598/podcast_playlist_913139_453956_35598";

    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example "PLAYLIST_NOT_LOADED STALE"; without a status only the action name
                // is kept.
                events.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /** Asks the manager to expand the podcast's playlist and save it, as the podcast screen does. */
    static void expand(Context context) {
        // A playlist carrying only the id is made current before EXPAND; the expanded playlist is
        // expected to keep that id.
        Playlist.Builder stub = new Playlist.Builder(context);
        stub.id = ID;
        Podcast35598_PlaylistManager.setCurrentPlaylist(stub.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Podcast35598_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast35598_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast35598_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast35598_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast35598_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Saving after expanding makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        context.startService(intent);
    }

    /**
     * Sends the manager's own load intent with a maximum age, waits for the first broadcast and
     * returns the stored status; callers expect that broadcast to be the only one.
     */
    private PlaylistStatus load(String filename, long maxAge) throws Exception {
        events.clear();
        Intent intent = Podcast35598_PlaylistManager.newLoadIntent(application, filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        application.startService(intent);
        host.await(() -> !events.isEmpty());
        return Podcast35598_PlaylistManager.readStatus(application);
    }

    @Test
    public void expandingFetchesTheFeedsEpisodesAndSavesThem() throws Exception {
        expand(application);
        host.await(() -> events.contains("PLAYLIST_SAVED"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(PlaylistStatus.SAVED, Podcast35598_PlaylistManager.readStatus(application));

        Playlist playlist = Podcast35598_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, playlist.id);
        assertEquals(3, playlist.size());
        // Item 0 is the newest episode, number 3.
        AudioItem newest = playlist.getItem(0);
        assertEquals(PodcastHost.EPISODE_TITLES[2], newest.title);
        assertEquals("Episode 3 of the Mivorio podcast.", newest.description);
        assertEquals(PodcastHost.episodeUrl(3), newest.url);
        assertEquals("Fri, 20 Nov 2026 10:00:00 +0000", newest.pubDate);
        // 1825 s, or 30:25.
        assertEquals(1825, newest.duration);
        assertEquals("Mivorio Weekly", newest.album);
        assertTrue(newest.isRemote());
    }

    @Test
    public void loadingGivesBackTheSavedListOrSaysWhyNot() throws Exception {
        expand(application);
        host.await(() -> events.contains("PLAYLIST_SAVED"));
        Playlist saved = Podcast35598_PlaylistManager.getCurrentPlaylist();

        // A maximum age of 0 still gives FRESH for the file just saved, while after 20 ms a
        // maximum of 10 ms gives STALE.
        assertEquals(PlaylistStatus.FRESH, load(FILE, 0));
        assertEquals("[PLAYLIST_LOADED]", events.toString());
        Playlist loaded = Podcast35598_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new object that matches the saved one by isSameAs and by its items.
        assertTrue(loaded != saved && loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);

        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, load(FILE, 10));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", events.toString());
        assertEquals(PlaylistStatus.NOT_FOUND, load("missing.json", 0));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", events.toString());

        // A file of plain text rather than a playlist yields ERROR_LOADING.
        FileOutputStream out = application.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        assertEquals(PlaylistStatus.ERROR_LOADING, load("broken.json", 0));
    }

    @Test
    public void aFeedThatCantBeFetchedEndsInAnError() throws Exception {
        PodcastHost.stop();
        try {
            expand(application);
            host.await(() -> !events.isEmpty());
            // Exactly one broadcast, an ERROR with status ERROR_EXPANDING, and nothing is saved.
            assertEquals("[ERROR ERROR_EXPANDING]", events.toString());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast35598_PlaylistManager.readStatus(application));
        } finally {
            // Restarts the host even when an assertion above fails.
            PodcastHost.start();
        }
    }
}
