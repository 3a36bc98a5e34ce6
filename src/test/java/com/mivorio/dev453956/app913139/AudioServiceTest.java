/*
 * Tests AudioService by sending it start intents built from the audio action prefix, against
 * PodcastHost and Robolectric's media player. setUp makes every media source prepare in 10 ms and
 * last 60 s, and records each DataSource so a test can check what was played. It also turns each
 * playback broadcast into a string: the action's last segment plus the state and item title, the
 * seek position, or the track index. send clears the events, starts a command, and waits until the
 * service is in the given state and at least one broadcast has arrived. Tests then compare the
 * event list and the service's getters.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every command action sent to AudioService, such as "PLAY" or "NEXT".
     */
    private static final String ACTION = "com.mivorio.dev453956.app913139.audio.action.";
    /**
     * Prefix of the extra keys the commands carry and the broadcasts return.
     */
    private static final String EXTRA = "com.mivorio.dev453956.app913139.extra.";

    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> events = new ArrayList<>();
    /**
     * Every DataSource handed to the media player, in order; the last one is the source now
     * playing.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
        // The host's media player plays anything it is given for a minute, after 10 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 10);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev453956.app913139.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String event = action.substring(action.lastIndexOf('.') + 1);
                // The branches are exclusive; a broadcast with a STATE extra must also carry a
                // CURRENT_ITEM, or reading its title throws inside the receiver.
                if (intent.hasExtra(EXTRA + "STATE")) {
                    AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
                    event += " " + intent.getStringExtra(EXTRA + "STATE") + " " + item.title;
                } else if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                    // The defaults -1 and -9 differ, so a broadcast missing its extra shows as
                    // "POSITION_CHANGED -1" or "TRACK_CHANGED -9".
                    event += " " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                } else if (intent.hasExtra(EXTRA + "TRACK_INDEX")) {
                    event += " " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -9);
                }
                events.add(event);
            }
        }, filter);
    }

    /**
     * Three items, where index i holds episodeUrl(i + 1) titled "Episode " + (i + 1); the id
     * matches the playlist the manager saves in PlaylistManagerTest.
     */
    private static Playlist episodes() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = PlaylistManagerTest.ID;
        builder.items = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.file = PodcastHost.episodeUrl(i);
            item.title = "Episode " + i;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    private Intent command(String action) {
        return new Intent(ACTION + action, null, application, AudioService.class);
    }

    private void send(Intent intent, AudioService service, AudioService.PlaybackState state) throws Exception {
        events.clear();
        application.startService(intent);
        // Both conditions are needed: the state alone may already hold before the command, as for
        // PREVIOUS while Stopped, so a broadcast shows the command was handled.
        host.await(() -> service.getState() == state && !events.isEmpty());
    }

    @Test
    public void playsPausesSeeksStopsAndMovesBetweenEpisodes() throws Exception {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(episodes());
        // Track index 1 is "Episode 2"; the SEEK_TO of 5000 ms shows up as POSITION_CHANGED 5000,
        // and player type 2 is read back through getPlayerType.
        send(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 2).putExtra(EXTRA + "SEEK_TO", 5000),
                service, AudioService.PlaybackState.Playing);
        assertEquals("[TRACK_CHANGED 1, STATE_CHANGED Preparing Episode 2, STATE_CHANGED Playing Episode 2, POSITION_CHANGED 5000]", events.toString());
        // Allows up to a second of playback after the seek.
        assertTrue(service.getCurrentPosition() >= 5000 && service.getCurrentPosition() < 6000);
        assertTrue(service.isStreaming());
        assertEquals(2, service.getPlayerType());

        send(command("PAUSE"), service, AudioService.PlaybackState.Paused);
        // PLAY on the paused track resumes it with a single state broadcast: no TRACK_CHANGED and
        // no Preparing.
        send(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1), service, AudioService.PlaybackState.Playing);
        assertEquals("[STATE_CHANGED Playing Episode 2]", events.toString());
        events.clear();
        service.seekTo(20000);
        host.await(() -> events.contains("POSITION_CHANGED 20000"));
        assertTrue(service.getCurrentPosition() >= 20000 && service.getCurrentPosition() < 21000);

        send(command("NEXT"), service, AudioService.PlaybackState.Playing);
        assertEquals(2, service.currentIndex);
        assertEquals("Episode 3", service.getCurrentItem().title);
        send(command("STOP"), service, AudioService.PlaybackState.Stopped);
        // PREVIOUS while stopped moves from index 2 to 1 and broadcasts TRACK_CHANGED 1 without
        // leaving Stopped.
        send(command("PREVIOUS"), service, AudioService.PlaybackState.Stopped);
        assertEquals("[TRACK_CHANGED 1]", events.toString());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void anEndedEpisodeIsFollowedAsTheRepeatModeSays() throws Exception {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(episodes());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 2), service, AudioService.PlaybackState.Playing);
        events.clear();
        // Advancing the main looper 61 s runs past the 60 s media length, so the episode ends;
        // ONE_TRACK replays index 2.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        host.await(() -> events.contains("STATE_CHANGED Playing Episode 3"));
        assertEquals(2, service.currentIndex);

        // ALL_TRACKS wraps from the last index, 2, to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        events.clear();
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        host.await(() -> events.contains("STATE_CHANGED Playing Episode 1"));
        assertEquals(0, service.currentIndex);

        // With repeat OFF, the end of the last track leaves the service stopped on index 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 2), service, AudioService.PlaybackState.Playing);
        events.clear();
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        host.await(() -> service.isStopped());
        assertEquals(2, service.currentIndex);
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFile() throws Exception {
        // The cache service runs alongside the player, which is expected to find the downloaded
        // file through it.
        AudioCacheService cache = host.service(AudioCacheService.class, AudioCacheService.ACTION_START);
        AudioService service = host.service(AudioService.class);
        String url = PodcastHost.episodeUrl(2);
        cache.download(url, false);
        host.await(() -> cache.isCached(url));
        service.setPlaylist(episodes());
        send(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1), service, AudioService.PlaybackState.Playing);
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        // The last DataSource must be the cached file's path, proving playback did not stream the
        // URL.
        assertEquals(DataSource.toDataSource(cache.getPath(url)), sources.get(sources.size() - 1));
    }

    @Test
    public void aPlayWithoutItsPlaylistLoadsItFirst() throws Exception {
        // Expands and saves the podcast playlist, then clears the current playlist so the player
        // has to load it itself.
        PlaylistManagerTest.expand(application);
        host.await(() -> Podcast35598_PlaylistManager.readStatus(application) == PlaylistStatus.SAVED);
        Podcast35598_PlaylistManager.setCurrentPlaylist(null);

        AudioService service = host.service(AudioService.class);
        // Wraps the manager's load intent for the saved file; it travels with PLAY as
        // PLAYLIST_LOAD_INTENT for the service to use when its playlist is absent.
        PendingIntent load = PendingIntent.getService(application, 1,
                Podcast35598_PlaylistManager.newLoadIntent(application, PlaylistManagerTest.FILE), PendingIntent.FLAG_IMMUTABLE);
        send(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", PlaylistManagerTest.ID)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load), service, AudioService.PlaybackState.Playing);
        assertEquals(PlaylistManagerTest.ID, service.getPlaylist().id);
        // Index 2 is episodeUrl(1) because the expanded playlist lists the newest episode first.
        assertEquals(PodcastHost.episodeUrl(1), service.getCurrentItem().url);
    }
}
