/*
 * Displays one podcast episode from a shared playlist, with play and pause controls, a seek bar,
 * elapsed and total time, a status line, and options to download, cancel, delete, share, stop,
 * rewind and jump to the playing track. In onStart it binds to an audio service for playback and a
 * cache service for downloads and saved positions, and registers three local broadcast receivers.
 * onStop unbinds both services and unregisters the receivers. The receivers feed state, position,
 * track, download and cache events back into the view. The shared state is trackIndex, the
 * displayed item: most checks compare the service's playlist and current track, or a broadcast's
 * uri, against it before touching the seek bar, buttons, status text or menus.
 */
package com.mivorio.dev603083.app845499;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Playback and downloading are done by the bound services. The activity only sends them intents or
 * direct calls, and keeps its widgets and menu items in step with their state.
 */
public class Podcast39908_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu offers no download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static and shared by every instance. isParentReachable asks it about the "material" key on
     * each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Taken from Podcast39908_PlaylistManager in onStart or onNewIntent. It may be replaced by the
     * audio service's own playlist object when the service holds the same list, so index and state
     * checks then see the service's copy.
     */
    private Playlist playlist;
    private boolean shareEnabled = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Position of this class in the parent class array, found in onCreate. It stays -1 when no
     * entry matches, and showTrack passes it to AppInfo.getActivityName.
     */
    int parentIndex = -1;

    /**
     * Index of the displayed item, or -1 before any item is shown. Only showTrack changes it, and
     * only for an index the playlist returns an item for. It is saved under "Track" and restored
     * in onCreate.
     */
    private int trackIndex = -1;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Starts as STREAM but is reread from PodcastPreferences on every onStart. A change made in
     * the preferences screen therefore applies once the user returns. The play button and the Play
     * context entry use it.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * serviceBinding is set as soon as bindService is requested, and serviceBound is set once the
     * connection delivers a live service. onStart binds only when both are false, so the service
     * is not bound twice while a callback is pending. onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Flipped on every blink tick. When true, the next tick makes the time text visible; when
     * false, it hides it.
     */
    private boolean blinkOn;

    private int toolbarColor;

    /**
     * Runs the delayed status refresh after a deleted-file broadcast. Being created on the UI
     * thread, it posts back to it.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39908_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in onStart is registered through this manager, so they only see
        // broadcasts sent inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39908_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with
        // whatever id its own layout gives it. If inflation yields nothing, the stub is hidden so
        // it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if it is not already held. registerForContextMenu makes a
        // long press on play, pause or the whole button row open the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Store the index in the parent classes array so we can look up parent and access parents list
        if (parentIndex == -1) {
            // The array holds class names without the package. Each entry gets the package name
            // and a dot prepended and is compared with this class's full name. For example, if the
            // bare class name is at index 3, parentIndex becomes 3 and both loops stop. A single
            // array id is listed, so the outer loop runs once.
            final int arrayIds[] = {R.array.activity_000_classes};
            for (int arrayId : arrayIds) {
                String parentClassArray[] = getResources().getStringArray(arrayId);
                String packagePrefix = getPackageName() + ".";
                for (int i = 0, arraySize = parentClassArray.length; i < arraySize; i++) {
                    String className = parentClassArray[i];
                    if ("com.mivorio.dev603083.app845499.Podcast39908".equals(packagePrefix + className)) {
                        parentIndex = i;
                        break;
                    }
                }
                if (parentIndex != -1)
                    break;
            }
        }

        // When restoring, show the track index that was saved
        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState. onStart then sees trackIndex is
            // not -1 and calls showTrack with it once the playlist has been fetched, so the same
            // episode reappears after recreation.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // if we have a playlist but trackIndex not set, take the track from the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39908_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // With STREAM_MUSIC set, the hardware volume keys change the music volume while this
        // screen is in front. Passing Color.WHITE to applyTintColor makes it take the tint from
        // the toolbar theme.
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTintColor(Color.WHITE);
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Plays the displayed track in the mode read from preferences. This is the play button's
     * listener, and also the button row's listener while nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Pause button listener, and the button row's listener while playing. It only acts when the
     * service is at the displayed track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Tint shared by the play and pause icons and by the time, status, track and date texts.
     * applyTintColor overwrites it.
     */
    private int iconTintColor = 0xDFFFFFFF;

    /**
     * Color.WHITE works as a signal here, not as a colour: it means take the primary text colour
     * of the toolbar theme. If that theme attribute does not resolve (0), the previous tint is
     * kept. Any other colour is used as given. SRC_IN keeps each icon's shape and replaces its
     * colour with the tint.
     */
    private void applyTintColor(int tintColor) {
        if (tintColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                iconTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
        } else {
            iconTintColor = tintColor;
        }
        final ImageView imagePlay = (ImageView)findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imagePause = (ImageView)findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconTintColor);
        }
        final TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconTintColor);
        }
        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconTintColor);
        }
        final TextView textTrack = (TextView)findViewById(R.id.track_text);
        if (textTrack != null) {
            textTrack.setTextColor(iconTintColor);
        }
        final TextView textDate = (TextView)findViewById(R.id.date_text);
        if (textDate != null) {
            textDate.setTextColor(iconTintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyTextColor) {
        // A white swatch is ignored for the backgrounds, so the layout's own colours stay. The
        // body text colour is still applied, and if it is white too, applyTintColor falls back to
        // the theme colour.
        if (mainColor != Color.WHITE) {
            toolbarColor = mainColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            final LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(bodyTextColor);
    }

    /**
     * Receives the audio service once bindService from onStart or startAndBindService completes.
     * It then decides whose playlist the service keeps, and on which side.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference that may already be empty. In
            // that case the method returns before setting serviceBound. serviceBinding stays true,
            // so onStart will not bind again until onStop clears both flags.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // The seek bar and buttons are refreshed first, from whatever the service holds now,
            // before the playlist is possibly handed over below.
            refreshPlaybackUi();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. An empty service gets our playlist. A service holding a
                // different playlist gets ours only when it is not Preparing, Playing or Paused,
                // so a running episode from another list is not interrupted. A service holding the
                // same list keeps it, and we switch to its instance so both share one current
                // index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the playlist as the episode player's.
                    // AudioServiceReceiver and the adoption branch below both test for this value.
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    AudioService.PlayState status = servicePlaylist.playState;
                    boolean isPlaying = status == AudioService.PlayState.Preparing || status == AudioService.PlayState.Playing || status == AudioService.PlayState.Paused;
                    if (!isPlaying) {
                        // hand our playlist to the service unless it is busy with another one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // the service has the same playlist loaded, so reuse its instance
                    playlist = servicePlaylist;
                }

                // The service is now available, so the options menu is rebuilt.
                // onPrepareOptionsMenu can then decide whether the go-to-current-track item shows.
                supportInvalidateOptionsMenu();

                // show the paused state of the displayed track right after binding
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playState == AudioService.PlayState.Paused) {
                    AudioItem media = playlist.getCurrentItem();
                    if (media != null && media.isSameItem(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                // no playlist of our own; adopt the service's playlist if it was started from this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of our own, the service's list is adopted only when it was
                // loaded by the episode player (type 2). It must also have been loaded by this
                // activity class, either by an equal class name or because the class name contains
                // its source name. The adopted list's current track is then shown.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = Podcast39908_Episode.this.getClass().getName();
                        if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.sourceName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service goes away without an unbind. Clearing both lets the next onStart
        // bind again, once onStop has also cleared serviceBinding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service started and bound in onStart. With it, the displayed track's
     * status, saved position and download menu items can be filled in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set even when the reference is empty. onStart then skips a fresh start
            // and bind, and onStop still unbinds.
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is selected first, and then this screen's own cache file
                // is loaded and merged. onStart repeats the same two calls when it finds the
                // service already bound.
                cacheService.switchFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39908_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateCacheStatus(track.uri);
                        // The saved position is applied only when the service is not at this same
                        // track in this same playlist. Otherwise the live position that
                        // refreshPlaybackUi put on the seek bar would be replaced by an older
                        // stored value.
                        boolean isFileAudioPlaying = audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!isFileAudioPlaying) { // don't override current audio position if currently playing
                            restoreSavedProgress(track.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private boolean cacheStarted;
    private boolean cacheBound;

    /**
     * Invoked when the Activity comes into view.
     * Bind to the audio service and start and bind to the cache service;
     * both are unbound again in onStop.
     * Note that starting and binding is asynchronous.
     */
    @Override
    public void onStart() {
        // The playlist is fetched here, not in onCreate. A list changed while the activity was
        // stopped is therefore picked up on every return to the screen.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast39908_PlaylistManager.getCurrentPlaylist();
        }
        // Configure the view for the remembered track, or else for the track in the intent
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Reread on each start so a preference changed in PodcastPreferences applies as soon as
        // this screen is visible again.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to the AudioService; note that this does not start playback
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed, but no startService is sent here.
            // Playback only starts when playEpisode sends a PLAY intent through
            // startAndBindService.
            Intent audioIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            // Start the AudioCacheService and bind to it
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. Being started, it keeps running, for
            // example to finish a download, after onStop unbinds. BIND_IMPORTANT asks the system
            // to treat it as important as this activity while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39908_cache.dat");
        }

        // onStop unregisters each receiver and sets it to null, so each start registers exactly
        // one receiver per channel and broadcasts are never handled twice.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev603083.app845499.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
        }

        if (downloadReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev603083.app845499.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, downloaderFilter);
        }

        if (cacheReceiver == null) {
            // Subscribe to intents broadcast by the AudioCacheService
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev603083.app845499.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // If the audio service is not yet connected this does nothing. The connection callback
        // calls it again once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
    Called when the running activity is started again with a new intent;
    pick up the current playlist and the requested track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent keeps getIntent current, so a later onStart without a remembered track reads
        // the new TRACK_INDEX instead of the old one. An intent without the extra (-1) leaves the
        // displayed track as it is.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast39908_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Invoked when the Activity is no longer visible.
     * Unsubscribe from broadcasts and disconnect from the services.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbinding below sets cacheService to null. requestSave still receives
        // the live service here.
        AudioCacheService.requestSave(this, cacheService);

        // Either flag counts. A bind request whose callback has not yet arrived must also be
        // cancelled, or the connection could deliver a service to a stopped activity.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // These cached widget references are cleared so the next lookup finds the widgets again.
        // getSeekBar and setCacheStatusText both look them up when they are null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // Remember the displayed track so it can be shown again when the activity is recreated
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // Only the index is kept. The playlist itself comes back from Podcast39908_PlaylistManager
        // in onStart.
        instanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are held in fields so that updateGotoTrackItem and updateDownloadMenuItems can
        // change their visibility later without going through the menu again.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced onto the toolbar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-track item shows only when the service holds this playlist, the playlist has a
        // current index, and that index is not the displayed one. For example, with index 2
        // playing and index 5 shown, it is visible; with 5 playing, it is hidden.
        if (gotoTrackItem != null) {
            boolean canChange = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                canChange = isPlaylistPlaying && current != -1 && current != trackIndex;
                gotoTrackItem.setVisible(canChange);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download shows for a downloadable track that is not cached and whose status allows a new
        // download. Cancel shows while it is queued or downloading. Delete shows only when the
        // file is in the cache. Without the cache service or a playlist, all three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String fileUri = getCurrentFileUri();
            AudioItem track = playlist.getItem(trackIndex);
            boolean canDownload = track != null && track.isDownloadable();
            canDownload = canDownload && !cacheService.hasFile(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canStartDownload(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.hasFile(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.stop:
                // STOP is sent as an intent only when the service holds this playlist. A list
                // loaded by another screen is left playing.
                if (isPlaylistPlaying()) {
                    Intent audioIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            case R.id.rewind:
                // The service seeks to 0 and the saved progress is cleared for the playlist's
                // current item. The seek bar and time are reset only when that item is the
                // displayed track, so rewinding does not clear the bar while a different episode
                // is shown.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's current index points to the playing item. showTrack switches
                    // the view to it. A playlist with no current item shows a toast instead.
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1) {
                        showTrack(playlistIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // The bound cache service is called directly. Without it, a DOWNLOAD intent with
                // AUTOPLAY false starts the service, so the request works even before the bind
                // completes.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", getCurrentFileUri());
                    cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.share:
                // The message becomes the item title with the non-empty artist, album and date in
                // brackets, followed by the uri. For example, title "Ep 1", artist "A", no album
                // and a parsable date give "Ep 1 (A, <short date>) <uri>". Without a playlist, the
                // activity title is sent instead.
                String message = "";
                String title = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem media = playlist.getItem(trackIndex);
                    if (media != null) {
                        String mediaTitle = media.title;
                        String artist = media.artist;
                        String album = media.album;
                        String pubDate = media.publishDate;
                        boolean artistExists = artist != null && artist.length() > 0;
                        boolean albumExists = album != null && album.length() > 0;
                        boolean dateExists = pubDate != null && pubDate.length() > 0;

                        if (artistExists || albumExists || dateExists) {
                            mediaTitle += " (";
                            if (artistExists) {
                                mediaTitle += artist;
                                if (albumExists) {
                                    mediaTitle += ", " + album;
                                }
                                if (dateExists) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        mediaTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (albumExists) {
                                mediaTitle += album;
                                if (dateExists) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        mediaTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (dateExists) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    mediaTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            mediaTitle += ")";
                        }

                        message = mediaTitle + " " + media.uri;
                    }
                    title = message;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The built title is wrapped in the listening_to string and sent as plain text.
                // The system chooses the app that receives it.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                return true;
            case R.id.delete:
                // Like download, this uses the bound service when present and otherwise sends a
                // DELETE intent with the file uri.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", getCurrentFileUri());
                    startService(cacheIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ids for the items added in onCreateContextMenu and dispatched in onContextItemSelected.
     */
    private static final int CONTEXTMENU_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_STREAM = 14;
    private static final int CONTEXTMENU_PLAY = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_REWIND = 18;
    private static final int CONTEXTMENU_DELETE = 19;
    /**
     * Adds the item only if the menu lacks that id, so an entry reached by more than one condition
     * in onCreateContextMenu appears once.
     */
    private static void addContextItem(ContextMenu menu, int id, int menuStringId) {
        MenuItem present = menu.findItem(id);
        if (present == null) {
            menu.add(0, id, 0, menuStringId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without both the cache service and a playlist, the menu gets only its header. Every
        // entry below depends on the displayed track's cache status.
        if (cacheService != null && playlist != null) {
            AudioItem currentMedia = playlist.getItem(trackIndex);
            // The first branch covers downloadable items not yet in the cache. Those can be
            // downloaded, download-and-played, cancelled or streamed. The other branch covers
            // cached or non-downloadable items, which only get play, pause and stop.
            boolean isAudio = currentMedia != null && currentMedia.isDownloadable() && !cacheService.hasFile(getCurrentFileUri());
            if (isAudio) {
                if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
                    addContextItem(menu, CONTEXTMENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addContextItem(menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                final String fileUri = getCurrentFileUri();
                CacheItem.CacheState status = null;
                boolean canStream = false;
                if (cacheService != null) {
                    status = cacheService.getStatus(fileUri);
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused. A null status from an unbound service also
                    // allows it.
                    canStream = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addContextItem(menu, CONTEXTMENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isPlayingThisTrack is true only with a bound service, so the calls on
                // audioService after it cannot meet a null service.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addContextItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    // With a bound service, Play shows unless this track is already playing, Pause
                    // shows while it plays, and Stop shows while it plays or is paused.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addContextItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addContextItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Without a service, isPlayingThisTrack is false, so the condition
                    // short-circuits before audioService is used and Play is always added.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addContextItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind is offered only when the seek bar is held and past 0. The field is null
            // between onStop and the next lookup, so the entry is missing then.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasFile(getCurrentFileUri())) {
                addContextItem(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXTMENU_PAUSE:
                // Pause only acts when the service is at the displayed track. A menu opened for
                // one track cannot pause another.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case CONTEXTMENU_STOP:
                if (isPlaylistPlaying()) {
                    Intent audioIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            case CONTEXTMENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", getCurrentFileUri());
                    startService(cacheIntent);
                }
                return true;
            case CONTEXTMENU_PLAY:
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXTMENU_PLAY_AND_DOWNLOAD:
                // start download with intent of starting playback once complete
                if (playlist != null) {
                    AudioItem media = playlist.getItem(trackIndex);
                    if (media != null) {
                        // Each call takes a fresh request code. Otherwise PendingIntents that
                        // differ only in extras would be treated as the same and one would replace
                        // another. The pending intent is handed to the cache service to start
                        // playback of this track once the download finishes.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast39908.createPlayPendingIntent(this, playlist, trackIndex, media.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", getCurrentFileUri());
                            cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXTMENU_STREAM:
                // Streams regardless of the play mode preference. The cache status is not checked
                // again here, since the menu only offered this entry when streaming was possible.
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXTMENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", getCurrentFileUri());
                    cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case CONTEXTMENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case CONTEXTMENU_REWIND:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Looks the bar up only when not held. onStop and refreshPlaybackUi reset the field, so after
     * a restart it is found again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Return true if our playlist is loaded into the audio service.
     * Note that this doesn't mean it is actually playing, just that a playlist
     * is loaded.
     *
     * @return true if playlist loaded into service false otherwise.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Indicate whether the displayed track is the playlist's current track.
     */
    private boolean isAtPlaylistTrack() {
        // Compares the playlist's own current index, not the service's, with the displayed index.
        // This holds even when the playlist is not loaded into the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Indicate whether the audio service has our playlist loaded and is at the displayed track.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns false without a cache service. Otherwise a new download is refused only while the
     * file is queued, downloading, downloaded or playing. Other statuses such as PAUSED,
     * STREAMING, CANCELLED or ERROR allow it.
     */
    private boolean canStartDownload(final String fileUri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(fileUri);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(final String fileUri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(fileUri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Same guard as canStartDownload, but true only for the two in-progress states. It decides
     * when cancel is offered in the options and context menus.
     */
    private boolean isQueuedOrDownloading(final String fileUri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(fileUri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private void pausePlayback() {
        // Send intent to AudioService to tell it to pause
        if (audioService != null) {
            if (playlist != null) {
                // Only notify the service if the current playlist is playing
                // and the button selected is the playing one
                boolean isFilePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isFilePlaylistPlaying) {
                    // The cache status is set to PAUSED before the PAUSE intent is sent. The
                    // status line and the stream check in the context menu then see the paused
                    // state at once.
                    if (cacheService != null) {
                        cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                    }
                    Intent audioIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
            }
        }
    }

    /**
     * The bar's progress is in milliseconds, because its max comes from the item duration times
     * 1000 or from the service's duration. Without a bar it returns 0, so playback starts from the
     * beginning.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void playEpisode(PlaybackMode playbackMode) {
        // Items that are not cached start the audio service right away; other files are played
        // from the cache, streamed, or downloaded first depending on the playback mode.
        boolean playSelection = playlist != null && playlist.isPlayable(trackIndex);
        // Nothing happens unless the playlist reports the displayed index as playable. A bound
        // service gets our playlist, marked as the episode player's and flagged as changed, before
        // the PLAY intent arrives.
        if (playSelection) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistChanged(true);
            }
            AudioItem media = playlist.getItem(trackIndex);
            if (media != null) {
                String fileUri = media.uri;

                if (media.isLiveStream() || media.isDirectStream()) {
                    Intent audioIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 2);
                    // Playback starts at the position the seek bar shows, which may be a saved or
                    // user-set value. The same position is also saved to the cache under the
                    // file's uri.
                    final int selectedPosition = getSeekPosition();
                    audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.SEEK_TO", selectedPosition);

                    if (cacheService != null) {
                        cacheService.setProgress(fileUri, selectedPosition);
                    }
                    setCacheStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindService(audioIntent);
                } else if (!media.isLocalFile() && media.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.hasFile(media.uri)) {
                            // the file is in the cache, so play it from there
                            Intent audioIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 2);
                            final int selectedPosition = getSeekPosition();
                            audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.SEEK_TO", selectedPosition);

                            cacheService.setProgress(fileUri, selectedPosition);
                            // If the service is already streaming this same file, the status says
                            // STREAMING. Any other case, including no service or no current item,
                            // says PLAYING, since the file is played from the cache.
                            if (audioService == null || audioService.getCurrentItem() == null || !(isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())) {
                                setCacheStatusText(CacheItem.CacheState.PLAYING);
                            } else {
                                setCacheStatusText(CacheItem.CacheState.STREAMING);
                            }
                            startAndBindService(audioIntent);
                        } else if (playbackMode == PlaybackMode.STREAM) {
                            Intent audioIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 2);
                            final int selectedPosition = getSeekPosition();
                            audioIntent.putExtra("com.mivorio.dev603083.app845499.extra.SEEK_TO", selectedPosition);

                            cacheService.setProgress(fileUri, selectedPosition);
                            // This mirrors the cached case: the status says PLAYING only when the
                            // service is already playing this file from local storage, and
                            // STREAMING otherwise.
                            if (audioService == null || audioService.getCurrentItem() == null || !(isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())) {
                                setCacheStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                setCacheStatusText(CacheItem.CacheState.PLAYING);
                            }
                            startAndBindService(audioIntent);
                        } else if (canStartDownload(media.uri)) {
                            // Store the current playback progress, then download the file and play it afterwards
                            if (fileUri != null && fileUri.length() > 0) {
                                if (ConnectivityChecker.isExternalStorageAvailable()) {
                                    cacheService.setProgress(media.uri, getSeekPosition());
                                    if (!cacheService.download(fileUri, true)) {
                                        Toast.makeText(Podcast39908_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast39908_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(Podcast39908_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers and
     * isCurrentFile reject empty uris before comparing, so an empty uri never counts as the
     * displayed file.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String fileName) {
        // For example, with the displayed item's uri "a.mp3", passing "a.mp3" gives true, while
        // null, "" or any other uri gives false.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
    }

    private void setCacheStatusText(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show an empty line rather than a label. Every other state shows
            // the label it supplies for this context.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
                return;
            }
            statusText.setText(state.getLabel(this));
        }
    }

    private CacheItem.CacheState getCacheStatus(String fileUri) {
        if (cacheService != null) {
            return cacheService.getStatus(fileUri);
        }
        // NONE stands for unknown while no cache service is bound. resolveCacheStatus replaces it
        // with a default.
        return CacheItem.CacheState.NONE;
    }

    private void setStatusText(String text) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Switch to and display the episode corresponding to the selected index.
     *
     * @param selectedIndex Zero-based index of desired audio item in playlist.
     */
    private void showTrack(int selectedIndex) {

        if (playlist != null) {
            AudioItem media = playlist.getItem(selectedIndex);
            if (media != null) {
                trackIndex = selectedIndex;

                String mediaDescription = media.description;
                String mediaTitle = media.title;
                String pubDate = "";
                if (media.publishDate != null && media.publishDate.length() > 0) {
                    Date date = DateParser.parse(media.publishDate);
                    Date today = new Date();
                    if (date != null) {
                        // A parsable date is shown relative to now in abbreviated form, rounded to
                        // minutes or coarser. A date that DateParser cannot read is shown exactly
                        // as stored.
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = media.publishDate;
                    }
                }

                // Set the title of the track
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(mediaTitle);
                }
                textView = (TextView)findViewById(R.id.track_text);
                // Get this directly from the playlist
                if (trackIndex != -1 && playlist != null) {
                    // The display is one-based. For example, index 0 in a playlist of 12 items
                    // shows x_of_y with 1 and 12.
                    String trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackNumber);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(pubDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    if (mediaDescription != null) {
                        textView.setText(mediaDescription);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                TextView headingView = (TextView)findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                // the artist is never shown, so these views stay hidden
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The progress bar stays visible only while the file's status is DOWNLOADING.
                // Otherwise it is hidden, so it does not stay on screen from a previously shown
                // track.
                updateCacheStatus(media.uri);
                final CacheItem.CacheState status = getCacheStatus(media.uri);
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The saved position is applied before the duration below sets the bar's maximum.
                restoreSavedProgress(media.uri);

                if (media.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(media.duration));

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        // The item's duration is in seconds and the bar works in milliseconds. For
                        // example, 90 seconds gives a max of 90000, matching what getSeekPosition
                        // and the service use.
                        seekBar.setMax(media.duration * 1000);
                    }
                }

                // Once the new track is shown, the go-to item, the download items and the buttons
                // and status are matched to it. They all compare against the trackIndex just set.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(AppInfo.getActivityName(this, parentIndex)).append(")");
            }
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            // The menu is invalidated only when the visibility actually changes, so repeated calls
            // from broadcasts do not rebuild it each time.
            boolean visible = gotoTrackItem.isVisible();
            boolean canChange = false;
            // If not at the current track, and a track is playing, it is okay to show the option
            boolean isPlaylistPlaying = audioService != null && trackIndex != -1 && isPlaylistPlaying();
            if (isPlaylistPlaying && !isAtPlaylistTrack()) {
                canChange = true;
            }
            if (visible != canChange) {
                gotoTrackItem.setVisible(canChange);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadMenuItems() {
        // Each item is compared with its current visibility, and the menu is rebuilt once at the
        // end only if at least one changed. The checks match onPrepareOptionsMenu, except that
        // cancel here depends on isDownloading alone.
        boolean needsInvalidate = false;
        if (cacheService != null && playlist != null) {
            final String fileUri = getCurrentFileUri();
            AudioItem track = playlist.getItem(trackIndex);
            boolean canDownload = track != null && track.isDownloadable();
            canDownload = canDownload && !cacheService.hasFile(fileUri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean canDownloadNow = canDownload && canStartDownload(fileUri);
                if (visible != canDownloadNow) {
                    downloadItem.setVisible(canDownloadNow);
                    needsInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean canCancelNow = canDownload && isDownloading(fileUri);
                if (visible != canCancelNow) {
                    cancelDownloadItem.setVisible(canCancelNow);
                    needsInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean canDeleteNow = cacheService.hasFile(getCurrentFileUri());
                if (visible != canDeleteNow) {
                    deleteItem.setVisible(canDeleteNow);
                    needsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        if (needsInvalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Return the cache status of the given file, or the default status if the cache
     * has no entry for it or is not available.
     */
    private CacheItem.CacheState resolveCacheStatus(final String fileUri, final CacheItem.CacheState defaultStatus) {
        // For example, while playing, a cache status of DOWNLOADED is shown as it is, while NONE,
        // or no service at all, falls back to PLAYING.
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Bring the controls and the status text in line with the audio service's current state.
     */
    private void syncPlaybackState() {
        // Does the same per-state work as the STATE_CHANGED branch of AudioServiceReceiver, but
        // reads the state directly from the bound service. showTrack calls it to match a newly
        // shown track to the player.
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());

            AudioService.PlayState serviceState = audioService.getPlayState();
            if (serviceState == AudioService.PlayState.Playing) {
                refreshPlaybackUi();
                stopTimeBlink();
                setCacheStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (serviceState == AudioService.PlayState.Paused) {
                startTimeBlink();
                setCacheStatusText(CacheItem.CacheState.PAUSED);
            } else if (serviceState == AudioService.PlayState.Stopped) {
                resetProgress();
                stopTimeBlink();
                setCacheStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            } else if (serviceState == AudioService.PlayState.Preparing) {
                stopTimeBlink();
                // Show that an uncached file is being buffered
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Buffering is shown only for a downloadable file not in the cache. A cached
                    // file loads locally, so its status line is left unchanged.
                    if (track != null && track.isDownloadable() && (cacheService == null || !cacheService.hasFile(track.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Update the status text field with the value stored in the cache.
     * @param fileUri the uri of the audio item we want the status for
     */
    private void updateCacheStatus(final String fileUri) {
        // Without a cache service the status text keeps whatever it showed before.
        if (cacheService != null) {
            setCacheStatusText(cacheService.getStatus(fileUri));
        }
    }

    /**
     * Show the playback progress saved in the cache for the given file, if any.
     */
    private void restoreSavedProgress(final String fileUri) {
        if (cacheService != null) {
            final int savedProgress = cacheService.getProgress(fileUri);
            // Only a positive saved position is applied. A stored 0 leaves the bar where it is, so
            // this does not reset a position set in another way.
            if (savedProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedProgress);
                    setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
                }
            }
        }
    }

    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Resynchronize the seek bar, the time fields and the buttons with the audio service.
     */
    private void refreshPlaybackUi() {

        // The field is looked up again on every call, so a bar cleared in onStop is found again
        // here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlaying = samePlaylist && audioService.currentTrackIndex == trackIndex;

            // When the service is at the displayed track, the live position and duration in
            // milliseconds fill the bar and the time texts. Otherwise the position saved in the
            // cache is shown, or 0 when there is none.
            if (audioService.hasCurrentTrack() && isPlaying) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int trackDuration = audioService.getDuration();
                if (trackDuration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(trackDuration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is posted on the bar one second later. It
                    // then reposts itself each second until playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && track != null) {
                    int savedProgress = cacheService.getProgress(track.uri);
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is set again on every refresh. Each one reads the activity's fields, so
            // it uses the current service and track.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only changes made by the user act. Changes made by code, such as
                    // progressUpdater setting the bar, do not seek the player or write the cache.
                    if (fromUser && audioService != null) {
                        // Seek the player only if it is at the displayed track;
                        // the position is saved in the cache either way
                        boolean isFilePlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isFilePlaylistPlaying) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }

                }
            });

            // The pause button shows only when the service plays and is at the displayed track.
            // Playback of another episode shows play.
            updateControlButtons(audioService.isPlaying() && isPlaying);
        }
    }

    /**
     * Set the playback button's visibility based on the play state.
     * @param isPlaying indicates whether the play button or the pause button is displayed.
     */
    private void updateControlButtons(boolean isPlaying) {
        // The widgets are found again if not held. The row's click listener is swapped together
        // with the icons, so a tap anywhere on the row pauses while playing and plays otherwise.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update the GUI to display the media length.
     *
     * @param durationString duration of current track.
     */
    private void setTotalTimeText(String durationString) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(durationString);
        }
    }

    /**
     * Update the GUI to indicate the current position through the media.
     *
     * @param positionString formatted position in the current media item.
     */
    private void setCurrentTimeText(String positionString) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(positionString);
        }
    }

    /**
     * Start the audio service with the given intent and bind to it if not already bound.
     */
    private void startAndBindService(Intent intent) {
        // startService keeps the audio service running after this activity unbinds, so playback
        // continues in the background. Binding happens only if not already bound.
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // there is no bind callback in this case, so refresh now
            refreshPlaybackUi();
        }
    }

    // Blink the current time while playback is paused
    private void startTimeBlink() {
        // blinkController's runnable hides and shows the current time text on each tick while
        // playback is paused.
        if (blinkController != null) {
            blinkController.startBlinking();
        }
    }

    private void stopTimeBlink() {
        // Forces the time text visible after stopping, so it is not left hidden by a tick that
        // happened while blinking. It does nothing while the text view is not held.
        if (blinkController != null && currentTimeText != null) {
            blinkController.stopBlinking();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each tick sets the time text visible or invisible according to blinkOn and then flips it.
     * Ticks before the text view is found do nothing, not even the flip.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Only runs while the service is playing or paused. The bar is moved only when the
            // service is at the displayed track, so another episode's position never appears here.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isPlaying) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Reposts only while playing. A pause or stop ends the once-a-second loop until
                // refreshPlaybackUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles playback broadcasts from the audio service: state changes, position updates, track
     * switches and errors. Each is filtered against the displayed track or file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                AudioItem media = (AudioItem) intent.getParcelableExtra("com.mivorio.dev603083.app845499.extra.CURRENT_ITEM");

                // Follow the service's state only for the episode player at the displayed track
                if (playerType == 2 && playlist != null && media != null && playlist.getCurrentIndex() == trackIndex && media.isSameItem(playlist.getCurrentItem())) {
                    AudioService.PlayState status = AudioService.PlayState.valueOf(stateName);
                    updateControlButtons(status == AudioService.PlayState.Playing);
                    if (status == AudioService.PlayState.Playing) {
                        refreshPlaybackUi();
                        stopTimeBlink();
                        setCacheStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (status == AudioService.PlayState.Paused) {
                        startTimeBlink();
                        setCacheStatusText(CacheItem.CacheState.PAUSED);
                    } else if (status == AudioService.PlayState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        setCacheStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (status == AudioService.PlayState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable() && (cacheService == null || !cacheService.hasFile(track.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Once the displayed track starts playing, the go-to item is checked again. It
                    // is hidden because the playing track is now the shown one.
                    if (status == AudioService.PlayState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // the message is about another track, so reset the displayed playback state
                    resetProgress();
                    updateControlButtons(false);
                    stopTimeBlink();
                }
            } else if ("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILE");
                // The position is written both to the seek bar and to the cache. Reopening the
                // episode later then resumes where the service last reported.
                if (isCurrentFile(fileUri)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev603083.app845499.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileUri, currentPosition);
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                // not used
            } else if ("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
                // Show the track the service switched to
                int updatedIndex = intent.getIntExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", -1);
                // Re-showing the current index is skipped. A switch to another index calls
                // showTrack, which ignores indices that have no item.
                if (updatedIndex != trackIndex) {
                    showTrack(updatedIndex);
                }
            } else if ("com.mivorio.dev603083.app845499.broadcast.ERROR".equals(broadcastAction)) {
                // The error is shown only while the service is bound. A broadcast received before
                // the connection completes is ignored.
                if (audioService != null) {
                    setCacheStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, only for the
     * displayed file's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();
            if ("com.mivorio.dev603083.app845499.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app845499.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app845499.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y", and the bar uses both values
                    // converted by toProgressValue. It hides once progress reaches the total. An
                    // unknown total (0) shows only the downloaded byte count.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The visibility of download, cancel and delete can change during a download,
                    // so the menu items are checked again on each progress step.
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app845499.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setCacheStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app845499.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
                    // The service's own error text is shown when it sent one. Otherwise the status
                    // line shows the generic ERROR label.
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setCacheStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts about downloading, completion, deletion, cancellation,
     * errors, status changes and loaded cache files. All but the last are filtered to the
     * displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();
            if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) || "com.mivorio.dev603083.app845499.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setCacheStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Marks the file DOWNLOADED in the cache. With a bound audio service, its
                    // current position is stored as well.
                    if (fileUri != null && cacheService != null && playlist != null) {

                        // -1 means there is no audio service to ask. In that case only the status
                        // is updated and the saved position is left alone.
                        int position = -1;
                        if (audioService != null) {
                            position = audioService.getCurrentPosition();
                        }

                        if (position != -1) {
                            // keep the current playback position with the downloaded status
                            cacheService.setProgressAndStatus(fileUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.DELETED".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // "Deleted" stays on screen for 4500 ms. After that the status line shows
                    // PLAYING or PAUSED from the audio service, or else the cache service's
                    // status, and the menu items are checked again.
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // after a delay, replace the "deleted" message with the current status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setCacheStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setCacheStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setCacheStatusText(cacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else if (cacheService != null){
                                    setCacheStatusText(cacheService.getStatus(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast39908_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.CANCELLED".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setCacheStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.ERROR".equals(broadcastAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setCacheStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction)) {
                // This action carries the uri under the FILE extra, not FROM_URI. The status
                // arrives as an enum constant name and is turned back into the enum with valueOf.
                String fileUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String value = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.STATUS");
                    if (value != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(value);
                        setCacheStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.LOADED".equals(broadcastAction)) {
                // A cache file was loaded; refresh the download options if it is one of ours
                String filename = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                // These two names are the files selected and merged in onStart and in the cache
                // connection callback, so only loads that affect this screen refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39908_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
        }
    }

}
