/*
 * Intents reaching onStartCommand become play, pause, stop, skip or rewind. play either waits for
 * a playlist it does not hold or calls playTrack, which picks the index and calls prepare. prepare
 * swaps in a new MediaPlayer fed from an asset, a cached file or the URI, and prepares it
 * asynchronously. onPrepared then starts it through startPlayback, which takes the audio focus and
 * shows the foreground notification. Every state change goes through setPlayState, which copies it
 * into the playlist and broadcasts it. The static runningService lets playlist managers, via
 * onPlaylistAvailable on the main thread, hand a loaded playlist to the waiting instance.
 */
package com.mivorio.dev603083.app845499;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, driven by the audio.action.* intents, and reports its state,
 * track, text and position by local broadcasts. While a track plays it runs in the foreground
 * with a notification that can pause, resume and stop it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * The constant names go out as the STATE extra of STATE_CHANGED through state.name(), and the
     * state is mirrored into playlist.playState.
     */
    public enum PlayState { Preparing, Playing, Paused, Stopped }

    /**
     * Lets acquireAudioFocus and releaseAudioFocus call the helper only when the held state would
     * actually change.
     */
    enum FocusState { Focused, NoFocus }

    private static final String ACTION_PREFIX = "com.mivorio.dev603083.app845499.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev603083.app845499.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app845499.extra.";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_manager";

    /** The running instance, which the playlist managers and PlaybackNotifier reach. */
    static AudioService runningService;

    /**
     * Assigned only in setPlayState, so the broadcast and the playlist's copy never fall out of
     * step with it.
     */
    PlayState playState = PlayState.Stopped;
    FocusState audioFocus = FocusState.NoFocus;
    /**
     * Null when no track is loaded; prepare replaces it and releasePlayer nulls it after releasing
     * the MediaPlayer.
     */
    AudioPlayer player;
    AudioFocusHelper audioFocusHelper;

    /** Position (ms) at which the next prepared track starts. */
    public int startPosition;
    /**
     * Taken from a PLAY intent's PLAYER_TYPE extra, keeping the last value when the extra is
     * absent, and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;
    /** Index of the track the player holds. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    /** True while the player holds the downloaded file of the current (remote) track. */
    private boolean playingCachedFile;
    /**
     * When set, onPrepared starts the track even if its state is no longer Preparing.
     */
    private boolean playAfterPrepare;
    private boolean active;
    /**
     * Forces playTrack to prepare again instead of treating the request as the track already held;
     * cleared on first use.
     */
    private boolean playlistChanged;
    /**
     * nowPlayingText is broadcast and used in error messages; notificationText is the notification
     * title, updated when a prepared track starts.
     */
    private String nowPlayingText;
    private String notificationText;
    /**
     * Playlist id and track index a PLAY is waiting for; onPlaylistAvailable consumes them and
     * stop clears the id so a late load starts nothing.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Built once and reused, because abandoning focus on API 26+ must pass the same request that
     * was used to gain it.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here so the static playlist callbacks and PlaybackNotifier can reach this
        // instance.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        // On API 26+ a notification must name an existing channel, so the channel is created
        // before any startForeground call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseAudioFocus();
        // Clears the static only if it still points here, so an instance created later is not
        // erased by this one's teardown.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and unknown actions fall through and change nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // A pause from an intent, such as the notification's button, also gives up the
                // audio focus.
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }
        // If the process is killed, the system does not recreate the service; playback needs a new
        // PLAY.
        return START_NOT_STICKY;
    }

    //
    // Actions
    //

    public String getPlayAction() {
        // The notification's buttons send these same action strings back to this service through
        // getActionIntent.
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Plays TRACK_INDEX (default: the current track; a negative one: the first playable track) of
     * the playlist, from SEEK_TO if given. A paused track resumes. When PLAYLIST_ID names a
     * playlist the service does not hold, its manager is asked to load it (PLAYLIST_LOAD_INTENT),
     * and notifyPlaylistLoaded plays on.
     */
    void play(Intent intent) {
        // Defaults to currentTrackIndex, which is -1 before any track, so a bare PLAY then reaches
        // playTrack's first-playable-track branch.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", currentTrackIndex);
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // Only a present SEEK_TO overrides, so a position stored earlier by seekTo survives a PLAY
        // without one.
        if (intent.hasExtra(EXTRA_PREFIX + "SEEK_TO")) {
            startPosition = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0);
        }
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A first playlist, or a different one, is deferred; the index and id are kept until the
        // manager reports the load.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            setNowPlayingText(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            try {
                // Without a load intent nothing is sent and the request just waits on
                // pendingPlaylistId.
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                broadcastError(getString(R.string.audio_error_no_playlist));
            }
            return;
        }
        // No id, or the playlist already held: play at once.
        playTrack(index);
    }

    private void playTrack(int index) {
        // Example: index -1 with a playlist whose first playable track is 2 plays track 2.
        if (playlist != null && index < 0) {
            index = playlist.getFirstPlayableIndex();
        }
        if (playlist == null || !playlist.isPlayable(index)) {
            broadcastError(getString(R.string.audio_error_no_playlist));
            return;
        }
        // The track the player already holds is not prepared again; a paused one resumes, and a
        // playing or preparing one carries on untouched.
        if (!playlistChanged && player != null && index == currentTrackIndex
                && playlist.getItem(index).isSameItem(currentItem)) {
            if (playState == PlayState.Paused) {
                resume();
            }
            return;
        }
        playlistChanged = false;
        // Keeps the playlist's own index in step, so later skip and rewind move from this track.
        playlist.setCurrentIndex(index);
        prepare(index);
    }

    /**
     * A remote track whose file the cache has downloaded plays from that file.
     */
    private void prepare(int index) {
        // The old MediaPlayer is released before the new one is built, so only one holds the audio
        // at a time.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        currentTrackIndex = index;
        currentItem = item;
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // Assets and local files never use the cache; a remote URI uses it only when the map
        // exists and holds its file, otherwise it streams.
        playingCachedFile = !item.isAsset() && !item.isLocalFile() && cache != null && cache.hasFile(item.uri);
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Marks the player usable before delegating, so resume, seekTo and
                // getCurrentPosition can tell a prepared track from one still loading.
                player.prepared = true;
                AudioService.this.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true tells MediaPlayer the error is handled, so the completion
                // listener is not called as well; the service is stopped instead.
                broadcastError(getString(R.string.audio_error_playing, getNowPlayingText()));
                stop();
                return true;
            }
        });
        player = new AudioPlayer(mediaPlayer, item.isLiveStream());
        // An item without a title is shown by its URI.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // Sent before the data source is set, so listeners learn the new index even if the track
        // then fails to open.
        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        sendLocalBroadcast(trackChanged);
        try {
            if (item.isAsset()) {
                // Assets are resolved under the playlist's folder, e.g. folder "music" and URI
                // "a.mp3" open "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                // Offset and length are passed because the asset's descriptor may cover only part
                // of a larger file.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(playingCachedFile ? cache.getFilePath(item.uri) : item.uri);
            }
            // Set before prepareAsync so that onPrepared finds Preparing and starts the track.
            setPlayState(PlayState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            broadcastError(getString(R.string.audio_error_playing, getNowPlayingText()));
            stop();
        }
    }

    /**
     * A track that was paused while it was being prepared starts only if playAfterPrepare is set.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A track paused while loading stays Paused here with prepared set, so a later resume
        // starts it directly.
        if (playState == PlayState.Preparing || playAfterPrepare) {
            setPlayState(PlayState.Playing);
            setNotificationText(getNowPlayingText());
            startPlayback();
        }
    }

    void startPlayback() {
        // Playback starts whether or not the focus is granted.
        acquireAudioFocus();
        // A stored position is applied only where seeking is supported; otherwise it is dropped,
        // e.g. 30000 ms on a track that cannot seek.
        if (startPosition > 0 && player.supports(AudioPlayer.MediaActionType.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        // Reset so the next track starts from its beginning.
        startPosition = 0;
        player.mediaPlayer.start();
        showNotification();
        // For a streamed track, the hook receives the URI and the track index as ownerId.
        if (isStreaming()) {
            onStreamInfo(currentItem.uri, currentTrackIndex);
        }
        onPlaybackStarted();
    }

    private void resume() {
        // If the player is still loading, the state returns to Preparing and onPrepared starts it
        // when ready.
        if (player.prepared) {
            setPlayState(PlayState.Playing);
            startPlayback();
        } else {
            setPlayState(PlayState.Preparing);
        }
    }

    /**
     * Pauses a playing or preparing track; releaseFocus gives the audio focus back as well (a
     * pause because of a focus loss keeps it).
     */
    void pause(boolean releaseFocus) {
        // Already Paused or Stopped: nothing to do.
        if (playState != PlayState.Playing && playState != PlayState.Preparing) {
            return;
        }
        // A player still preparing cannot be paused; marking it Paused is enough, because
        // onPrepared will then not start it.
        if (player.prepared) {
            player.mediaPlayer.pause();
        }
        setPlayState(PlayState.Paused);
        // Broadcasts -1 when the player was not yet prepared.
        broadcastPosition(getCurrentPosition());
        if (releaseFocus) {
            releaseAudioFocus();
        }
        // In the background the notification stays, so that playback can be resumed from it.
        if (PlaybackNotifier.appInBackground) {
            showNotification();
        } else {
            // Leaves the foreground and removes the notification.
            stopForeground(true);
        }
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        // Keeps the audio focus, unlike the PAUSE action, and leaves a track that is still
        // preparing alone.
        if (playState == PlayState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playState == PlayState.Paused) {
            // Without SEEK_TO the stored start position is kept; it takes effect when
            // startPlayback runs.
            startPosition = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", startPosition);
            resume();
        }
    }

    /**
     * Next track, as the playlist's repeat mode allows; stops after the last one.
     */
    void skip() {
        if (playlist == null) {
            return;
        }
        // What counts as the next index is the playlist's decision; an invalid result ends
        // playback and the service.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            prepare(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Previous track (before the first one, the first track again).
     */
    void rewind() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.previous();
        // prepare sets Preparing, so the previous track starts playing even if playback was
        // paused.
        prepare(playlist.getCurrentIndex());
    }

    void stop() {
        // Clearing the pending id stops a playlist that loads later from starting playback;
        // stopSelf leads to onDestroy, whose second release is harmless because both release
        // methods check their state first.
        releasePlayer();
        pendingPlaylistId = null;
        startPosition = 0;
        releaseAudioFocus();
        stopForeground(true);
        setPlayState(PlayState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    /**
     * Opens the URL given as the intent's data outside the app.
     */
    void openUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // NEW_TASK is needed because the activity is started from a service, not from an
            // activity.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            onUrlResolved(url);
        }
    }

    public void seekTo(int milliseconds) {
        // Seeks at once only on a prepared, seekable player; otherwise the position is stored and
        // applied at the next start, e.g. 5000 during preparing.
        if (player != null && player.prepared && player.supports(AudioPlayer.MediaActionType.SEEK_TO)) {
            player.seekTo(milliseconds);
            broadcastPosition(milliseconds);
        } else {
            startPosition = milliseconds;
        }
    }

    private void onTrackCompleted() {
        // The hook runs before the next track is chosen.
        onPlaybackCompleted();
        // Only AUTOMATIC mode moves on; any other mode, or no valid next index, stops the service.
        if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC) {
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                prepare(playlist.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    //
    // Hooks for subclasses
    //

    protected void onPlaybackStarted() {
    }

    /**
     * Empty hooks; each is called at the point its name gives, e.g. onPlaybackStopped after the
     * state becomes Stopped.
     */
    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onStreamInfo(String url, long ownerId) {
    }

    protected void onUrlResolved(String url) {
    }

    //
    // Audio focus
    //

    AudioAttributes getAudioAttributes() {
        // Used only in the API 26+ focus request.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void acquireAudioFocus() {
        // Asks only when not already focused; on refusal the state stays NoFocus.
        if (audioFocus != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = FocusState.Focused;
        }
    }

    void releaseAudioFocus() {
        // The state flips to NoFocus only when abandoning succeeds.
        if (audioFocus == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocus = FocusState.NoFocus;
        }
    }

    //
    // Notification
    //

    int getNotificationId() {
        // The same id on every startForeground call replaces the single notification instead of
        // adding more.
        return 2;
    }

    int getNotificationPriority() {
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    void setNotificationText(String text) {
        notificationText = text;
        // While not playing, the text is only stored and used by the next showNotification.
        if (playState == PlayState.Playing) {
            showNotification();
        }
    }

    /**
     * Shows the notification of the current track with pause (or play) and stop.
     */
    void showNotification() {
        // The small icon shows the current state, while the action button offers the opposite one;
        // only a playing notification is ongoing, so a paused one can be dismissed.
        boolean playing = playState == PlayState.Playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(notificationText)
                .setPriority(getNotificationPriority())
                .setOngoing(playing);
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), getActionIntent(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play), getActionIntent(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), getActionIntent(getStopAction()));
        // A tap opens the playlist's screen; an expanded playlist names it only by its source.
        if (playlist != null && (playlist.activityClassName != null || playlist.sourceName != null)) {
            // Example: with no class name and a source name "Radio", the screen is the package
            // name plus ".Radio".
            String screenName = playlist.activityClassName != null ? playlist.activityClassName : getPackageName() + "." + playlist.sourceName;
            Intent screen = new Intent().setClassName(this, screenName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called while paused too, which keeps the service in the foreground.
        startForeground(getNotificationId(), builder.build());
    }

    private PendingIntent getActionIntent(String action) {
        // getClass targets the runtime class, so a subclass receives its own actions; the actions
        // differ, so each button gets its own PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //
    // State and broadcasts
    //

    void setPlayState(PlayState state) {
        // Every state change is broadcast, with the player type and the current item, which is
        // null before the first track.
        playState = state;
        if (playlist != null) {
            playlist.playState = state;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // CURRENT_ITEM may be null, since currentItem is set only from the first prepare on.
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        sendLocalBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Broadcast even when the text is unchanged.
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        sendLocalBroadcast(intent);
    }

    /** position: the player's, or after a seek the position sought, which the player reaches later. */
    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        // FILE is null when no track has been prepared yet.
        intent.putExtra(EXTRA_PREFIX + "FILE", currentItem != null ? currentItem.uri : null);
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, since every category of a broadcast must
        // appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    //
    // Playlist managers
    //

    static void notifyPlaylistLoaded(Playlist playlist) {
        // Loading and expanding take the same path.
        onPlaylistAvailable(playlist);
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        onPlaylistAvailable(playlist);
    }

    /**
     * The managers call this on their worker thread. A service waiting for this playlist (a PLAY
     * for a playlist it did not hold) takes it and plays the waiting track.
     */
    private static void onPlaylistAvailable(final Playlist loaded) {
        // Posted to the main thread so the service's fields are read and changed on one thread
        // only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs; the service may have stopped since the post.
                AudioService service = runningService;
                // A pending index of -1 is accepted because playTrack picks the first playable
                // track; an index that is not playable leaves the request waiting.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
                        && (service.pendingTrackIndex < 0 || loaded.isPlayable(service.pendingTrackIndex))) {
                    // Cleared before playing so a second notice about the same playlist does not
                    // restart the track.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    //
    // Queries used by the screens
    //

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * currentTrackIndex is not reset; playTrack compares items, so a new playlist holding the same
     * item at the same index keeps playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playState == PlayState.Playing;
    }

    public boolean isPaused() {
        return playState == PlayState.Paused;
    }

    public boolean isStopped() {
        return playState == PlayState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * A remote track that is played from its URL.
     */
    public boolean isStreaming() {
        // Relies on currentItem being set whenever player is, which prepare ensures by setting
        // both.
        return player != null && !currentItem.isAsset() && !currentItem.isLocalFile() && !playingCachedFile;
    }

    public boolean isPlayingLocalFile() {
        return player != null && (currentItem.isLocalFile() || playingCachedFile);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return player != null && player.prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, or -1 when no track is prepared or it is a live stream.
     */
    public int getDuration() {
        // A player that cannot seek, such as a live stream, reports no duration.
        return player != null && player.prepared && player.supports(AudioPlayer.MediaActionType.SEEK_TO)
                ? player.mediaPlayer.getDuration() : -1;
    }

    public void setPlayAfterPrepare(boolean playAfterPrepare) {
        this.playAfterPrepare = playAfterPrepare;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The next PLAY prepares its track again, even when it is the track the player holds.
     */
    public void setPlaylistChanged(boolean playlistChanged) {
        this.playlistChanged = playlistChanged;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
