/*
 * Checks Playlist's track navigation and its save-and-load round trip on a three-track list built
 * with a Robolectric application context. The first test starts from no current track and walks
 * next and previous through each repeat mode. The second writes a playlist with FileTask.write to
 * an app-private file, reads it back with FileTask.load, and rebuilds a Playlist from the finished
 * task. Both tests use threeTracks, whose first item has a null publication date so that a null
 * field also goes through the file.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks 0, 1 and 2 get files ending 0.mp3, 1.mp3 and 2.mp3 and durations 0, 60 and 120; only
     * track 0 has a null pubDate.
     */
    private static Playlist threeTracks() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "list";
        builder.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.file = "http://x/" + i + ".mp3";
            item.title = "Track " + i;
            item.pubDate = i == 0 ? null : "Fri, 06 Nov 2026 10:00:00 +0000";
            item.duration = 60 * i;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // A new playlist has no current track, so its index is -1 and its item null; the first
        // manual next lands on track 0, and previous from track 0 stays at 0 in the default repeat
        // mode.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.previous());
        // In the default mode, at the last track both a completed and a manual advance report -1
        // and leave the current index at 2.
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK repeats only a track that completed: the completed advance returns 2 again,
        // while previous and a manual next still move from 2 to 1 and back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.previous());
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: a completed advance from 2 goes to 0, and previous from 0
        // goes back to 2; indexOf matches on the file URL and gives -1 for an unknown one.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.previous());
        assertTrue(playlist.isCurrentIndex(2));
        assertFalse(playlist.isValidIndex(3));
        assertEquals(1, playlist.indexOf("http://x/1.mp3"));
        assertEquals(-1, playlist.indexOf("http://x/9.mp3"));
    }

    @Test
    public void aSavedPlaylistReadsBackTheSame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The playlist is written into app-private storage under the same name that load reads
        // below.
        DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE));
        new Playlist.FileTask(playlist).write(out);
        out.close();

        Playlist.FileTask task = new Playlist.FileTask();
        task.load(context, "list.json");
        // load has finished by the time it returns, and the timestamp it read must equal the saved
        // playlist's createdAt.
        assertEquals(Playlist.FileTask.State.FINISHED, task.state);
        assertEquals(playlist.createdAt, task.timestamp);
        // The rebuilt playlist must match on identity, on items including track 0's null pubDate,
        // on current index 1 and on ALL_TRACKS, and its player state reads as Stopped.
        Playlist read = new Playlist(task, context);
        assertTrue(read.isSameAs(playlist));
        assertEquals(playlist.items, read.items);
        assertNull(read.getItem(0).pubDate);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(AudioService.PlaybackState.Stopped, read.playerState);
    }
}
