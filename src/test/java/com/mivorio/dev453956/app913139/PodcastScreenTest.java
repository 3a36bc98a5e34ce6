/*
 * Drives the podcast screen end to end under Robolectric. Each test opens the screen through
 * PodcastApp and then acts through rows, context menus, player buttons and the options menu.
 * Results are read from the audio and cache services, from row status text and toasts, and from
 * the local broadcasts collected in events. Each wait polls through the app's ServiceHost so that
 * services and the main looper keep running. Row 0 holds host episode 3, row 1 episode 2 and row 2
 * episode 1, which is how the row and episode numbers below match up.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * A new PodcastApp is built in setUp, so each test gets its own services and host.
     */
    private PodcastApp app;
    /**
     * Broadcasts received in arrival order: the last segment of the action, or the message that an
     * error broadcast carries.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new PodcastApp();
        // The filter takes the loaded and expanded playlist broadcasts and the cache error
        // broadcast; the default category is added because an intent matches only if the filter
        // lists every category the intent has.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManagerTest.PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManagerTest.PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                // An action ending in .PLAYLIST_EXPANDED is stored as PLAYLIST_EXPANDED; an error
                // broadcast stores its message instead, which aDownloadErrorShowsItsMessage
                // compares with the latest toast.
                events.add(message != null ? message : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private static View row(Podcast35598 activity, int index) {
        return PodcastApp.rows(activity).getChildAt(index);
    }

    private static String rowStatus(Podcast35598 activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.status_text)).getText().toString();
    }

    private void awaitState(AudioService.PlaybackState state) throws Exception {
        app.host.await(() -> app.player.getState() == state);
    }

    /**
     * The episode number is turned into its URL through PodcastHost before the cache status is
     * checked.
     */
    private void awaitCache(int episode, CacheItem.CacheStatus status) throws Exception {
        app.host.await(() -> app.cache.getStatus(PodcastHost.episodeUrl(episode)) == status);
    }

    @Test
    public void opensWithTheFeedsEpisodesThenWithTheSavedList() throws Exception {
        // On the first open no list is saved, so the feed is expanded and nothing is loaded.
        ActivityController<Podcast35598> first = app.openPodcast();
        assertEquals("Podcast", first.get().getActionBar().getTitle().toString());
        assertEquals(PodcastHost.EPISODE_TITLES[2], ((TextView) row(first.get(), 0).findViewById(R.id.title_text)).getText().toString());
        assertTrue(events.contains("PLAYLIST_EXPANDED") && !events.contains("PLAYLIST_LOADED"));
        // Destroying the screen saves the list, and the wait lasts until the saved status reads
        // SAVED, so the second open loads the list instead of expanding the feed.
        first.pause().stop().destroy();
        app.host.await(() -> Podcast35598_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);

        events.clear();
        app.openPodcast();
        assertTrue(events.contains("PLAYLIST_LOADED") && !events.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshExpandsAgainAndEnds() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        events.clear();
        // Refresh disables its own item while the feed is fetched; the item is enabled again once
        // the expanded broadcast arrives, and the list keeps three rows.
        PodcastApp.optionsMenu(activity).performIdentifierAction(R.id.refresh, 0);
        assertFalse(PodcastApp.optionsMenu(activity).findItem(R.id.refresh).isEnabled());
        app.host.await(() -> events.contains("PLAYLIST_EXPANDED"));
        assertTrue(PodcastApp.optionsMenu(activity).findItem(R.id.refresh).isEnabled());
        assertEquals(3, PodcastApp.rows(activity).getChildCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        // Tapping row 1 starts the episode screen with TRACK_INDEX 1, and entry 1 of the current
        // playlist is host episode 2.
        row(activity, 1).performClick();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast35598_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals(PodcastHost.episodeUrl(2), Podcast35598_PlaylistManager.getCurrentPlaylist().getUrl(1));
    }

    @Test
    public void theContextMenuPlaysPausesRewindsAndStops() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 1), "Stream"));
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals(PodcastHost.episodeUrl(2), app.player.getCurrentItem().url);
        assertEquals("Playing", rowStatus(activity, 1));

        // Thirty seconds of looper time pass and the cache records progress 30000, so Rewind has a
        // position to undo; afterwards the player must be under 1000 and the stored progress back
        // at 0.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        app.cache.setProgress(PodcastHost.episodeUrl(2), 30000);
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 1), "Rewind"));
        app.host.await(() -> app.player.getCurrentPosition() < 1000);
        assertEquals(0, app.cache.getProgress(PodcastHost.episodeUrl(2)));
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 1), "Pause"));
        awaitState(AudioService.PlaybackState.Paused);
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 1), "Stop"));
        awaitState(AudioService.PlaybackState.Stopped);
    }

    @Test
    public void theContextMenuDownloadsCancelsAndDeletes() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        // Row 2 is episode 1: once its download is finished, Play uses the cached file, and Delete
        // download removes it and shows a toast.
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 2), "Download"));
        awaitCache(1, CacheItem.CacheStatus.DOWNLOADED);
        app.host.await(() -> rowStatus(activity, 2).equals("Downloaded"));
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 2), "Play"));
        awaitState(AudioService.PlaybackState.Playing);
        assertTrue(app.player.isPlayingCachedFile());
        PodcastApp.pickFromContextMenu(activity, row(activity, 2), "Stop");
        awaitState(AudioService.PlaybackState.Stopped);
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 2), "Delete download"));
        app.host.await(() -> "Downloaded episode deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.cache.isCached(PodcastHost.episodeUrl(1)));

        // Download and play on row 1 ends with episode 2 playing from the cache.
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 1), "Download and play"));
        awaitState(AudioService.PlaybackState.Playing);
        assertTrue(app.player.isPlayingCachedFile());
        assertEquals(PodcastHost.episodeUrl(2), app.player.getCurrentItem().url);

        // Row 0 is episode 3; cancelling while it downloads leaves the status at CANCELLED, and
        // the row text says so.
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 0), "Download"));
        awaitCache(3, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(PodcastApp.pickFromContextMenu(activity, row(activity, 0), "Cancel download"));
        awaitCache(3, CacheItem.CacheStatus.CANCELLED);
        app.host.await(() -> rowStatus(activity, 0).equals("Download cancelled"));
    }

    @Test
    public void thePlayerControlsDriveThePlayer() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        // Play with no episode chosen starts at index 0; next and previous from a paused player
        // both end with the player playing.
        activity.findViewById(R.id.play).performClick();
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals(0, app.player.currentIndex);
        activity.findViewById(R.id.pause).performClick();
        awaitState(AudioService.PlaybackState.Paused);
        activity.findViewById(R.id.next).performClick();
        app.host.await(() -> app.player.currentIndex == 1 && app.player.isPlaying());
        activity.findViewById(R.id.prev).performClick();
        app.host.await(() -> app.player.currentIndex == 0 && app.player.isPlaying());
        activity.findViewById(R.id.stop).performClick();
        awaitState(AudioService.PlaybackState.Stopped);

        // Each tap on the repeat indicator moves to the next mode and shows a toast: the first tap
        // repeats the current episode, the second repeats all episodes, and the player's playlist
        // holds that mode.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.player.getPlaylist().repeatMode);
    }

    @Test
    public void theOptionsMenuActs() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        Menu menu = PodcastApp.optionsMenu(activity);
        // With nothing playing, going to the current track only shows a toast; once row 2 streams,
        // onPrepareOptionsMenu must run again to show the item, which then opens the episode
        // screen at index 2.
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("Nothing is playing", ShadowToast.getTextOfLatestToast());

        PodcastApp.pickFromContextMenu(activity, row(activity, 2), "Stream");
        awaitState(AudioService.PlaybackState.Playing);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.player.getPlaylist().repeatMode);
        activity.onOptionsItemSelected(menu.findItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the playing episode's title and URL; row
        // 2 holds title index 0 and host episode 1.
        assertEquals("Listening to " + PodcastHost.EPISODE_TITLES[0] + " " + PodcastHost.episodeUrl(1), share.getStringExtra(Intent.EXTRA_TEXT));
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        awaitState(AudioService.PlaybackState.Stopped);
    }

    @Test
    public void aDownloadErrorShowsItsMessage() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        // With the host stopped, the download of row 2 fails, and the first collected event, which
        // is the error message, must match the latest toast; the host is started again whatever
        // the outcome.
        PodcastHost.stop();
        try {
            events.clear();
            PodcastApp.pickFromContextMenu(activity, row(activity, 2), "Download");
            awaitCache(1, CacheItem.CacheStatus.ERROR);
            app.host.await(() -> !events.isEmpty() && events.get(0).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            PodcastHost.start();
        }
    }

    @Test
    public void eachRowGetsTheActionsOfItsState() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        // A row's menu depends on its state: an idle row offers all four entries, a downloading
        // row only cancel and share, a downloaded row play, delete and share, and a playing
        // downloaded row pause, stop, delete and share.
        assertEquals("Download and play, Download, Stream, Share", PodcastApp.contextMenuTitles(activity, row(activity, 0)));
        PodcastApp.pickFromContextMenu(activity, row(activity, 0), "Download");
        awaitCache(3, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals("Cancel download, Share", PodcastApp.contextMenuTitles(activity, row(activity, 0)));
        PodcastApp.pickFromContextMenu(activity, row(activity, 0), "Cancel download");

        PodcastApp.pickFromContextMenu(activity, row(activity, 2), "Download");
        awaitCache(1, CacheItem.CacheStatus.DOWNLOADED);
        assertEquals("Play, Delete download, Share", PodcastApp.contextMenuTitles(activity, row(activity, 2)));
        PodcastApp.pickFromContextMenu(activity, row(activity, 2), "Play");
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals("Pause, Stop, Delete download, Share", PodcastApp.contextMenuTitles(activity, row(activity, 2)));
    }

    @Test
    public void thePlayingEpisodeKeepsItsPlaceInANewCopyOfTheList() throws Exception {
        Podcast35598 activity = app.openPodcast().get();
        PodcastApp.pickFromContextMenu(activity, row(activity, 1), "Stream");
        awaitState(AudioService.PlaybackState.Playing);
        // A refresh while row 1 plays replaces the playlist with a new object; the player must
        // move to the manager's new current list with index 1 and Playing kept, and go on playing.
        Playlist before = app.player.getPlaylist();
        events.clear();
        PodcastApp.optionsMenu(activity).performIdentifierAction(R.id.refresh, 0);
        app.host.await(() -> events.contains("PLAYLIST_EXPANDED"));
        assertFalse(before == app.player.getPlaylist());
        assertSame(Podcast35598_PlaylistManager.getCurrentPlaylist(), app.player.getPlaylist());
        assertEquals(1, app.player.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, app.player.getPlaylist().playerState);
        assertTrue(app.player.isPlaying());
    }
}
