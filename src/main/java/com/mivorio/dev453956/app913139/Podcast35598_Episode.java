/*
 * Displays one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line, and options and context menus for downloading, deleting, streaming, stopping and
 * rewinding it. In onStart the activity binds to an audio playback service and an audio cache
 * service, and registers three local broadcast receivers for playback, cache and downloader
 * events. In onStop it unbinds both services and unregisters the receivers. trackIndex chooses the
 * playlist item that is shown, and showTrack is the central path that fills the views and syncs
 * buttons, status text and menu items with both services. Many checks treat the service as playing
 * this episode only when its playlist isSameAs this one and its currentIndex equals trackIndex.
 * Playback commands go out as intents through startService; cache commands use the bound service
 * when present and fall back to intents.
 */
package com.mivorio.dev453956.app913139;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Shows a single podcast episode with its playback and download controls.
 */
public class Podcast35598_Episode extends MivorioActivity {
	/**
	 * Context-menu item ids, dispatched in onContextItemSelected; onCreateContextMenu adds them
	 * through addMenuItem, which skips an id that is already present.
	 */
	static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_ITEM_STREAM = 14;
	static final int CONTEXT_MENU_ITEM_PLAY = 15;
	static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	static final int CONTEXT_MENU_ITEM_STOP = 17;
	static final int CONTEXT_MENU_ITEM_REWIND = 18;
	static final int CONTEXT_MENU_ITEM_DELETE = 19;

	/**
	 * Static, so every instance shares it; it gates the download entries in both the context menu
	 * and onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	private static MivorioActivity.ParentNavigationChecker parentNavigationChecker = new MivorioActivity.ParentNavigationChecker();

	/**
	 * Read and then flipped on each blink tick, so the current time view alternates between
	 * visible and invisible.
	 */
	private boolean statusBlinkVisible;
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton pauseButton;
	/**
	 * True from the bindService call until onStop; together with audioServiceBound it stops
	 * onStart from binding twice and tells onStop that unbindService is needed.
	 */
	private boolean audioServiceBinding;
	private boolean cacheServiceBinding;

	/**
	 * Comes from Podcast35598_PlaylistManager in onStart or onNewIntent, or is swapped for the
	 * audio service's own instance when isSameAs matches, so both then share one currentIndex.
	 */
	private Playlist playlist;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu is inflated, so every updater checks
	 * them for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	private SeekBar progressSeekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView statusTextView;

	private AudioService audioService;
	private boolean audioServiceBound;
	private ImageButton playButton;
	private View buttonsView;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Position of this podcast's class in the activity classes array, resolved in onCreate; stays
	 * -1 if the class is not listed.
	 */
	int activityId = -1;
	/**
	 * Index of the shown episode; -1 means none is shown yet. Only showTrack changes it, and only
	 * when the playlist has an item at the new index. It is saved under the "Track" key.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is overwritten from preferences on every onStart; the play button and
	 * the PLAY context item use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Created on the constructing thread, which for an activity is the main thread, so posted
	 * runnables may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB tint for icons and header text, replaced by applyColors once the toolbar colours are
	 * known.
	 */
	private int iconColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is the service's LocalBinder. Its reference may yield null, and then the
			// connection is ignored and audioServiceBound stays false.
			LocalBinder localBinder = (LocalBinder) binder;
			audioService = (AudioService) localBinder.serviceReference.get();
			
			if (audioService == null) {
				return;
			}
			
			audioServiceBound = true;
			
			// Now that the service can be queried, the seek bar shows either the live position or
			// the saved one.
			updateSeekBar();

