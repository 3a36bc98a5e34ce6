/*
 * Shows the podcast settings from XML and keeps each list preference's summary equal to the label
 * of its chosen entry. The change listener is registered in onResume and removed in onPause, so
 * summaries update only while the fragment is resumed.
 */
package com.mivorio.dev453956.app913139;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends
		PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Needs the preference manager that the base fragment creates in its onCreate.
		if (this.preferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		boolean changed;
		final PreferenceScreen preferenceScreen = this.preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, b());
		// Only a different screen replaces the current one, and the previous screen is detached
		// before being replaced.
		if (preferenceScreen != preferenceManager.preferenceScreen) {
			if (preferenceManager.preferenceScreen != null) {
				preferenceManager.preferenceScreen.onDetached();
			}
			preferenceManager.preferenceScreen = preferenceScreen;
			changed = true;
		}
		else {
			changed = false;
		}
		if (changed && preferenceScreen != null) {
			havePrefs = true;
			// Binding is posted only after initialisation and skipped when a bind message is
			// already waiting, so repeated calls bind once.
			if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES)) {
				handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
			}
		}
		// Cached for onResume, so the XML must define a preference with this key.
		this.playModePreference = (ListPreference) b().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (pref != null) {
			pref.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set summary to be the user-description for the selected value
		playModePreference.setSummary(playModePreference.getEntry().toString());
		// Listens on the default shared preferences, the same store that getDefaultPlayMode reads.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (pref != null) {
			pref.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference preference = a(key);
		// Preferences other than lists keep their summaries unchanged.
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			// Set summary to be the user-description for the selected value
			preference.setSummary(listPref.getEntry());
		}
	}

}
