/*
 * Tests the Podcast35598_Episode screen through PodcastApp, which opens the podcast list and
 * exposes its host, player and cache. open taps a row, follows the activity it starts, and waits
 * for the options menu; select prepares the menu again, checks the item is visible and invokes it
 * as a tap would. Tests then read the screen's text fields, the player's state and the cache
 * contents. Rows run newest first, so row 0 shows episode 3 and row 2 episode 1. Tapping another
 * row and passing its intent to newIntent reuses the open activity.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * A new PodcastApp for each test.
     */
    private PodcastApp app;
    private Podcast35598 podcast;

    @Before
    public void setUp() throws Exception {
        app = new PodcastApp();
    }

    /** Opens the podcast screen and taps the episode at that row. */
    private ActivityController<Podcast35598_Episode> open(int row) throws Exception {
        // Kept in a field so tests can later tap other rows of the same list.
        podcast = app.openPodcast().get();
        PodcastApp.rows(podcast).getChildAt(row).performClick();
        ActivityController<Podcast35598_Episode> episode = PodcastApp.follow(podcast, Podcast35598_Episode.class);
        // The download item exists only once the options menu has been built, which select relies
        // on.
        app.host.await(() -> PodcastApp.optionsMenu(episode.get()).findItem(R.id.download) != null);
        return episode;
    }

    private static String text(Podcast35598_Episode activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void awaitStatusLine(Podcast35598_Episode activity, String text) throws Exception {
        // Matches by prefix because the status line may carry more text after it.
        app.host.await(() -> text(activity, R.id.status_text).startsWith(text));
    }

    private static void select(Podcast35598_Episode activity, int itemId) {
        Menu menu = PodcastApp.optionsMenu(activity);
        // Preparing the menu first makes item visibility follow the current download state; the
        // assertion stops a hidden item from being invoked.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(itemId).isVisible());
        activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    @Test
    public void showsTheTappedEpisodeAndGoesUpToTheList() throws Exception {
        Podcast35598_Episode activity = open(1).get();
        assertEquals(PodcastHost.EPISODE_TITLES[1], text(activity, R.id.title_text));
        // Row 1 is the second of three tracks.
        assertEquals("2 of 3", text(activity, R.id.track_text));
        assertEquals("Episode 2 of the Mivorio podcast.", text(activity, R.id.description_text));
        // The total time is shown as minutes and seconds, so 20:25 stands for 1225 s.
        assertEquals("20:25", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(activity, R.id.date_text).contains("2026 10:00"));

        // Up must start the podcast list screen and finish this one.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast35598.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void streamsPausesBlinksResumesAndSeeks() throws Exception {
        Podcast35598_Episode activity = open(1).get();
        activity.findViewById(R.id.play).performClick();
        // Waits for the pause button as well, so the screen has caught up with the player.
        app.host.await(() -> app.player.isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertTrue(app.player.isStreaming());
        assertEquals(PodcastHost.episodeUrl(2), app.player.getCurrentItem().url);

        activity.findViewById(R.id.pause).performClick();
        app.host.await(() -> app.player.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden 600 ms in, shown again after a further 500
        // ms.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        app.host.await(() -> app.player.isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag to 300000 ms; once the player reaches it, the
        // time reads "5:00", since 300000 ms is five minutes.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300000, true);
        app.host.await(() -> app.player.getCurrentPosition() >= 300000);
        assertEquals("5:00", text(activity, R.id.time_current));
    }

    @Test
    public void downloadModeDownloadsThenPlays() throws Exception {
        // With DOWNLOAD as the default play mode, pressing play downloads first; commit writes the
        // preference before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast35598_Episode activity = open(2).get();
        activity.findViewById(R.id.play).performClick();
        app.host.await(() -> app.player.isPlaying());
        // Row 2 is episode 1, which must be cached and played from its file.
        assertTrue(app.cache.isCached(PodcastHost.episodeUrl(1)));
        assertTrue(app.player.isPlayingCachedFile());
    }

    @Test
    public void theMenuDownloadsCancelsAndDeletes() throws Exception {
        ActivityController<Podcast35598_Episode> controller = open(0);
        Podcast35598_Episode activity = controller.get();
        select(activity, R.id.download);
        // The partial status shows bytes done and total while the download runs.
        awaitStatusLine(activity, "Downloading 2.1 MB of 6.3 MB");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_progress).getVisibility());
        select(activity, R.id.cancel_download);
        awaitStatusLine(activity, "Download cancelled");

        // Row 2 is delivered to the same activity through newIntent, so the next download is for
        // episode 1.
        PodcastApp.rows(podcast).getChildAt(2).performClick();
        controller.newIntent(shadowOf(podcast).getNextStartedActivity());
        select(activity, R.id.download);
        awaitStatusLine(activity, "Downloaded");
        Menu menu = PodcastApp.optionsMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Once downloaded, the download item is hidden.
        assertFalse(menu.findItem(R.id.download).isVisible());
        select(activity, R.id.delete);
        awaitStatusLine(activity, "Deleted");
        assertEquals("Downloaded episode deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(app.cache.isCached(PodcastHost.episodeUrl(1)));
    }

    @Test
    public void aDownloadKeepsItsOwnResumePosition() throws Exception {
        ActivityController<Podcast35598_Episode> controller = open(1);
        Podcast35598_Episode activity = controller.get();
        activity.findViewById(R.id.play).performClick();
        app.host.await(() -> app.player.isPlaying());
        // Episode 2 plays at 300000 ms; downloading episode 1 must not copy that position to it,
        // so its stored progress stays below 300000.
        app.player.seekTo(300000);
        PodcastApp.rows(podcast).getChildAt(2).performClick();
        controller.newIntent(shadowOf(podcast).getNextStartedActivity());
        select(activity, R.id.download);
        awaitStatusLine(activity, "Downloaded");
        assertTrue(app.cache.getProgress(PodcastHost.episodeUrl(1)) < 300000);
    }

    @Test
    public void aFailedDownloadShowsItsReason() throws Exception {
        Podcast35598_Episode activity = open(0).get();
        // With the host stopped the download fails, and the status must show "Error: " followed by
        // a non-empty reason.
        PodcastHost.stop();
        select(activity, R.id.download);
        app.host.await(() -> text(activity, R.id.status_text).matches("Error: .+"));
    }

    @Test
    public void goesToTheCurrentEpisodeAndShares() throws Exception {
        ActivityController<Podcast35598_Episode> controller = open(1);
        Podcast35598_Episode activity = controller.get();
        // Streaming row 0 makes episode 3 the current track while the screen shows episode 2.
        PodcastApp.pickFromContextMenu(podcast, PodcastApp.rows(podcast).getChildAt(0), "Stream");
        app.host.await(() -> app.player.isPlaying());
        PodcastApp.rows(podcast).getChildAt(1).performClick();
        controller.newIntent(shadowOf(podcast).getNextStartedActivity());
        assertEquals(PodcastHost.EPISODE_TITLES[1], text(activity, R.id.title_text));
        // Jumps the screen to the playing episode, title index 2.
        select(activity, R.id.goto_current_track);
        assertEquals(PodcastHost.EPISODE_TITLES[2], text(activity, R.id.title_text));

        select(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins the playing title, a bracketed list of names and date, and the
        // episode URL.
        assertEquals("Listening to " + PodcastHost.EPISODE_TITLES[2] + " (Mivorio, Mivorio Weekly, Nov 20, 2026) "
                + PodcastHost.episodeUrl(3), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTapOnAnotherEpisodeShowsItInTheSameScreen() throws Exception {
        ActivityController<Podcast35598_Episode> controller = open(1);
        PodcastApp.rows(podcast).getChildAt(0).performClick();
        Intent tap = shadowOf(podcast).getNextStartedActivity();
        // Masks the flags so only CLEAR_TOP is checked; the tap must bring back the existing
        // screen, which then shows row 0 as "1 of 3".
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        controller.newIntent(tap);
        assertEquals(PodcastHost.EPISODE_TITLES[2], text(controller.get(), R.id.title_text));
        assertEquals("1 of 3", text(controller.get(), R.id.track_text));
    }
}
