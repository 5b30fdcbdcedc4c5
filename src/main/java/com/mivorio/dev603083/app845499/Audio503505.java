/*
 * Shows a list of audio tracks defined in string-array resources and plays them through a bound
 * audio service. The play and pause buttons, seek bar, time labels and title follow the service's
 * local broadcasts. The list is either built directly from the resources or obtained from a
 * playlist manager service, which loads a saved copy or expands the resources; its broadcasts
 * replace the list shown here. Shuffle and repeat modes are stored in shared preferences and
 * applied both to this screen's list and to the service's list. Row context actions open a
 * track-info dialog fed by background tasks, share a track, set it as a ringtone, notification or
 * alarm sound after a permission sequence, or route cache work to a cache service. Bindings and
 * receivers are set up in onStart and released in onStop, and audioService is null until the first
 * connection.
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
import android.text.format.DateUtils;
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
 * Listens for taps on the player buttons and for row clicks and long clicks from the adapter. Its
 * state lives in instance fields shared by lifecycle callbacks, service connections, local
 * broadcast receivers and dialog callbacks, which all run on the main thread; only the bodies of
 * background tasks run elsewhere.
 */
public class Audio503505 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener, AdListeners.AdCallback, AdListeners.AdStateCallback {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker for the life of the process;
     * isParentReachable asks it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio503505_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The body is empty and does not call super, so no work runs here when the user leaves the
     * screen with Home or a similar action.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Set in onCreate, before onStart uses it to register the three receivers; receivers
     * registered through it only get broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A null receiver field means it is not registered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null, so each receiver
     * is registered at most once between a start and the next stop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancelled with interruption and dropped in onStop. When set, its activity field must point
     * at this screen, because the task reads the playlist and both services through it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info layout, inflated each time dialog 2 is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved only while the dialog shows and applied after
     * layout in onPrepareDialog. Every new info result resets it to 0, so new content opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * These six fields hold the text of the info dialog. A null or empty value hides that
     * section's heading, divider and text. They are saved and restored with the instance state, so
     * the dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. The track-info context action sets it,
     * onPrepareDialog(3) starts a task from it, and it is cleared when a result is shown or the
     * request is cancelled. It is saved as a parcelable, and a restored non-null value makes
     * onCreate treat the start as a track-info restore.
     */
    AudioItem pendingItem;
    /**
     * The info task that is running or not yet executed. The progress dialog's cancel listener,
     * cancelTrackInfoRequest and onDestroy cancel it, and PlaylistManagerReceiver reshows dialog 3
     * while it is still PENDING.
     */
    TrackInfoTask pendingTask;
    /**
     * Live-stream URI whose last Shoutcast fetch gave no result. isNewHtml returns false for it,
     * so a second request for the same stream shows plain info without fetching again. Declared
     * volatile, so a write made on one thread is seen by later reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a list that must go through the playlist manager. It
     * selects a load in onCreate, a reload or expansion in onRestart, and saving in onStop, and it
     * is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the list are ready, in
     * refreshList or on service connection, and the flag is then cleared. onCreate sets it to
     * false, and autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose expanded action view serves as the busy indicator. It is null
     * before the menu exists or when the refresh item was removed; showRefreshIcon then records
     * the request in startProgressPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when the indicator was requested before the menu existed; onCreateOptionsMenu shows it
     * then, and hideRefreshIcon clears it. Saved with the instance state.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set from playlistExpandable, so only
     * managed lists get it.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be visible. Its OK button and its cancel clear it,
     * and onPrepareDialog(2) fills nothing unless it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows and hands to the service. It is null until built or loaded, and
     * it is replaced by the service's own instance when both have the same identity.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503505_activity_title);

        // Setting the inflated id to NO_ID lets the inflated controls keep their own root id. If
        // inflation gives no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached. This activity handles taps on play,
        // pause, previous, next, shuffle and repeat, and any button the layout lacks is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in many handlers, so the layout must
        // contain R.id.recycler. setHasFixedSize tells it that adapter changes do not alter its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet known. The label id is looked up once and later puts the app name into
        // share messages when no track text is available.
        if (labelId == -1)
            labelId = AppInfo.getLabelId(this);

        boolean restoringTrackInfo;
        // On recreation the dialog flags, info texts and indicator state are read back under the
        // keys written in onSaveInstanceState. The keys must match there exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a fetch was under way, which counts as restoring track info
            // even if the dialog itself was not showing.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The saved title is shown at once, so it survives rotation before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A value of 0 or more is played on service
            // connection or in refreshList and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading or expanding, this screen decides: a managed list
        // is requested from the manager, and a plain list is built here from the four resource
        // arrays.
        if (!Audio503505_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503505_track_types, R.array.Audio503505_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // a saved playlist up to a day old is reused unless track info is being restored
                long age = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: a cold start gives an age of DAY_IN_MILLIS, while recreation with the
                // info dialog open or a fetch pending gives 0. The list arrives later through
                // PlaylistManagerReceiver.
                requestPlaylistLoad(age);
            } else {
                // The id string is the same one expandPlaylist gives the manager. The list starts
                // with automatic advance and with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio503505/playlist_4";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio503505_track_files,
                        R.array.Audio503505_track_titles,
                        R.array.Audio503505_track_descriptions,
                        R.array.Audio503505_track_types);
                tracksBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its broadcast will bring the list. Only a fresh start must
            // work out whether the list is managed, because recreation restored both flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio503505_track_types, R.array.Audio503505_track_files);
                needRefresh = playlistExpandable;
            }
            // During an expansion the busy indicator shows; if the menu is not built yet, the
            // request waits in startProgressPending.
            if (Audio503505_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 means the colors are derived from the toolbar theme rather than from a palette
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. With buttonColor -1 the active
     * color is the primary text color of the toolbar theme; when that theme attribute resolves to
     * 0 the previous activeColor is kept, at first 0xDFFFFFFF. The inactive color is the theme's
     * alternate for the active color, or the active color itself when there is no theme. Play,
     * pause, previous, next, title and times get the active color. Shuffle and repeat get the
     * inactive color until updateShuffleIcon or updateRepeatIcon recolors them by mode.
     */
    private void applyToolbarColors(int buttonColor) {
        if (buttonColor == -1) {
            int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themed = ThemeUtils.createThemedContext(this, theme);
                this.activeColor = ThemeUtils.getPrimaryTextColor(themed);
            }
        } else {
            this.activeColor = buttonColor;
        }
        int inactiveColor = this.activeColor;
        int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themed = ThemeUtils.createThemedContext(this, theme);
            inactiveColor = ThemeUtils.getAlternateColor(themed, this.activeColor);
        }
        this.inactiveColor = inactiveColor;
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int buttonColor) {
        // -1 means the swatch gave no toolbar color, and only a real color repaints the control
        // bar. The button color is always passed on, where -1 again means the color comes from the
        // theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(buttonColor);
    }

    /**
     * Example: "Audio" lowercased plus the suffix gives "audio_event".
     */
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Last text passed to setTrackTitle, stored even when the title view is absent. Comparisons
     * with the no_track string decide whether later updates overwrite it, and it is saved with the
     * instance state.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Null until the first connection and again after onDestroy. onStop unbinds without clearing
     * it, so the reference stays set while the screen is stopped.
     */
    private AudioService audioService;
    /**
     * audioBindRequested blocks a second bindService while a bind has not yet connected. onStop
     * unbinds when either flag is set, because a requested bind must be released even if it never
     * connected.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Default tint for both states until applyToolbarColors works out the theme colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Read again from the podcast preferences on every start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One toast is reused, so quick taps replace its text instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in the row context menu
     * and their handlers; shareOptionsMenuEnabled decides whether the options-menu share item is
     * shown or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    private boolean shareOptionsMenuEnabled = true;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Drives the blinking of the current-time label while playback is paused. It is created in the
     * constructor, so it exists before any callback runs.
     */
    private BlinkController blinkController;
    private boolean blinkVisible = false;
    /**
     * Task that moves the seek bar once per second while the service plays.
     */
    private Runnable progressUpdater;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index requested by the launching intent; -1 for none.
     */
    private int autoPlayTrack = -1;

    public Audio503505() {
        super();
        cacheBound = false;
        // Each run flips the label. With blinkVisible false it hides the label and sets the flag,
        // so the next run shows the label again. Nothing happens until the current-time view has
        // been looked up.
        blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Copies the service's position to the seek bar and label, and a position of -1 shows
        // "0:00". The task reposts itself after 1000 ms only while the service is playing, so
        // pausing or stopping ends the loop until updatePlayerUi starts it again.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * On connection the service object is taken from the binder's reference. Its get() may return
     * null, and the checks below allow for that.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // The controls are refreshed first, so they show the service state before the lists
            // are matched.
            updatePlayerUi();

            // A paused session of this list starts the time label blinking again, as the Paused
            // broadcast does while this screen is open.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayState state = audioService.getPlayState();
                if (state == AudioService.PlayState.Paused) {
                    if (blinkController != null)
                        blinkController.startBlinking();
                }
            }
            // If the service holds a non-empty list with the same identity, this screen adopts the
            // service's instance so the current index and play state agree. If the service holds
            // no list or an empty one, it receives this screen's list without starting playback. A
            // different non-empty list keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayAfterPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playingPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayAfterPrepare(false);
                }
                // A track named by the launch intent wins over playing the first track. Both
                // requests are used up here, so a later reconnection does not play them again.
                if (autoPlayTrack >= 0) {
                    Audio503505.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio503505.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag changes; audioService keeps its reference.
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the fixed file name "audio_cache.dat" and then
     * asked to load and merge this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio503505_cache.dat");
        }

        // Clears the bound flag and the controller; audioCacheService itself is left as it was.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Handles player broadcasts only while the service plays this screen's list; with no service,
     * or with a different list, every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            AudioService.PlayState state;

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the sender must supply a
                // PlayState constant name.
                state = AudioService.PlayState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the service's title is shown, the pause button
                    // appears, blinking stops, and the seek bar and label go back to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    // The play button returns and the time label blinks until playback resumes or
                    // stops.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkController != null)
                            blinkController.startBlinking();
                        break;
                    // seekBar may have been cleared by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();

                        // Example: a title such as "Song A" is cleared to an empty string, while
                        // the no_track text is kept.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the current-track marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // An absent position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app845499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text is blanked while the
                // service is stopped and the title does not already read no_track, as in the
                // Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped
                            && (statusText != null && statusText.equals(getString(R.string.no_track)) == false))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev603083.app845499.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and so also becomes statusText.
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev603083.app845499.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. Load and expand results replace this
     * screen's list; errors only affect the refresh indicator. With a list in place, a track info
     * task that onPrepareDialog left pending starts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when a service exists and holds no
                // list or a list with the old list's identity, so it may take the new one. The
                // same test guards the audioService calls below.
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new list gets the stored user choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio503505_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list first, keeping its current track where it can;
                    // then the rows, icons and saved copy follow.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Only a loaded list is saved here. The expand request already asks the
                    // manager to save after expanding, so the expanded branch skips this step.
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are refreshed for the new list, and a paused session of it
                    // starts the blinking again.
                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayState state = audioService.getPlayState();
                        if (state == AudioService.PlayState.Paused) {
                            if (blinkController != null)
                                blinkController.startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the manager is asked to build the list from the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio503505_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The busy indicator is hidden even when no list came back.
                hideRefreshIcon();
            } else if ("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus constant. Only a
                // failed expansion changes the screen, by hiding the indicator.
                String statusName = intent.getStringExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
            // showDialog(3) runs onPrepareDialog again, which builds a new task from pendingItem
            // and replaces the pending one.
            if (playlist != null && pendingTask != null && pendingTask.getStatus() == AsyncTask.Status.PENDING)
                showDialog(3);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is sent when there is no service or no list. When the service holds no list, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds this screen's instance, only the play state is
                // copied. A service list with another identity is left alone, and the method
                // returns before setPlaylist.
                if (!oldPlaylist.isSameInstance(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service list's current index is trusted only if its item matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI. Example: the service plays a track
                    // at index 3 of the old list that sits at index 5 of the new list, so the new
                    // list's index becomes 5.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOfItem(item);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The play state is copied, so rows drawn from the new list show the player's
                // state.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both modes come from the getters, so the icons follow the stored preference first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The request flag stops a
        // second bind while the first has not yet connected.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev603083.app845499.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // All three receivers use the local broadcast manager and the default category, and onStop
        // removes them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app845499.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app845499.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // This usually runs before the connection, so it shows the idle state until
        // onServiceConnected refreshes the controls.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed lists are refreshed on return. An EXPANDED manager status starts a new
        // expansion, a SAVED status starts a reload, and any other status leaves the list
        // unchanged.
        if (playlistExpandable) {
            AdBannerHelper.refreshBanner();
            PlaylistStatus status = Audio503505_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // One day, the same limit onCreate uses.
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        super.onPause();
        // Saves the scroll position, play state and current index each time the screen loses
        // focus.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio503505_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only a request was made still releases it. Unbinding does not call
        // onServiceDisconnected, so the flags are reset here.
        if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached before the stop are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and its item dropped, and the service reference is
        // cleared as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys that onCreate reads back. The scroll offset is written only while the
        // info dialog shows and its view exists; otherwise onCreate reads the default 0.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Seeds the manager's static holder with a list built without tracks. It has the same id,
        // automatic advance, modes and activity class name as the list built in onCreate. Then the
        // four resource ids and the file name are passed in the intent. The busy indicator stays
        // until an EXPANDED or ERROR_EXPANDING broadcast hides it.
        Intent playlistIntent = new Intent("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503505_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio503505/playlist_4";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio503505_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503505_track_files);
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503505_track_titles);
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503505_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503505_track_types);
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503505_playlist.json");
        // The manager is asked to save the result after expanding.
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshIcon();
    }

    private void refreshList() {
        // Without the recycler view nothing is drawn and no auto-play happens.
        if (recyclerView == null)
            return;

        // The adapter is created once, and later lists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503505));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row that saveListState stored.
        restoreScrollPosition();

        // Auto-play needs both a list and the service; otherwise the request waits for
        // onServiceConnected. A requested track plays only if the service is stopped, or is paused
        // on another list, so a paused track of this list is not restarted. Example: intent track
        // 2 with the service stopped plays index 2 and resets autoPlayTrack to -1. autoPlayPending
        // is cleared after either branch.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same))
                    playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The index is set on this screen's list before the list goes to the service, so the
        // service starts from the tapped row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. With no adapter, no item or no service, only the index
        // changes.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayAfterPrepare(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", index);
            // The play action goes to the service as a start command with the index. The cached
            // title view is dropped so the next title update looks it up again.
            startService(intent);

            trackTitleView = null;

            // If not yet bound, the bind uses the same play intent; otherwise the controls are
            // refreshed at once.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences that hold the shuffle and repeat modes. The list position and player
        // state go to the activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev603083.app845499.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this screen's list, the icon and the stored preference, in
     * that order, then shows the message if one is given. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Turning shuffle on shuffles this screen's list. The service's list is shuffled too unless
     * its order already matches, as when both are the same instance, so a list shared with the
     * service is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored. The fallbacks to the playlist, the
     * service and OFF therefore apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw; the same holds for the
     * shuffle loader below.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Reads the row stored by saveListState, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager == null)
            return;
        // When no row is fully visible, the -1 result is stored as 0. Example: a list scrolled so
        // that row 7 is the first complete row stores 7.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                String playerState = null;
                // The play state name and current index are stored only when a list exists.
                if (playlist != null) {
                    playerState = playlist.playState.name();
                    editor.putString("playerState", playerState);
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share always shows in the toolbar with its own icon; otherwise the item is
        // removed.
        if (shareOptionsMenuEnabled) {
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

        // The refresh item is kept only when needRefresh is set, and an indicator request made
        // before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshIcon();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode: SEQUENTIAL checks off,
        // and any other mode checks on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            MenuItem checkedItem;
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode mode = getShuffleMode();
                id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            MenuItem checkedItem;
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode other than the three listed ones checks off.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // With a current track in the service, the message is the listening_to text with
                // the service's title, unless that title is the no_track text. The URI of a
                // shareable item follows. Otherwise the local list's current item is described by
                // describeItem.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isShareable()) {
                        if (message.length() > 0)
                            message += " ";
                        message += playingItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeItem(currentItem);
                    }
                }
                // Example: with nothing known, the message is the listening_to text with the app
                // name found through labelId.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, labelId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a list; without one nothing changes and the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists, this screen has a list, and the service's list has
        // the same identity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action in onContextItemSelected, and its item id
        // carries the row position. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs telephony; notification and alarm sounds do not.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 first need permission to write system settings. Once that is allowed,
            // the storage permission step follows, and then the sound is set.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            case 4:
                if (shareContextMenuEnabled) {
                    Intent sendIntent = null;
                    Playlist current = playlist;
                    if (current != null) {
                        AudioItem audioItem = current.getItem(id);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // An item that yields no text shares the listening_to text with the
                            // app name.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, labelId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 6: {
                Playlist current = playlist;
                if (current != null) {
                    AudioItem audioItem = current.getItem(id);
                    if (audioItem != null) {
                        // The item is remembered and the progress dialog shown; onPrepareDialog(3)
                        // starts the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                Playlist current = playlist;
                if (current != null) {
                    AudioItem audioItem = current.getItem(id);
                    // Only downloadable items that are not live streams are handled.
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.trackType.isLiveStream() == false) {
                        // Fresh request codes keep the two PendingIntents apart, because Android
                        // hands back an existing PendingIntent when both the request code and the
                        // intent match.
                        int requestCode = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                        if (list != null)
                            playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_MANAGER_PREFIX", Audio503505_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev603083.app845499.extra.TITLE", title);
                        // The play intent carries a service PendingIntent for loading the saved
                        // playlist file, along with the list id and the manager's action prefix.
                        Intent loadIntent = Audio503505_PlaylistManager.createLoadIntent(this, "Audio503505_playlist.json");
                        playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // A bound cache service is called directly. Otherwise the download is
                            // requested with a start command that carries the URI, the auto-play
                            // flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                Playlist current = playlist;
                if (current != null) {
                    AudioItem audioItem = current.getItem(id);
                    // Same filter as group 11, but the download does not auto-play.
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.trackType.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                Playlist current = playlist;
                // Cancelling needs a bound cache service; without one nothing happens.
                if (current != null && audioCacheService != null) {
                    AudioItem audioItem = current.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
                // Groups 14 and 15 both play the row.
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pauses only when the service plays this list and the row is its current index;
                // any other row is ignored. current is set only when audioService is non-null, so
                // the calls below have a service.
                boolean isPlaying = false;
                Playlist current = null;
                if (audioService != null)
                    current = playlist;
                if (current != null) {
                    boolean onCurrentList = current.isSamePlaylist(audioService.getPlaylist());
                    boolean onGivenTrack = onCurrentList ? current.isCurrentIndex(id) : false;
                    isPlaying = onCurrentList && onGivenTrack;
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setPlayAfterPrepare(false);
                        String action = audioService.getPauseAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // Stops under the same condition as group 16.
                boolean isPlaying = false;
                Playlist current = null;
                if (audioService != null)
                    current = playlist;
                if (current != null) {
                    boolean onCurrentList = current.isSamePlaylist(audioService.getPlaylist());
                    boolean onGivenTrack = onCurrentList ? current.isCurrentIndex(id) : false;
                    isPlaying = onCurrentList && onGivenTrack;
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setPlayAfterPrepare(false);
                        String action = audioService.getStopAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 18: {
                // The current track is sought back to 0 and its cached progress reset. Any other
                // row only has its cached progress reset, and only when a cache service is bound.
                // Rows are redrawn when either change happened.
                boolean isPlaying = false;
                Playlist current = null;
                if (audioService != null)
                    current = playlist;
                if (current != null) {
                    boolean onCurrentList = current.isSamePlaylist(audioService.getPlaylist());
                    boolean onGivenTrack = onCurrentList ? current.isCurrentIndex(id) : false;
                    isPlaying = onCurrentList && onGivenTrack;
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setPlayAfterPrepare(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(current.getUri(id), 0);
                    } else {
                        if (audioCacheService != null)
                            audioCacheService.setProgress(current.getUri(id), 0);
                    }
                    if (isPlaying || audioCacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // The cached file is deleted directly when the cache service is bound, or through
                // a start command otherwise.
                Playlist current = playlist;
                if (current != null) {
                    AudioItem audioItem = current.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * -1 until onCreate looks up the label.
     */
    int labelId = -1;
    /**
     * Remember the chosen sound action (1 ringtone, 2 notification, 3 alarm) and the row. They
     * carry across the confirmation dialogs, the settings screen and the permission callback; -1
     * means nothing is pending.
     */
    private int permissionRequest = -1;
    private int permissionPosition = -1;

    /**
     * Records the request, then checks the storage write permission. Without it, a rationale
     * dialog comes first when the system recommends one. Otherwise the request number itself is
     * the permission request code, so onRequestPermissionsResult can switch on it. With permission
     * already granted, the sound is set at once and the request cleared.
     */
    private void requestRingtonePermission(int request, int position) {
        permissionRequest = request;
        permissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission, using the remembered action as the
                                // code; Cancel or anything else drops the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio503505.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequest = -1;
                                        permissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionPosition = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
                return;
            }
        }
        // Maps the request number to a RingtoneManager type; other numbers do nothing.
        switch (request) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequest = -1;
        permissionPosition = -1;
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the requests made by requestRingtonePermission, and a grant sets the
        // sound for the remembered row. The remembered request is cleared for every code,
        // including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionPosition = -1;
    }

    /**
     * Request code for the write-settings screen, read back in onActivityResult.
     */
    private static final int SYSTEM_SETTINGS_CODE = 50;

    private void requestWriteSettings(int request, int position) {
        permissionRequest = request;
        permissionPosition = position;
        // OK opens the system screen that grants write-settings access to this package, and
        // onActivityResult continues from there. Cancel, back or anything else forgets the
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev603083.app845499"));
                                startActivityForResult(permissionIntent, SYSTEM_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no runtime check, and the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        pendingTask = null;
        pendingItem = null;
        // The work is posted to the main-thread handler, so it runs on the UI thread whatever
        // thread called, after the current callback returns.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // With a result, the title gets the song title after an empty line, and the
                    // Shoutcast text lists status, current and unique listeners, peak, maximum and
                    // bitrate on separate lines. Otherwise only the item title shows. Example:
                    // item "Radio X" playing "Tune" gives "Radio X", an empty line, then "Tune".
                    if (info != null && info != DownloadResult.empty()) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero stream status reads online, and zero reads offline.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, the description comes from the item, and
                    // the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, so onPrepareDialog(2) fills the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    private boolean isNewHtml(String uri) {
        // A null URI is never new; any other URI is new unless it is the one whose fetch last
        // failed.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Cancels a running track-info fetch and forgets its item.
     */
    void cancelTrackInfoRequest() {
        if (pendingTask != null)
            pendingTask.cancel(true);
        pendingTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the dialog's views from the fields when showDialog runs.
    }

    /**
     * The next track-info dialog opens scrolled to the top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info and dialog 3 shows progress while fetching; other ids go to
        // the superclass. Dialogs shown with showDialog are recreated after a configuration
        // change, which runs onPrepareDialog again with the restored fields.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so
                                // onPrepareDialog(2) fills nothing afterwards and the saved state
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling cancels and forgets a running task and removes the dialog, so the
                // next showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }
            // Artist, album, year, Shoutcast and description each show their heading, divider and
            // text only when the value is non-empty, and hide all three otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the text has
                    // been laid out, and only when a description is present.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Starts the fetch for pendingItem; when there is none, the progress dialog is
            // removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch Shoutcast data from the stream URI unless that URI failed
                // last time; in that case plain info shows at once.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoCallback callbacks = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(DownloadResult result) {
                                // A null result records the URI as failed, so the next request
                                // skips the fetch, and plain info is shown.
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                    result = DownloadResult.empty();
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
                        pendingTask = task;
                        String urlString = item.uri;
                        task.execute(urlString);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                } else {
                    pendingItem = item;
                    // For files, a non-null TrackInfo fills title, artist, album and year, clears
                    // the other sections, and swaps the progress dialog for the info dialog. A
                    // null result falls back to plain info.
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            if (trackInfo != null) {
                                pendingTask = null;
                                pendingItem = null;
                                trackInfoTitle = trackInfo.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;

                                removeDialog(3);
                                showDialog(2);
                            } else {
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        }
                    };
                    // Assets are opened as file descriptors through the asset manager; other items
                    // go to a task that takes the URI string.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        pendingTask = task;
                        // A dialog restored before the playlist has loaded leaves the task
                        // pending; the playlist receiver shows the dialog again to start it.
                        if (playlist == null)
                            return;
                        try {
                            String urlString = item.uri;
                            // The playlist's audio folder, when set, prefixes the asset path.
                            // Example: folder "music" and URI "song.mp3" open "music/song.mp3".
                            String folder = playlist.audioFolder;
                            if (folder != null && !"".equals(folder))
                                urlString = folder + "/" + urlString;
                            task.execute(getAssets().openFd(urlString));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(callbacks);
                        pendingTask = task;
                        String urlString = item.uri;
                        task.execute(urlString);
                    }
                }
            } else {
                // Posted, so the dialog is removed after showDialog has finished with it.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the sound request when access is now
        // allowed and a request is remembered; otherwise the request is dropped. The superclass
        // receives every result.
        switch (requestCode) {
            case SYSTEM_SETTINGS_CODE: {
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionPosition != -1)
                        requestRingtonePermission(permissionRequest, permissionPosition);
                } else {
                    permissionRequest = -1;
                    permissionPosition = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // No telephony service counts as capable; only PHONE_TYPE_NONE reports no telephony.
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int position, final int type) {
        // Setting a sound needs mounted external storage and a valid row. Live streams are
        // refused, and a ringtone, unlike notification and alarm sounds, also needs telephony. The
        // service receives the item, the playlist's audio folder and the sound type. Example: a
        // remembered position of -1 fails isValidIndex and shows the could-not-get-item toast.
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                final AudioItem track = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (type != RingtoneManager.TYPE_RINGTONE || hasTelephony()) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        String external = null;
        boolean mounted = false;
        external = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and counts as not
        // mounted.
        if (Environment.MEDIA_MOUNTED.equals(external))
            mounted = true;
        return mounted;
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out empty parts, adds the URL if the item is
     * shareable, and wraps the result in the listening_to string. For title "Song", artist "A" and
     * year "1999" the inner text is "Song (A, 1999)". Without a title, the URL alone is used;
     * without either, the text stays empty, so the callers fall back to the app name.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    message = item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: with only album "B" the inner text is "Song (B)", and with album "B"
                // and year "2001" it is "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum)
                            message += ", " + album;
                        if (hasYear)
                            message += ", " + year;
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear)
                            message += ", " + year;
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else
                    message = title;
                // The URI is appended only in the titled branch, since the untitled branch already
                // consists of the URI.
                if (item.isShareable())
                    message += (message.length() > 0 ? " " : "") + item.uri;
            }
        }
        // Empty text stays empty, so callers can detect it and use their own fallback.
        if (message.length() > 0)
            message = getString(R.string.listening_to, message);
        return message;
    }

    // BEGIN Button listeners
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play always hands this screen's list to the service, even if the service was playing
        // another list. It starts from the list's current index, or 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are sent to it. Otherwise only
            // this list steps back or forward and the rows are redrawn, and nothing plays.
            if (isPlayingThisPlaylist()) {
                String action = audioService.getPreviousAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String action = audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a tap while one
            // track repeats switches to repeating all tracks.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
    // END Button listeners

    private void showRefreshIcon() {
        // The refresh item's expanded action view is the busy indicator. With no item yet, the
        // request is kept for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else
            startProgressPending = true;
    }

    /**
     * Also clears a request that was still waiting for the menu.
     */
    private void hideRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call, because onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service on this list the controls go idle: the seek bar is disabled and
            // zeroed, the play button shows, both times read "0:00", the title reads no_track,
            // blinking stops, and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet or the title
                    // reads no_track, so errors and other texts stay. A position or duration of -1
                    // shows "0:00".
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatMillis(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Each call replaces the listener. Dragging seeks the service only while it plays
                // this list, and the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist())
                                            audioService.seekTo(progress);
                                        setCurrentTime(TimeFormatter.formatMillis(progress));
                                    }
                                }
                            }
                        });
                // The pause button shows only while playing.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        // The receiver adopts the list on PLAYLIST_LOADED and starts an expansion on
        // PLAYLIST_NOT_LOADED. The age limit is passed through unchanged.
        Intent playlistIntent = new Intent("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.action.LOAD", null, this, Audio503505_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503505_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.action.SAVE", null, this, Audio503505_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503505_playlist.json");
        // The list reaches the manager through its static holder and is set before the save
        // command starts; the intent carries only the file name.
        Audio503505_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void setPlayPauseVisible(boolean showPause) {
        // Pause shows only when requested and the service plays this list. Exactly one of play and
        // pause is visible when both buttons exist.
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Shuffle on keeps the current drawable and tints it active; other modes reset the
            // shuffle drawable and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // One-track repeat uses the repeat-one drawable, and all-tracks repeat uses the plain
            // repeat drawable in the active color. Off and any other mode use the plain drawable
            // in the inactive color.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is absent, so later comparisons and the saved
        // state see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Makes the label visible again, so it is not left hidden partway through a blink.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFilePresent(String path) {
        // The cache service maps the cached file name to a path; no service, or a null or empty
        // name, counts as absent.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it on the background thread.
         */
        Audio503505 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            // Needs a list and a bound cache service; otherwise nothing changes.
            if (current != null && activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityChecker.isExternalStorageAvailable();
                boolean downloadAllowed = ConnectivityChecker.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and isPlayingItem only matters together with playingThis.
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isPlayingItem = track.isSameItem(playingItem);
                            // Only tracks with a cache entry are checked against disk. A
                            // downloaded flag without a file on available storage is cleared. A
                            // DOWNLOADED state without the flag sets the flag if the file exists,
                            // and otherwise goes back to NONE.
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks that are downloadable and not live start
                                // downloading when the network is available. A track marked
                                // PLAYING or STREAMING that is not the player's current track
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused. In any other state it is skipped
                            // without recording a change.
                            if (playingThis && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the disk checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
