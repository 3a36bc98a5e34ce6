/*
 * Hosts the preferences fragment under a toolbar with an up button, and reads the saved default
 * play mode for other code.
 */
package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	
	protected Toolbar toolbar;
	
	/**
	 * Falls back to STREAM when nothing is stored; the key is the one the fragment's list
	 * preference edits.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode result = PlayMode.STREAM;
	   	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    if (pref != null) {
	    	result = PlayMode.valueOf( pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()) );
	    }	    
	    return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace leaves a single settings fragment in the container even when onCreate runs
		// again.
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
		.commit();
		
		// The layout may lack a toolbar, and then whatever action bar the activity already has is
		// configured instead.
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.b();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow only finishes the activity; super still runs for every item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Reports the stop to AppLifecycle after the framework's own onStop.
		AppLifecycle.onActivityStop(this);
	}

}
