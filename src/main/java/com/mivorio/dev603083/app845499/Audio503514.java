/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * adding track info dialogs, sharing, downloads and setting a track as ringtone, notification or
 * alarm sound. The playlist is either built at once from resource arrays or, when expandable,
 * loaded and expanded by Audio503514_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop undoes both, so service updates reach the screen only while it is started. The playlist
 * field is shared with the adapter, the service and CacheSyncTask. Shuffle and repeat modes
 * persist in SharedPreferences.
 */
package com.mivorio.dev603083.app845499;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen is its own listener for the control buttons through onClick, for row taps and context
 * menus through the adapter callbacks, and for ad callbacks. Most playback commands are action
 * intents sent to AudioService with startService, while direct calls on the bound instance set its
 * playlist, start position and seek position.
 */
public class Audio503514 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener, AdListeners.AdCallback, AdListeners.AdStateCallback
{
    private static boolean sEnabled = true;

    /* Ad parent check code */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names come from the activity_000_classes string array resource, so changing
        // the list means editing that resource rather than this method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return sParentChecker.isParentReachable(this, "material"); }

    /* Analytics code */

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio503514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Tint for controls that are on: play, pause, previous, next, the time and title text, and
     * shuffle or repeat when enabled. The literal is only a starting value; applyThemeColors,
     * called at the end of onCreate and from onToolbarSwatchReady, replaces it.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while they are off. applyThemeColors first copies activeColor
     * into it and then, if the toolbar theme attribute resolves, replaces it with
     * ThemeUtils.getAlternateColor of activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set only when onToolbarSwatchReady receives a backgroundColor other than -1.
     */
    private int controlsBackgroundColor;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The body is empty and super is not called, so whatever the base activity would do when the
     * user leaves for another task does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Obtained once in onCreate and used for every receiver registration in onStart and every
     * removal in onStop; these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Callbacks for the AudioService binding made in onStart and playTrack. On connect it picks up
     * the service instance, redraws the controls, reconciles the service's playlist with this
     * screen's list, and then runs any auto-play that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // serviceReference is dereferenced with get(), so audioService can come out null; each
            // later step tests it before use, while serviceBound is set true either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the reconciliation below, so the controls first show whatever list the
            // service held when it connected.
            updatePlaybackUi();
            // A service already paused on this list gets the blinking time display at once, the
            // same cue a Paused broadcast gives.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayState() == AudioService.PlayState.Paused)
                startTimeBlink();

