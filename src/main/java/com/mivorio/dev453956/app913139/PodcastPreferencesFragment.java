package com.mivorio.dev453956.app913139;

import android.content.SharedPreferences;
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
	public final void a() {
		// The preference manager exists only after super.onCreate, so building the screen before
		// that point fails with this error.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		boolean changed;
		final PreferenceScreen preferenceScreen = this.a_4.a(d_3, R.xml.podcast_preferences, b());
	        PreferenceManager preferenceManager = this.a_4;
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = preferenceScreen;
			changed = true;
		}
		else {
			changed = false;
		}
		// Asks for the list to bind the new screen only when the screen changed. hasMessages stops
		// a second request from being queued.
		if (changed && preferenceScreen != null) {
			b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// Held for onResume. The cast fails if the DEFAULT_PLAY_MODE entry is not a
		// ListPreference.
		this.playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	/**
	 * The listener is registered only while the fragment is resumed, so summaries are not updated
	 * for a fragment that is not showing.
	 */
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
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (pref != null) {
			pref.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys with no preference on this screen give null, which the instanceof test skips.
		Preference preference = a(key);
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			// Set summary to be the user-description for the selected value
			preference.a(listPref.f());
		}
	}

}
