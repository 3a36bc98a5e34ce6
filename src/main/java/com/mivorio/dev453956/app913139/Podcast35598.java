/*
 * Shows a podcast's tracks in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is either built in onCreate from four
 * parallel string-array resources or, when Playlist.isExpandable reports true, loaded, expanded
 * and saved by Podcast35598_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves, cancels the cache sync, unbinds and unregisters, so the two calls must stay
 * paired. Track-info dialogs 2 and 3 share the trackInfo fields, pendingItem and currentTask,
 * which onSaveInstanceState carries across recreation. Setting a track as a ringtone, notification
 * or alarm steps through WRITE_SETTINGS and storage permission requests, remembered in
 * pendingRingtoneType and pendingTrackIndex.
 */
package com.mivorio.dev453956.app913139;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own listener for the transport buttons, for adapter row clicks and for
 * building each row's context menu, so the adapter is created with this passed as all three
 * listeners.
 */
public class Podcast35598 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance; when false, onCreateTrackContextMenu leaves out the download and
     * download-and-play entries.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * One static helper for all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentNavigationChecker activityHelper = new MivorioActivity.ParentNavigationChecker();
    /**
     * Set in audioConnection.onServiceConnected and stays null until the first bind completes;
     * onDestroy clears it, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound is true once connected, cacheServiceBinding while a bind is pending;
     * onStart checks both to avoid a second bind and onStop checks both to decide whether to
     * unbind.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only the most recently started sync task is kept here, which is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when dialog 2 is first created and reused by onPrepareDialog to fill sections and
     * by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description scroll view, saved while dialog 2 is showing and applied
     * after the next layout of the dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo or by the TrackInfoTask listener before
     * dialog 2 is shown; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; saved as a parcelable so a recreated activity can
     * restart the fetch, and cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream for which no statistics came back; isNewBadHtml compares against
     * it so the same stream is not queried again. It is volatile because it is read while tasks
     * may be running.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Podcast35598_PlaylistManager; it decides whether
     * onRestart and onStop reload or save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateTrackList or the audio service connection starts track 0 once both the
     * playlist and the service are present.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshing records a request to show refresh progress made before the refresh menu item
     * existed; needRefreshAction decides whether that menu item is kept at all.
     */
    private boolean refreshing;
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it, and it is saved so
     * the dialog comes back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not resolved yet; onCreate fills it from ActivityIdResolver, and the share paths
     * pass it back to get the activity name when there is no track text.
     */
    int listeningColor = -1;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheAdapterData;
    private SeekBar progressSeekBar;
    /**
     * currentTimeView and trackTitleView are looked up lazily by the setters that use them;
     * trackTitleView is cleared in onStop and after playTrack so the next status update looks it
     * up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * Last status message, kept so onSaveInstanceState can restore it to the title view.
     */
    private String statusText;

    /**
     * Ringtone kind awaiting permissions: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number is used as the permission request code, so onRequestPermissionsResult can map the
     * answer back.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index paired with pendingRingtoneType; both are reset together on every grant, denial
     * or cancel.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick taps on the repeat indicator replace its text
     * instead of queuing new toasts.
     */
    private Toast toast = null;

    private int ownerFlags = -536870913;
    private int ownerMask = -536870913;

    /**
     * audioBound is true once connected, audioBinding while a bind is pending; onStop unbinds when
     * either is set and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Each flag gates the matching context-menu group in onContextItemSelected (1 ringtone, 2
     * notification, 3 alarm).
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareContextEnabled adds and handles the share entry of each row's context menu;
     * shareOptionEnabled keeps the share item in the options menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Flipped on every run of refreshAnimator's runnable to alternate the current-time view's
     * visibility.
     */
    private boolean timeVisible  = false;

    /**
     * Created with the activity, so its posted runnables run on the thread that built the
     * activity; track-info results are posted through it before touching dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Screen rotation read in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Track to start from the launching intent's "AutoPlayTrack" extra, -1 for none; it is
     * consumed once by updateTrackList or the service connection.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the PendingIntent that tells AudioService to play a track: it carries the track
     * index, player type 2, the playlist id when a playlist is given, the playlist manager's
     * action prefix and a non-empty title. A second PendingIntent, which asks the playlist manager
     * to load Podcast35598_playlist.json, rides inside it so the service can load the playlist
     * when it has none.
     */
    static PendingIntent createPlayIntent(Context context, Playlist pl, int trackIndex, String trackTitle, int requestCode) {
        // Create an intent to tell the AudioService to start playing.
        Intent playIntent = new Intent("com.mivorio.dev453956.app913139.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev453956.app913139.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 2);

        // Also include info needed to load the playlist in the service
        if (pl != null) {
            playIntent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYLIST_ID", pl.id);
        }
        playIntent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYLIST_MANAGER_PREFIX", Podcast35598_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev453956.app913139.extra.TITLE", trackTitle);
        }

        // Pending intent the service can use to have the playlist manager load the playlist
        Intent loadIntent = Podcast35598_PlaylistManager.newLoadIntent(context, "Podcast35598_playlist.json");
        // The load intent gets its own request code from RequestCodeGenerator so it does not match
        // another PendingIntent the app holds for the same service.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // The caller chooses the request code; with flags 0 an existing PendingIntent with that
        // code and a matching intent is returned instead of a new one, which is why the
        // download-and-play path passes a fresh code.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds share text as "title (album, artist, date) url" wrapped in the listening_to string.
     * For example, title "Ep 1", no album, artist "Ann" and a pubDate give "Ep 1 (Ann, <short
     * date>) url". An item with no title but a URL gives just the URL, and a null item gives
     * listening_to with an empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.pubDate;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            description = title;
            // Parentheses are added only when at least one of album, artist or date is present;
            // otherwise the title is followed directly by the URL.
            if (hasAlbum || hasArtist || hasYear) {
                description += " (";
                if (hasAlbum) {
                    description += album;
                    if (hasArtist) {
                        description += ", " + artist;
                    }
                    if (hasYear) {
                        // pubDate is parsed by DateParser and formatted as an abbreviated date in
                        // the device's locale.
                        Date date = DateParser.parse(year);
                        description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    description += artist;
                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                description += ")";
            }
            // The title is non-empty on this branch, so a space always separates the text from the
            // URL.
            if (description.length() > 0) {
                description += " ";
            }
            description += item.url;
        } else if (item != null && item.url != null && item.url.length() > 0) {
            description = item.url;
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the requested kind and track, then checks WRITE_EXTERNAL_STORAGE. When it is already
     * granted, the sound is set at once and the pending values are cleared; otherwise either a
     * rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult under request code ringtoneType.
     */
    private void requestStoragePermissionForRingtone(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when the
                                // button is pressed, so it matches the case that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Podcast35598.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                // Declining clears the pending pair so no later permission result
                                // acts on a stale track.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm types; any
            // other value sets nothing but still clears the pending pair below.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON no older than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.LOAD", null, this, Podcast35598_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME", "Podcast35598_playlist.json");
        loadIntent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Final step of a stream-info fetch, called from a task listener or after a failed asset open.
     * Task state is cleared at once, and the dialog work is posted to uiHandler: the progress
     * dialog 3 is removed, the title and Shoutcast statistics text are built, artist, album and
     * year are cleared, and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // or null counts as having no statistics.
                    if (info == null || info == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A current song title is appended after a blank line, e.g. "My Station",
                        // two line separators, then "Live Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline +
                                    newline +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus selects the online string; listener counts,
                        // peak, maximum and bitrate each follow on their own line.
                        trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream whose statistics could not be fetched is remembered as bad.
                    if ((info == null || info == StreamMetadata.empty()) && isNewBadHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that a file exists at the path the cache service reports. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String html) {
        // Returns true if the given html differs from the last html that was stored as bad
        return html != null ? !html.equals(lastBadHtml) : false;
    }

    /**
     * The settings screen is opened with request code 50, which onActivityResult matches to
     * continue with the storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        // WRITE_SETTINGS is granted by sending the user to a system settings page,
        // so a dialog explaining the purpose of the permission is shown first.
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The result is handled in onActivityResult()
                        permIntent.setData(Uri.parse("package:com.mivorio.dev453956.app913139"));
                        // The package URI opens the write-settings page for this app only.
                        startActivityForResult(permIntent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        // Fall through
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies the repeat mode to the bound service and to the local playlist, then persists its
     * name under REPEAT_MODE, which getRepeatMode reads back when the playlist manager delivers a
     * playlist. commit writes synchronously. A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev453956.app913139.SoundBoardActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the text first so it is saved with instance state even when the title view cannot be
     * found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the list, restores saved state and reads the auto-play extra, then chooses where the
     * playlist comes from. If the manager is not already loading, an expandable playlist is
     * requested from the manager service, and otherwise one is built here from resources and shown
     * at once. If a load is already running, only the refresh flags are restored and progress
     * shown while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean updateTrackInfo = false;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35598_activity_title);

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Podcast35598.this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1.
        if (listeningColor == -1) {
            listeningColor = ActivityIdResolver.getActivityId(this);
        }

        // updateTrackInfo becomes true when dialog 2 was open or a fetch was pending, which makes
        // the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            updateTrackInfo = showingTrackInfo;
            // Key names here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                updateTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status message back into the title view.
            if (statusText != null) {
                this.setStatusText(statusText);
            }

            // Restored so onCreateOptionsMenu can start the progress indicator once the refresh
            // item exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Skipped while the manager is already loading, so a recreated activity does not start a
        // second load.
        if (!Podcast35598_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; when a track-info dialog is involved the maximum age is
                // 0 instead.
                loadPlaylistService(!showingTrackInfo && !updateTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder;
                builder = new Playlist.Builder(this);
                // Same id string that expandPlaylist uses for the playlist it hands to the
                // manager.
                builder.id = "Podcast35598/podcast_playlist_913139_453956_35598";
                builder.state = Playlist.Builder.State.BUILDING;
                Resources resources = getResources();
                String[] filenameArray = resources.getStringArray(R.array.Podcast35598_track_files);
                String[] titlesArray = resources.getStringArray(R.array.Podcast35598_track_titles);
                String[] descriptionsArray = resources.getStringArray(R.array.Podcast35598_track_descriptions);
                String[] typesArray = resources.getStringArray(R.array.Podcast35598_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.BUILDING;
                buildItems:
                {
                    // All four arrays must be present and of equal length; for example five files
                    // with four titles leave builder.items null and the playlist is built without
                    // an item list.
                    if (filenameArray != null &&
                            titlesArray != null &&
                            descriptionsArray != null &&
                            typesArray != null &&
                            filenameArray.length == titlesArray.length &&
                            filenameArray.length == descriptionsArray.length &&
                            filenameArray.length == typesArray.length) {
                        // Row i of each array describes the same track: file name, title,
                        // description and type.
                        builder.items = new ArrayList<AudioItem>(filenameArray.length);
                        int audioItemCount = filenameArray.length;
                        for (int i = 0; i < audioItemCount; ++i) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                // Leaving the labelled block also skips setting the timestamp and
                                // the BUILT state below.
                                break buildItems;
                            }
                            String filename = filenameArray[i];
                            // The type string must name an AudioItem.Type constant, or valueOf
                            // throws IllegalArgumentException.
                            AudioItem.Type firstType = AudioItem.Type.valueOf(typesArray[i]);
                            AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                            audioItemBuilder.file = filename;
                            audioItemBuilder.title = titlesArray[i];
                            audioItemBuilder.description = descriptionsArray[i];
                            audioItemBuilder.type = firstType;
                            AudioItem item = audioItemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    // Reached whether or not the arrays matched, so a mismatched set still ends up
                    // BUILT with a timestamp.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.BUILT;
                }
                builder.sortOrder = Playlist.SortOrder.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev453956.app913139.Podcast35598_Episode";
                playlist = builder.build();
                // The audio service is usually not bound yet here, so auto-play waits for
                // audioConnection.onServiceConnected.
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags were already restored from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Podcast35598_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.DEFAULT);

        // The default display is read through the window service and its rotation stored.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

  /**
   * Managed dialogs: id 2 is the track-info alert built on the inflated audio_track_info view, id
   * 3 is an indeterminate progress dialog shown while details are fetched. Backing out of dialog 3
   * cancels the running task and removes the dialog so it is rebuilt for the next fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops saving the
        // dialog as open.
        return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only acts when a task is still running.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * Runs before each showing. For dialog 2 it fills every section from the trackInfo fields,
   * hiding a section's heading, divider and text when its value is empty. For dialog 3 it starts
   * the fetch for pendingItem, so dialog 3 has to be shown with pendingItem already set.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              // An empty or missing title shows the track_has_no_title string instead.
              textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, Shoutcast and description sections follow the same show-or-hide
            // pattern.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            } else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied in a posted runnable so it runs after the
                // dialog lays out; it is only applied when the description section is visible.
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
          }
        }
        break;
      }
      case 3: {
        // Three routes: a live stream queries stream metadata unless its URL is the remembered bad
        // one, a bundled asset is read through an AssetFileDescriptor, and any other item is read
        // from its URL. Each route ends in showTrackInfo or the listener below, both of which open
        // dialog 2.
        final AudioItem item = this.pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A stream whose URL equals lastBadHtml goes straight to the empty-metadata dialog
            // without a network request.
            if (isNewBadHtml(item.url)) {
              this.pendingItem = item;
              StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                @Override
                public void onMetadataLoaded(StreamMetadata metadata) {
                  showTrackInfo(item, metadata);
                }
              };
              StreamMetadataTask asyncTask = new StreamMetadataTask(metadataListener);
              currentTask = asyncTask;
              asyncTask.execute(item.url);
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            this.pendingItem = item;
            // Shared by the asset and URL tasks: clears the fetch state, removes the progress
            // dialog and opens dialog 2 with the tag values found.
            TrackInfoTask.Listener asyncTaskListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                currentTask = null;
                pendingItem = null;
                removeDialog(3);
                // Falls back to the playlist title when the tags have none.
                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (item.isAssetFile()) {
              AssetTrackInfoTask asyncTask = new AssetTrackInfoTask(asyncTaskListener);
              currentTask = asyncTask;
              try {
                String filename = item.url;
                // A non-empty audio folder is prefixed, e.g. folder "audio" and url "ep1.mp3" open
                // "audio/ep1.mp3".
                String folder = playlist.audioFolder;
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                // openFd throws IOException when the asset cannot be opened; the catch then shows
                // the dialog with the item's own data.
                AssetFileDescriptor afd = getAssets().openFd(filename);
                asyncTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                currentTask = null;
                pendingItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            } else {
              UrlTrackInfoTask asyncTask = new UrlTrackInfoTask(asyncTaskListener);
              currentTask = asyncTask;
              asyncTask.execute(item.url);
            }
          }
        } else {
          // With nothing to fetch, the progress dialog is removed in a posted runnable rather than
          // from inside onPrepareDialog.
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast35598_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  /**
   * Cancelling the fetch keeps a late result from trying to show a dialog on a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. Go-to-current opens the episode screen only when the service holds
   * this playlist and it has a current track. The repeat items change the mode only when a
   * playlist exists. Refresh saves the list position and expands the playlist again. Share builds
   * text from the service's now-playing text, else from the playlist's current item, else from the
   * activity name. Anything not handled goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int menuItemId = item.getItemId();
    switch (menuItemId) {
      case R.id.goto_current_track: {
        boolean playing = false;
        int currentIndex = -1;
        if (playlist != null && audioService != null) {
          playing = playlist.isSameAs(audioService.getPlaylist());
          currentIndex = playlist.getCurrentIndex();
        }
        if (playing && currentIndex != -1) {
          Intent trackIntent = new Intent(this, Podcast35598_Episode.class);
          trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          trackIntent.putExtra("TRACK_INDEX", currentIndex);
          // The episode screen takes its playlist from the manager's static current playlist, so
          // it is set before starting the activity.
          Podcast35598_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(trackIntent);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.shuffle_mode_off: {
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        handled = false;
        break;
      }
      case R.id.preferences: {
        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        startActivity(preferencesIntent);
        break;
      }
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String serviceTitle = audioService.getNowPlayingText();
          // The service's no_track placeholder is not used as share text.
          if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, serviceTitle);
          }
          AudioItem i = audioService.getCurrentItem();
          if (i != null) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += i.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeItem(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          // Fallback when neither the service nor the playlist gave any text.
          shareText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, listeningColor));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sharingIntent);
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }
      default:
        handled = false;
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Saving the list position here lets updateTrackList scroll back to it later.
   */
  @Override
  protected void onPause() {
    super.onPause();

    saveListPosition();

    retainingConfig = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the ringtone kinds used when the request was made, so each maps to
    // its RingtoneManager type; other codes belong to the superclass.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Always reset pending values
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Transport buttons. Play hands the playlist to the service and starts its current index, or 0
   * without a playlist; it does nothing until the service is bound. Previous and next go through
   * the service when it holds this playlist, and otherwise move the local current index and redraw
   * the list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
   * naming each new mode.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist, track 0 is requested.
          serviceIntent.putExtra("com.mivorio.dev453956.app913139.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 2);
          startService(serviceIntent);

          buildEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          getString(R.string.audio_shuffle_is_on);
        } else {
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        // A missing playlist counts as OFF, so the first tap asks for ONE_TRACK.
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeat) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:
            break;
        }
      }
    }
  }

  /**
   * Inflates the podcast menu. The share item is always shown as an action with its icon, or
   * removed when sharing is off. The refresh item is kept only when the playlist can be refreshed,
   * and a progress request made before the menu existed is applied now. The superclass overload
   * receives the inflater and true.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareOptionEnabled) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshing) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * After the superclass handles the delayed load, the content ad slot is filled again.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.DEFAULT);
  }

  /**
   * Shows go-to-current only under the same condition its handler checks, so the item is hidden
   * whenever it would only toast no_current_track. supportInvalidateOptionsMenu after a service
   * connection or playlist load re-runs this.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean playing = false;
      int currentIndex = -1;
      if (playlist != null && audioService != null) {
        playing = playlist.isSameAs(audioService.getPlaylist());
        currentIndex = playlist.getCurrentIndex();
      }
      item.setVisible(playing && currentIndex != -1);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * For managed playlists, the manager's stored status decides what happens on return: EXPANDED
   * triggers a new expand and SAVED reloads the file if it is at most one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast35598_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistService(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * retainingConfig is set here during a configuration change and cleared again in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the values onCreate reads back. The dialog's scroll offset is taken only while dialog 2
   * is open; otherwise the last stored offset is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshing);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void setContentView() {
    // The layout is audio_main, which holds the recycler, transport views and ad slot looked up
    // elsewhere.
    setContentView(R.layout.audio_main);
  }

  /**
   * Reads the default play mode, binds AudioService and AudioCacheService, and registers one local
   * receiver each for cache, playback, ringtone and playlist-manager broadcasts. The null checks
   * keep each receiver from being registered twice, and onStop undoes all of it.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The binding flag blocks a second bind while the first connection is still pending.
    if (!audioBound && !audioBinding) {
      audioBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev453956.app913139.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds;
      // the application context is used for both intents.
      startService(startIntent);
      bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    } else if (cacheServiceBound) {
      if (audioCacheService != null) {
        // Already bound from an earlier start: the shared cache file is selected again and this
        // podcast's file merged into it, as on a new connection.
        audioCacheService.select("audio_cache.dat");
        audioCacheService.mergeAndDelete("Podcast35598_cache.dat");
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app913139.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev453956.app913139.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new Podcast35598.AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them.
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev453956.app913139.broadcast.STATE_CHANGED");
      receiverFilter.addAction("com.mivorio.dev453956.app913139.broadcast.NOW_PLAYING_TEXT_CHANGED");
      receiverFilter.addAction("com.mivorio.dev453956.app913139.broadcast.POSITION_CHANGED");
      receiverFilter.addAction("com.mivorio.dev453956.app913139.broadcast.TRACK_CHANGED");
      receiverFilter.addAction("com.mivorio.dev453956.app913139.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast35598.AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app913139.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev453956.app913139.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Podcast35598.SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Podcast35598.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
  }

  /**
   * Saves a managed playlist unless a save is already running, then cancels the cache sync and
   * unbinds the audio service. The adapter's cache API is cleared before the cache is saved and
   * the service unbound, so the list does not use a service this activity has let go. Receivers
   * are unregistered, cached views dropped and refresh progress hidden.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Podcast35598_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioBound || audioBinding) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheApi(null);
    }
    // saveCache receives the current reference, which is still set at this point.
    AudioCacheService.saveCache(this, audioCacheService);
    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      audioCacheService = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cleared so the next lookup after a restart finds the views again.
    trackTitleView = null;
    progressSeekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int hsl) {
    // -1 is ignored, keeping the previous toolbar colour.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  /**
   * Publishes an empty playlist shell with this podcast's id and modes through the manager's
   * static slot, then asks the manager to expand it from the four resource arrays and save the
   * result to Podcast35598_playlist.json. The finished playlist arrives in a PLAYLIST_EXPANDED
   * broadcast, which also hides the progress shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35598_PlaylistManager.class);
    Playlist.Builder builder;
    builder = new Playlist.Builder(this);
    builder.id = "Podcast35598/podcast_playlist_913139_453956_35598";
    builder.sortOrder = Playlist.SortOrder.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev453956.app913139.Podcast35598_Episode";

    Podcast35598_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35598_track_files);
    intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35598_track_titles);
    intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35598_track_descriptions);
    intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35598_track_types);
    intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME", "Podcast35598_playlist.json");
    intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use, otherwise swaps in the current playlist and, when bound, the
   * cache API. The list then scrolls back to the "listIndex" position saved by saveListPosition,
   * default 0. With the service bound, an auto-play index is started only if the service is
   * stopped, or paused on another playlist, and is cleared either way; e.g. "AutoPlayTrack" 3
   * while the service is paused on this same playlist starts nothing.
   */
  private void updateTrackList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, audioCacheService);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheApi(audioCacheService);
        }
      }
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // Restore list position
      int selectedIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(selectedIndex);
      }
    }

    // Start playing if necessary
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
                !sameAsCurrentPlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        // Without a pending auto-play this returns before autoPlayPending is reset.
        if (!autoPlayPending) {
          return;
        }
        boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
                !sameAsCurrentPlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * On connection the service is taken from the LocalBinder. A service with no playlist receives
   * this one; a service already holding the same playlist makes this activity adopt the service's
   * copy, so both share one current index and state. A different playlist in the service is left
   * alone. The cache sync and any pending auto-play follow, and the menu is rebuilt for the
   * go-to-current item.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      audioBound = true;
      if (Podcast35598.this.playlist != null && audioService != null) {
        Playlist liveCopy = audioService.getPlaylist();
        // A null or empty service playlist counts as having no track list.
        if (liveCopy == null || liveCopy.size() == 0) {
          // The service doesn't have a track list
          audioService.setPlaylist(Podcast35598.this.playlist);
          audioService.playerType = 2;
          audioService.setPlaylistChanged(true);
        } else {
          if (Podcast35598.this.playlist.isSameAs(liveCopy)) {
            // Replace this copy of the playlist with the service's copy
            Podcast35598.this.playlist = liveCopy;
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(liveCopy);
            }
          }
        }
        startCacheSync();
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      supportInvalidateOptionsMenu();
    }

    // Only the bound flag is cleared; the audioService reference stays set until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioBound = false;
    }
  };

  /**
   * On connection the shared "audio_cache.dat" is selected and this podcast's own cache file
   * merged into it. A service playing this playlist is told that it changed, the adapter gets the
   * cache API for its download indicators, and a sync reconciles cache entries with files and
   * playback.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.select("audio_cache.dat");
      audioCacheService.mergeAndDelete("Podcast35598_cache.dat");
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
        audioService.setPlaylistChanged(true);
      }

      // Update the adapter's reference to the cache api
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheApi(audioCacheService);
      }

      startCacheSync();
    }

    // The adapter loses the cache API so it no longer queries a disconnected service.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheAdapterData = null;

      // Update the adapter's reference to the cache api
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheApi(null);
      }
    }
  };

  /**
   * Checks, in order, mounted external storage, a valid playlist item, that the item is not a live
   * stream, and for ringtones that the device has a phone. If all pass, SetRingtoneService
   * receives the item, the audio folder and the RingtoneManager type; otherwise a toast names the
   * problem.
   */
  private void setAsSound(int trackIndex, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
          TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          // A missing TelephonyManager is treated as a device with a phone.
          boolean hasPhone = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

          if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev453956.app913139.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.mivorio.dev453956.app913139.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            setRingtoneIntent.putExtra("com.mivorio.dev453956.app913139.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Callers in this class pass only the three RingtoneManager types; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_ALARM: {
        return getString(R.string.alarm_sound);
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(R.string.notification_sound);
      }
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(R.string.ringtone);
      }
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Sets the local current index, but looks the item up through the adapter's playlist; nothing
   * plays unless that item exists and the service is bound. The play intent carries the index and,
   * when the cache service knows a saved position, a SEEK_TO offset so playback resumes there.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem item = null;
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      if (adapter.playlist != null) {
        item = adapter.playlist.getItem(trackIndex);
      }
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setPlaylistChanged(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev453956.app913139.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null) {
          // A negative progress means no saved position; e.g. 90000 adds SEEK_TO 90000.
          int seekPosition = audioCacheService.getProgress(item.url);
          if (seekPosition >= 0) {
            intent.putExtra("com.mivorio.dev453956.app913139.extra.SEEK_TO", seekPosition);
          }
        }
        startService(intent);
        // Dropped so the next status update looks the title view up again.
        trackTitleView = null;

        if (!audioBound) {
          audioBinding = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  // Brings the service's playlist in line with a newly loaded copy of the playlist
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // The playlist receiver assigns the new playlist to the playlist field before calling this, so
    // bundleCopy is normally that same object. When it differs from the service's copy, the
    // current index is repaired only if the service holds the same playlist; a different one
    // returns without handing anything over. The service's player state is then copied in and the
    // new playlist given to the service.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceCopy = audioService.getPlaylist();
      if (serviceCopy != null) {
        Playlist.ensureInitialized();
        Playlist bundleCopy = playlist;
        boolean areSame = true;
        // The same object counts as equal without comparing fields, which skips the index repair.
        if (bundleCopy != serviceCopy) {
          if (bundleCopy != null) {
            areSame =
                EqualityUtils.areEqual(serviceCopy.title, bundleCopy.title) &&
                    EqualityUtils.areEqual(serviceCopy.id, bundleCopy.id) &&
                    EqualityUtils.areEqual(serviceCopy.sortOrder, bundleCopy.sortOrder) &&
                    EqualityUtils.areEqual(serviceCopy.audioFolder, bundleCopy.audioFolder) &&
                    EqualityUtils.areEqual(serviceCopy.shuffleMode, bundleCopy.shuffleMode) &&
                    EqualityUtils.areEqual(serviceCopy.createdAt, bundleCopy.createdAt) &&
                    EqualityUtils.areEqual(serviceCopy.repeatMode, bundleCopy.repeatMode) &&
                    EqualityUtils.areEqual(serviceCopy.updatedAt, bundleCopy.updatedAt) &&
                    EqualityUtils.areEqual(serviceCopy.items, bundleCopy.items);
          } else {
            areSame = false;
          }
        }
        if (!areSame) {
          // The service is playing a different playlist, so it keeps that one.
          if (!serviceCopy.isSameAs(newPlaylist)) {
            return;
          }
          int newCurrentIndex = serviceCopy.getCurrentIndex();
          // The index is searched again when it is -1 or the service's current item is not the one
          // at that index. For example, if the service plays the item that was third, and the new
          // list adds an episode at the top, the search below finds it at index 3.
          if (newCurrentIndex == -1 || !audioService.getCurrentItem().isSameAs(serviceCopy.getItem(newCurrentIndex))) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              newCurrentIndex = -1;
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (playingItem.equals(newPlaylist.items.get(i))) {
                    newCurrentIndex = i;
                    break;
                  }
                }
              }
              // Fall back to searching by url
              if (newCurrentIndex == -1) {
                // When no item is equal, the first entry with the playing item's URL is used, or
                // -1 if none.
                newCurrentIndex = newPlaylist.indexOf(playingItem.url);
              }
            } else {
              newCurrentIndex = -1;
            }
          }
          // An index still -1 or out of range leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(newCurrentIndex)) {
            newPlaylist.setCurrentIndex(newCurrentIndex);
          }
        }
        // Copies the service's playback state into the playlist; the context menu reads it back
        // from playerState.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  @Override
  public void onTrackClick(final int trackIndex) {
    // Negative indexes, such as a row without a position, are ignored.
    if (trackIndex < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast35598_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackIndex);
    // The episode screen reads its playlist from the manager's static slot.
    Podcast35598_PlaylistManager.setCurrentPlaylist(playlist);
    // The interstitial runs before the IntentLauncher starts the episode screen.
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }

  /**
   * Each entry uses the track index as its item id and an action constant as its group, which is
   * what onContextItemSelected switches on. Entries for cache actions are added only while the
   * cache service is bound. A remote, uncached track offers download, stream and playback
   * controls; a local or cached track offers play, playback controls and delete. Share is added in
   * both cases when enabled.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
        // A null item falls through to the else branch.
        if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.url)) {
          if (downloadMenuEnabled) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
            // Download entries are offered only while nothing is queued, downloading, downloaded
            // or playing; download-and-play is also hidden while the track is streaming.
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
              if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
            }
          }
          if (audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.url);
          if (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
              && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
            menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
          }
          // Playback entries apply only to the service's current track of this playlist.
          boolean playing = audioService != null && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex);
          if (playing && audioService.isPlaying()) {
            menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
          }
          if (playing && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            // Rewind appears only once playback has moved past position 0.
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.url) > 0) {
            menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          boolean playing = audioService != null && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex);
          // The playback state comes from the playlist's playerState, which
          // syncPlaylistWithService copies from the service.
          AudioService.PlaybackState state = playlist.playerState;
          if (!playing || state != AudioService.PlaybackState.Playing) {
            menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
          }
          if (playing) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.url) > 0) {
            menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
          }
          if (item != null && audioCacheService.isCached(item.url)) {
            menu.add(Podcast35598_Episode.CONTEXT_MENU_ITEM_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareContextEnabled) {
        // Group 4 is the share action handled in onContextItemSelected.
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }


  /**
   * The item id carries the track index and the group id the action; id -1 goes to the superclass.
   * Group 6 opens the progress dialog, whose onPrepareDialog starts the details fetch for
   * pendingItem. Groups 1 to 3 set sounds, group 4 shares, and the remaining cases drive the cache
   * and audio services. Handled cases that break out of the switch still return true at the end.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int trackIndex = menuItem.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          // Set before showDialog, because onPrepareDialog reads it to start the fetch.
          pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1: {
        if (ringtoneAllowed) {
          // On API 23 and later the settings permission must be granted before the storage step;
          // without it the user is sent to the settings page first.
          if (canWriteSettings()) {
            requestStoragePermissionForRingtone(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
          return true;
        }
        break;
      }
      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionForRingtone(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
          return true;
        }
        break;
      }
      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionForRingtone(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
          return true;
        }
        break;
      }
      case 4: {
        if (shareContextEnabled) {
          Intent sharingIntent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              // Falls back to the activity name when describeItem returns empty text.
              String shareText = describeItem(item);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    ActivityIdResolver.getActivityName(this, listeningColor));
              }
              sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sharingIntent != null) {
            startActivity(sharingIntent);
            return true;
          }
        }
        break;
      }
      // The PendingIntent from createPlayIntent is handed to the cache service, which starts
      // playback when the file is complete.
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            // A fresh request code keeps this PendingIntent from replacing one created earlier for
            // another track.
            int pendingIntentId = RequestCodeGenerator.next();
            PendingIntent pendingIntent = createPlayIntent(this, playlist, trackIndex, item.title, pendingIntentId);
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(item.url, false, true, pendingIntent);
              } else {
                // Without a bound cache service the download is requested by intent, with the
                // autoplay PendingIntent as an extra.
                Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", item.url);
                intent.putExtra("com.mivorio.dev453956.app913139.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev453956.app913139.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            buildEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      // A plain download: the false autoplay extra keeps playback from starting when it finishes.
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_DOWNLOAD:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item.url, false);
            } else {
              Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", item.url);
              intent.putExtra("com.mivorio.dev453956.app913139.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;
      // Only possible while the cache service is bound.
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            audioCacheService.cancel(item.url);
            return true;
          }
        }
        break;
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_DELETE:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (audioCacheService != null) {
              // A DELETED broadcast from the cache service then shows the downloaded_file_deleted
              // toast.
              audioCacheService.delete(item.url);
            } else {
              Intent intent = new Intent("com.mivorio.dev453956.app913139.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev453956.app913139.extra.FROM_URI", item.url);
              startService(intent);
            }
            return true;
          }
        }
        break;
      // Stream and play share one path, and playTrack decides whether cached or remote data is
      // used.
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_STREAM:
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_PLAY:
        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_PAUSE:
        // Pause and stop act only on the service's current track of this playlist; otherwise they
        // break out and still return true.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = 2;
          audioService.setPlaylistChanged(true);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_STOP:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = 2;
          audioService.setPlaylistChanged(true);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      // For the service's current track, playback seeks to 0 and the saved position is reset; for
      // other tracks only the saved position in the cache is reset. The list is redrawn so
      // progress indicators update.
      case Podcast35598_Episode.CONTEXT_MENU_ITEM_REWIND:
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  /**
   * Request code 50 returns from the write-settings screen. If writing is now allowed, the storage
   * step continues with the remembered kind and track; if not, the request is dropped.
   */
  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent data) {
    if (reqCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionForRingtone(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(reqCode, resultCode, data);
  }

  /**
   * Always yields "podcast_event".
   */
  private static String buildEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /** The repeat mode setRepeatMode last stored, OFF when none is. */
  private Playlist.RepeatMode getRepeatMode() {
    // setRepeatMode stores repeat.name(), so the values it writes parse back through valueOf.
    SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev453956.app913139.SoundBoardActivity", MODE_PRIVATE);
    return Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Returns Playlist.ShuffleMode.SEQUENTIAL, which onCreate, expandPlaylist and the playlist
   * receiver apply to each playlist they build.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        // Default
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row together with the playlist's state name and current index
   * in the activity's private preferences, synchronously via commit.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // Save list position
      int topVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, for example with an empty list, is stored as 0.
      if (topVisiblePosition == RecyclerView.NO_POSITION) {
        topVisiblePosition = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", topVisiblePosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both services' playlist references are set and the service holds a playlist
   * isSameAs this one.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Settings.System.canWrite exists from API 23, so older versions return true.
   */
  private boolean canWriteSettings() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      // No such permission needed
      return true;
    }
  }

  /**
   * With the refresh menu item present it is updated at once and the request flag cleared; before
   * the menu exists the request is recorded in refreshing, and onCreateOptionsMenu acts on it
   * later.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.b(refreshMenuItem);
      refreshing = false;
    } else {
      refreshing = true;
    }
  }

  /**
   * Always clears the request flag, so a recreated menu does not restart progress.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.a(refreshMenuItem);
    }
    refreshing = false;
  }

  /**
   * Each call starts a new task and replaces the field, so onStop cancels only the most recent
   * one. It is called from both service connections and from the cache LOADED broadcast.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  /**
   * Each run alternates the current-time view between visible and invisible, giving a blinking
   * time display.
   */
  private BlinkController refreshAnimator = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and time text, showing "0:00" when the position
   * is -1. It reposts itself every 1000 ms only while the service is playing, so the updates stop
   * on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (progressSeekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            progressSeekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          } else {
            progressSeekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            progressSeekBar.postDelayed(Podcast35598.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };


  /**
   * Publishes the current playlist through the manager's static slot and asks the manager to write
   * it to Podcast35598_playlist.json; completion arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.action.SAVE", null, this, Podcast35598_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.FILENAME", "Podcast35598_playlist.json");
    Podcast35598_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev453956.app913139.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev453956.app913139.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED deliver a playlist through the manager's static slot: the stored repeat
   * mode and the shuffle mode are applied, the service is synchronised, the list refreshed and the
   * menu rebuilt. LOADED also saves the playlist back, while EXPANDED hides the refresh progress.
   * NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING hides the
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before the playlist field is replaced, because the comparison must be with the
        // playlist the service was given earlier; a service without a playlist also counts.
        boolean playing = Podcast35598.this.audioService != null &&
            (Podcast35598.this.audioService.getPlaylist() == null ||
                Podcast35598.this.audioService.getPlaylist().isSameAs(Podcast35598.this.playlist));
        final Playlist.RepeatMode repeat = getRepeatMode();
        final Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist playlist = Podcast35598_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Podcast35598.this.playlist = playlist;
          Podcast35598.this.playlist.repeatMode = repeat;
          Podcast35598.this.playlist.shuffleMode = shuffle;
          syncPlaylistWithService(Podcast35598.this.playlist);

          // Update the UI
          updateTrackList();
          // Save playlist
          savePlaylist();
          if (playing) {
            Podcast35598.this.audioService.setPlaylist(Podcast35598.this.playlist);
            Podcast35598.this.audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = Podcast35598.this.audioService != null &&
            (Podcast35598.this.audioService.getPlaylist() == null ||
                Podcast35598.this.audioService.getPlaylist().isSameAs(Podcast35598.this.playlist));
        final Playlist.RepeatMode repeat = getRepeatMode();
        final Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist playlist = Podcast35598_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Podcast35598.this.playlist = playlist;
          Podcast35598.this.playlist.repeatMode = repeat;
          Podcast35598.this.playlist.shuffleMode = shuffle;
          syncPlaylistWithService(Podcast35598.this.playlist);

          // Update the UI
          updateTrackList();
          if (playing) {
            Podcast35598.this.audioService.setPlaylist(Podcast35598.this.playlist);
            Podcast35598.this.audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshProgress();
      } else if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing
      } else if ("com.mivorio.dev453956.app913139.Podcast35598.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev453956.app913139.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // The status string must name a PlaylistStatus constant, or valueOf throws
          // IllegalArgumentException.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshProgress();
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_SAVING: {
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reacts to cache service broadcasts: status changes redraw the list, a deletion of one of this
   * playlist's URLs shows a toast, loading either cache file starts a new sync and redraws, and
   * errors with a message are shown as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev453956.app913139.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String cacheKey = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
        if (cacheKey != null && cacheKey.length() > 0 && playlist != null) {
          playlist.indexOf(cacheKey);
        }
      } else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.DELETED".equals(action)) {
        String url = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FROM_URI");
        if (url != null && url.length() > 0 && playlist != null) {
          if (playlist.indexOf(url) != -1) {
            Toast.makeText(Podcast35598.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.LOADED".equals(action)) {
        String cacheFilename = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.FILENAME");
        if (cacheFilename != null) {
          // Both files matter because the connection selects the shared cache and merges this
          // podcast's file into it.
          if (cacheFilename.equals("audio_cache.dat") ||
              cacheFilename.equals("Podcast35598_cache.dat")) {
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev453956.app913139.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast35598.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }

  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. A state change redraws
   * the list, a position change moves the seek bar and time text, and an error message replaces
   * the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!Podcast35598.this.isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev453956.app913139.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev453956.app913139.extra.STATE");
        intent.getIntExtra("com.mivorio.dev453956.app913139.extra.PLAYER_TYPE", 0);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev453956.app913139.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressSeekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app913139.extra.SEEK_POSITION", 0);
          progressSeekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        }
      } else if ("com.mivorio.dev453956.app913139.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev453956.app913139.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev453956.app913139.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev453956.app913139.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }

  /**
   * Reconciles cache records with files on disk and with the service's playback, on a background
   * thread. doInBackground returns whether any record changed, and onPostExecute redraws the list
   * only in that case and only if not cancelled. The loops check isCancelled so onStop can end
   * them early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    public CacheSyncTask() {
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      // The fields are read once, so onStop or a new playlist cannot change them mid-loop.
      final Playlist playlist = Podcast35598.this.playlist;
      final AudioCacheService audioCacheService = Podcast35598.this.audioCacheService;
      final AudioService audioService = Podcast35598.this.audioService;
      boolean changed = false;
      if (playlist != null && audioCacheService != null) {
        boolean canAccessExternalStorage;
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts, since only file existence is checked.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          canAccessExternalStorage = true;
        } else {
          canAccessExternalStorage = false;
        }
        boolean networkAvailable = NetworkChecker.isNetworkAvailable();
        if (audioService != null) {
          boolean playing = playlist.isSameAs(audioService.getPlaylist());
          // AudioItem.empty() stands in when the service plays another playlist, so no item of
          // this playlist matches as playing.
          AudioItem playlistItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
          for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean itemPlaying = item.isSameAs(playlistItem);
              if (audioCacheService.contains(url)) {
                CacheItem cacheItem = audioCacheService.getItem(url);
                // A kept entry whose file is missing or unreachable loses its keep flag.
                if (cacheItem.cached) {
                  // Remove cached status if file missing
                  if (!(canAccessExternalStorage && isCachedFileAvailable(cacheItem.fileName))) {
                    audioCacheService.setKeep(url, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // Accept downloaded tracks that have files, reset the others
                  if (canAccessExternalStorage && isCachedFileAvailable(cacheItem.fileName)) {
                    audioCacheService.setKeep(url, true);
                  } else {
                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                // The status read from this cache item still reflects the value before the updates
                // above.
                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                // Queued remote, non-live downloads are restarted only when the network is
                // available.
                if (networkAvailable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                  // Restart queued downloads
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.url, false);
                  }
                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                    cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playing || !itemPlaying)) {
                  audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The playing track's status mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (playing && itemPlaying) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                  } else {
                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                  }
                  changed = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the cached file status is checked
          for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (audioCacheService.contains(url)) {
                CacheItem cacheItem = audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  if (!(canAccessExternalStorage && isCachedFileAvailable(cacheItem.fileName))) {
                    audioCacheService.setKeep(url, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (canAccessExternalStorage && isCachedFileAvailable(cacheItem.fileName)) {
                    audioCacheService.setKeep(url, true);
                  } else {
                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * The list is redrawn only for a finished, uncancelled sync that changed something, and only
     * while the recycler and its adapter exist.
     */
    @Override
    protected void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