            // Reconciliation needs both lists. If the playlist has not arrived from the manager
            // yet, PlaylistManagerReceiver does the equivalent later through syncServicePlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds a non-empty playlist that passes isSamePlaylist
                    // with ours, this screen takes over the service's own instance. Both sides
                    // then read and move the same current index and play state, and the adapter is
                    // pointed at it as well.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Assigning the service's instance here makes later isSamePlaylist checks
                        // compare two references to one list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayAfterPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no list or an empty one, so it receives this screen's list.
                    // startPosition 0 and setPlayAfterPrepare(false) accompany most hand-overs in
                    // this class.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayAfterPrepare(false);
                }

                // An index from the launch intent wins over startPlayPending, and both are reset
                // after one use so a later reconnect does not start a track again. Example:
                // launched with AutoPlayTrack 2, the first connect plays index 2 and puts
                // autoPlayTrackIndex back to -1.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending)
                {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
            // Icons are redrawn from the stored modes once the service is known.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes here; audioService is set to null in onDestroy, not on
            // disconnect.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for a binding to AudioCacheService. On connect the service is given the common
     * cache file name first and is then asked to merge this screen's own cache file, in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio503514_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Builds the controls, restores saved dialog and status state, then obtains the playlist:
     * directly from resources when it is not expandable, otherwise by asking the playlist manager
     * service, unless the manager is already loading or expanding, in which case the result
     * arrives later as a broadcast. Theme colours are applied last, after all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503514_activity_title);

        // The controls bar is inflated into the stub. With setInflatedId(View.NO_ID) the inflated
        // root keeps the id its own layout gives it instead of taking one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need the click listener and stay local.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since this line and several later adapter lookups
        // use recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset label id; the value feeds the app-name fallback text used when
        // sharing.
        if (labelId == -1)
            labelId = AppInfo.getLabelId(this);

        // True when a track-info request was in flight at save time. Together with
        // showingTrackInfo it makes the load below ask for a file with no allowed age, since the
        // info lookup for assets waits until a playlist exists.
        boolean needFreshPlaylist = false;
        if (savedInstanceState != null)
        {
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // The pending item carries an unfinished lookup across the restart: when the managed
            // dialog is recreated, onPrepareDialog starts a new task for it.
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            needFreshPlaylist = pendingTrackInfoItem != null;
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_Y, 0);
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO_DIALOG);

            // Restores the title text shown before the state was saved, so the bar is filled
            // before the service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // Index to play once the service and playlist are ready; -1, the default when the
            // extra is missing, means nothing to auto-play.
            autoPlayTrackIndex = launchIntent.getIntExtra(AutoPlayTrackExtra, -1);
            launchIntent.getBooleanExtra(FromNotificationExtra, false);
        }
        startPlayPending = false;

        // A load or build starts only when the manager is idle; a load already running reports
        // through PlaylistManagerReceiver, so no second request is issued.
        if (!Audio503514_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503514_track_types, R.array.Audio503514_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Worked values: with no dialog pending, maxAgeMillis is 1*24*60*60*1000 =
                // 86,400,000 ms, one day; with the info dialog showing or a lookup pending it is
                // 0. The manager receives it in the MAX_AGE_MILLISECS extra.
                boolean expandImmediately = (showingTrackInfo || needFreshPlaylist);
                final long maxAgeMillis = expandImmediately ? 0L : (1L * 24L * 60L * 60L * 1000L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes. The id string matches the one
                // expandPlaylist uses, so both paths produce lists under the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio503514/playlist_6";
                builder = builder.addTracks(this, R.array.Audio503514_track_files, R.array.Audio503514_track_titles, R.array.Audio503514_track_descriptions, R.array.Audio503514_track_types);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is still computed here, because this branch
            // skips the load; after a restore the flags already came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio503514_track_types, R.array.Audio503514_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While expansion is running the refresh spinner is requested now; if the menu is not
            // built yet, startProgressIndicator only records the request for onCreateOptionsMenu.
            if (Audio503514_PlaylistManager.isExpanding(this))
                startProgressIndicator();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);

        // displayRotation stays -1 when no default display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take colours from the toolbar theme rather than from a
        // palette.
        applyThemeColors(-1);
    }

    /**
     * Recomputes activeColor and inactiveColor, then tints the buttons and the time and title
     * text. paletteColor -1 means use the toolbar theme's primary text colour; any other value
     * becomes the active colour directly. Shuffle and repeat get inactiveColor here, and
     * updateShuffleIcon and updateRepeatIcon switch them to activeColor when on.
     */
    private void applyThemeColors(int paletteColor)
    {
        if (paletteColor == -1)
        {
            int resolvedToolbarColorAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (resolvedToolbarColorAttr != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resolvedToolbarColorAttr));
        }
        else
        {
            activeColor = paletteColor;
        }
        // inactiveColor starts as a copy of activeColor, so when the toolbar theme attribute does
        // not resolve both states get the same tint.
        inactiveColor = activeColor;
        int resolvedToolbarColorAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (resolvedToolbarColorAttr != 0)
            inactiveColor = ThemeUtils.getAlternateColor(ThemeUtils.createThemedContext(this, resolvedToolbarColorAttr), activeColor);

        // SRC_IN keeps each icon's shape and replaces its colour with the tint.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int paletteColor)
    {
        // -1 means no background swatch; the controls keep their background and only the
        // foreground tints change.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(paletteColor);
    }

    private static String getEventName()
    {
        // Yields "audio_event" by lower-casing the type name and appending a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode is read again on every start, so a change made in preferences
        // while the screen was stopped takes effect.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart in that window does not bind twice. BIND_AUTO_CREATE creates the service if it
        // is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev603083.app845499.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means not registered. onStop unregisters and nulls each one, so
        // every start registers fresh receivers and none is registered twice.
        if (audioServiceReceiver == null)
        {
            // Service broadcasts handled by AudioServiceReceiver: play state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Receives the outcome reported by SetRingtoneService, which setRingtoneOrAlarm starts.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app845499.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Results of the manager's load, save and expand work; PLAYLIST_LOADED and
        // PLAYLIST_EXPANDED are where an expandable list becomes this screen's playlist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Draws the controls from the current state. With no service instance yet the disabled
        // no-track state shows until onServiceConnected calls this again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list is refreshed after a stop: EXPANDED status runs the expansion
        // again, and SAVED status loads the saved file with a one-day limit of 86,400,000 ms. Any
        // other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdBannerHelper.refreshBanner();
            PlaylistStatus status = Audio503514_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = (1L * 24L * 60L * 60L * 1000L);
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Written on every pause so the position survives a later process death; restoreListScroll
        // reads it back.
        saveListState();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change, which comes after onPause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The expandable list is saved on stop unless the manager is already saving or expanding
        // it, so two writes of the same file are not requested together.
        if (playlistExpandable && !Audio503514_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) may also interrupt the running thread; the task's loops check isCancelled
        // between items.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only bindRequested is set is valid, since bindService registered the
        // connection even if it never connected. Both flags are reset so the next onStart binds
        // again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped; the next setTrackTitle or updatePlaybackUi looks them up
        // again, and a null trackTitleView also lets updatePlaybackUi refill the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner requested while stopping is not shown
        // on return.
        stopProgressIndicator();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished info lookup and forgets its item before the base class tears the
        // screen down.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /* Save state when we go into background or are killed */
    private static final String KEY_STATUS_TEXT= "StatusText";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; values saved under one key name are
     * read back only under the same name.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR  = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The item is written only while a lookup is pending; otherwise onCreate reads null and
        // needFreshPlaylist stays false.
        if (pendingTrackInfoItem != null)
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        bundle.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO_DIALOG, showingTrackInfo);
        // The scroll offset is taken only while the info dialog is open and its view exists;
        // otherwise no offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_Y, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**************************************************/
    /*                                                */
    /*  Playlist Code                                 */
    /*                                                */
    /**************************************************/

    private void expandPlaylist()
    {
        // Asks the manager to build the list from the resource arrays. An empty playlist carrying
        // this screen's id and modes is handed to the manager through setCurrentPlaylist before
        // the service starts. SAVE_AFTER_EXPANDING asks the manager to save the result, and
        // PLAYLIST_EXPANDED delivers it.
        Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503514_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio503514/playlist_6";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist tempPlaylist = builder.build();
        Audio503514_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503514_track_files);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503514_track_titles);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503514_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503514_track_types);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        startProgressIndicator();
    }

    private void refreshPlaylistView()
    {
        // There is nothing to fill before onCreate has found the recycler.
        if (recyclerView == null)
            return;

        // The adapter is created once and afterwards only given the new list, so the same adapter
        // and its listeners stay in place across reloads.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503514));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the first fully visible row stored by saveListState, or to 0 if none was
        // stored.
        restoreListScroll();

        // Auto-play needs both a list and a connected service; otherwise the pending request waits
        // for onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrackIndex >= 0)
        {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Pending auto-play starts only if the service is stopped, or paused on a different
            // list. A paused session of this same list is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                playTrack(autoPlayTrackIndex);
            // The launch index is spent whether or not the service state allowed it to play.
            autoPlayTrackIndex = -1;
        }
        else if (startPlayPending)
        {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                playTrack(0);
        }
        else
        {
            // Nothing was pending, so there is no flag to clear.
            return;
        }
        startPlayPending = false;
    }

    @Override
    public final void onPlaylistItemClick(int trackIndex)
    {
        // Negative indexes, such as a row position that is no longer valid, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex)
    {
        // The current index moves on the local list first, so it changes even with no service. The
        // item comes from the adapter; a missing adapter or item stops here before any intent is
        // sent.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null)
            return;

        // With a service instance the whole list is handed over and a play-action intent carrying
        // the index is sent with startService, which also keeps the service started apart from the
        // binding.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayAfterPrepare(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view lets the next updatePlaybackUi replace the title with
            // the service's now-playing text.
            trackTitleView = null;
            // If the binding was lost, it is requested again with the same play intent, and the
            // connection callback then redraws the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A named preferences file, separate from getPreferences, which holds the list scroll and
        // play state; only the shuffle and repeat modes live here.
        return this.getSharedPreferences("com.mivorio.dev603083.app845499.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service, the local list, the icon and storage in that order. A null
        // or empty message, as the options menu passes, shows no toast.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to storage before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Each switch to SHUFFLE reshuffles the local list, even if it was already shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service can hold a different Playlist instance, so its mode is set separately.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy only needs its own shuffle when it is not in the same order as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference comes first. readRepeatMode returns OFF when nothing was stored,
        // so the fallbacks to the list, the service and OFF apply only when the preferences object
        // is null.
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: the stored value, whose default is SEQUENTIAL, then the
        // list, the service and SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name; in this class the value is written only from name() in setRepeatMode.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // 0, the top of the list, when no position was stored yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // Play state and current index are stored next to the scroll position
                        // under playerState and currentTrack.
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Only an expandable list gets a refresh item. It is kept in refreshMenuItem so
        // startProgressIndicator can expand it, and a spinner requested before the menu existed
        // starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startProgressIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a base-class overload that takes the inflater, the menu and a flag, passed
        // false here.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Starts at the off item and stays there for OFF and any mode not listed.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        // This screen answers this item with a no-current-track toast in every case.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the list is replaced, so refreshPlaylistView can
            // restore it afterwards.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // Without a playlist the repeat items go to the base class as unhandled.
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share:
        {
            String message = "";
            // The text comes from the service's current track, or from the local current item when
            // the service has no track. It falls back to the app name when both give nothing.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, trackTitle);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable())
                {
                    if (message.length() > 0)
                        message = message + " ";
                    message = message + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // With no service track, the local current item is formatted through
                // buildShareText.
                message = buildShareText(playlist.getCurrentItem());
            }
            if (message.length() == 0)
                message = getString(R.string.listening_to, AppInfo.getAppName(this, labelId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        // handled stays false for the shuffle items, so the base class also receives them after
        // the mode is stored.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Sends the service's stop action; with no service the item still counts as handled.
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // The base class gets the item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * This is true whenever the service holds a list that passes isSamePlaylist with ours, whatever the
     * play state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /* Context menu groups */
    private static final int RingtoneGroup = 1;
    private static final int NotificationGroup = 2;
    private static final int AlarmGroup = 3;
    private static final int ShareGroup = 4;
    private static final int TrackInfoGroup = 6;
    private static final int DownloadAndPlayGroup = 11;
    private static final int DownloadGroup = 12;
    private static final int CancelDownloadGroup = 13;
    private static final int PlayGroup = 14;
    private static final int ResumeGroup = 15;
    private static final int PauseGroup = 16;
    private static final int StopGroup = 17;
    private static final int ResetGroup = 18;
    private static final int DeleteGroup = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // A missing list or an invalid index produces no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            // Each entry uses its action group as group id and the track index as item id;
            // onContextItemSelected reads both back from one MenuItem.
            contextMenu.add(TrackInfoGroup, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only where hasTelephony is true, which includes the case of no
        // TelephonyManager.
        if (ringtoneEnabled && hasTelephony())
            contextMenu.add(RingtoneGroup, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextMenu.add(NotificationGroup, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(AlarmGroup, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(ShareGroup, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 is not a track index from this menu, so such items go to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int selectedIndex = itemId;
        switch (item.getGroupId())
        {
        case TrackInfoGroup:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    // Stores the item and shows the progress dialog; onPrepareDialog for that
                    // dialog starts the actual lookup.
                    pendingTrackInfoItem = audioItem;
                    showDialog(GettingTrackInfoDialogID);
                }
            }
            break;

        case RingtoneGroup:
            if (ringtoneEnabled)
            {
                // Two permission steps: write-settings first, through the system screen on API 23
                // and later, then external storage inside setRingtoneWithPermission.
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_RINGTONE, selectedIndex);
                else
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, selectedIndex);
            }
            break;

        case NotificationGroup:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
                else
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
            }
            break;

        case AlarmGroup:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, selectedIndex);
                else
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, selectedIndex);
            }
            break;

        case ShareGroup:
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist == null)
                {
                    // Without a list, or with an index that has no item, a toast appears instead
                    // of the share sheet.
                    Toast.makeText(Audio503514.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null)
                    {
                        Toast.makeText(Audio503514.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        String message = buildShareText(audioItem);
                        // buildShareText returns empty when the item has neither title nor uri,
                        // and the app name fills in.
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, AppInfo.getAppName(this, labelId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        case DownloadAndPlayGroup:
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(itemId);
                // Live streams and items that cannot be downloaded are skipped without a message.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                {
                    // Each PendingIntent gets a new request code from IdGenerator. PendingIntents
                    // that differ only in extras are treated as the same, so distinct codes keep
                    // one download's play intent from replacing another's.
                    int playIntentId = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    // The play intent names the track, player type, playlist id, manager prefix
                    // and title. It is not sent now but wrapped in a PendingIntent that the cache
                    // service receives as the autoplay intent.
                    Intent playIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", selectedIndex);
                    playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_MANAGER_PREFIX", Audio503514_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev603083.app845499.extra.TITLE", title);

                    // A PendingIntent that loads the saved playlist file travels inside the play
                    // intent as an extra.
                    Intent loadPlaylistIntent = Audio503514_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                    int loadPlaylistIntentId = IdGenerator.nextId();
                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadPlaylistIntentId, loadPlaylistIntent, 0);
                    playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                    if (pendingIntent != null)
                    {
                        // The bound cache service is called directly; without a binding the same
                        // download goes through a DOWNLOAD action intent with the autoplay extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        // A null PendingIntent is reported as the audio service failing to start.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case DownloadGroup:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                {
                    // Same pattern as above but without autoplay: a direct call when bound, a
                    // DOWNLOAD intent otherwise.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        case CancelDownloadGroup:
            if (playlist != null)
            {
                // Cancelling needs the bound cache service; without a binding nothing happens.
                if (audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case PlayGroup:
        case ResumeGroup:
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case PauseGroup:
            // Pause and stop act only when the service holds this list and the index is playable,
            // so a row cannot pause playback of another list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
            {
                audioService.startPosition = 0;
                audioService.setPlayAfterPrepare(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case StopGroup:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
            {
                audioService.startPosition = 0;
                audioService.setPlayAfterPrepare(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case ResetGroup:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                // When the service holds this list and the index is playable, the player seeks to
                // 0 and the stored progress is reset; otherwise only the stored progress is reset,
                // which needs the cache service. Rows are redrawn only when something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setPlayAfterPrepare(false);
                    audioService.seekTo(0);
                    // Stored progress is reset only with a bound cache service; the seek above
                    // happens either way.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                else
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case DeleteGroup:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        // The bound service deletes the cached file directly; otherwise a DELETE
                        // action intent names the uri.
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group, even one that did nothing, consumes the selection.
        return true;
    }

    /**************************************************/
    /*                                                */
    /*  SetRingtone Code                              */
    /*                                                */
    /**************************************************/

    private boolean ringtoneEnabled = true;
    /**
     * Feature switches for the context and options menus; each is checked when building the menu
     * and again when handling the choice.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * These codes double as permission request codes and as selectors of the ringtone type;
     * REQUEST_CHANGE_SETTINGS is the activity result code for the settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * Request code and track index kept while permission dialogs or the settings screen are open;
     * -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // The request is stored first because the rationale dialog and the permission callback
        // need it after this method returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio503514.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When Android reports that a rationale should be shown, an explanation dialog comes
            // first, and its OK button then requests the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio503514.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining drops the pending request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // No rationale is needed, so the system dialog is requested directly with the
                // incoming code.
                ActivityCompat.requestPermissions(Audio503514.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // With the permission held, the request code picks the RingtoneManager type.
            switch (requestCode)
            {
            case REQUEST_SET_RINGTONE:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after dispatching, since nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing by back or an outside tap goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults)
    {
        // Only the first result is checked, since a single permission is requested.
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            // The callback carries only the code, so the track comes from pendingTrackIndex stored
            // before the request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permission, grantResults);
            break;
        }
        // Cleared after every result, granted or not, including codes handed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system screen where the user allows this package to modify system
                    // settings; the result returns in onActivityResult.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev603083.app845499"));
                    startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) WRITE_SETTINGS needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**************************************************/
    /*                                                */
    /*  TrackInfo Code                                */
    /*                                                */
    /**************************************************/

    int labelId = -1;

    /**
     * labelId is -1 until onCreate fills in the app's label id.
     */
    private static final int TrackInfoDialogID = 2;
    private static final int GettingTrackInfoDialogID = 3;
    /**
     * True while the info dialog is open; it decides whether onPrepareDialog fills the dialog and
     * whether onCreate asks for a fresh playlist.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * PlaylistManagerReceiver shows the dialog again while it is still PENDING.
     */
    TrackInfoTask metadataTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile because task callbacks write it while the main thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose lookup is in progress; saved in the bundle so a restarted screen can resume the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The inflated dialog content, kept for onPrepareDialog and for reading the scroll offset on
     * save.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Clearing the task and item first means a later PlaylistManagerReceiver broadcast cannot
        // restart a lookup that already finished.
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // Callbacks may arrive off the main thread, so the dialog work is posted to the
            // handler, which runs on the main thread.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // removeDialog takes the progress dialog out of the managed set, so it is not
                    // restored with the screen.
                    Audio503514.this.removeDialog(GettingTrackInfoDialogID);
                    setStreamTrackInfo(item, result);
                    // A new result starts the scroll offset at 0.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TrackInfoDialogID);
                    isNewTrackInfoSource(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, DownloadResult result)
    {
        // A real result adds the current song and stream statistics; null or empty() gives just
        // the item title.
        if (result != null && result != DownloadResult.empty())
        {
            // Worked example: item title "Radio" and song "Tune" give "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            String br = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + br + br + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            StringBuilder shoutcastBuilder = new StringBuilder();
            // streamStatus 0 reads as offline and any other value as online; four lines follow for
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastBuilder.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
                                                               : R.string.metadata_status_offline));
            shoutcastBuilder.append(br);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
            shoutcastBuilder.append(br);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                Integer.valueOf(result.peakListeners)));
            shoutcastBuilder.append(br);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                Integer.valueOf(result.maxListeners)));
            shoutcastBuilder.append(br);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate,
                Integer.valueOf(result.bitrate)));
            trackInfoShoutcast = shoutcastBuilder.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream lookups never fill artist, album or year, so those dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself.
        trackInfoDescription = item.description;
    }

    private boolean isNewTrackInfoSource(String uri)
    {
        // lastBadHtml holds the uri of the last stream whose lookup failed; that uri is not
        // fetched again, and a null uri never counts as new.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /* The track-info helpers (Audio503514_TagsCallback, Audio503514_TrackInfoFallback) call these three around filling the fields */
    void cancelTrackInfoRequest()
    {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the dialog's views from the fields when showDialog runs.
    }

    void resetTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case TrackInfoDialogID:
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is inflated once per managed dialog and kept in trackInfoView so
            // onPrepareDialog can refill it on every show.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing paths clear the flag, so the dialog is not saved as open.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case GettingTrackInfoDialogID:
            // An indeterminate spinner, since the lookup reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Backing out cancels the lookup only if one is running; otherwise the dialog
                    // just closes.
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GettingTrackInfoDialogID);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, including when a managed dialog is restored, so it reads only
        // fields and never a task result directly.
        if (id == TrackInfoDialogID)
        {
            // Skips filling when the dialog is not meant to be open or the view is missing.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleView.setText(trackInfoTitle);
                else
                    titleView.setText(getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Every section follows one rule: heading, divider and text are shown together when
            // the field is non-empty, and all three are hidden otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posting waits until the text is laid out before restoring the offset;
                        // only the description section restores scrolling.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == GettingTrackInfoDialogID)
        {
            // A pending item starts the lookup; with none, for example after it finished, the
            // progress dialog is removed.
            if (pendingTrackInfoItem != null)
            {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams use a ShoutcastInfoTask, except a uri whose last lookup failed,
                // which goes straight to the item's own title and description.
                if (item.trackType.isLiveStream())
                {
                    if (isNewTrackInfoSource(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback downloadCallbacks = new TrackInfoCallback() {
                            @Override
                            public final void onPreTrackInfo()
                            {
                            }

                            @Override
                            public final void onTrackInfo(DownloadResult result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onTrackInfoError(String message)
                            {
                                // Remembering the failing uri makes the next info request for it
                                // skip the network.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(downloadCallbacks);
                        metadataTask = streamInfoTask;
                        // The stream uri is the only task parameter.
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    // Files use a metadata task: AssetInfoTask for packaged assets and
                    // LocalInfoTask for everything else.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public final void onPreTrackInfo()
                        {
                        }

                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo)
                        {
                            // This path posts to the handler itself and fills the fields directly
                            // instead of through showTrackInfo, adding album, artist and year from
                            // the file.
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GettingTrackInfoDialogID);
                                        metadataTask = null;
                                        pendingTrackInfoItem = null;

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoYear = trackInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TrackInfoDialogID);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onTrackInfoError(String message)
                        {
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        // On error the lookup ends and the item's own title and
                                        // description are shown, as for an asset that cannot be
                                        // opened.
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    };
                    // Assets need the playlist's audioFolder to build their path, hence the null
                    // check below.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        metadataTask = assetInfoTask;
                        // A dialog restored before the playlist has loaded leaves the task
                        // pending; the playlist receiver shows the dialog again to start it.
                        if (playlist == null)
                            return;
                        try
                        {
                            String audioUri = item.uri;
                            // Worked example: audioFolder "audio" and uri "a.mp3" open
                            // "audio/a.mp3"; a null or empty folder opens "a.mp3".
                            String folder = playlist.audioFolder;
                            if (folder != null && !"".equals(folder))
                                audioUri = folder + "/" + audioUri;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed, handled below.
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioUri) });
                        }
                        catch (IOException e)
                        {
                            // Task and item are cleared before posting, so the receiver does not
                            // restart this failed lookup.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        // The asset could not be opened, so show what the playlist knows
                                        removeDialog(GettingTrackInfoDialogID);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TrackInfoDialogID);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Anything not an asset is read by uri.
                        LocalInfoTask localInfoTask = new LocalInfoTask(trackInfoCallback);
                        metadataTask = localInfoTask;
                        localInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Removal is posted so it runs after this preparation returns.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(GettingTrackInfoDialogID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if writing is now allowed, a pending request
        // restarts the permission flow, which next checks external storage; if not, the request is
        // dropped.
        if (requestCode == REQUEST_CHANGE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**************************************************/
    /*                                                */
    /*  Other Code                                    */
    /*                                                */
    /**************************************************/

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtoneOrAlarm(int trackIndex, int ringtoneType)
    {
        // Checks run in order and each failure shows a toast and stops: storage mounted, playlist
        // present, valid item, not a live stream, and telephony for ringtones.
        if (!isExternalStorageMounted())
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio503514.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(Audio503514.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(Audio503514.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.trackType.isLiveStream())
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(Audio503514.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds pass this check without telephony; only ringtones need it.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(Audio503514.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's audio folder and the type go to SetRingtoneService, which
        // reports back with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            // Only the three RingtoneManager types used in this class are expected; any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only and other states are treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem audioItem)
    {
        // Worked example: title "Song", album "LP", no artist, year "1999" and a shareable uri "u"
        // give "Song (LP, 1999) u", then wrapped in listening_to. Without a title the uri alone is
        // used and no details are added.
        String trackTitle = "";
        if (audioItem != null)
        {
            trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() == 0)
            {
                trackTitle = audioItem.uri;
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = "";
                else
                    trackTitle = audioItem.uri;
            }
            else
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " ";
                    trackTitle += "(";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", ";
                            trackTitle += artist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasYear)
                        {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Shareable items append their uri after a space.
                if (audioItem.isShareable())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += audioItem.uri;
                }
            }
        }
        // The formatted string wraps the assembled title; an empty one stays empty, so the callers
        // fall back to the app name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands over the list every time and starts at its current index, or 0 when there
            // is no list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index sent is the local current index, which prev and next move when the
                // service holds another list.
                intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list it moves tracks; otherwise only the local current
            // index moves and the rows are redrawn, without playing.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL is the advance reason for a user tap.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            switch (getRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    private void startProgressIndicator()
    {
        // Until the options menu exists refreshMenuItem is null, so the request is kept in
        // startProgressWhenReady and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopProgressIndicator()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**************************************************/
    /*                                                */
    /*  Playback UI Code                              */
    /*                                                */
    /**************************************************/

    private static final String AutoPlayTrackExtra = "AutoPlayTrack";
    private static final String FromNotificationExtra = "fromNotification";
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Next visibility for the blinking time; each tick applies it and then inverts it.
     */
    private boolean timeVisible = false;
    private int displayRotation = -1;

    /**
     * -1 means no track to auto-play.
     */
    private int autoPlayTrackIndex = -1;
    private boolean startPlayPending;

    private boolean retainingInstance;

    private Playlist playlist;
    /**
     * Overwritten in every onStart from PodcastPreferences; STREAM is only the value before the
     * first start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioCacheController pendingTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;

    /**
     * Created when the activity object is constructed, which Android does on the main thread, so
     * posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /* Blinks the current time while playback is paused */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the bar and time once and reschedules itself after 1000 ms only while the service
     * reports playing; pausing or stopping ends the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means no position is known, and the text reads 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling depends on the service state at each tick.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Redraws the bar, times, title and play/pause from the service. With the service on this
     * list, the bar's maximum is the duration in ms and its progress the position; otherwise
     * everything returns to the disabled no-track state and rows are redrawn. The bar is looked up
     * on each call because onStop drops the reference.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean isCurrent = (audioService != null && isCurrentPlaylistPlaying());
            if (isCurrent)
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached,
                    // nothing was shown, or the no-track text is showing, so an error message set
                    // by the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A -1 duration shows 0:00 instead of a negative time.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.formatMillis(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second refresh only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it holds this list; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                // The buttons follow the service's playing flag, filtered again by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Also stops the blink, so a paused session of another list leaves no blinking
                // time here.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * File name the manager uses for both loading and saving this screen's list.
     */
    private static final String PlaylistFilename = "Audio503514_playlist.json";

    private void loadPlaylist(long maxAgeMillis)
    {
        // The age limit travels in MAX_AGE_MILLISECS; the outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.action.LOAD", null, this, Audio503514_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.action.SAVE", null, this, Audio503514_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", PlaylistFilename);
        // The list reaches the manager through its static setCurrentPlaylist slot, set before the
        // SAVE intent goes out; the intent itself only names the file.
        Audio503514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this list; when both buttons are
        // found, one is visible and the other gone.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        switch (shuffleMode)
        {
        // SHUFFLE only changes the tint and keeps whatever drawable the button shows; SEQUENTIAL
        // resets the drawable as well.
        case SHUFFLE:
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case SEQUENTIAL:
        default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        switch (repeatMode)
        {
        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // The SRC_IN filter set on the next line is the one that stays.
            view.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case OFF:
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;
        // One Toast is reused, so repeated taps change its text instead of queueing new toasts.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String text)
    {
        // Views are looked up on first use and cached; only trackTitleView and seekBar are dropped
        // in onStop.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText mirrors the title so it can be saved in the bundle and compared with the
        // no-track string.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
            blinkTimer.startBlinking();
    }

    private void stopTimeBlink()
    {
        // Stopping also forces the time visible, since the blink may have left it invisible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean cacheFileExists(String filename)
    {
        // False without a bound cache service or a file name; otherwise it checks the path the
        // cache service gives for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /* Hands a newly loaded playlist to the service, keeping the service's current track selected */
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService == null || newList == null)
            return;

        Playlist oldList = audioService.getPlaylist();
        if (oldList != null)
        {
            Playlist.prepareComparison();
            // When the service's list is this screen's own instance, the index is already right
            // and only the play state is copied.
            if (!oldList.isSameInstance(playlist))
            {
                // A service holding an unrelated list keeps it; the new list is not handed over.
                if (!oldList.isSamePlaylist(newList))
                    return;

                // Worked example: the service plays item X at index 3 of its old list, and the
                // reloaded list holds X at index 5; index 3 fails the isSameItem check, X is found
                // at 5, and the new list's current index becomes 5.
                int oldIndex = oldList.getCurrentIndex();
                if (oldIndex == -1 || !AudioItem.isSameItem(oldList.getItem(oldIndex), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        // Lookup by item first, then by uri; -1 when neither matches, which leaves
                        // the new list's index unchanged.
                        oldIndex = newList.indexOfItem(item);
                        if (oldIndex == -1)
                            oldIndex = newList.indexOfUri(item.uri);
                    }
                    else
                    {
                        oldIndex = -1;
                    }
                }
                if (newList.isValidIndex(oldIndex))
                    newList.setCurrentIndex(oldIndex);
            }
            // The play state is copied so rows show playing or paused correctly on the new list.
            newList.playState = audioService.getPlayState();
        }
        audioService.setPlaylist(newList);
        // The service always receives the new list here unless the unrelated-list return above was
        // taken.
        audioService.startPosition = 0;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev603083.app845499.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns the manager's broadcasts into this screen's playlist. isSameAsOld is computed before
     * the playlist field is replaced, since afterwards it would compare against the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service has no list or one that passes isSamePlaylist with the
                // current one; false without a service.
                boolean isSameAsOld = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio503514_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The stored modes override whatever the loaded file carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // Loaded lists are written back at once; expanded ones are not, because the
                    // expand intent already asked the manager to save.
                    savePlaylist();

                    // When the service had no list or the old one, it is given the new instance
                    // again, even if syncServicePlaylist already did so.
                    if (isSameAsOld)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayState() == AudioService.PlayState.Paused)
                        startTimeBlink();
                }
            }
            else if ("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file is not loaded, a full expansion follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSameAsOld = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio503514_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (isSameAsOld)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no list was delivered.
                stopProgressIndicator();
            }
            else if ("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopProgressIndicator();
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
            // With a playlist in place, a track info task that onPrepareDialog left pending starts.
            if (playlist != null && metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING)
                showDialog(GettingTrackInfoDialogID);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every service broadcast is ignored while the service holds a list other than this one, or
     * none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or not a PlayState name.
                switch (AudioService.PlayState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    // Preparing already shows the pause button, treating the track as about to
                    // play.
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // Stopped blanks the title unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after any state change so the playing row updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev603083.app845499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text is blanked while the
                // service is stopped and a title is still shown, matching the Stopped handling
                // above.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev603083.app845499.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * current item. The activity field must be set before execute; doInBackground reads the
     * activity's fields off the main thread, and onPostExecute redraws rows on the main thread
     * when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio503514 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean)result;
            // dirty is the Boolean from doInBackground; a cancelled task gets onCancelled instead
            // of this method.
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dirty = false;
            // Nothing to check without a list or a bound cache service; false means no redraw.
            if (activity.playlist == null || activity.audioCacheService == null)
                return dirty;

            boolean storageAvailable = ConnectivityChecker.isExternalStorageAvailable();
            // Storage state and connectivity are read once per run. A change during the loop takes
            // effect on the next run.
            boolean isConnected = ConnectivityChecker.isNetworkAvailable();
            if (activity.audioService != null)
            {
                // isSamePlaylist is computed once for the whole pass.
                boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // isCurrentItem is only acted on together with isSamePlaylist. So when the lists
                // differ, the result of matching against AudioItem.empty() never marks a row as
                // current.
                AudioItem audioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // The loop ends early once the task is cancelled.
                for (int index = 0; index < count && !isCancelled(); ++index)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameItem(audioItem);

                    // Only items with a cache entry get the file checks.
                    if (activity.audioCacheService.hasEntry(uri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                            // The downloaded flag is kept only while storage is available and the
                            // cached file is still on disk. In every other case it is cleared and
                            // the row redrawn.
                            if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                dirty = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                activity.audioCacheService.setDownloaded(uri, true);
                            else
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            // A DOWNLOADED state without the flag is resolved one way or the
                            // other, so the row is marked dirty in both cases.
                            dirty = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued downloads start only with a network, and never for live streams
                        // or items that cannot be downloaded.
                        if (isConnected && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.trackType.isLiveStream())
                                activity.audioCacheService.download(item.uri, false);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            && (!isSamePlaylist || !isCurrentItem))
                        {
                            // PLAYING or STREAMING on a row that is not the service's current item
                            // is reset to STOPPED.
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            dirty = true;
                        }
                    }

                    // The current item gets STREAMING or PLAYING while playing and PAUSED while
                    // paused; in any other state the loop moves on without marking dirty.
                    if (isSamePlaylist && isCurrentItem)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        else
                        {
                            if (!activity.audioService.isPaused())
                                continue;
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        dirty = true;
                    }
                }
            }
            else
            {
                // Without a service only the file checks run; playing states are not touched.
                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); ++index)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    if (activity.audioCacheService.hasEntry(uri))
                    {
                        // Same rule as above: downloaded survives only with storage and an existing
                        // file. A DOWNLOADED state without the flag becomes downloaded or NONE.
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                activity.audioCacheService.setDownloaded(uri, true);
                            else
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        dirty = true;
                    }
                }
            }
            // True when any entry changed, so onPostExecute redraws the rows.
            return dirty;
        }
    }
}
