/*
 * Checks the preferences screen for the default play mode under Robolectric. One test picks the
 * other mode in the list's dialog and reads the result back from shared preferences, from
 * PodcastPreferences.getDefaultPlayMode and from the row's summary, then leaves with the home
 * button. The other test checks the mode returned when nothing is stored.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingTheOtherPlayModeStoresItAndShowsIt() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        // Idling lets the action bar title and the preference rows settle before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Settings", activity.getActionBar().getTitle().toString());

        ListView rows = activity.findViewById(android.R.id.list);
        assertEquals("Play episodes", ((TextView) rows.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Stream", ((TextView) rows.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());

        // Tapping row 0 opens the choice dialog; position 1 in its list is the download mode, as
        // the stored value below shows.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        // The list closes its dialog through a post to the dialog's window, which Robolectric never
        // attaches; the test closes it in the window's place.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();

        // The choice is stored as the enum name under DEFAULT_PLAY_MODE, and the row's summary
        // changes from "Stream" to "Download first".
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download first", ((TextView) rows.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());

        // The home button finishes this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playModeIsStreamWhenNothingIsStored() {
        // With no stored value, STREAM is returned.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }
}
