/*
 * Shows a podcast episode list and drives playback, downloads, ringtone setting and track-info
 * dialogs for it through two bound services and a playlist manager service. onStart binds the
 * audio and cache services and registers four local broadcast receivers; onStop saves state,
 * unbinds and unregisters them, so service calls check audioService and audioCacheService for
 * null. The playlist comes from resource arrays or, when expandable, from the manager, whose
 * broadcasts replace the playlist field, pass it to the player and rebind the adapter. A
 * background CacheSyncTask, restarted on each connect, reconciles each item's cache state with
 * stored files and the player.
 */
package com.mivorio.dev603083.app845499;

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
import android.media.AudioManager;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter is constructed with this activity, and the overridden listener methods below
 * are where its row events land; onClick serves the player buttons of the inflated controls
 * layout.
 */
public class Podcast39908 extends MivorioActivity implements View.OnClickListener, AdListeners.AdCallback,
        AdListeners.AdStateCallback, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener {
    /**
     * Static, so one value serves every instance of this screen; when false,
     * onCreateItemContextMenu leaves out the download-and-play and download entries for remote
     * items that are not yet cached.
     */
    private static boolean showDownloadOptions = true;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceStarted turns true as soon as onStart asks for the cache service, before the
     * connection arrives, and cacheServiceBound only once it has; onStart needs both false to bind
     * again, and onStop unbinds when either is true, so a bind still in flight is also undone.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync pass is kept here; startCacheSync cancels the previous one before replacing
     * it, and onStop cancels it before the services are unbound.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields are the contents of the track-info dialog: fillTrackInfo writes them,
     * onPrepareDialog(2) reads them, and onSaveInstanceState and onCreate carry them across
     * recreation, so the dialog can be rebuilt after rotation without a new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched behind the progress dialog; non-null means a fetch
     * is pending. It is saved under GettingTrackInfo, onPrepareDialog(3) reads it to start the
     * matching task, and showTrackInfo and cancellation clear it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream item whose uri equals this value gets an empty result in onPrepareDialog(3)
     * instead of a new ShoutcastInfoTask; the value is restored from the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Podcast39908_PlaylistManager must
     * load or expand; then onStop saves it, onRestart reloads it and the refresh item is shown,
     * while false means onCreate built the whole playlist inline.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the audio service are ready;
     * onServiceConnected and bindAdapter consume it, whichever finds both present, and clear it so
     * it fires once.
     */
    private boolean pendingAutoPlay;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made while refreshMenuItem is still null, as in
     * onCreate before the menu exists; onCreateOptionsMenu starts the animation when it finds this
     * set, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel clear
     * it, onSaveInstanceState saves it, and onCreate uses it to load the playlist with a max age
     * of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Last text shown in the track title view; kept so onSaveInstanceState can store it and
     * onCreate can put it back.
     */
    private String statusText;
    /**
     * -1 means the app label id has not been read yet; onCreate fills it.
     */
    int labelId = -1;
    /**
     * pendingRequestCode holds the context-menu group that asked for a ringtone (1, 2 or 3) and
     * pendingRequestId the playlist position, across the asynchronous settings and permission
     * steps; -1 in both means nothing is pending, and each dialog exit other than the positive
     * button and each result handler reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestId = -1;
    /**
     * Default only; onStart replaces it with the stored preference every time the screen starts.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastBufferPosition = -536870913;
    /**
     * serviceStarting is set when a bind to the audio service is requested and serviceBound when
     * it connects; onStart skips binding while either is true, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that creates it, here the main thread
     * that constructs the activity, so the runnables that task callbacks post through it touch
     * dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once
     * when the service and playlist are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the audio service. On connect it reconciles which playlist the player holds,
     * then starts a cache sync and any pending autoplay; the order matters because playTrack needs
     * audioService set and the adapter's items for the index.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast39908.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast39908.this.serviceBound = true;
            updateSeekBar();
            if (Podcast39908.this.playlist != null && Podcast39908.this.audioService != null) {
                Playlist servicePlaylist = Podcast39908.this.audioService.getPlaylist();
                // A non-empty playlist in the service is kept: when it is the same playlist as
                // this screen's, its instance is adopted so the current index and play state match
                // what is playing, and a different playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast39908.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast39908.this.playlist = servicePlaylist;
                        // Player type 2 is the value this screen uses everywhere it sets
                        // playerType or the PLAYER_TYPE extra.
                        Podcast39908.this.audioService.playerType = 2;
                        // updatePlayerControls returns true, so the service is marked active here.
                        Podcast39908.this.audioService.setActive(updatePlayerControls());
                        updatePlayerControls();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast39908.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast39908.this.audioService.setPlaylist(Podcast39908.this.playlist);
                    Podcast39908.this.audioService.playerType = 2;
                    Podcast39908.this.audioService.setActive(updatePlayerControls());
                }
                updatePlayerControls();
                // A sync now lets cache states pick up the player's current track and play state.
                Podcast39908.this.startCacheSync();
                // An explicit AutoPlayTrack index wins over pendingAutoPlay, and both are cleared
                // so a later reconnect does not start playback again. Example: AutoPlayTrack 2
                // plays index 2 and leaves track 0 alone.
                if (Podcast39908.this.autoPlayTrack >= 0) {
                    Podcast39908.this.playTrack(Podcast39908.this.autoPlayTrack);
                    Podcast39908.this.autoPlayTrack = -1;
                    Podcast39908.this.pendingAutoPlay = false;
                } else if (Podcast39908.this.pendingAutoPlay) {
                    Podcast39908.this.playTrack(0);
                    Podcast39908.this.pendingAutoPlay = false;
                }
            }
            // The menu is rebuilt so onPrepareOptionsMenu recomputes whether goto_current_track is
            // visible now that the player is known.
            Podcast39908.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy or the next
            // connection replaces it.
            Podcast39908.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, which downloads files and records per-uri cache state and
     * progress.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast39908.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast39908.this.cacheServiceBound = true;
            // The service is pointed at the shared audio_cache.dat and then merges this screen's
            // own file, the same pair onStart applies when already bound and the names the LOADED
            // broadcast handler accepts.
            Podcast39908.this.audioCacheService.switchFile("audio_cache.dat");
            Podcast39908.this.audioCacheService.loadAndMerge("Podcast39908_cache.dat");
            updatePlayerControls();
            // The player is reactivated only when it holds this screen's playlist, so playback of
            // another playlist is not marked active from here.
            if (Podcast39908.this.audioService != null && Podcast39908.this.playlist != null
                    && Podcast39908.this.playlist.isSamePlaylist(Podcast39908.this.audioService.getPlaylist())) {
                Podcast39908.this.audioService.setActive(true);
            }
            // Rows need the controller to show download state and progress, so the adapter gets it
            // as soon as the service is here.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast39908.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(Podcast39908.this.audioCacheService);
            }
            Podcast39908.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast39908.this.cacheServiceBound = false;
            Podcast39908.this.cacheStore = null;
            updatePlayerControls();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast39908.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible: with timeVisible false it
     * hides the view and sets the flag, so the next run shows it again, giving a blink when run
     * repeatedly.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Podcast39908.this.currentTimeView != null) {
                if (Podcast39908.this.timeVisible) {
                    Podcast39908.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast39908.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast39908.this.timeVisible = !Podcast39908.this.timeVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the player and reposts itself every 1000 ms only
     * while the player is playing, so pausing or stopping ends the loop; a position of -1 shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Podcast39908.this.audioService != null) {
                if (Podcast39908.this.seekBar != null) {
                    int position = Podcast39908.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Podcast39908.this.seekBar.setProgress(position);
                        Podcast39908.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Podcast39908.this.seekBar.setProgress(position);
                        Podcast39908.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast39908.this.audioService.isPlaying()) {
                        Podcast39908.this.seekBar.postDelayed(Podcast39908.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar the runnable does not repost.
                updateSeekBar();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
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
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every receiver registered in onStart goes through this local manager, so only broadcasts
        // sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39908_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The controls layout is inflated into the stub here, before any lookup of controls such
        // as track_title or time_current; until then those ids are not in the view tree.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.podcast_list_controls);
        controlsStub.inflate();
        if (labelId == -1) {
            labelId = AppInfo.getLabelId(this);
        }
        // restoringTrackInfo is true when the info dialog was visible or a fetch was pending at
        // save time, and it forces a max age of 0 for the playlist load below.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restored status text is pushed to the title view right away.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Podcast39908_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39908_track_types,
                    R.array.Podcast39908_track_files);
            // Expandable playlists come from the manager asynchronously; the list has no adapter
            // until PlaylistManagerReceiver gets the loaded or expanded playlist.
            if (playlistExpandable) {
                needsRefreshAction = true;
                // The max age is one day. It is 0
                // while the info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built right away from the four parallel resource arrays of
                // files, titles, descriptions and types, with manual advance and repeat off, and
                // bound to the list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast39908/podcast_playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast39908_track_files,
                        R.array.Podcast39908_track_titles,
                        R.array.Podcast39908_track_descriptions,
                        R.array.Podcast39908_track_types);
                tracksBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = "com.mivorio.dev603083.app845499.Podcast39908_Episode";
                playlist = tracksBuilder.build();
                bindAdapter();
            }
        } else {
            // On a fresh launch the flags are recomputed; on recreation they came from the bundle
            // above.
            if (bundle == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39908_track_types,
                        R.array.Podcast39908_track_files);
            }
            // refreshMenuItem is still null here, so this only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the animation once the menu exists.
            if (Podcast39908_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is read once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds "podcast_event" from the lowercased type word.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a change made in the preferences screen applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // BIND_AUTO_CREATE creates the service if needed; the START action and player type extra
        // travel with the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev603083.app845499.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound: a started service keeps running after
        // onStop unbinds until it is stopped, and BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39908_cache.dat");
        }
        // Receivers are registered only when null; onStop unregisters them and nulls the fields,
        // so each start and stop cycle registers each receiver once.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app845499.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * After returning from stopped, an expandable playlist is checked against the manager's stored
     * status: EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day max
     * age, and other statuses do nothing. The banner is refreshed first, for expandable playlists
     * only.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.refreshBanner();
            PlaylistStatus status = Podcast39908_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The list position and play state are written on every pause, before the process may be
        // killed.
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is busy saving or expanding; expandPlaylist
        // already asks the manager to save after expanding.
        if (playlistExpandable && !Podcast39908_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads the service fields, so it is cancelled before they are unbound and
        // nulled below.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter drops its cache controller before the service is unbound, so rows stop
        // querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // The save request is made while audioCacheService still holds the bound service; the
        // field is nulled only afterwards.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // These cached views are looked up again lazily, as setStatusText does for trackTitleView.
        trackTitleView = null;
        seekBar = null;
        // Any refresh animation, or a pending request for one, is dropped.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and forgotten, together with the item it was fetching.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only during a fetch; onCreate treats its presence like a visible dialog.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Keys here must match the ones onCreate reads, including LastBad7Html and
        // GettingTrackInfo.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Sends the manager an EXPAND request: it gets a track-less playlist carrying this screen's id
     * and modes as its current playlist, the ids of the four resource arrays, and the file to save
     * to afterwards; the result comes back as PLAYLIST_EXPANDED, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast39908_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast39908/podcast_playlist_0";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev603083.app845499.Podcast39908_Episode";
        Podcast39908_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39908_track_files);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39908_track_titles);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39908_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39908_track_types);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Podcast39908_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first call and afterwards only swaps its playlist and cache
     * controller, then restores the saved scroll position. If the player is connected, a pending
     * autoplay starts when the player is stopped, or paused on a different playlist; a paused own
     * playlist is left as is.
     */
    private void bindAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 with the player stopped plays index 3; with the player
            // paused on this playlist nothing plays; in both cases autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean ownPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ownPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request nothing else is done and pendingAutoPlay stays as it
                // is.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean ownPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ownPlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39908_Episode.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an episode screen already above this one
        // in the task is brought forward instead of stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The manager's current playlist is set so the episode screen reads the same instance, and
        // the launch waits behind an interstitial through ActivityLauncher.
        Podcast39908_PlaylistManager.setCurrentPlaylist(playlist);
        AdBannerHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Plays a playlist position: the index is set on the playlist even when nothing can play, and
     * the start needs both an adapter item and a connected player.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            // The player receives this playlist and is marked active before the play intent is
            // sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", position);
            // Saved progress from the cache service, when 0 or more, becomes a SEEK_TO extra so
            // playback resumes there.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Nulling the cached title view makes setStatusText look it up again.
            trackTitleView = null;
            // The play intent doubles as the bind intent if the connection is not up.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the player, the playlist and a shared preference file under
     * REPEAT_MODE, then shows message in the reused toast only when it is non-empty; the options
     * menu passes null and so shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // commit writes synchronously, so the value is stored before the method returns.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev603083.app845499.SoundBoardActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast is reused so that quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The result is Playlist.ShuffleMode.SEQUENTIAL, the mode every playlist this screen builds or
     * loads receives.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * getPreferences(MODE_PRIVATE) is this activity's private preference file, the same one
     * savePlaybackState writes.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With nothing saved yet the list starts at position 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Only a fully visible item counts; NO_POSITION, as with an empty list or no row fully
            // on screen, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Play state is stored by enum name and the current track by index, next
                        // to the list position.
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed entirely.
        if (shareMenuEnabled) {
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
        // The refresh item is kept and remembered only for expandable playlists; a pending
        // animation request starts now that the item exists.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // goto_current_track is visible only when the player holds this screen's playlist and
            // it has a current index other than -1.
            if (playlist != null && audioService != null) {
                boolean ownPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(ownPlaylist && currentIndex != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Same launch as a row tap, but without the interstitial; without a current track
                // of this playlist a toast says so.
                if (playlist != null && audioService != null) {
                    boolean ownPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (ownPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast39908_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39908_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The list position is saved first because bindAdapter restores it after the
                    // expanded playlist arrives.
                    savePlaybackState();
                    expandPlaylist();
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // Repeat items need a playlist; without one they count as unhandled and go to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the player when it has a track: its now-playing text unless
            // empty or the no_track placeholder, then the current item's uri after a space.
            // Otherwise the playlist's current item goes through buildListeningText, and an empty
            // result falls back to the app name. Example: now playing Ep 5 from ep5.mp3 gives the
            // listening_to text for Ep 5, a space and ep5.mp3.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, labelId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // Both shuffle items report unhandled, so they reach super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    handled = false;
                    break;
                }
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    handled = false;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // super is consulted only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the player holds this screen's playlist; receivers and prev/next use it to
     * decide whether to act on the player.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. Group ids select the action in onContextItemSelected
     * and the item id carries the row position. Entries depend on the item's cache state and on
     * whether it is the player's current track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                // This branch covers remote, downloadable items with no cached file: download,
                // cancel, stream and transport entries depend on the cache state.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasFile(item.uri)) {
                    if (showDownloadOptions) {
                        String url = item.uri;
                        CacheItem.CacheState downloadState;
                        boolean canDownload;
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing; download-and-play is also left out while it
                        // streams.
                        if (audioCacheService != null
                                && (downloadState = audioCacheService.getStatus(url)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String url = item.uri;
                    if (audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUrl = item.uri;
                    CacheItem.CacheState streamState;
                    boolean canStream;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null
                            && (streamState = audioCacheService.getStatus(streamUrl)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack stays true only when the player holds this playlist and the
                    // row is its current index; when true, audioService is non-null, so the calls
                    // below need no further check.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, cached or non-downloadable items: transport entries follow the
                    // playlist's own playState rather than queries to the player.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    AudioService.PlayState state = playlist.playState;
                    // Play is offered unless this row is current and Playing; pause when current
                    // and Playing or Preparing; stop when current and not Stopped.
                    if (!isCurrentTrack || state != AudioService.PlayState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayState.Playing || state == AudioService.PlayState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service holds a file for the item.
                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row while enabled, with or without the cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position and goes straight to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 opens the metadata progress dialog (id 3) for the item. Every other group is
            // an action built in onCreateItemContextMenu or part of the ringtone flow.
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 ask for a ringtone, notification sound and alarm sound. The
                    // write-settings step comes first when needed, then the storage permission.
                    // Example: group 2 without write access opens the settings screen;
                    // onActivityResult with code 50 calls requestStoragePermission(2, position),
                    // which ends in setAsRingtone(position, 2).
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    // Share builds its text with buildListeningText for the chosen row; a missing
                    // item or playlist shows an error toast and sends nothing.
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildListeningText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, labelId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Download-and-play: a fresh request code from IdGenerator gives each
                    // PendingIntent its own identity, since PendingIntents differing only in
                    // extras count as the same one. The bound service is called directly; without
                    // it the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                    case 11:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                int requestCode = IdGenerator.nextId();
                                PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId,
                                        selected.title, requestCode);
                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, playIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(downloadIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only: the same two routes, with autoplay off.
                    case 12:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI",
                                            selected.uri);
                                    downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    // Stream and play both start the row through playTrack.
                    case 14:
                        {
                            playTrack(itemId);
                            buildEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    case 15:
                        {
                            playTrack(itemId);
                            buildEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    // Pause and stop act only if the row is still the player's current track of
                    // this playlist, since the player may have moved on while the menu was open.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Rewind: on the current track the player seeks to 0 and the stored progress
                    // is reset; on any other track only the stored progress is reset, which needs
                    // the cache service. Rows are redrawn when either happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                rewound = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Delete goes to the bound service directly or, without it, through a DELETE
                    // intent naming the uri.
                    case 19:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selected.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI",
                                            selected.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0 and the caller's request code,
     * so distinct codes keep each intent separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title,
            int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, position, title), 0);
    }

    /**
     * Builds a PLAY intent with the track index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix, the title when non-empty, and a nested PendingIntent
     * that starts the manager's load of Podcast39908_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39908_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev603083.app845499.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39908_PlaylistManager.createLoadIntent(context, "Podcast39908_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Stores the pending ringtone request, then either acts at once when storage permission is
     * already granted or asks for it; the request code sent to the system equals the group number,
     * which onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestId = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, the rationale is shown first. Only the positive button
            // goes on to the system prompt, whose result arrives in
            // onRequestPermissionsResult with pendingRequestId still set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Every exit except the positive button clears
                            // the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Podcast39908.this.pendingRequestCode = -1;
                                    Podcast39908.this.pendingRequestId = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39908.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Podcast39908.this.pendingRequestCode);
                                return;
                            default:
                                {
                                    Podcast39908.this.pendingRequestCode = -1;
                                    Podcast39908.this.pendingRequestId = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast39908.this.pendingRequestCode = -1;
                        Podcast39908.this.pendingRequestId = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is shown directly.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Already granted: group 3 maps to type 4, groups 1 and 2 keep their number, matching
        // getRingtoneTypeName.
        switch (requestCode) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestId = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Same group-to-type mapping as requestStoragePermission, using the position saved in
     * pendingRequestId; an empty grantResults, as with an interrupted request, counts as a denial.
     * The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestId = -1;
    }

    /**
     * Stores the pending request and asks the user to allow changing system settings; the positive
     * button opens the system screen for this package.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestId = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Podcast39908.this.pendingRequestCode = -1;
                            Podcast39908.this.pendingRequestId = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev603083.app845499"));
                            // The result comes back in onActivityResult with request code 50.
                            Podcast39908.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Podcast39908.this.pendingRequestCode = -1;
                            Podcast39908.this.pendingRequestId = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast39908.this.pendingRequestCode = -1;
                Podcast39908.this.pendingRequestId = -1;
            }
        });
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called with a fetch result: the task and pending item are dropped first so a later save and
     * restore does not start the fetch again. Dialog work is posted to the main-thread handler,
     * which closes the progress dialog, fills the fields, resets the scroll to the top and shows
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast39908.this.removeDialog(3);
                    Podcast39908.this.fillTrackInfo(item, result);
                    Podcast39908.this.trackInfoScrollY = 0;
                    Podcast39908.this.showingTrackInfo = true;
                    Podcast39908.this.showDialog(2);
                    Podcast39908.this.hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url other than lastBadHtml. Example: lastBadHtml null and url a.mp3
     * gives true; a url equal to lastBadHtml gives false.
     */
    private boolean hasNewStatus(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress dialog
     * shown during a fetch; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast39908.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast39908.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog, when a task is running, cancels the fetch
                    // and removes the dialog, so the next showDialog(3) creates and prepares it
                    // afresh.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (Podcast39908.this.trackInfoTask != null) {
                                Podcast39908.this.trackInfoTask.cancel(true);
                                Podcast39908.this.trackInfoTask = null;
                                Podcast39908.this.pendingTrackItem = null;
                                Podcast39908.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing, including after recreation. For id 2 it fills the track-info view;
     * for id 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text; all three are
                // shown when the text is non-empty and set to GONE otherwise. fillTrackInfo stores
                // empty artist, album and year, so after a fetch those sections stay hidden.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the view
                        // has been laid out; only a non-empty description reaches this.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast39908.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The task is chosen by item type: live streams use ShoutcastInfoTask unless
            // hasNewStatus rejects the uri, assets use AssetInfoTask on an opened descriptor, and
            // all other items LocalInfoTask on the uri. Each callback ends in showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (hasNewStatus(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoCallback streamCallbacks = new TrackInfoCallback() {
                            @Override
                            public void onPreTrackInfo() {
                            }

                            @Override
                            public void onTrackInfo(DownloadResult result) {
                                Podcast39908.this.showTrackInfo(item, result);
                            }

                            @Override
                            public void onProgressUpdate(Object[] values) {
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A rejected live-stream uri is shown with an empty result instead of a fetch.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback fileCallbacks = new TrackInfoCallback() {
                    @Override
                    public void onPreTrackInfo() {
                    }

                    @Override
                    public void onTrackInfo(DownloadResult result) {
                        Podcast39908.this.showTrackInfo(item, result);
                    }

                    @Override
                    public void onProgressUpdate(Object[] values) {
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallbacks);
                    trackInfoTask = assetTask;
                    try {
                        // Assets live under the playlist's audioFolder when it is set. Example:
                        // folder audio and uri ep1.mp3 open audio/ep1.mp3; a null or empty folder
                        // opens ep1.mp3.
                        String fileName = item.uri;
                        String folder = playlist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast39908.this.showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                LocalInfoTask localTask = new LocalInfoTask(fileCallbacks);
                trackInfoTask = localTask;
                localTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed in a posted runnable, so it does
            // not stay open with nothing running.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast39908.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen: if access is now granted, the saved
        // request moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestId);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "phone" is the TELEPHONY_SERVICE name. A missing manager counts as a phone, so only a device
     * reporting PHONE_TYPE_NONE is refused.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and a phone when the type is 1. Each failure shows its own toast; success hands the item,
     * audio folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasCellularPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * 4 gives the alarm name, 1 the ringtone and 2 the notification sound; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share line for an item. With a title, any of artist, album and publish date go in
     * parentheses separated by commas, then a space and the uri. Example: Ep 1 by Ann on album
     * Show from ep1.mp3 gives Ep 1 (Ann, Show) ep1.mp3. Without a title only the uri is used. The
     * result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String publishDate = item.publishDate;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = publishDate != null && publishDate.length() > 0;
                if (hasAuthor || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasAuthor) {
                        String withAuthor = details + author;
                        details = hasAlbum ? withAuthor + ", " + album : withAuthor;
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown as a date with an
                            // abbreviated month.
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(publishDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(publishDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(publishDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, along with player
            // type 2.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Prev and next go to the player when it holds this playlist; otherwise only the
                // playlist's own position moves and the rows redraw, without starting playback.
                if (id == R.id.prev) {
                    if (isPlayingOwnPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingOwnPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                    return;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode; with no playlist the mode is read as OFF, so the first tap
                // sets ONE_TRACK on the player and in preferences.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; before the menu is built it only
     * records the request.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.action.LOAD", null,
                this, Podcast39908_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Podcast39908_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The SAVE intent names only the file, so the playlist is handed to the manager through
     * setCurrentPlaylist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.action.SAVE", null,
                this, Podcast39908_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Podcast39908_playlist.json");
        Podcast39908_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is stored before the view lookup, so it survives even when the view is not found.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service reports for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * With a result other than DownloadResult.empty(), compared by reference, the title gets the
     * song title after a blank line and a status block is built; otherwise only the item title is
     * kept and the status is empty. Artist, album and year are always emptied, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Status block lines: online when streamStatus is non-zero else offline, current and
            // unique listeners, peak, maximum, and bitrate. Example: streamStatus 1 with 3 current
            // and 2 unique listeners gives the online line, then metadata_current_listeners filled
            // with 3 and 2.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Positions are milliseconds from the player, formatted by TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Runs on every audio or cache connect and whenever a cache file loads; each call cancels and
     * replaces syncTask.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts the old task, which stops its loop through isCancelled and
        // skips its redraw in onPostExecute.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        if (syncTask != null) {
            syncTask.execute(new Void[0]);
        }
    }

    /**
     * Loaded and expanded playlists get OFF, not the REPEAT_MODE value applyRepeatMode stores.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Hands a newly loaded playlist to the player while keeping its position. If the player holds
     * a different instance of the same playlist, its current index carries over when it still
     * points at the player's current item; otherwise the item is looked up in the new playlist,
     * first as an item, then by uri. A player holding another playlist is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the player's playlist says index 4 but plays an item that the new
                    // playlist has at 6, so 6 is used; if the item is not found, -1 fails
                    // isValidIndex and the new playlist's index stays.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Play state is copied whenever the player has a playlist, including the same
                // instance.
                newPlaylist.playState = audioService.getPlayState();
            }
            // A player with no playlist receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean updateSeekBar() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updatePlayerControls() {
        return true;
    }

    private static boolean updateModeIndicators() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app845499.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided before playlist is replaced: it is false with no player or
            // when the player holds a playlist other than the old one, and stays true when the
            // player holds none.
            boolean loaded = "com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                if (Podcast39908.this.audioService == null
                        || Podcast39908.this.audioService.getPlaylist() != null
                        && !Podcast39908.this.audioService.getPlaylist().isSamePlaylist(Podcast39908.this.playlist)) {
                    updateService = false;
                }
                // A loaded playlist is reset to repeat off and the current shuffle mode, synced
                // with the player, bound to the list (which may start an autoplay) and saved
                // again.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast39908.this.currentShuffleMode();
                Playlist loadedPlaylist = Podcast39908_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast39908.this.playlist = loadedPlaylist;
                    Podcast39908.this.playlist.repeatMode = repeatMode;
                    Podcast39908.this.playlist.shuffleMode = shuffleMode;
                    Podcast39908.this.syncServicePlaylist(Podcast39908.this.playlist);
                    Podcast39908.this.bindAdapter();
                    Podcast39908.this.savePlaylist();
                    if (updateService) {
                        Podcast39908.this.audioService.setPlaylist(Podcast39908.this.playlist);
                        Podcast39908.this.audioService.playerType = 2;
                    }
                    updateModeIndicators();
                    updateSeekBar();
                    updatePlayerControls();
                    Podcast39908.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // A load that produced nothing falls through to an expansion from the resource arrays.
            if ("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Podcast39908.this.expandPlaylist();
                return;
            }
            // Handled like a load except that no save is requested and the refresh animation stops
            // even when no playlist came back.
            if ("com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Podcast39908.this.audioService == null
                        || Podcast39908.this.audioService.getPlaylist() != null
                        && !Podcast39908.this.audioService.getPlaylist().isSamePlaylist(Podcast39908.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast39908.this.currentShuffleMode();
                Playlist loadedPlaylist = Podcast39908_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast39908.this.playlist = loadedPlaylist;
                    Podcast39908.this.playlist.repeatMode = repeatMode;
                    Podcast39908.this.playlist.shuffleMode = shuffleMode;
                    Podcast39908.this.syncServicePlaylist(Podcast39908.this.playlist);
                    Podcast39908.this.bindAdapter();
                    if (updateService) {
                        Podcast39908.this.audioService.setPlaylist(Podcast39908.this.playlist);
                        Podcast39908.this.audioService.playerType = 2;
                    }
                    updatePlayerControls();
                    Podcast39908.this.supportInvalidateOptionsMenu();
                }
                Podcast39908.this.stopRefreshAnimation();
                return;
            }
            // Errors carry a PlaylistStatus name in the STATUS extra; only ERROR_EXPANDING needs
            // the refresh animation stopped.
            if (!"com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev603083.app845499.Podcast39908.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Podcast39908.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cache broadcasts: STATUS_CHANGE redraws rows, DELETED toasts when the uri belongs to this
     * playlist, LOADED resyncs when the file is one of the two this screen uses, and ERROR shows a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayerControls();
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast39908.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev603083.app845499.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev603083.app845499.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.DELETED".equals(action)) {
                    String url = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                    if (url != null && url.length() > 0 && Podcast39908.this.playlist != null
                            && Podcast39908.this.playlist.indexOfUri(url) != -1) {
                        Toast.makeText(Podcast39908.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev603083.app845499.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                    if (fileName != null
                            && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39908_cache.dat"))) {
                        Podcast39908.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast39908.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.mivorio.dev603083.app845499.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev603083.app845499.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast39908.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String url = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
            if (url != null && url.length() > 0 && Podcast39908.this.playlist != null) {
                Podcast39908.this.playlist.indexOfUri(url);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the player holds this screen's playlist.
            if (!Podcast39908.this.isPlayingOwnPlaylist()) {
                return;
            }
            // A state change redraws every row so they reflect the new state.
            if ("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev603083.app845499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast39908.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates drive the seek bar and elapsed time directly when the seek bar
            // exists.
            if ("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast39908.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app845499.extra.SEEK_POSITION", 0);
                    Podcast39908.this.seekBar.setProgress(seekPosition);
                    Podcast39908.this.setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                updateSeekBar();
                return;
            }
            if ("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
                return;
            }
            // An error message from the player replaces the status text.
            if (!"com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev603083.app845499.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast39908.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on the UI thread; rows redraw only when the pass finished uncancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast39908.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast39908.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once: onStop, onDestroy and a load may replace them while this
            // pass runs.
            Playlist currentPlaylist = Podcast39908.this.playlist;
            AudioCacheService cacheService = Podcast39908.this.audioCacheService;
            AudioService player = Podcast39908.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage and network availability are read once per pass.
                boolean storageAvailable = ConnectivityChecker.isExternalStorageAvailable();
                boolean connected = ConnectivityChecker.isNetworkAvailable();
                // With a player, the pass also sets states for the player's current item and stops
                // items it no longer plays; without one, only downloaded flags are checked.
                if (player != null) {
                    boolean ownPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // isCurrent is acted on only together with ownPlaylist.
                    AudioItem currentItem = ownPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && Podcast39908.this.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Podcast39908.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download resumes once the network is up, for
                                // downloadable items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!ownPlaylist || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING from the player while it
                            // plays and PAUSED while paused; a stopped player leaves it unchanged.
                            if (ownPlaylist && isCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && Podcast39908.this.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Podcast39908.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast39908.this.playlist != null) {
                AudioCacheService service = Podcast39908.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