			// Three cases. If the service has no playlist, this one is handed over. If it holds
			// the same playlist, the service's instance is adopted. If it holds a different
			// playlist and is not Preparing, Playing or Paused, it is replaced. A different
			// playlist that is still active is left in place.
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 tags the service's playlist as belonging to this kind of
					// player; the STATE_CHANGED receiver and the adopt branch below test the same
					// value.
					audioService.playerType = 2;
				} else {
					if (playlist.isSameAs(audioServicePlaylist)) {
						// The same playlist is loaded in the audio service, so
						// update the current playlist
						playlist = audioServicePlaylist;
					} else if (audioServicePlaylist.playerState != AudioService.PlaybackState.Preparing &&
							audioServicePlaylist.playerState != AudioService.PlaybackState.Playing &&
							audioServicePlaylist.playerState != AudioService.PlaybackState.Paused) {
						// We have a different playlist, so load current list into the audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Update the menu now playlist and audioService are both initialised
				supportInvalidateOptionsMenu();
				
				// If the service is paused on this very episode, blinking resumes so the paused
				// state is visible again after a reconnect.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}

			} else {
				// Adopt the audio service's playlist if it was requested by this activity
				Playlist audioServicePlaylist = audioService.getPlaylist();
				
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
	            		String playlistTypeName = getClass().getName();
                    	if (playlistTypeName.equals(audioServicePlaylist.detailActivityClassName) || playlistTypeName.contains(audioServicePlaylist.id)) {
        					playlist = audioServicePlaylist;
        					showTrack(playlist.getCurrentIndex());
                    	}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Android calls this only when the connection is lost unexpectedly; the normal unbind
			// in onStop clears these fields itself.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			LocalBinder localBinder = (LocalBinder) binder;
			audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
			// Marked bound even when the reference is null, so onStop still unbinds.
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				// The same select and mergeAndDelete pair runs in onStart when the service is
				// already bound. A LOADED broadcast for either file name refreshes the download
				// menu items.
				audioCacheService.select("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast35598_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null) {
						refreshCacheStatus(currentItem.url);

						// The saved position is applied only when the service is not playing this
						// episode; otherwise it would overwrite the live position set by
						// updateSeekBar.
						boolean isPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentIndex == trackIndex;

						if (!isPlaying) {
							restoreProgress(currentItem.url);
						}
					}
					// The download, cancel and delete items depend on cache status, which is only
					// readable now.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the current time view so that it blinks
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Runs once a second while the service plays. It reposts itself only while isPlaying is true,
	 * so pausing or stopping ends the loop; updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (progressSeekBar != null && audioService != null && ((audioService
					.isPlaying() || audioService.isPaused()))) {
				// The bar is moved only when the service is on this episode; for another episode
				// the loop keeps going without touching the bar.
				boolean isPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& audioService.currentIndex == trackIndex);

				if (isPlaying) {
					int newPosition = audioService.getCurrentPosition();

					// A position of zero or below shows 0:00 rather than a formatted time.
					if (newPosition > 0) {
						progressSeekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.formatMillis(newPosition));
					} else {
						progressSeekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					progressSeekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Registered with LocalBroadcastManager in onStart and unregistered in onStop, so it only runs
	 * while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app913139.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.STATE");
				// A missing player type reads as 0. That fails the test against 2, and the
				// broadcast then goes to the reset branch.
				int playerTypeCode = intent.getIntExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 0);
				@SuppressWarnings("deprecation")
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app913139.extra.CURRENT_ITEM");
				// State is applied only when the broadcast comes from player type 2 and both the
				// broadcast item and the playlist's current item are the shown episode. Anything
				// else resets the progress, shows the play button and stops blinking.
				if (playerTypeCode == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// stateText must name a PlaybackState constant; Enum.valueOf throws
					// IllegalArgumentException for any other name and NullPointerException when
					// the extra is missing.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						// The cache's stored status wins, and PLAYING is used only when the cache
						// reports NONE or is unbound.
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentAudioItem = playlist.getItem(trackIndex);
							if (currentAudioItem != null) {
								if (currentAudioItem.isRemote() && (audioCacheService == null
										|| !audioCacheService.isCached(currentAudioItem.url))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						return;
					}
					// Playing, Paused, Stopped and any other state reach this point, and only
					// Playing refreshes the go-to-current-track item.
					if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev453956.app913139.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FILE");
				// The position is stored in the cache as well, so reopening the episode later
				// restores it.
				if (isCurrentFile(fileName)) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev453956.app913139.extra.SEEK_POSITION", 0);
					// getSeekBar fills progressSeekBar lazily, which is why the field can be used
					// directly after this check.
					if (getSeekBar() != null) {
						progressSeekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, currentPosition);
					}
				}
			} else if ("com.mivorio.dev453956.app913139.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev453956.app913139.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing index reads as -1. showTrack leaves trackIndex unchanged when the
				// playlist has no item at the new index.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app913139.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev453956.app913139.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}			 
	}

	/**
	 * Reacts to cache service broadcasts, and only those for the shown episode change the screen.
	 * It is registered and unregistered together with the other receivers.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FILENAME");
				if (fileName != null) {
					// Either cache file name can report loading, since both are passed to the
					// service on connect.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast35598_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
				// Every per-file branch requires a non-empty URI equal to getCurrentFile. Because
				// of the length check, broadcasts are ignored while no episode is shown.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev453956.app913139.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// The position is saved along with DOWNLOADED so playback of the new copy
						// can resume. Here -1 means the audio service is unbound or holds another
						// episode, and then only the status is stored.
						int seekProgress = audioService != null && isCurrentFile(audioService.getCurrentItem().url)
								? audioService.getCurrentPosition() : -1;
						if (seekProgress != -1) {
							audioCacheService.setProgress(fromUri, seekProgress,
									CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// The deleted message stays for 4500 ms. After that it is replaced by the live
					// status: PLAYING or PAUSED from the audio service, otherwise the cache's
					// stored status. The menu items are then refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast35598_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.ERROR".equals(action)) {
				// This branch reads the file from the FILE extra, while the other branches read
				// FROM_URI.
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.ERROR_MESSAGE");
					// A non-empty service message is shown inside the error_message format;
					// otherwise the generic ERROR description is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.STATUS");
					if (status != null) {
						// The extra must name a CacheStatus constant, since valueOf throws for any
						// other string.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						showCacheStatus(cacheStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Drives the status text and download_progress bar for the shown episode. The filter also
	 * includes the downloader's DOWNLOADED action, which matches no branch here, so completion is
	 * handled by the cache receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app913139.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app913139.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app913139.extra.TOTAL_BYTES", 0);
					// With a known total the text reads "x of y" and the bar is shown. With a
					// total of 0, meaning unknown, only the byte count so far is shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Byte counts are converted with toProgressUnits because ProgressBar takes
						// int values.
						int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
						int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalUnits);
							downloadProgress.setProgress(progressUnits);
							// The bar hides itself once progress reaches the total, for example at
							// 100 units of 100, and stays visible at 50 of 100.
							downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatByteSize(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev453956.app913139.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev453956.app913139.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}			 
	}

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Adds the item in group 0 with order 0 only if no item has that id yet, so an id reached from
	 * two branches still appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int idResourceString) {
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null) {
			menu.add(0, itemId, 0, idResourceString);
		}
	}

	/**
	 * Example: the cache says DOWNLOADED and the default is PLAYING, so the result is DOWNLOADED.
	 * If the cache says NONE or is unbound, the result is PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(file)
				: CacheItem.CacheStatus.NONE;
		return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : defaultStatus;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// onCreate scans the same array to resolve activityId.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * The URL of the shown episode, or "" when there is no playlist or no item at trackIndex;
	 * every receiver compares broadcast URIs against it.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.url;
			}
		}
		return "";
	}

	/**
	 * Looked up lazily because onStop clears the field, so the view is found again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if (progressSeekBar == null) {
			progressSeekBar = findViewById(R.id.seekbar);
		}
		return progressSeekBar;
	}

	/**
	 * Used as the SEEK_TO start for PLAY intents, so a position dragged while stopped becomes the
	 * start of the next play.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? progressSeekBar.getProgress() : 0;
	}

	/**
	 * A textColor of -1 means no colour was supplied, so it is derived from the toolbar theme
	 * attribute. If that attribute resolves to 0, the previous iconColor is kept. The tint then
	 * goes to the play and pause icons with SRC_IN, and the colour goes to the time, status and
	 * header text views.
	 */
	private void applyColors(int textColor) {
		if (textColor != -1) {
			iconColor = textColor;
		} else {
			int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				boolean isDarkToolbar = ThemeUtils.isDarkTheme(this, toolbarThemeId);
				int toolbarTextColor = ThemeUtils.getTextColor(isDarkToolbar);
				iconColor = toolbarTextColor;
			}
		}
		
		ImageView playButtonView = findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButtonView = findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(iconColor);
		}
		
		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(iconColor);
		}
		
		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(iconColor);
		}

		// Update header text views
		TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(iconColor);
		}

		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(iconColor);
		}
	}

	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
	}

	/**
	 * True only when the service holds this playlist and sits at the shown index; pause, stop and
	 * rewind use this as their guard.
	 */
	private boolean isCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex);
	}

	/**
	 * True when the service holds this playlist at any index; stop and rewind act on the service
	 * even if it is on another episode.
	 */
	private boolean isPlaylistLoaded() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Counts a queued download as in progress; returns false while the cache service is unbound.
	 */
	private boolean isDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download. For
	 * example, NONE, CANCELLED, ERROR and STREAMING all return true.
	 */
	private boolean canStartDownload(String file) {
		if (audioCacheService == null) {
			// service not bound yet, so definitely can't start a download
			return false;	
		}

		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(file);

		return cacheStatus != CacheItem.CacheStatus.QUEUED &&
				cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
				cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
				cacheStatus != CacheItem.CacheStatus.PLAYING;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	private void startAndBindAudioService(Intent intent) {
		// The service is started with this intent's action on every call. Binding happens only on
		// the first call; once bound, the seek bar is refreshed instead.
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	private void pausePlayback() {
		// Pauses only when the service is on this episode. PAUSED is written to the cache before
		// the PAUSE intent, so the stored status is already set when the service reacts.
		if (audioService != null && playlist != null &&
				(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev453956.app913139.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Hands this playlist to the service, then picks one path. Local or asset files play directly.
	 * A remote episode plays from its cached copy if there is one, streams in STREAM mode, or is
	 * otherwise downloaded with a play intent to run afterwards. Invalid indexes do nothing, and
	 * so do resource files that are neither local nor asset.
	 */
	private void playWithMode(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// When the service is bound it receives the playlist and type right away. The PLAY
				// intent also carries the index and type 2, so an unbound service gets them too.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				if (currentItem.isLocalFile() || currentItem.isAssetFile()) {
					// Local content is always played directly
					Intent intent = new Intent("com.mivorio.dev453956.app913139.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app913139.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 2);
					// The start position is also saved as the episode's progress, so reopening it
					// shows the same point.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app913139.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentItem.url, seekPosition);
					}
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					startAndBindAudioService(intent);
				} else if (!currentItem.isResourceFile() && currentItem.isRemote()) {
					// Remote episodes need the cache service to tell whether a copy exists; while
					// it is unbound the user gets a toast and nothing plays.
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					if (audioCacheService.isCached(currentItem.url)) {
						// Play the downloaded copy
						Intent intent = new Intent("com.mivorio.dev453956.app913139.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev453956.app913139.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev453956.app913139.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(currentItem.url, seekPosition);
						// Shows STREAMING if the service is already streaming this very file;
						// otherwise it shows PLAYING.
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
								&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
								: CacheItem.CacheStatus.PLAYING);
						startAndBindAudioService(intent);
						return;
					}
					if (playMode == PlayMode.STREAM) {
						Intent intent = new Intent("com.mivorio.dev453956.app913139.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev453956.app913139.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev453956.app913139.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(currentItem.url, seekPosition);
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
								&& audioService.isPlayingCachedFile() ? CacheItem.CacheStatus.PLAYING
								: CacheItem.CacheStatus.STREAMING);
						startAndBindAudioService(intent);
						return;
					}
					// The download path runs only when canStartDownload allows it; an episode
					// already queued, downloading, downloaded or playing gets no action. External
					// storage is required, and the seek position is saved first so playback can
					// start from it.
					if (canStartDownload(currentItem.url)) {
						// Download the episode before playing it
						String uri = currentItem.url;
						if (uri != null && uri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(currentItem.url, getSeekPosition());
								// A fresh request code keeps this PendingIntent distinct from
								// others built from an equal intent. A false return from download
								// means it did not start, and a toast reports that.
								if (!audioCacheService.download(uri, false, true, Podcast35598.createPlayIntent(this, playlist, trackIndex, currentItem.title, RequestCodeGenerator.next()))) {
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
							Toast.makeText(this, R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			BlinkController controller = blinkController;
			// The running flag keeps repeated calls from posting the runnable more than once; the
			// first toggle comes after the controller's interval.
			if (!controller.running) {
				controller.handler.postDelayed(controller.blinkRunnable, controller.interval);
				controller.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Does nothing while currentTimeView is still null, and in that case the running flag is
		// left as it was.
		if (blinkController != null && currentTimeView != null) {
			BlinkController controller = blinkController;
			controller.handler.removeCallbacks(controller.blinkRunnable);
			controller.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no colour was supplied, so the controls and header keep their
		// background; applyColors runs either way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerContent = findViewById(R.id.episode_header);
			if (headerContent != null) {
				headerContent.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}
	
	private void refreshCacheStatus(String file) {
		// Shows nothing new while the cache service is unbound.
		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(file);
			showCacheStatus(cacheStatus);
		}
	}

	private void restoreProgress(String file) {
		// Check for saved progress
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(file);
			// Only positive saved positions are applied; zero leaves the bar and time text as they
			// are.
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					progressSeekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void resetProgress() {
		if (progressSeekBar == null) {
			progressSeekBar = findViewById(R.id.seekbar);
		}
		if (progressSeekBar != null) {
			progressSeekBar.setProgress(0);
		}
		// The time text resets even when no seek bar is in the layout.
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// The view is looked up again on every call, not lazily like getSeekBar.
		progressSeekBar = findViewById(R.id.seekbar);
		if (progressSeekBar != null && audioService != null) {
			boolean isPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					&& audioService.currentIndex == trackIndex;

			// Live case: the service is prepared and on this episode, so the max, position and
			// total come from the service. Otherwise the bar shows the position saved in the
			// cache.
			if (audioService.isPrepared() && isPlaying) {
				progressSeekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					progressSeekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				} else {
					progressSeekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the once-a-second loop in progressUpdater.
					progressSeekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// audio service is not playing this track, so just show the saved position
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentItem != null) {
					int seekPosition = audioCacheService.getProgress(currentItem.url);
					if (seekPosition > 0) {
						progressSeekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else {
						progressSeekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or an item, only the bar is zeroed and the time text
					// is left alone.
					progressSeekBar.setProgress(0);
				}
			}
			// Reinstalled on every call, and only user drags act. The service seeks only when it
			// is on this episode, but the time text and saved progress always update, so a drag
			// while stopped sets where the next play starts.
			progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar p1) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar p1) {
				}

				@Override
				public void onProgressChanged(SeekBar p1, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
								&& audioService.currentIndex == trackIndex;

						if (isPlaying) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});
			// The pause button shows only when the service is playing and on this episode.
			updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}

	private void showCacheStatus(CacheItem.CacheStatus cacheStatus) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			// STOPPED and READY clear the status line; every other status shows its own
			// description.
			switch (cacheStatus) {
			case STOPPED:
			case READY:
				statusTextView.setText("");
				break;
			default:
				statusTextView.setText(cacheStatus.getDescription(this));
				break;
			}
		}
	}
	
	/**
	 * The play button and the buttons container use this; it plays in the preferred mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Swaps the play and pause icons and also the container's click listener, so a tap anywhere on
	 * the buttons area sends the opposite command.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Visible when the service holds this playlist but its current index differs from the shown
	 * one. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoCurrentTrackItem() {
		if (goToCurrentTrackItem == null) {
			return;
		}
		boolean visible = goToCurrentTrackItem.isVisible();
		boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistLoaded()
				&& playlist.getCurrentIndex() != trackIndex;
		if (visible != newVisible) {
			goToCurrentTrackItem.setVisible(newVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Same rules as onPrepareOptionsMenu, but the menu is invalidated only when an item changes.
	 * Example: remote, not cached, status DOWNLOADING, so download is hidden, cancel is shown and
	 * delete is hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean updated = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean changed = false;
			// Streamable means remote with no cached copy; download and cancel are offered only in
			// that case.
			boolean isStreamable = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentFile);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = (isStreamable && canStartDownload(currentFile));
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = (isStreamable && audioCacheService != null
						&& audioCacheService.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = (currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
			updated = changed;
		} else {
			boolean changed = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
			updated = changed;
		}
		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * For an index with no item nothing changes. Otherwise it sets trackIndex and fills the title,
	 * position, date, description, status, progress, duration, menu items and buttons from the
	 * service state.
	 */
	private void showTrack(final int track) {
		if (playlist != null) {
			AudioItem trackDetails = playlist.getItem(track);
			if (trackDetails != null) {
				trackIndex = track;
				final String title = trackDetails.title;
				final String description = trackDetails.description;
				
				String pubDateText = "";
				// A parsable date is shown relative to now with minute granularity and
				// abbreviated; an unparsable one is shown as the raw string.
				if (trackDetails.pubDate != null && trackDetails.pubDate.length() > 0) {
					Date pubDate = DateParser.parse(trackDetails.pubDate);
					Date currentDate = new Date();
					if (pubDate != null) {
						pubDateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						pubDateText = trackDetails.pubDate;
					}
				}

				TextView toolbarTitle = findViewById(R.id.title_text);
				if (toolbarTitle != null) {
					toolbarTitle.setText(title);
				}

				// Update track position info, if present
				TextView trackTextView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Position text is 1-based: index 0 in a playlist of 5 gives the values 1 and
					// 5.
					String trackInfoText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackInfoText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				// Update episode date, if present
				TextView dateTextView = findViewById(R.id.date_text);
				if (pubDateText != null && pubDateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(pubDateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				// Update episode description if present
				TextView descriptionTextView = findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
				}

				// Update item artist field if present
				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				refreshCacheStatus(trackDetails.url);

				// The download progress bar stays only while this episode is DOWNLOADING; any
				// other status hides it.
				boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(trackDetails.url) ==
						CacheItem.CacheStatus.DOWNLOADING;
				if (!isDownloading) {
					hideDownloadProgress();
				}
				
				restoreProgress(trackDetails.url);

				// Duration is in seconds and the bar in milliseconds, so a duration of 90 sets a
				// max of 90000.
				if (trackDetails.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(trackDetails.duration));
					if (getSeekBar() != null) {
						progressSeekBar.setMax(trackDetails.duration * 1000);
					}
				}

				updateGotoCurrentTrackItem();
				updateDownloadMenuItems();

				// Mirrors the STATE_CHANGED handling in the receiver, but reads the state directly
				// from the bound service.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					AudioService.PlaybackState playbackState = audioService.getState();

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();	// starts timer
						stopBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentAudioItem = playlist.getItem(trackIndex);
							if (currentAudioItem != null) {
								if (currentAudioItem.isRemote() &&
										(audioCacheService == null
										|| !audioCacheService.isCached(currentAudioItem.url))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
			}
		}
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35598_activity_title);
	}

	/**
	 * Actions chosen from the long-press menu built in onCreateContextMenu. Each known id returns
	 * true; unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Handle item selection
	    int itemId = item.getItemId();
		switch (itemId) {
		case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// The pending play intent is built first, so it can go to the bound service
					// or, while unbound, inside a DOWNLOAD intent with AUTOPLAY set.
					int requestCode = RequestCodeGenerator.next();
					PendingIntent autoPlayIntent = Podcast35598.createPlayIntent(this, playlist,
							trackIndex, currentItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentFile(), false, true, autoPlayIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev453956.app913139.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev453956.app913139.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;

		// Plain download with no autoplay, through the service if bound and otherwise through an
		// intent.
		case CONTEXT_MENU_ITEM_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev453956.app913139.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
			
		// Cancelling needs the bound service; while it is unbound the item does nothing.
		case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancel(getCurrentFile());
			}
			return true;
			
		case CONTEXT_MENU_ITEM_STREAM:
			// Always streams, whatever the preferred mode; the PLAY item below uses the
			// preference.
			playWithMode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;

		case CONTEXT_MENU_ITEM_PLAY:
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			return true;

		case CONTEXT_MENU_ITEM_PAUSE:
			if (isCurrentTrack()) {
				pausePlayback();
			}
			return true;

		case CONTEXT_MENU_ITEM_STOP: {
			if (isPlaylistLoaded()) {
				Intent intent = new Intent("com.mivorio.dev453956.app913139.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}

		// Seeks the service to 0 and saves progress 0 for the playlist's current item. The seek
		// bar is zeroed only when that item is the shown episode.
		case CONTEXT_MENU_ITEM_REWIND: {
			if (isPlaylistLoaded()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrack()) {
					progressSeekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
			
		case CONTEXT_MENU_ITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.delete(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}
	    return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null || !currentItem.isRemote() || audioCacheService.isCached(getCurrentFile())) {
				if (audioService == null) {
					// isCurrentTrack is false when audioService is null, so the condition
					// short-circuits and adds PLAY without calling isPlaying.
					if (!isCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else {
				if (downloadsEnabled && canStartDownload(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isDownloading(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String currentFile = getCurrentFile();
				if (audioCacheService != null) {
					CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentFile);	
					// STREAM is offered only when the episode is not streaming, downloading,
					// downloaded, playing or paused. For example, NONE or QUEUED allow it.
					if (cacheStatus != CacheItem.CacheStatus.STREAMING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
							&& cacheStatus != CacheItem.CacheStatus.PLAYING
							&& cacheStatus != CacheItem.CacheStatus.PAUSED) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
					}
				}
	
				// isCurrentTrack returning true implies audioService is non-null, so isPlaying is
				// called only on a bound service.
				if (isCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears whenever the bar is past 0, including a saved position when nothing
			// is playing.
			if (progressSeekBar != null && progressSeekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Captures the four items that later updates show and hide. Share is pinned to the action bar
	 * with its icon when sharing is enabled and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			// The go-to item shows only when the service holds this playlist, the playlist has a
			// current index, and that index is not the shown one.
			if (playlist != null && audioService != null) {
				boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(playlistLoaded && currentTrackIndex != -1
						&& currentTrackIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// Same visibility rules as updateDownloadMenuItems, with the extra downloadsEnabled
		// switch; if any condition fails, all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isStreamable = currentItem != null && currentItem.isRemote() &&
					!audioCacheService.isCached(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(isStreamable && canStartDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreamable && isDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			// Jumps to the playlist's current index. A toast reports when there is none (-1) or no
			// playlist at all.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(Podcast35598_Episode.this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast35598_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				return true;

			// Same behaviour as the REWIND context item.
			case R.id.rewind: {
				if (isPlaylistLoaded()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrack()) {
						progressSeekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case R.id.stop: {
				if (isPlaylistLoaded()) {
					Intent intent = new Intent("com.mivorio.dev453956.app913139.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			// Delete and download go through the bound cache service, or through intents when it
			// is unbound.
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.delete(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app913139.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancel(getCurrentFile());
				}
				return true;

			// Opens the podcast preferences, where the default play mode read in onStart is set.
			case R.id.preferences:
				// User chose the "Settings" item, show the app settings UI...
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				return true;

			// The shared text is the episode title, then any artist, album and formatted date in
			// parentheses, then the URL. For example, title T, artist A, no album and a date gives
			// "T (A, date) url". It is wrapped in the listening_to format.
			case R.id.share:
				String contentTitle = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem trackDetails = playlist.getItem(trackIndex);
					if (trackDetails != null) {
						// The title is the episode title, plus the URL
						contentTitle = trackDetails.title;
						String showArtist = trackDetails.artist;
						String album = trackDetails.album;
						String pubDateString = trackDetails.pubDate;
						boolean hasArtist = showArtist != null && showArtist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDateString != null && pubDateString.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							contentTitle += " (";
							if (hasArtist) {
								contentTitle += showArtist;
								if (hasAlbum) {
									contentTitle += ", " + album;
								}
								if (hasPubDate) {
									Date pubDate = DateParser.parse(pubDateString);
									if (pubDate != null) {
										contentTitle += ", " + DateUtils.formatDateTime(this,
												pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
														DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								contentTitle += album;
								if (hasPubDate) {
									Date pubDate = DateParser.parse(pubDateString);
									if (pubDate != null) {
										contentTitle += ", " + DateUtils.formatDateTime(this,
												pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
														DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasPubDate) {
								Date pubDate = DateParser.parse(pubDateString);
								if (pubDate != null) {
									contentTitle += DateUtils.formatDateTime(this,
											pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
													DateUtils.FORMAT_SHOW_DATE);
								}
							}
							contentTitle += ")";
						}
						contentTitle += " ";
						contentTitle += trackDetails.url;
					}
					subject = contentTitle;
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(share);
				return true;

			default:
				return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
	public void onBackPressed() {
		// Finishes the activity before the superclass handles back.
		finish();
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons and registers them for the context menu,
		// resolves activityId, restores trackIndex, starts ad loading and sets the volume stream
		// and colours.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast35598_activity_title);

		// Inflate the music controls
		ViewStub podcastControls = findViewById(R.id.music_controls);
		if (podcastControls != null) {
			podcastControls.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			podcastControls.setInflatedId(-1);
			View view = podcastControls.inflate();
			if (view == null) {
				podcastControls.setVisibility(View.GONE);
			}
		}
		
		// Play, pause and the container all open the long-press menu from onCreateContextMenu, so
		// it stays reachable from whichever button is visible.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
    		pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Initialise the activity index if necessary
		if (activityId == -1) {
			int tempActivityId = -1;
			int[] arrayIds = {R.array.activity_000_classes};
			for (int arrayId : arrayIds) {
				String[] classesArray = getResources().getStringArray(arrayId);
				String packagePrefix = getPackageName() + ".";
				boolean found = false;
				for (int index = 0; index < classesArray.length; index++) {
					if ((packagePrefix + classesArray[index]).equals("com.mivorio.dev453956.app913139.Podcast35598")) {
						tempActivityId = index;
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
			activityId = tempActivityId;
		}

		if (savedInstanceState != null) {
			// The restored index lets onStart redisplay the same episode after recreation.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);	// Update display
			}
		}

		if (playlist != null && trackIndex == -1) {
			// Load the current playlist from the playlist manager and show the requested track
			Intent intent = getIntent();
			if (intent != null) {
				int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast35598_PlaylistManager.getCurrentPlaylist();
				showTrack(requestedTrackIndex);	// Set the initial display
			}
		}

		// Start the background ad loading process
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.DEFAULT);

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyColors(-1);
	}

    @Override
    protected void onNewIntent(Intent intent) {
    	// Keep the new intent so that up to date information is available if the activity is recreated
        if (intent != null) {
	        setIntent(intent);

	        Playlist receivedPlaylist = Podcast35598_PlaylistManager.getCurrentPlaylist();
	        if (receivedPlaylist != null) {
	        	playlist = receivedPlaylist;
	        }
	        
	        int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if (requestedTrackIndex != -1) {
	        	showTrack(requestedTrackIndex);
	        }
        }
    }

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putInt("Track", trackIndex);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast35598_PlaylistManager.getCurrentPlaylist();
		}

		// Show the current track if it is known
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (requestedTrackIndex != -1) {
						showTrack(requestedTrackIndex);	// Update display
					}
				}
			}
		}
		
		// Re-read on every start, so a preference change shows up on return from the settings
		// screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind the audio service
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev453956.app913139.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind the cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		} else {
			// Already bound, so the connection callback will not run again; the cache files are
			// selected here instead.
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.select("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast35598_cache.dat");
			}
		}

		// Set up a listener to receive notifications from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter playbackStateFilter = new IntentFilter("com.mivorio.dev453956.app913139.broadcast.STATE_CHANGED");
			playbackStateFilter.addAction("com.mivorio.dev453956.app913139.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackStateFilter.addAction("com.mivorio.dev453956.app913139.broadcast.POSITION_CHANGED");
			playbackStateFilter.addAction("com.mivorio.dev453956.app913139.broadcast.TRACK_CHANGED");
			playbackStateFilter.addAction("com.mivorio.dev453956.app913139.broadcast.ERROR");
			playbackStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playbackStateFilter);
			}
		}

		// Set up a listener to receive notifications from the file downloader service
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app913139.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app913139.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
					 		
		// Set up a listener to receive notifications from the audio cache service
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev453956.app913139.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.DOWNLOADING");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheServiceFilter);
			}
		}
		
		// If the audio service is not connected yet this does nothing, and onServiceConnected
		// repeats it.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cache state is saved before the service reference is cleared below.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbind from the audio service
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		// Unbind from the audio cache service
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Cleared so the lazy lookups find the views again on the next start.
		statusTextView = null;
		progressSeekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared static checker.
		return parentNavigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		// Ads are loaded into the same content layout that onCreate uses.
		super.onDelayedAdLoad();

		// Load the ads for this activity
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.DEFAULT);
	}
}
