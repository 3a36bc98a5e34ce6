/*
 * Runs playlist load, save and expand requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each handler first sets a status, which setStatus keeps both
 * in memory and in private SharedPreferences; the static isLoading/isSaving/isExpanding helpers
 * read that stored copy from other components. The static currentPlaylist is the hand-off point:
 * broadcastSuccess sets it before broadcasting, SAVE writes it out and EXPAND builds from it.
 * Cancellation arrives in onStartCommand, and the worker sees it through volatile fields that it
 * checks after each long step.
 */
package com.mivorio.dev453956.app913139;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35598_PlaylistManager extends IntentService {
	// IntentService handles the queued intents sequentially, off the main thread

    // this class is not inherently thread-safe
    // but this flag is set and read from other threads
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The file task of the latest load or save; each call replaces it, so cancellation reaches
	 * only the most recent one.
	 */
	private volatile Playlist.FileTask fileTask;
	private volatile Playlist.ExpandTask expandTask;
    /**
     * Mirrors the persisted status so that broadcasts can attach it without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with other code through the
     * getter and setter below.
     */
    private static Playlist currentPlaylist = null;

	public Podcast35598_PlaylistManager() {
		super("Podcast35598_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with max age 0, which loadPlaylist treats as no age limit, so the saved
	 * file is accepted however old it is.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.LOAD", null,
				context, Podcast35598_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored name must match a
	 * PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
       	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences pref = cw.getSharedPreferences("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager", MODE_PRIVATE);
	    if (pref != null && pref.contains("STATUS")) {
	    	result = PlaylistStatus.valueOf( pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
	    }
	    return result;
	}

	/**
	 * EXPANDING counts as both saving and loading, so either check is true during an expansion.
	 */
	static boolean isSaving(ContextWrapper cw) { 
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  
	}
	static boolean isLoading(ContextWrapper cw) { 
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;  
	}
	static boolean isExpanding(ContextWrapper cw) { 
		return readStatus(cw) == PlaylistStatus.EXPANDING; 
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Matches the leading part of the action and broadcast strings built in this class.
     */
    public static String getActionPrefix() { return "com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager."; }

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created in onCreate, so every broadcast helper depends on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load task is marked
		// cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING
				&& fileTask != null) {
			if (fileTask.state == Playlist.FileTask.State.PENDING
					|| fileTask.state == Playlist.FileTask.State.RUNNING) {
				fileTask.state = Playlist.FileTask.State.CANCELLED;
			}
		}
		if (expandTask != null
				&& (expandTask.state == Playlist.ExpandTask.State.PENDING
					|| expandTask.state == Playlist.ExpandTask.State.RUNNING)) {
			expandTask.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		Intent broadcastIntent;

		if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME");
			// Without the extra the max age defaults to one day; newLoadIntent always passes 0
			// instead.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			// An empty or missing name fails before any file access, and the error broadcast
			// carries ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, so a cancel that arrives mid-load discards the result rather
			// than interrupting the I/O here.
			if (cancelled
					|| (fileTask != null && fileTask.isCancelled())
					|| (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
	            broadcastSuccess(p, "com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_LOADED", filename);
			} else {
				broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME");
				// Saves whatever is the current playlist when this intent is handled, not when it
				// was queued.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.EXPAND".equals(action)) { 
			setStatus(PlaylistStatus.EXPANDING);
	            Playlist original = currentPlaylist;
	            Resources res = null;
	            String playlistId;
	            // Expansion needs an existing playlist; without one it reports ERROR_EXPANDING
	            // with no id.
	            if (original != null) {
	            	playlistId = original.id;
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            	return;
	            }
                final int itemFilesId = intent.getIntExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILES_RES_ID", 0);
                final int itemTitlesId = intent.getIntExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int itemDescriptionsId = intent.getIntExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int itemTrackTypesId = intent.getIntExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string check, so with the flag set it still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            	Playlist p = null;
            	// Checked before any resource work, so a cancel that arrived earlier skips the
            	// expansion entirely and reports with the original id.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if (original != null) {
					res = getResources();
			        if (res != null) {
						this.expandTask = new Playlist.ExpandTask(original.id, original.title);
						if (expandTask != null) {
							String [] itemFiles = res.getStringArray(itemFilesId);
							String [] itemTitles = res.getStringArray(itemTitlesId);
							String [] itemDescriptions = res.getStringArray(itemDescriptionsId);
							String [] trackTypes = res.getStringArray(itemTrackTypesId);
							expandTask.description = original.description;
							expandTask.author = original.author;
							expandTask.imageUrl = original.imageUrl;
							expandTask.link = original.link;
							// do our expansion and get back a new Playlist object
			        		p = expandTask.addItems(itemFiles, itemTitles, itemDescriptions, trackTypes).build();
						}
			        }
            	}
				// Covers a cancellation requested while the items were being added.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
                if (p != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService gets the original playlist, and broadcastSuccess then replaces
                	// currentPlaylist with p.
                	AudioService.onPlaylistExpanded(original);
                	// the expanded playlist becomes the current one
                	broadcastSuccess(p, "com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null);
                	// The follow-up save moves the status on to SAVED or ERROR_SAVING, so EXPANDED
                	// does not stay as the persisted status.
                	if (saveAfterExpanding) {
                		savePlaylist(p, filename);
                	}
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
                }
			} else if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.CANCEL".equals(action)) {
			  	// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns a Playlist only when the task finishes uncancelled and within the age limit; every
	 * other path leaves the status set to the reason and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileTask = new Playlist.FileTask();
		if (fileTask != null) {
	        try {
	        	// Taken before the load, so age is measured from when loading started.
	        	long now = System.currentTimeMillis();
	        	fileTask.load(this, filename);
	        	if (fileTask.isCancelled()
	            		|| fileTask.state == Playlist.FileTask.State.FAILED) {
	            	// if cancelled or failed, then returned playlist should be null
	        	} else {
	        		long age = now - fileTask.timestamp;
	        		// Example with the one-day default: a file written 10 hours earlier gives an
	        		// age of 36,000,000 ms, within 86,400,000, so FRESH; one written 30 hours
	        		// earlier is STALE. A timestamp later than now gives a negative age, which
	        		// counts as STALE unless the limit is 0 or less.
	        		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            		// if not too old
	        			playlist = new Playlist(fileTask, this);
		        		setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(playlist);
	        		} else { 
		        		setStatus(PlaylistStatus.STALE);
	        		}
	        	}
	        } catch (FileNotFoundException e) {
	        	// A missing file is reported as NOT_FOUND, apart from other I/O errors.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist to an app-private file named filename, replacing any earlier content,
	 * then broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.fileTask = new Playlist.FileTask(playlist);
			if (fileTask != null) {
				// Reads the volatile field once so that every state change below lands on the same
				// task object.
				Playlist.FileTask task = fileTask; 
				try {
					task.state = Playlist.FileTask.State.RUNNING;
					DataOutputStream outStream = null;
					try {
						outStream = new DataOutputStream(
										new BufferedOutputStream(
											Podcast35598_PlaylistManager.this.openFileOutput(filename, Context.MODE_PRIVATE)));
						task.write(outStream);
						task.state = Playlist.FileTask.State.FINISHED;
					} catch (IOException e) {
						task.state = Playlist.FileTask.State.FAILED;
						throw e;
					} finally {
						if (outStream != null) {
							try {
								// Flushes buffered bytes before closing; the nested finally still
								// closes the stream if flush throws, and either exception reaches
								// the outer catch as a save error.
								outStream.flush();
							} finally {
								outStream.close();
							}
						}
					}
					// Reached only when writing, flushing and closing all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns; this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastSuccess(Playlist playlist, String action, String filename) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so that receivers calling getCurrentPlaylist see the new playlist;
		// the intent itself carries only its id.
		Podcast35598_PlaylistManager.currentPlaylist = playlist;
		if (filename != null)
			intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at call time, which each caller sets just before calling.
		intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread as soon as the intent arrives, while
    	// onHandleIntent may still be busy with an earlier one, so cancellation is applied here
    	// instead of waiting in the queue.
    	if (intent != null && ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.CANCEL".equals(intent.getAction()))) { 
    		// Nothing here resets it, so any later LOAD or EXPAND handled by this instance reports
    		// cancellation.
    		cancelled = true;
    		if (fileTask != null) {
    			fileTask.state = Playlist.FileTask.State.CANCELLED;
    		}
    		if (expandTask != null) {
    			expandTask.cancel();
    		}
    		// Asks the service to stop; onDestroy then repeats the cancellation for any task still
    		// pending or running.
    		this.stopSelf();
    	}
        // The CANCEL intent is still queued, and onHandleIntent matches it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
