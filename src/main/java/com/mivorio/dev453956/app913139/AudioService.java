/*
 * Takes its commands as intents through onStartCommand: play, pause, stop, previous and next. It
 * keeps one MediaPlayer, created fresh for each track and prepared asynchronously, and starts
 * playback in onPrepared. Every change of state goes through setState, which mirrors the state
 * into playlist.playerState and broadcasts it. At creation the service binds the audio cache
 * service so that a kept file can replace the stream. A PLAY for a playlist that is not here waits
 * in pendingPlay until onPlaylistLoaded posts it back onto the main thread.
 */
package com.mivorio.dev453956.app913139;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist, one at a time, and reports its state, position and track by local
 * broadcast. A downloaded episode plays from its file in the audio cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Playing and Paused count as prepared.
     * Stopped covers no player, the end of the list and errors.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev453956.app913139.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev453956.app913139.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev453956.app913139.broadcast.";

    /** The running service, for the playlist manager's hooks. */
    private static AudioService instance;

    /** The kind of player the screens drive; the podcast screens use 2. */
    public int playerType;
    /** Index of the loaded track in the playlist; -1 when none is loaded. */
    public int currentIndex = -1;
    /**
     * Changed through setState, except in onCompletion, which writes it directly before play
     * broadcasts Preparing.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set only when setDataSource picks the cache file. isStreaming and isPlayingCachedFile read
     * it.
     */
    private boolean playingCachedFile;
    /**
     * In ms. While Preparing, seekTo stores its target here and onPrepared applies it. play
     * overwrites it with its own position argument.
     */
    private int startPosition;
    /** A PLAY that waits for its playlist to be loaded. */
    private Intent pendingPlay;
    /**
     * Null until the binding connects and after it disconnects. setDataSource then plays the url
     * directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Bound to the main looper so that work from the playlist manager's worker thread runs on the
     * same thread as the service's other calls.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The LocalBinder holds a reference to the bound service. The cast assumes that
            // service is the AudioCacheService.
            if (service instanceof LocalBinder) {
                audioCacheService = (AudioCacheService) ((LocalBinder<?>) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // BIND_AUTO_CREATE creates the cache service if it is not running. The connection arrives
        // later, so the first track can open before the cache is known.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Matches the bind in onCreate.
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder carrying this service, for callers in the same process.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Keeps the previous player type when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A load is needed when there is no list or when a different id is asked for. A null
            // id with a list present plays from the current list.
            if (playlist == null || (playlistId != null && !playlistId.equals(playlist.id))) {
                // The playlist is not here, for example after a restart: it is loaded first.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the PLAY is dropped. Only one PLAY waits at a time, so a
                // later one replaces it.
                if (loadIntent != null) {
                    pendingPlay = intent;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent can never complete, so the waiting PLAY is
                        // forgotten.
                        pendingPlay = null;
                    }
                }
            } else {
                // Both extras default to -1, meaning the current track and its start position (see
                // play).
                play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1), intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // previous and next give -1 when there is no track to move to, and moveTo ignores
                // -1.
                moveTo(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                moveTo(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // The system does not recreate the service after killing it, so a lost PLAY must be sent
        // again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** Called by the playlist manager's worker thread after each load; a PLAY waiting for this list now plays. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Copied to a local because onDestroy can clear instance before the posted work runs.
        final AudioService service = instance;
        if (service != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent play = service.pendingPlay;
                    // Only a load of the waiting PLAY's playlist id triggers it. Loads of other
                    // lists leave the PLAY waiting.
                    if (play != null && EqualityUtils.areEqual(loaded.id, play.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
                        service.pendingPlay = null;
                        // The list is set before play, because play reads it.
                        service.setPlaylist(loaded);
                        service.play(play.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1), play.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1));
                    }
                }
            });
        }
    }

    /** Called before an expanded list replaces original; the screens hand the new list to the service themselves. */
    static void onPlaylistExpanded(Playlist original) {
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a copy of the list without interrupting playback; the loaded track keeps its place. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes on the service's state, so rows drawn from it show the live
            // player state.
            playlist.playerState = state;
        }
        setPlaylistChanged(true);
    }

    /** Finds the loaded track again in the playlist after its content changed. */
    public void setPlaylistChanged(boolean changed) {
        if (changed && playlist != null && currentItem != null) {
            // Matched by url. If the url is missing, currentIndex becomes -1 while currentItem
            // stays set. A paused track is then no longer resumed, because play never keeps -1 as
            // its index.
            currentIndex = playlist.indexOf(currentItem.url);
            if (currentIndex != -1) {
                playlist.setCurrentIndex(currentIndex);
            }
        }
    }

    public PlaybackState getState() {
        return state;
    }

    /** The loaded track, or AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        // Never null, so broadcasts and callers can read the url directly.
        return currentItem == null ? AudioItem.empty() : currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem == null ? getString(R.string.no_track) : currentItem.title;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // True only for a remote track that is not being played from the cache and is not stopped.
        return currentItem != null && currentItem.isRemote() && !playingCachedFile && state != PlaybackState.Stopped;
    }

    public boolean isPlayingCachedFile() {
        return currentItem != null && playingCachedFile && state != PlaybackState.Stopped;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // player is non-null whenever the state is Playing or Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or sets where the next one starts. */
    public void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast carries the requested position, not the one the player reports later.
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            startPosition = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Does nothing without a list. The list's next() reads this value when a track
            // completes.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at index (-1 means the list's current track, or the first) from position ms
     * (-1 means from the start). The paused track resumes where it is unless a position is given.
     */
    private void play(int index, int position) {
        if (index == -1) {
            // For example, a current index of -1 becomes 0. The callers reach this point only with
            // a playlist set.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming keeps the existing player and skips prepare. The position is moved only when
        // one is given.
        if (state == PlaybackState.Paused && index == currentIndex) {
            if (position >= 0) {
                player.seekTo(position);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        AudioItem item = playlist.getItem(index);
        // A null item leaves the player, index and state as they were.
        if (item == null) {
            return;
        }
        // The old player is released before the new track's fields are set. The state stays as it
        // was until the next setState.
        releasePlayer();
        // TRACK_CHANGED goes out only for a different index. Replaying the same track from Stopped
        // sends state changes only.
        boolean trackChanged = index != currentIndex;
        currentIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        if (trackChanged) {
            broadcastTrackChanged();
        }
        // For example, -1 becomes 0, and onPrepared skips the seek for 0.
        startPosition = Math.max(position, 0);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listeners are registered before the source is set and prepared, so the results come
        // back to this service.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException e) {
            // On an open failure the new index and item stay selected, Stopped is broadcast, and
            // then ERROR with the exception's message.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage());
            return;
        }
        setState(PlaybackState.Preparing);
        // Asynchronous: onPrepared or onError follows.
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Reset on every call so that a previous cached track does not leave the flag set.
        playingCachedFile = false;
        if (item.isAssetFile()) {
            String folder = playlist.audioFolder;
            // With folder "audio" and url "intro.mp3", this opens "audio/intro.mp3". A null or
            // empty folder uses the url alone.
            AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } else if (item.isResourceFile()) {
            player.setDataSource(this, Uri.parse(item.url));
        } else if (audioCacheService != null && audioCacheService.isCached(item.url) && new File(audioCacheService.getPath(item.url)).exists()) {
            playingCachedFile = true;
            player.setDataSource(audioCacheService.getPath(item.url));
        } else {
            player.setDataSource(item.url);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A start position of 0 needs no seek.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // Reports startPosition rather than querying the player.
        broadcastPosition(startPosition);
    }

    /** Moves on as the repeat mode says, or stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // -1 ends playback through stop, which also broadcasts the final position.
        int next = playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (next == -1) {
            stop();
        } else {
            releasePlayer();
            // Written directly, without a broadcast. play sends Preparing next.
            state = PlaybackState.Stopped;
            // The next track starts from 0, so a seek stored while the last one was ending is
            // dropped.
            play(next, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError("Playback error " + what);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses. A PAUSE while Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        // With no player, for example after an error, stop sends nothing.
        if (player != null) {
            // Read before the release. It is -1 while Preparing, which the broadcast turns into 0.
            int position = getCurrentPosition();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastPosition(Math.max(position, 0));
        }
    }

    /** After previous or next: an active player goes on with the new track; otherwise the track is only selected. */
    private void moveTo(int index) {
        // -1 means there was no neighbouring track to move to.
        if (index == -1 || index == currentIndex) {
            return;
        }
        // When stopped, the track is only selected: no player is created and no state is
        // broadcast.
        if (state == PlaybackState.Stopped) {
            currentIndex = index;
            currentItem = playlist.getItem(index);
            broadcastTrackChanged();
        } else {
            // Preparing, Playing and Paused all go straight on to the new track from its start.
            play(index, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so that later checks see there is no player.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that the list adapter can show the live state on the current row.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // The item is parcelable. With no track this is the empty item.
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        send(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        // The url is "" when no track is loaded.
        intent.putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().url);
        send(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcast("TRACK_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", currentIndex);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private static Intent broadcast(String name) {
        // An intent's categories must all appear in a receiver's filter, so receivers must list
        // the default category to get these broadcasts.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
