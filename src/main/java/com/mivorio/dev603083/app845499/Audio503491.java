/*
 * Runs a playlist screen that lists tracks, drives play, pause, previous, next, seek, shuffle and
 * repeat, and mirrors a bound AudioService through local broadcasts. The playlist is built from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio503491_PlaylistManager,
 * whose broadcasts install it and sync it into the service. onStart binds the service and
 * registers the receivers, and onStop unbinds and unregisters them. Track info chains a progress
 * dialog, a background task started in onPrepareDialog, and showTrackInfo. Ringtone actions pass
 * write-settings and storage permission checks before SetRingtoneService starts.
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
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the music control buttons and is passed to the PlaylistAdapter
 * constructor for row clicks and long clicks. It also receives the ad callbacks declared by the
 * implemented interfaces.
 */
public class Audio503491 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener,
    AdListeners.AdCallback, AdListeners.AdStateCallback {

	/**
	 * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 * Id 2 is the finished track info dialog, and id 3 is the indeterminate progress dialog shown
	 * while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsThenSet.
	 * onActivityResult matches on it to resume the pending ringtone action. It stays apart from
	 * the permission request codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
	 * music controls bar.
	 */
	private int musicControlsColor;
    private static boolean enabled = true;
    /**
     * Because the field is static, every instance of this activity shares one checker.
     * isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker reachability =
		new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return reachability.isParentReachable(this, "material");
	}

	/**
	 * The class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev603083.app845499.R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev603083.app845499.R.string.Audio503491_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev603083.app845499.R.layout.audio_main);
	}
	
	/**
	 * Holds the last text given to setTrackTitle, even when no title view was found. It is saved
	 * across recreation and compared with the no_track string to decide whether a new title may
	 * replace the current one.
	 */
	private String statusText;

    /**
     * A value of -1 marks an unresolved label. onCreate resolves it once through AppInfo, and the
     * share paths use it to name the app in the fallback "listening to" text.
     */
    int labelId = -1;

    /**
     * Set true on connection and cleared by onStop or a disconnect, while audioService itself can
     * stay set after onStop. onStart and playTrack check this flag, not the reference, to decide
     * whether to bind.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection. While it is null, several context-menu cache actions start
     * AudioCacheService by intent instead, and the sync task skips its cache checks.
     */
    private AudioCacheService cacheService;
    /**
     * onStart creates and registers each receiver only when it is null, and onStop unregisters it
     * and sets it back to null. A second onStart without an onStop in between therefore does not
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistSyncTask playlistSyncTask;
	private AudioCacheController cacheController;

    /**
     * Describes a ringtone action waiting on permission dialogs or the settings screen. The code
     * is 1 for ringtone, 2 for notification sound or 3 for alarm, and the index is the playlist
     * position. A value of -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;

    /**
     * Overwritten from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;

    /**
     * Both fields start as the same translucent white until applyThemeColors replaces them.
     * selectedColor tints the play controls, the times, the title and active shuffle or repeat
     * indicators; normalColor tints inactive indicators.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int normalColor = 0xDFFFFFFF;

    private boolean serviceBound2Placeholder;

    /**
     * These flags gate the context-menu entries and the share action. All start true, and no code
     * in this class assigns them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Root of the inflated track info layout. onCreateDialog sets it, and onPrepareDialog and
     * onSaveInstanceState search it for the text views and the scroll view.
     */
    private View trackInfoView;

    /**
     * Flipped on each blinker run; its value decides whether that run shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * new Handler() binds to the Looper of the thread that builds the activity, which is the main
     * thread. Runnables posted here, such as those from showTrackInfo, therefore change dialogs on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, or -1 when the extra is absent. It is consumed
     * when the service connects with a playlist, or when updatePlaylistView runs with a service.
     * It is then reset to -1 so a later reconnect does not restart playback.
     */
    private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
	
	/**
	 * refreshMenuItem is present only when the menu kept its refresh item, that is when
	 * needRefreshAction was true in onCreateOptionsMenu. refreshPending remembers a request to
	 * show refresh progress made before the item existed, so that onCreateOptionsMenu can replay
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;
    
    /**
     * showingTrackInfo is true while the track info dialog is up; its OK button or a cancel clears
     * it. trackInfoScrollY is the description scroll offset, saved across recreation and restored
     * in onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Text for the track info dialog. setTrackInfo fills these fields, onPrepareDialog hides each
     * section whose string is null or empty, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoItem is the track whose info is being fetched; it is saved so a recreated progress
     * dialog can restart the fetch. metadataTask is the running fetch. lastBadHtml holds the uri
     * of the last live stream whose fetch returned null, and volatile makes writes to it visible
     * across threads.
     */
    AudioItem trackInfoItem;
    TrackInfoTask metadataTask;
    volatile String lastBadHtml;
    
    /**
     * May stay null until onCreate builds the playlist from resources or a playlist manager
     * broadcast delivers one.
     */
    private Playlist playlist;

    // Set while a bind to the audio service has been requested but not yet connected.
    private boolean bindPending = false;

    /**
     * These views are looked up lazily. onStop clears titleView and seekBar, and playTrack clears
     * titleView, so the next update finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

	/**
	 * Runs the handshake between the activity and the playback service: it adopts or hands over
	 * the playlist, then consumes any pending auto play.
	 */
	protected ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
			// The binder carries a reference to the service. get() can return null, which is why
			// each later step checks audioService.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist exchange below, so the controls first show the service's
            // state as found on connect.
            updatePlaybackUi();
            // A service that is paused on this playlist makes the current time blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayState() == AudioService.PlayState.Paused) {
                startPauseBlink();
            }
            // If the service already holds a non-empty playlist that is the same as this one, the
            // activity adopts the service's instance, so the shown index and play state are the
            // service's. If the service holds no playlist or an empty one, it receives this
            // playlist. A different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Resetting startPosition and turning off play-after-prepare keep the
						// handover itself from starting playback.
						audioService.startPosition = 0;
						audioService.setPlayAfterPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayAfterPrepare(false);
                }
                
                // autoPlayTrack takes precedence over autoPlayFirst, and each is cleared after
                // use. Example: a launch with AutoPlayTrack 4 plays index 4 here and leaves -1
                // behind, so the next connect plays nothing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
                }
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Refreshes the shuffle and repeat icons, whose modes can fall back to the playlist or
			// service values.
			updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService still points at the old instance.
			serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is first told to use audio_cache.dat, and then it loads and
     * merges Audio503491_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
			cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio503491_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
			// A disconnect also drops the cache controller.
			cacheController = null;
        }
    };

    /**
     * Each run flips the current time between visible and invisible, so repeated runs make it
     * blink. A run does nothing while currentTimeView has not been looked up yet.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
              }});

    /**
     * Copies the service position into the seek bar and the time label, then reposts itself every
     * 1000 ms while the service plays. The loop ends once playback stops or onStop clears seekBar;
     * updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            
            int position = audioService.getCurrentPosition();
            if (position != -1) {
				seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio503491.this.progressRunnable, 1000);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev603083.app845499.R.string.Audio503491_activity_title);

        // Replaces the stub with music_controls. An inflated id of NO_ID lets the inflated root
        // keep its own id instead of taking the stub's. If inflation returns null, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached, and wired only if the layout has them. A
        // layout that lacks some controls therefore still works.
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

        ImageButton button = (ImageButton) findViewById(com.mivorio.dev603083.app845499.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.mivorio.dev603083.app845499.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.mivorio.dev603083.app845499.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.mivorio.dev603083.app845499.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(com.mivorio.dev603083.app845499.R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change the view's own size,
        // so it can skip relayout.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = AppInfo.getLabelId(this);
        }

		// True when the track info dialog or its loading progress is being restored.
		boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the info dialog was showing or a fetch was in
        // progress (trackInfoItem was saved). It decides the load age below. The saved status text
        // goes straight back into the title view.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
				restoringTrackInfo = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

		// AutoPlayTrack defaults to -1. autoPlayFirst is set false here on every create, so only
		// an explicit index can trigger auto play from the launch intent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

		// While the manager is neither loading nor expanding, an expandable playlist is requested
		// from the manager and any other playlist is built here. While the manager is busy, the
		// activity waits for its broadcast.
		if (!Audio503491_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				com.mivorio.dev603083.app845499.R.array.Audio503491_track_types,
				com.mivorio.dev603083.app845499.R.array.Audio503491_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks the manager for a saved playlist no older than one day, that is 86,400,000
				// ms. When the track info dialog is being restored, the age passed is 0 instead.
				long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0L;
				}
				startLoadPlaylist(maxAgeMillis);
			} else {
                // Builds the playlist directly from the four resource arrays, with automatic
                // advance and the current shuffle and repeat modes. The id matches the one
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio503491/playlist_2";
                builder = builder.addTracks(this, com.mivorio.dev603083.app845499.R.array.Audio503491_track_files,
                            com.mivorio.dev603083.app845499.R.array.Audio503491_track_titles,
                            com.mivorio.dev603083.app845499.R.array.Audio503491_track_descriptions,
                            com.mivorio.dev603083.app845499.R.array.Audio503491_track_types);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
				updatePlaylistView();
			}
		} else {
			// With saved state, the restored playlistExpandable value is kept. On a fresh launch
			// it is computed now and also decides whether the refresh action appears.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					com.mivorio.dev603083.app845499.R.array.Audio503491_track_types,
					com.mivorio.dev603083.app845499.R.array.Audio503491_track_files);
			}
			// An expansion already in progress shows refresh progress now, or once the menu is
			// created.
			if (Audio503491_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev603083.app845499.R.id.contentAdLayout));
		
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
		// A value of -1 means the colours come from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Example: a themeColor of 0xFF112233 becomes selectedColor, and normalColor is derived from
	 * it through getAlternateColor. Because -1 is also 0xFFFFFFFF, passing opaque white takes the
	 * theme path.
	 */
	private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // When the toolbar theme attribute does not resolve, selectedColor keeps its previous
            // value.
            if (themeResId != 0) {
                selectedColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            selectedColor = themeColor;
        }

        // normalColor equals selectedColor unless the toolbar theme resolves, in which case it is
        // the alternate colour of selectedColor.
        normalColor = selectedColor;
        int themeAttrId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            normalColor = ThemeUtils.getAlternateColor(ThemeUtils.createThemedContext(this, themeAttrId), selectedColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get normalColor here, whatever the current mode. updateShuffleIndicator
        // and updateRepeatIndicator recolour them per mode when they are called.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
	}

	/**
	 * A toolbarBackground of -1 leaves the controls background unchanged. The theme colours are
	 * applied either way, and -1 again means the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackground, int themeColor) {
		if (toolbarBackground != -1) {
			musicControlsColor = toolbarBackground;
			LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev603083.app845499.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(themeColor);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // bindPending stops a second onStart from issuing another bind before the connection
        // completes. onStop clears both flags after unbinding.
        if (!serviceBound && !bindPending) {
            bindPending = true; 
            Intent intent = new Intent(
                "com.mivorio.dev603083.app845499.audio.action.START", null, this, AudioService.class);
            // Player type 0 matches what the play button and the download-then-play path send.
            intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The receivers listen on LocalBroadcastManager, so only broadcasts sent through that
            // local manager in this process reach them.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app845499.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connect, audioService is null and the idle state is drawn. After a
        // restart, it may still hold the instance from before onStop.
        updatePlaybackUi();
    }

	/**
	 * Only expandable playlists react to a restart. A stored EXPANDED status triggers a new
	 * expansion, and SAVED triggers a reload of the saved file with the one-day age. Other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBannerHelper.refreshBanner();
			PlaylistStatus status = Audio503491_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
				startLoadPlaylist(maxAgeMillis);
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
		// The saved position lets restoreListPosition scroll back after recreation or a playlist
		// refresh.
		saveListPosition();
		retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout that onCreate uses.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev603083.app845499.R.id.contentAdLayout));
    }
    
    @Override
    public void onStop() {
        super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding. The save
		// itself goes through the manager service.
		if (playlistExpandable && !Audio503491_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
		}
		if (playlistSyncTask != null) {
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}
        // Unbinding also when only bindPending is set covers a bind that was requested but has not
        // connected yet. Both flags are then cleared.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes progressRunnable stop at its seekBar check. It also makes the
        // next updatePlaybackUi and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;
		hideRefreshButton();
    }

    @Override
    public void onDestroy() {
		// Cancels a running fetch and drops the references to the track and the service before
		// super.onDestroy.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    /**
     * The keys mirror the reads in onCreate. The scroll offset is read from the live scroll view
     * only while the info dialog shows. Otherwise no TrackInfoScrollY entry is written, and
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Builds a playlist skeleton with the same id and modes as onCreate and stores it through
	 * setCurrentPlaylist before starting the service. The EXPAND action then carries the resource
	 * ids of the four arrays, the JSON file name and save-after-expanding. PlaylistManagerReceiver
	 * handles the PLAYLIST_EXPANDED or ERROR outcome.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio503491_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio503491/playlist_2";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio503491_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILES_RES_ID",
			com.mivorio.dev603083.app845499.R.array.Audio503491_track_files);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TITLES_RES_ID",
			com.mivorio.dev603083.app845499.R.array.Audio503491_track_titles);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.mivorio.dev603083.app845499.R.array.Audio503491_track_descriptions);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.mivorio.dev603083.app845499.R.array.Audio503491_track_types);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503491_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * scroll position. With a service present, it then consumes any pending auto play.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}
		
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, com.mivorio.dev603083.app845499.R.layout.audio_list_row_audio503491));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			// Auto play fires only when the service is stopped, or paused on a different playlist,
			// so a track playing or paused on this playlist is left alone. autoPlayTrack is
			// cleared even when nothing plays.
			if (autoPlayTrack >= 0) {
				boolean playlistsCompatible = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlistsCompatible)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean playlistsCompatible = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlistsCompatible)) {
						playTrack(0);
				}
			} else {
			    // With no auto play pending, the method ends here and autoPlayFirst is left
			    // unchanged.
			    return;
            }
			autoPlayFirst = false;
		}
	}
	
	@Override
	public final void onPlaylistItemClick(int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	private void playTrack(int index) {
		if (playlist != null) {
			// The local current index changes even when no service is connected and nothing plays.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// Playback needs both an item at that adapter position and a service reference.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayAfterPrepare(false);
			// Playback starts through a start command carrying the track index, so the service
			// keeps running on its own after this activity unbinds. When no binding exists, the
			// same intent is used to bind again.
			Intent startService = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			startService.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", index);
            startService(startService);
			// Forgetting the title view lets updatePlaybackUi replace the title with the new
			// track's now-playing text.
			this.titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(startService, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
    
    /**
     * Repeat and shuffle choices live in their own private preferences file, separate from the
     * activity-level preferences that hold the list position.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.mivorio.dev603083.app845499.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, and stores the enum
     * name under REPEAT_MODE with a synchronous commit. It toasts only for a non-empty message;
     * menu choices pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String turnOnOffText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (turnOnOffText != null && turnOnOffText.length() > 0) {
            showToast(turnOnOffText);
        }
    }
    
    /**
     * Switching to SHUFFLE reorders the local playlist, while SEQUENTIAL only records the mode.
     * The service's playlist gets the same mode, and the name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String turnOnOffText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Reshuffle the service's playlist unless it already has the same order as ours.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (turnOnOffText != null && turnOnOffText.length() > 0) {
            showToast(turnOnOffText);
        }
    }
	
	/**
	 * The stored preference wins. savedRepeatMode falls back to OFF whenever a preferences object
	 * exists, so the playlist, service and OFF chain below is reached only when preferences()
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
	}
    
    /**
     * Same order as getRepeatMode: the stored value first, which defaults to SEQUENTIAL. The
     * playlist, service and SEQUENTIAL chain applies only when preferences() returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = preferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string names no RepeatMode
            // constant.
            repeatMode = 
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
		return repeatMode;
	}

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = preferences();
        if (prefs != null) {
            // Same rule as savedRepeatMode: a stored name that is no ShuffleMode constant makes
            // valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads the activity's own preferences; a missing listIndex scrolls to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; -1, for instance when no row is fully visible,
            // is saved as 0. When a playlist exists, its play state name and current index are
            // stored alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev603083.app845499.R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share item is forced into the toolbar with a share icon;
		// otherwise it is removed.
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(com.mivorio.dev603083.app845499.R.id.share);
            if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev603083.app845499.R.drawable.ic_share_black_24dp);
				}
            }
		} else {
			menu.removeItem(com.mivorio.dev603083.app845499.R.id.share);
		}
		// The refresh item stays only when needRefreshAction is set. A refresh request made
		// earlier, recorded in refreshPending, is replayed once the item is found.
		if (needRefreshAction) {
			refreshMenuItem = 
				menu.findItem(com.mivorio.dev603083.app845499.R.id.refresh);
			if (refreshPending) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev603083.app845499.R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int checkedId;

        // Checks the submenu entries that match the current modes. Example: a stored ONE_TRACK
        // checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL checks
        // shuffle_mode_on.
        MenuItem shuffleMenu = menu.findItem(com.mivorio.dev603083.app845499.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleCheck = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? com.mivorio.dev603083.app845499.R.id.shuffle_mode_off 
					: com.mivorio.dev603083.app845499.R.id.shuffle_mode_on);
                if (shuffleCheck != null) {
                    shuffleCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(com.mivorio.dev603083.app845499.R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.mivorio.dev603083.app845499.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.mivorio.dev603083.app845499.R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = com.mivorio.dev603083.app845499.R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatCheck = submenu.findItem(checkedId);
                if (repeatCheck != null) {
                    repeatCheck.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items go on to the superclass. The repeat entries count as handled only when a
        // playlist exists, and the shuffle entries never set handled, so they also reach the
        // superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev603083.app845499.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev603083.app845499.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev603083.app845499.R.id.refresh:
				// Saves the list position first, then asks the manager to rebuild the playlist
				// from resources.
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
            case com.mivorio.dev603083.app845499.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev603083.app845499.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev603083.app845499.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev603083.app845499.R.id.share:
                // With a current track in the service, the text is the service's now-playing text
                // unless that text is empty or equals no_track; the uri follows for a shareable
                // item. Otherwise the local current item's text is used, and as a last resort
                // "listening to" with the app name. Example: "Song" with shareable uri "u" gives
                // the listening_to text for "Song", a space, then "u".
                String listeningTo = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(com.mivorio.dev603083.app845499.R.string.no_track))) {
						listeningTo = getString(com.mivorio.dev603083.app845499.R.string.listening_to,
							nowPlaying);
					}
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += playingItem.uri;
                    }
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(com.mivorio.dev603083.app845499.R.string.listening_to,
						AppInfo.getAppName(this, labelId));
				}
				// The send intent is started directly, without a chooser.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
                handled = true;
                break;
            case com.mivorio.dev603083.app845499.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev603083.app845499.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev603083.app845499.R.id.stop:
                if (audioService != null) {
                    Intent stopService = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
                    startService(stopService);
                }
                handled = true;
                break;
            default:
                break;
        } 
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;     
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action and the item id the playlist index, and
		// onContextItemSelected decodes both: 6 is track info, 1 ringtone, 2 notification, 3 alarm
		// and 4 share. Track info is offered only when the item exists, and ringtone only on
		// devices with telephony. Invalid indices add no entries.
		if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, com.mivorio.dev603083.app845499.R.string.audio_context_menu_track_info);
            }
            else {
				menu.setHeaderTitle(com.mivorio.dev603083.app845499.R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, com.mivorio.dev603083.app845499.R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, com.mivorio.dev603083.app845499.R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, com.mivorio.dev603083.app845499.R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, com.mivorio.dev603083.app845499.R.string.audio_context_menu_share);
			}
		}
	}
    
	/**
	 * The menu item id carries the playlist index and the group id carries the action, matching
	 * the groups built in onCreateItemContextMenu. Group 6 opens track info. Unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int playlistIndex = item.getItemId();
		if (playlistIndex != -1) {
			int id = item.getGroupId();
			if (id != 6) {
				Intent intent = null;
				AudioItem audioItem;
				switch (id) {
					case 1:
						// When settings are writable, the storage step runs and the break skips
						// the settings request. Otherwise the write-settings dialog comes first,
						// and onActivityResult resumes from there. Groups 2 and 3 follow the same
						// pattern.
						if (ringtoneMenuEnabled) {
							if (canWriteSettings()) {
								setAsWithStoragePermission(1, playlistIndex);
								break;
							}
							requestWriteSettingsThenSet(1, playlistIndex);
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								setAsWithStoragePermission(2, playlistIndex);
								break;
							}
							requestWriteSettingsThenSet(2, playlistIndex);
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								setAsWithStoragePermission(3, playlistIndex);
								break;
							}
							requestWriteSettingsThenSet(3, playlistIndex);
						}
						break;
					case 4:
						// Builds share text for the pressed row only. A missing item or playlist
						// shows an error toast and starts nothing.
						if (shareMenuEnabled) {
							if (playlist != null) {
								AudioItem shareItem = playlist.getItem(playlistIndex);
								if (shareItem != null) {
									String listeningTo = buildNowPlayingText(shareItem);
									if (listeningTo.length() == 0) {
										listeningTo = getString(com.mivorio.dev603083.app845499.R.string.listening_to,
											AppInfo.getAppName(this, labelId));
									}
									
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
								}
								else {
									Toast.makeText(this,
										com.mivorio.dev603083.app845499.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this,
									com.mivorio.dev603083.app845499.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					case 11:
						// Download-then-play: builds a play intent for the row, wraps it in a
						// PendingIntent, and gives it to the cache service, bound or by intent, as
						// the action that follows the download. Only downloadable, non-live items
						// qualify.
						if (playlist != null) {
							audioItem = playlist.getItem(playlistIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
								// Each PendingIntent takes its request code from
								// IdGenerator.nextId(). PendingIntents are matched by request code
								// together with intent, so distinct codes keep these from
								// replacing each other.
								int intentId = IdGenerator.nextId();
								Playlist playlist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY",
									null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", playlistIndex);
								playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_MANAGER_PREFIX",
									Audio503491_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev603083.app845499.extra.TITLE", title);
								}
								// A PendingIntent for a manager load of Audio503491_playlist.json
								// travels inside the play intent.
								Intent loadIntent = Audio503491_PlaylistManager.createLoadIntent(
									this, "Audio503491_playlist.json");
								playIntent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
								PendingIntent pending = PendingIntent.getService(this, intentId,
									playIntent, 0);
								if (pending != null) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, pending);
									}
									else {
										Intent startService = new Intent(
											"com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										startService.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
										startService.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", true);
										startService.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT",
											pending);
										startService(startService);
									}
									getEventKey();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this,
										com.mivorio.dev603083.app845499.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						// Download without autoplay; the intent path sends AUTOPLAY false.
						if (playlist != null) {
							audioItem = playlist.getItem(playlistIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false);
								}
								else {
									Intent cacheIntent = new Intent(
										"com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
						break;
					case 13:
						// Cancelling needs the bound cache service; without it nothing happens.
						if (playlist != null && cacheService != null) {
							audioItem = playlist.getItem(playlistIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
					case 15:
						// resume/play.
						playTrack(playlistIndex);
						getEventKey();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause, and stop below, act only when the pressed row is the current
						// track of the playlist the service is playing.
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(playlistIndex)) {
								audioService.startPosition = 0;
								audioService.setPlayAfterPrepare(false);

								Intent pauseIntent = new Intent(audioService.getPauseAction(), 
									null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
						break;
					case 17:
						// stop all.
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(playlistIndex)) {
								audioService.startPosition = 0;
								audioService.setPlayAfterPrepare(false);

								Intent stopIntent = new Intent(audioService.getStopAction(), 
									null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
						break;
					case 18:
						// mark as not played.
						if (audioService != null && playlist != null) {
							// Resets the saved progress to 0, and for the current track the
							// service also seeks to 0. The list is redrawn only if something
							// changed, which needs the row to be current or the cache service to
							// be bound.
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(playlistIndex)) {
								audioService.startPosition = 0;
								audioService.setPlayAfterPrepare(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(playlistIndex), 0);
								}
								changed = true;
							}
							else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(playlistIndex), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						// Deletion goes through the bound cache service or, when it is unbound,
						// through a DELETE intent.
						if (playlist != null) {
							audioItem = playlist.getItem(playlistIndex);
							if (audioItem != null) {
								// delete.
								if (cacheService != null) {
									cacheService.deleteCachedFile(audioItem.uri);
								}
								else {
									Intent deleteIntent = new Intent(
										"com.mivorio.dev603083.app845499.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI",
										audioItem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null) {
				// Group 6 stores the item and shows the progress dialog; onPrepareDialog starts
				// the fetch from trackInfoItem.
				AudioItem audioItem = playlist.getItem(playlistIndex);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Any non -1 id in a known group counts as handled, even if no action ran.
			return true;
		}
		return super.onContextItemSelected(item);
	}
    
    private void setAsWithStoragePermission(int requestCode, int playlistIndex) {
        // Records the pending action, then acts at once if storage writing is granted, or asks for
        // the permission. When a rationale is due, a dialog comes first. The request code is the
        // action code, 1 to 3, so onRequestPermissionsResult can map it back to a ringtone type.
        permissionRequestCode = requestCode;
        permissionRequestIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog(
                    getString(com.mivorio.dev603083.app845499.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio503491.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any other button, drops the pending action.
                                    permissionRequestCode = -1;
                                    permissionRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The permission is already granted, so the action runs now and the pending state is
            // cleared. Codes other than 1 to 3 do nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. The cancel listener
        // covers dismissal by back press or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        // Codes 1, 2 and 3 become ringtone, notification and alarm, using the stored index. An
        // empty grantResults, which an interrupted request yields, or a denial does nothing. The
        // pending state is cleared for every request code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    private void requestWriteSettingsThenSet(int requestCode, int playlistIndex) {
        // After the user agrees, opens the system write-settings screen for this package. The
        // result comes back to onActivityResult with code 50. Declining or cancelling clears the
        // pending action.
        permissionRequestCode = requestCode;
        permissionRequestIndex = playlistIndex;
        
        showPermissionDialog(
            getString(com.mivorio.dev603083.app845499.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent startActivity = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            startActivity.setData(Uri.parse("package:com.mivorio.dev603083.app845499"));
                            startActivityForResult(startActivity, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Below API 23 there is no runtime write-settings grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Called from the fetch callbacks. The references are cleared at once, so a later state
		// save no longer records a fetch in progress. The dialog swap is posted through the
		// main-thread handler, which removes the progress dialog, fills the fields, resets the
		// scroll to the top and shows the info dialog.
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }});
		}
	}
	
	/**
	 * Stops a track info fetch that is still running, so its result is not shown as well.
	 */
	void cancelTrackInfoRequest() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
	}

	/**
	 * Nothing to do before showDialog: onPrepareDialog fills the dialog's views from the trackInfo
	 * fields each time it is shown.
	 */
	void updateTrackInfoViews() {
	}

	/**
	 * Takes the progress dialog away.
	 */
	void resetTrackInfoDialog() {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

	boolean isNewHtml(String uri) {
        // True for a non-null uri that differs from the last failed live stream. Example: after
        // the stream at uri "s" fails, isNewHtml("s") is false, and the dialog shows an empty
        // result without fetching again.
        return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The activity caches a dialog per id until removeDialog, while onPrepareDialog runs on
		// every show. Removing the progress dialog drops the cached instance, so the next show
		// creates a new one.
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
					com.mivorio.dev603083.app845499.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(com.mivorio.dev603083.app845499.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Both closing paths clear showingTrackInfo, so a later state save
							// does not bring the dialog back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.mivorio.dev603083.app845499.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the fetch only when one is running; with none running,
						// the dialog simply closes.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each section (artist, album, year, stream info and description)
		// shows only when its string is non-empty; otherwise it is hidden together with its
		// heading and divider. An empty title shows track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when showingTrackInfo is false or the view is missing.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(com.mivorio.dev603083.app845499.R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.artist_text);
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
				}
				else {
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

				View albumHeading = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.album_text);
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
				}
				else {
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

				View yearHeading = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.year_text);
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
				}
				else {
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

				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.shoutcast_text);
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
				}
				else {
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

				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev603083.app845499.R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// With a description shown, the method returns after posting the scroll
						// restore.
						return;
					}
				}
				else {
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
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch depends on the track type. Live streams use ShoutcastInfoTask unless the
			// uri failed last time, assets use AssetInfoTask on an opened file descriptor, and
			// everything else uses LocalInfoTask with the uri.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoCallback() {
							@Override
							public void onTrackInfo(DownloadResult result) {
								// A null result marks this uri as failed, so reopening its info
								// skips the network fetch.
								if (result == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, result);
							}
						});
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// For a stream that failed last time, the dialog is filled from an empty
					// result without fetching.
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(DownloadResult result) {
						showTrackInfo(item, result);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					metadataTask = assetTask;
					// A dialog restored before the playlist has loaded leaves the task pending;
					// the playlist receiver shows the dialog again to start it.
					if (playlist == null) {
						return;
					}
					try {
						// The asset path joins the playlist's audioFolder and the uri. Example:
						// folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
						// folder opens "a.mp3".
						String uri = item.uri;
						String folder = playlist.audioFolder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the dialog shows an empty result. The
						// post moves the swap out of this prepare call.
						e.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, DownloadResult.empty());
								}
							});
						}
						return;
					}
				}
				LocalInfoTask urlTask = new LocalInfoTask(callback);
				metadataTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// With no track to fetch, the progress dialog is removed through a post, after the
			// current show returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the settings screen resumes the pending action only if write access is
		// now granted and both pending values are set; otherwise the pending action is dropped.
		// super runs in every case.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
					setAsWithStoragePermission(permissionRequestCode, permissionRequestIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a phone type of NONE counts
		// as no telephony.
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startSetRingtone(int playlistIndex, int ringtoneType) {
		// The checks run in this order: mounted external storage, a playlist, a valid index, a
		// non-live track, and telephony when the type is ringtone. Each failure shows its own
		// toast. On success, SetRingtoneService receives the item, the audio folder and the type;
		// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				// An index of -1 left by a cleared pending state fails this check and reaches the
				// error toast.
				if (playlist.isValidIndex(playlistIndex)) {
					item = playlist.getItem(playlistIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
							getString(com.mivorio.dev603083.app845499.R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev603083.app845499.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.mivorio.dev603083.app845499.R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.mivorio.dev603083.app845499.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
			getString(com.mivorio.dev603083.app845499.R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	private String ringtoneTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to its display name. Any type other than ringtone,
		// notification or alarm throws, for example 0 gives "Invalid type: 0".
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(com.mivorio.dev603083.app845499.R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(com.mivorio.dev603083.app845499.R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		return getString(com.mivorio.dev603083.app845499.R.string.alarm_sound);
	}

	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state passes, so read-only mounts fail this test.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Example: title "Song", artist "Ann", year "1999" gives "Song (Ann, 1999)". Web links add the
	 * uri after a space. With no title the uri alone is used; with neither the text is empty, so
	 * the callers fall back to the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The details follow the order artist, album, year, joined by ", " inside
				// parentheses. Example: title "T" with only album "B" and year "2001" gives "T (B,
				// 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// Shareable items append the uri after a space.
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to format string; empty text stays empty.
		return text.length() > 0 ? getString(com.mivorio.dev603083.app845499.R.string.listening_to, text) : "";
	}
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.mivorio.dev603083.app845499.R.id.play) {
                if (audioService != null) {
					// Play hands the playlist to the service and starts its current index, or
					// index 0 when there is no playlist, as a start command.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), 
                        null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.mivorio.dev603083.app845499.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), 
                        null, this, audioService.getClass());
					startService(intent);
                }
            }
            else if (id == com.mivorio.dev603083.app845499.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
					startService(intent);
                }
            }
            else if (id == com.mivorio.dev603083.app845499.R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise they only move the local current index and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), 
                        null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
					Toast.makeText(this, com.mivorio.dev603083.app845499.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.mivorio.dev603083.app845499.R.id.next) {
                if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), 
                        null, this, audioService.getClass()));
                }
                else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
					Toast.makeText(this, com.mivorio.dev603083.app845499.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.mivorio.dev603083.app845499.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev603083.app845499.R.string.audio_shuffle_is_off));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev603083.app845499.R.string.audio_shuffle_is_on));
                }
            }
            else if (id == com.mivorio.dev603083.app845499.R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new state each
                // time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev603083.app845499.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev603083.app845499.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev603083.app845499.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }        
            }
		}
    }
	
	private void showRefreshButton() {
		// Shows refresh progress by expanding the refresh item's action view. Before the menu
		// exists, the request is remembered in refreshPending instead.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}
	
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// refreshPending is cleared on every call, so a hidden refresh is not replayed by
		// onCreateOptionsMenu.
		refreshPending = false;
	}
	
    private void updatePlaybackUi() {
        // Looks the seek bar up afresh on every call and does nothing without one. When the
        // service plays this playlist, it fills duration, position and title and installs the seek
        // listener. Otherwise it draws the idle state with no_track and zeros.
        seekBar = (SeekBar) findViewById(com.mivorio.dev603083.app845499.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The bar's maximum is the duration, in the same units as the positions, so
                    // progress maps directly to service positions.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the status is no_track. Text set by broadcasts, such as an error
                    // message, therefore survives.
                    if (titleView == null || statusText == null
							|| statusText.equals(getString(com.mivorio.dev603083.app845499.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.formatMillis(currentTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.formatMillis(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second refresh loop while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // A user drag seeks the service only when it plays this playlist, but the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.mivorio.dev603083.app845499.R.string.no_track));
			// The idle state also stops the pause blink and redraws the rows.
			stopTimeBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        }
    }

	private void startLoadPlaylist(long maxAgeMillis) {
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this request;
		// NOT_LOADED starts an expansion.
		Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.LOAD", null,
			this, Audio503491_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503491_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.SAVE", null,
			this, Audio503491_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503491_playlist.json");
		// The playlist goes into the manager's current slot before the SAVE intent starts. The
		// file name is the same one used for loading.
		Audio503491_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist. Exactly one of the two buttons is visible: pause
        // while playing, play otherwise.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev603083.app845499.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev603083.app845499.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.mivorio.dev603083.app845499.R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SEQUENTIAL and unknown modes restore the plain shuffle icon in normalColor. SHUFFLE
            // keeps the icon and tints it with selectedColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(com.mivorio.dev603083.app845499.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(com.mivorio.dev603083.app845499.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.mivorio.dev603083.app845499.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: 
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(com.mivorio.dev603083.app845499.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK: 
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(com.mivorio.dev603083.app845499.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(com.mivorio.dev603083.app845499.R.drawable.ic_repeat_black_24dp));
                    // The following call replaces this colorPrimary filter. ALL_TRACKS therefore
                    // ends in selectedColor like ONE_TRACK, but with the plain repeat icon.
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this,
                         R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(com.mivorio.dev603083.app845499.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused with its text replaced, so quick repeated taps update a single
            // toast instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String stringTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev603083.app845499.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(stringTime);
        }
    }

    private void setCurrentTime(String stringTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev603083.app845499.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(stringTime);
        }
    }

    private void setTrackTitle(String title) {
		// statusText is recorded before the view lookup, so the text is kept and saved even when
		// no title view exists.
		statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev603083.app845499.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

	// Stops the blinking of the current time and leaves it visible.
	private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
			blinker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or with an empty name; otherwise checks whether a
		// file exists at the path the service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void setTrackInfo(AudioItem item, DownloadResult result) {
		// With a result other than DownloadResult.empty() (compared by reference), the title gets
		// the stream's song title after two line breaks. The stream block then lists status,
		// current and unique listeners, peak, maximum and bitrate, one per line. Otherwise the
		// title stands alone and the block is empty.
		if (result != null && result != DownloadResult.empty()) {
			String br = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + br + br + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(getString(result.streamStatus != 0
					? com.mivorio.dev603083.app845499.R.string.metadata_status_online
					: com.mivorio.dev603083.app845499.R.string.metadata_status_offline)).append(br)
				.append(getString(com.mivorio.dev603083.app845499.R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(br)
				.append(getString(com.mivorio.dev603083.app845499.R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners))).append(br)
				.append(getString(com.mivorio.dev603083.app845499.R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners))).append(br)
				.append(getString(com.mivorio.dev603083.app845499.R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are emptied on every call, so those sections stay hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void resetSeekBar() {
		// Looks up the seek bar if it is not cached, then zeros it and the time label.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev603083.app845499.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startPauseBlink() {
		if (blinker != null) {
			blinker.startBlinking();
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareComparison is called once before the comparisons below.
				Playlist.prepareComparison();
				// When the service already holds the activity's current instance, no index mapping
				// is needed. Otherwise, a service playlist that is not the same as the new one
				// leaves the service untouched.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the service's
					// current item. Otherwise the item is searched in the new list, first by item,
					// then by uri. Example: if the service index is -1 while it plays X, and X
					// sits at 5 in the new list, 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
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
					// An index that is not valid in the new list leaves that list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The play state is copied so the new list reports what the service is doing, and
				// then the service takes the new list.
				newPlaylist.playState = audioService.getPlayState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Empty override: leaving through the home key does nothing here, and the superclass is not
	 * called.
	 */
	@Override
	protected void onUserLeaveHint() {}

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so playback of
			// another playlist does not change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

            if ("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
                // The state name is mapped to PlayState with valueOf.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zero position before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
  					    updatePlayPauseButtons(true);
						stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
  					    updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopping blanks the title unless it already reads no_track.
						if (statusText != null
							&& !statusText.equals(getString(com.mivorio.dev603083.app845499.R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
                    case Playing:
					    // Playing runs the full refresh, which also restarts the progress loop.
					    updatePlaybackUi();
  					    updatePlayPauseButtons(true);
						stopTimeBlink();
                        break;
                    case Paused:
  					    updatePlayPauseButtons(false);
						startPauseBlink();
                        break;
                    default:
                        break;
                }
				
				// Each state change redraws the rows so they show the current play state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
            else if ("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev603083.app845499.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
            }
            else if ("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = 
                    intent.getStringExtra("com.mivorio.dev603083.app845499.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text that arrives while the
                // service is stopped and a real title is shown becomes empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
						&& audioService.getPlayState() == AudioService.PlayState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(com.mivorio.dev603083.app845499.R.string.no_track))) {
						nowPlaying = "";
					}
                }
                else {
                    nowPlaying = getString(com.mivorio.dev603083.app845499.R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev603083.app845499.broadcast.ERROR".equals(action)) {
                String errorMessage = 
                    intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
                // Error messages replace the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app845499.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist while
     * keeping the user's repeat and shuffle choices. NOT_LOADED falls back to expanding from
     * resources. With a playlist in place, a track info task that onPrepareDialog left pending
     * starts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// isPlayable is judged against the playlist held before the replacement. No
				// service means false, a service with no playlist counts as playable, and a
				// service holding a different playlist does not.
				boolean isPlayable = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isPlayable = false;
				}
				// The modes are read before the playlist is replaced, because getRepeatMode and
				// getShuffleMode can fall back to the current playlist. They are then written onto
				// the loaded playlist, so the user's choices survive the reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio503491_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					// A loaded playlist is saved back right away through the manager.
					savePlaylist();
					if (isPlayable) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayState() == AudioService.PlayState.Paused) {
						startPauseBlink();
					}
				}
			}
			else if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// Without a saved playlist, the activity asks the manager to build one from
				// resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				boolean isPlayable = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isPlayable = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio503491_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					if (isPlayable) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion has finished, so refresh progress stops whether or not a playlist came
				// back.
				hideRefreshButton();
			}
			else if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			}
			else if ("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					// Only ERROR_EXPANDING changes the UI, by stopping refresh progress; save and
					// load errors are ignored here.
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
				}
            }
			// Runs after every action. A fetch that onPrepareDialog left pending because the
			// playlist was missing is started by showing the progress dialog again, which calls
			// onPrepareDialog.
			if (playlist != null && metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING) {
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
        }
    }

	final class PlaylistSyncTask extends AsyncTask {
		/**
		 * The activity field must be set before execute; the task reads the playlist and both
		 * services through it.
		 */
		Audio503491 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			// Both branches reconcile cache entries with files. A downloaded flag is cleared when
			// the file is gone or storage is unusable. A DOWNLOADED state without the flag either
			// sets the flag, when the file exists, or drops to NONE.
			if (list != null && activity.cacheService != null) {
				boolean canUseCache = ConnectivityChecker.isExternalStorageAvailable();
				boolean canDownload = ConnectivityChecker.isNetworkAvailable();

				// With a service, queued entries start downloading when the network is up. Stale
				// PLAYING or STREAMING states on rows other than the current one become STOPPED.
				// The current row gets STREAMING, PLAYING or PAUSED from the service.
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// playingItem is AudioItem.empty() when another playlist plays, and the
					// current-row update below also requires playingThisPlaylist.
					AudioItem playingItem = playingThisPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();
						
					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled before each row, so a cancel from onStop ends it
					// early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playing = item.isSameItem(playingItem);
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!(canUseCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !playing)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && playing) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// A current row that is neither playing nor paused is skipped,
									// and its status is left as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								// changed is set for a playing or paused current row on every
								// pass, whether or not its status differed, so active playback
								// always leads to a list redraw.
								changed = true;
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean result is read back by onPostExecute.
			return changed;
		}

		@Override
		protected void onPostExecute(Object output) {
			Boolean changed = (Boolean) output;
			// onPostExecute runs on the main thread. A cancelled task, or a pass with no change,
			// skips the redraw.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
