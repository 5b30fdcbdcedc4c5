/*
 * An activity that lists the tracks of one playlist in a RecyclerView and drives a bound
 * AudioService to play them. It also offers seek, play, pause, next, previous, shuffle and repeat
 * controls, sharing, a track-info dialog, and setting a track as ringtone, notification or alarm
 * sound. onCreate builds the playlist straight from resource arrays, or asks
 * Audio503509_PlaylistManager to load or expand it; that service answers with local broadcasts,
 * which PlaylistManagerReceiver turns into a new playlist. onStart binds the audio service and
 * registers three local receivers, and onStop undoes both, so service state reaches the UI only
 * between these calls. Shuffle and repeat modes persist in a named preferences file, and the list
 * position persists in the activity's own preferences.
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
 * The activity is its own click, long-click and ad listener, so PlaylistAdapter calls back into
 * onPlaylistItemClick and onCreateItemContextMenu with row positions.
 */
public class Audio503509 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener,
		AdListeners.AdCallback, AdListeners.AdStateCallback
{
	/**
	 * These codes serve three purposes: the permission request code, the value kept in
	 * pendingPermRequest while a dialog is open, and the selector in onRequestPermissionsResult.
	 * -1 in pendingPermRequest means no request is pending.
	 */
	private static final int REQUEST_AND_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_AND_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_AND_PERMISSION_ALARM = 3;

	/**
	 * Kept apart from the permission codes 1 to 3 so onActivityResult can tell the return from the
	 * system write-settings screen from any other result passed on to the superclass.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;

	/**
	 * Context menu group ids choose the action, and each item's id is the row position, so
	 * onContextItemSelected recovers the track from getItemId. onCreateItemContextMenu adds groups
	 * 6, 1, 2, 3 and 4; onContextItemSelected dispatches on every group listed here.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_MENU_PLAY_GROUP = 14;
	private static final int CONTEXT_MENU_STREAM_GROUP = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int CONTEXT_MENU_STOP_GROUP = 17;
	private static final int CONTEXT_MENU_RESTART_GROUP = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED_GROUP = 19;

	/**
	 * Named file that holds only the shuffle and repeat modes. The list position, play state and
	 * current track go to getPreferences(MODE_PRIVATE) instead, which is a separate file tied to
	 * this activity.
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev603083.app845499.AudioActivity";

	/**
	 * The first three keys are written by saveListPosition into the activity preferences; the last
	 * two are written by setShuffleMode and setRepeatMode into the named file. Stored values are
	 * enum names, read back with valueOf.
	 */
	private static final String PREF_LISTINDEX = "listIndex";
	private static final String PREF_PLAYERSTATE = "playerState";
	private static final String PREF_CURRENTTRACK = "currentTrack";
	private static final String PREF_PLAYLISTMODE = "PLAYLIST_MODE";
	private static final String PREF_REPEATMODE = "REPEAT_MODE";

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Contents of track-info dialog 2. showTrackInfo fills them, onPrepareDialog copies them into
	 * the views, and onSaveInstanceState and onCreate carry them across recreation so a reopened
	 * dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved under
	 * "GettingTrackInfo"; finding it in onCreate means a fetch was interrupted by recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so onDestroy and the progress dialog's cancel listener can
	 * cancel it, and so PlaylistManagerReceiver can start one that is still PENDING.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written by the info callback's onHtml; volatile makes a write from one thread visible to
	 * reads on another. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Root view of dialog 2, inflated once in onCreateDialog and reused by onPrepareDialog and
	 * onSaveInstanceState to reach its scroll view and text fields.
	 */
	private View trackInfoView;

	/**
	 * True when the playlist comes through the playlist manager (load or expand) rather than from
	 * the resource arrays directly; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the playlist and the service exist;
	 * refreshPlaylistAdapter and onServiceConnected clear it after acting.
	 */
	private boolean autoPlayPending;

	int labelId = -1;

	private AudioCacheController trackInfoFetch;

	private static boolean enabled = true;
	private boolean retainingInstance;

	/**
	 * The list shown in the recycler. It may be replaced by the manager's playlist or by the
	 * service's own instance in onServiceConnected, so other code must not keep an older
	 * reference.
	 */
	private Playlist playlist;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * The request waiting on a dialog, the settings screen or a permission answer, and the row it
	 * applies to. Both return to -1 once the request ends, whatever its outcome.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermItemIndex = -1;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private TextView trackTitleView;
	/**
	 * Single toast reused by showToast, so rapid toggles replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Starts as -1 with bit 29 cleared and is overwritten by applyToolbarTint; it keeps this start
	 * value only when the theme has no toolbar_theme attribute and no swatch color has arrived.
	 */
	private int toolbarColor = -1 & ~(1 << 29);
	private int controlsColor = -1 & ~(1 << 29);
	/**
	 * Background color for the music controls bar, set by onToolbarSwatchReady when the swatch is
	 * not -1.
	 */
	private int toolbarSwatch;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * serviceBound becomes true in onServiceConnected; bindingInProgress covers the gap between
	 * bindService and that callback. onStart binds only when both are false, and onStop unbinds
	 * when either is true, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/** set to disable set ringtone context menu item. */
	private boolean ringtoneEnabled = true;
	/** set to disable set notification sound context menu item. */
	private boolean notificationEnabled = true;
	/** set to disable set alarm sound context menu item. */
	private boolean alarmEnabled = true;
	/** set to disable send link context menu item. */
	private boolean shareEnabled = true;
	/**
	 * Controls whether the options menu keeps the share action; the flags above only gate context
	 * menu entries.
	 */
	private boolean shareMenuEnabled = true;

	/** used to track whether time text should be visible or not (for blinker). */
	private boolean timeBlinkState = false;

	/**
	 * Display rotation read in onCreate, -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Set only by onServiceConnected and cleared only by onDestroy, so it stays set after onStop
	 * unbinds; checks for null therefore do not prove the service is bound.
	 */
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler mainHandler = new Handler();

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" tag.
		return parentChecker.isParentReachable(this, "material");
	}

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio503509_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Local broadcasts stay inside the process; every receiver in this activity is registered
		// through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio503509_activity_title);

		// The controls bar is inflated from a stub. NO_ID keeps the id given in the music_controls
		// layout itself, which onToolbarSwatchReady later looks up as a LinearLayout.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are found only when the fields are still empty, and every listener is attached
		// behind a null check, so a layout without some control still works.
		if (null == playButton)
			playButton = (ImageButton)findViewById(R.id.play);
		if (null != playButton)
			playButton.setOnClickListener(this);

		if (null == pauseButton)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (null != pauseButton)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != repeatButton)
			repeatButton.setOnClickListener(this);

		recycler = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Becomes true when a track-info fetch was interrupted; it later forces a playlist load
		// with zero max age.
		boolean showTrackInfoOnResume = false;
		// -1 marks the label id as not yet resolved.
		if (labelId == -1)
			labelId = AppInfo.getLabelId(this);
		// Restores the dialog state, title text and refresh flags saved by onSaveInstanceState;
		// the keys must match the ones written there.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showTrackInfoOnResume = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title text goes straight to the title view, so the controls bar shows
			// it before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Index of a track to play automatically, -1 for none. It is consumed by whichever of
			// refreshPlaylistAdapter or onServiceConnected first sees both the playlist and the
			// service.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the playlist manager is idle, the playlist is built now; if it is busy loading or
		// expanding, its result arrives later as a broadcast to PlaylistManagerReceiver.
		if (!Audio503509_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio503509_track_types, R.array.Audio503509_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A fetch or open info dialog forces a max age of 0; otherwise a saved playlist
				// file younger than one day (86,400,000 ms) is accepted.
				long maxAge = showingTrackInfo || showTrackInfoOnResume ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile(maxAge); // This will expand the playlist if load fails.
			}
			else
			{
				// Non-expandable playlists are built in place from four parallel resource arrays.
				// The id matches the one expandPlaylist uses, and the modes come from preferences
				// so a rebuilt list keeps the user's choices.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio503509/playlist_5";
				builder = builder.addTracks(this, R.array.Audio503509_track_files,
					R.array.Audio503509_track_titles, R.array.Audio503509_track_descriptions,
					R.array.Audio503509_track_types);
				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they were already
			// restored from the bundle, so they are left as saved.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio503509_track_types, R.array.Audio503509_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already in progress keeps its spinner; showRefreshAction defers it when
			// the menu is not built yet.
			if (Audio503509_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarTint to take its color from the theme until a swatch arrives.
		applyToolbarTint(-1);
	}

	@SuppressWarnings("deprecation")
	private void applyToolbarTint(int toolbarSwatchColor)
	{
		// -1 selects the theme's primary text color; any other value is used as the toolbar color.
		// controlsColor then starts as the same color and, when the theme attribute exists,
		// becomes the alternate color derived from it.
		if (toolbarSwatchColor == -1)
		{
			int attrId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				Context themedCtx = ThemeUtils.createThemedContext(this, attrId);
				toolbarColor = ThemeUtils.getPrimaryTextColor(themedCtx);
			}
		}
		else
		{
			toolbarColor = toolbarSwatchColor;
		}
		controlsColor = toolbarColor;
		int attrId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (attrId != 0)
		{
			Context themedCtx = ThemeUtils.createThemedContext(this, attrId);
			controlsColor = ThemeUtils.getAlternateColor(themedCtx, toolbarColor);
		}

		// Play, pause, previous, next, the title and both times use toolbarColor; the shuffle and
		// repeat indicators use controlsColor. updateShuffleIcon and updateRepeatIcon later
		// overwrite the indicator filters according to mode.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarColor);

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(toolbarColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(toolbarColor);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int contentColor)
	{
		// A swatch of -1 leaves the background alone; the content color is still applied, and -1
		// there falls back to the theme color.
		if (toolbarSwatchColor != -1)
		{
			toolbarSwatch = toolbarSwatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatch);
		}

		applyToolbarTint(contentColor);
	}

	private boolean isPlayingThisPlaylist()
	{
		// The main gate for service-driven UI: it is true only when a service exists, this
		// activity has a playlist, and the service's playlist counts as the same one. Most
		// broadcast handling and control updates depend on it.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start so a change made in the settings screen applies when the user
		// returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding is asynchronous; audioService is set in onServiceConnected. BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev603083.app845499.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and clears them, so each start registers them exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app845499.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev603083.app845499.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Run here so the controls reflect whatever audioService currently holds, even before the
		// new binding completes.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-driven playlists are refreshed on return. A stored EXPANDED status triggers
		// another expansion, SAVED triggers a load with a one-day max age, and any other status
		// does nothing.
		if (playlistExpandable)
		{
			AdBannerHelper.refreshBanner();
			PlaylistStatus status = Audio503509_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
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

		// Saved here so the scroll position and current track survive even if the process ends
		// before onStop.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is written out unless the manager is already saving or expanding, which
		// avoids starting a second save on top of its own.
		if (playlistExpandable && !Audio503509_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress; the flags are cleared so the next
		// onStart binds again.
		if (serviceBound || bindingInProgress)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again on the next start; refreshPlayerUi and setTrackTitle search
		// for them when these fields are null. Clearing seekBar also ends the progress updater,
		// which returns when seekBar is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// A running info task is cancelled so its callback does not post dialog work to a
		// destroyed activity.
		if (null != pendingTask)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change teardown; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset can only be read while dialog 2 is showing and its view exists;
		// otherwise the last stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			/* Find the dialog's scrollview and save location. */
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Expansion runs in Audio503509_PlaylistManager. The activity hands over an empty playlist
		// that carries only id, modes and class name through the static setCurrentPlaylist, and
		// the intent tells the service which resource arrays to read and which file to save to
		// afterwards. Completion comes back as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503509_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio503509/playlist_5";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio503509_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503509_track_files);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503509_track_titles);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503509_track_descriptions);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503509_track_types);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503509_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner; hideRefreshAction stops it when PLAYLIST_EXPANDED or
		// ERROR_EXPANDING arrives, or in onStop.
		showRefreshAction();
	}

	/**
	 * -1 means no autoplay request. It is set from the launch intent in onCreate.
	 */
	private int autoPlayIndex = -1;

	private void refreshPlaylistAdapter()
	{
		if (recycler == null)
			return;
		// The adapter is made once and afterwards only given the new playlist, so the recycler
		// keeps its scroll state.
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(
				this, this, this,
				playlist, R.layout.audio_list_row_audio503509));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (null != adapter)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Start playing track if one has been requested to autoplay.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playingSamePlaylist))
				{
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else if (autoPlayPending)
			{
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With neither request, this returns without touching autoPlayPending, which is
				// already false.
				return;
			}
			autoPlayPending = false;
		}
	}

	// ========================================================================
	// PlaylistAdapter.AdapterClickListener implementation.
	// ========================================================================

	@Override
	public final void onPlaylistItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			// The activity's playlist index is set first so the list highlights the track even if
			// no service is bound.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (null != item && audioService != null)
		{
			// The service gets this playlist, starts from position 0 and is told not to auto-play
			// after prepare; the play intent with TRACK_INDEX then starts playback. Clearing
			// trackTitleView makes refreshPlayerUi replace the title with the service's
			// now-playing text.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayAfterPrepare(false);

			Intent intent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the UI once the connection exists.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	// ========================================================================
	// Options menu.
	// ========================================================================

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Applied to the service, the activity playlist and the icon, then persisted; commit
		// writes synchronously, so the value is on disk before a toast appears. Menu callers pass
		// null text and get no toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs =  getPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed)
			{
				ed.putString(PREF_REPEATMODE, repeatMode.name());
				ed.commit();
			}
		}
		if (null != toastText && toastText.length() > 0)
			showToast(toastText);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Shuffling happens on the activity playlist first. The service playlist is shuffled only
		// when its order differs from the activity playlist's, so a service list that already
		// shares that order is not shuffled a second time.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs =  getPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed)
			{
				ed.putString(PREF_PLAYLISTMODE, shuffleMode.name());
				ed.commit();
			}
		}
		if (null != toastText && toastText.length() > 0)
			showToast(toastText);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// loadRepeatMode defaults to OFF whenever preferences exist, so the playlist, service and
		// OFF fallbacks apply only when getPrefs returns null. A stored name that no longer
		// matches an enum constant makes valueOf throw.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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
		// Same chain as getRepeatMode: the stored name wins, with SEQUENTIAL as the stored
		// default.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =  getPrefs();
		if (null != prefs)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEATMODE, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs =  getPrefs();
		if (null != prefs)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLISTMODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private void restoreListPosition()
	{
		// Reads the activity's own preferences, not the named file; a missing entry scrolls to row
		// 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs)
		{
			int firstItem = prefs.getInt(PREF_LISTINDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstItem);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; NO_POSITION, for example an empty list,
			// becomes 0. The play state and current index of the playlist are stored alongside it
			// in the same commit.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (null != ed)
				{
					ed.putInt(PREF_LISTINDEX, position);
					if (playlist != null)
					{
						ed.putString(PREF_PLAYERSTATE, playlist.playState.name());
						ed.putInt(PREF_CURRENTTRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the toolbar with its icon, or removed when sharing from
		// the menu is disabled.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and its reference lets
		// showRefreshAction expand its action view. A spinner requested before the menu existed
		// starts here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The checked entries follow the stored modes: SEQUENTIAL checks "off", and any other
		// shuffle mode checks "on".
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Obtain the "Repeat Mode" sub menu so we can check the currently selected option.
		// The default is OFF.
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// handled stays false for the shuffle entries, so the superclass also receives these
			// selections after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat changes are made only when a playlist exists; otherwise the selection falls
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				// Share text comes from the service's current track when there is one: "listening
				// to" with the now-playing title, unless it is the no-track string, then the item
				// URI if shareable. Otherwise it is built from the playlist's current item. If
				// both give nothing, the app name fills the text.
				StringBuilder sb = new StringBuilder();
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						sb.append(getString(R.string.listening_to, title));
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isShareable())
					{
						if (sb.length() > 0)
						{
							sb.append(" ");
						}
						sb.append(item.uri);
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1)
				{
					AudioItem item = playlist.getCurrentItem();
					String shareText = buildShareText(item);
					if (shareText.length() > 0)
						sb.append(shareText);
				}
				if (sb.length() == 0)
				{
					String appName = AppInfo.getAppName(this, labelId);
					sb.append(getString(R.string.listening_to, appName));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				startActivity(shareIntent);
				handled = true;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	// ========================================================================
	// PlaylistAdapter.AdapterLongClickListener implementation.
	// ========================================================================

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// No menu is built without a playlist or for an index outside it, so every added entry
		// refers to a valid row.
		if (playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item; the item id of every entry is
			// the row position.
			contextMenu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs telephony; notification, alarm and share entries depend only on
		// their flags.
		if (ringtoneEnabled && isTelephonyAvailable())
		{
			contextMenu.add(CONTEXT_MENU_RINGTONE_GROUP, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			contextMenu.add(CONTEXT_MENU_ALARM_SOUND_GROUP, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			contextMenu.add(CONTEXT_MENU_SHARE_GROUP, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();
		// An id of -1 cannot be a row position, so such items belong to the superclass.
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_RINGTONE_GROUP:
			{
				if (ringtoneEnabled)
				{
					// Where system settings cannot be written yet, the write-settings dialog comes
					// first, and onActivityResult continues with the storage permission step.
					// Otherwise the storage step starts directly. The same pattern repeats for
					// notification and alarm.
					boolean canWrite = canWriteSystemSettings();
					if (canWrite)
					{
						requestStoragePermission(REQUEST_AND_PERMISSION_RINGTONE, itemIndex);
					}
					else
					{
						requestSettingsPermission(REQUEST_AND_PERMISSION_RINGTONE, itemIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
			{
				if (notificationEnabled)
				{
					boolean canWrite = canWriteSystemSettings();
					if (canWrite)
					{
						requestStoragePermission(REQUEST_AND_PERMISSION_NOTIFICATION, itemIndex);
					}
					else
					{
						requestSettingsPermission(REQUEST_AND_PERMISSION_NOTIFICATION, itemIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_ALARM_SOUND_GROUP:
			{
				if (alarmEnabled)
				{
					boolean canWrite = canWriteSystemSettings();
					if (canWrite)
					{
						requestStoragePermission(REQUEST_AND_PERMISSION_ALARM, itemIndex);
					}
					else
					{
						requestSettingsPermission(REQUEST_AND_PERMISSION_ALARM, itemIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_SHARE_GROUP:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							// An item with no title and no URI gives empty text, which is replaced
							// by "listening to" with the app name.
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0)
							{
								String appName = AppInfo.getAppName(this, labelId);
								shareText = getString(R.string.listening_to, appName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}

			case CONTEXT_MENU_TRACK_INFO_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						// Stored before showDialog(3) because onPrepareDialog of the progress
						// dialog reads pendingItem to decide which info task to start.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					// Live streams cannot be downloaded. The PLAY intent for the service is
					// wrapped in a PendingIntent handed to the cache service, to be sent when the
					// download completes, along with a PendingIntent that reloads the saved
					// playlist. Each PendingIntent gets its own IdGenerator request code so the
					// system keeps them distinct rather than matching an earlier one.
					if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.trackType.isLiveStream())
					{
						int reqId = IdGenerator.nextId();
						Playlist pl = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", itemIndex);
						intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
						if (pl != null)
							intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_ID", pl.id);
						intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_MANAGER_PREFIX", Audio503509_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.mivorio.dev603083.app845499.extra.TITLE", title);
						final Intent loadIntent = Audio503509_PlaylistManager.createLoadIntent(this, "Audio503509_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent autoPlayIntent = PendingIntent.getService(this, reqId, intent, 0);
						if (null != autoPlayIntent)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
							if (null != audioCacheService)
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							else
							{
								Intent dlintent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlintent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
								dlintent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", true);
								dlintent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(dlintent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_DOWNLOAD_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.trackType.isLiveStream())
					{
						if (null != audioCacheService)
							audioCacheService.download(audioItem.uri, false);
						else
						{
							Intent dlintent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlintent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
							dlintent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false);
							startService(dlintent);
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
			{
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if (playlist != null && null != audioCacheService)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case CONTEXT_MENU_PLAY_GROUP:
			{
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_STREAM_GROUP:
			{
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_PAUSE_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					// Pause, stop and restart act only when the row is the current track of the
					// playlist the service is playing; on any other row they do nothing but still
					// return true.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = samePlaylist && playlist.isCurrentIndex(itemIndex);
					if (isPlaying)
					{
						audioService.startPosition = 0;
						audioService.setPlayAfterPrepare(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}

			case CONTEXT_MENU_STOP_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = samePlaylist && playlist.isCurrentIndex(itemIndex);
					if (isPlaying)
					{
						audioService.startPosition = 0;
						audioService.setPlayAfterPrepare(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}

			case CONTEXT_MENU_RESTART_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = samePlaylist && playlist.isCurrentIndex(itemIndex);
					boolean dataChanged = false;
					// The current track seeks to 0; any other track only has its saved cache
					// progress set to 0, which needs the cache service. The rows are redrawn only
					// when something changed.
					if (isPlaying)
					{
						audioService.startPosition = 0;
						audioService.setPlayAfterPrepare(false);
						audioService.seekTo(0);
						if (null != audioCacheService)
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						dataChanged = true;
					}
					else if (null != audioCacheService)
					{
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						dataChanged = true;
					}
					if (dataChanged)
					{
						android.support.v7.widget.RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case CONTEXT_MENU_DELETE_CACHED_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						// Deletion goes straight to a bound cache service, otherwise through a
						// DELETE intent to it.
						if (null != audioCacheService)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	private void requestStoragePermission(int requestCode, int itemIndex)
	{
		// Stored first because the permission answer arrives later in onRequestPermissionsResult,
		// which reads the row from pendingPermItemIndex rather than from its arguments.
		pendingPermRequest = requestCode;
		pendingPermItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio503509.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingPermItemIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermRequest = -1;
						pendingPermItemIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// With storage permission already held, the track is set at once and the pending
			// request cleared. requestCode maps 1 to ringtone, 2 to notification and 3 to alarm.
			switch (requestCode)
			{
				case REQUEST_AND_PERMISSION_RINGTONE:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_AND_PERMISSION_NOTIFICATION:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_AND_PERMISSION_ALARM:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingPermItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which argument;
		// backing out of the dialog goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_AND_PERMISSION_RINGTONE:
			{
				// An empty grantResults, as when the request is interrupted, counts as refused, so
				// nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_AND_PERMISSION_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_AND_PERMISSION_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared for every request code, whether granted, refused or passed to the superclass.
		pendingPermRequest = -1;
		pendingPermItemIndex = -1;
	}

	private void requestSettingsPermission(int requestCode, int itemIndex)
	{
		pendingPermRequest = requestCode;
		pendingPermItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Intent to Settings to allow app to change system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev603083.app845499"));
						startActivityForResult(intent, SETTINGS_REQUEST_CODE);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermRequest = -1;
						pendingPermItemIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermRequest = -1;
				pendingPermItemIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	private boolean canWriteSystemSettings()
	{
		// Below API 23 (M) there is no separate write-settings grant, so writing counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Clearing the pending fields first means a later showDialog(3) will not restart this
		// request. The dialog work is posted to the main handler because task callbacks may not be
		// on the UI thread.
		pendingTask = null;
		pendingItem = null;
		if (null != mainHandler)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not dismissed, so the next showDialog(3)
					// builds it anew and runs onPrepareDialog again.
					removeDialog(3);

					final String NL = System.getProperty("line.separator");
					// DownloadResult.empty() is compared by reference and means there are no
					// stream statistics. In that case only the title and description are shown.
					if (null != result && result != DownloadResult.empty())
					{
						// With a song title the dialog title becomes the track title, two line
						// separators and the song, for example "Radio", blank line, "Tune". A
						// nonzero streamStatus reads as online; the listener counts and bitrate
						// follow, one per line.
						String songTitle = result.getSongTitle();
						if (songTitle.length() > 0)
						{
							trackInfoTitle = item.title + NL + NL + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						StringBuilder shoutcast = new StringBuilder();
						String statusStr = result.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);
						shoutcast.append(statusStr).append(NL);
						shoutcast.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(NL);
						shoutcast.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners)).append(NL);
						shoutcast.append(getString(R.string.metadata_max_listeners,
							result.maxListeners)).append(NL);
						shoutcast.append(getString(R.string.metadata_bitrate,
							result.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the scroll is reset so the new text starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The helpers of the track-info callbacks, in the order showTrackInfo runs their steps: drop
	 * the pending request, then (after the fields) start the dialog at the top. Dialog 2 is filled
	 * by onPrepareDialog each time it shows, so it has nothing else to reset.
	 */
	void cancelTrackInfoRequest()
	{
		pendingTask = null;
		pendingItem = null;
	}

	void resetTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	void updateTrackInfoViews()
	{
	}

	private boolean hasNewBadHtml(String html)
	{
		// True only for a non-null argument that differs from lastBadHtml; a null argument gives
		// false.
		return null != html && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // Track Info
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach it. Both the OK button and cancelling clear showingTrackInfo, so the
				// dialog is not reopened after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				// Indeterminate progress shown while an info task runs; the task itself starts in
				// onPrepareDialog, not here.
				ProgressDialog progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and removes the dialog so it is rebuilt on the
						// next request; with no task running, cancelling only closes it.
						if (null != pendingTask)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:
			// Filled only while showingTrackInfo is set and the view exists, so a stale dialog
			// shown after OK is left untouched.
			if (!showingTrackInfo || trackInfoView == null)
				break;
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				// An empty title shows the track_has_no_title string instead of a blank line.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleText.setText(trackInfoTitle);
				else
					titleText.setText(getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, statistics, description) shows its heading,
			// divider and text only for non-empty text, and hides all three otherwise.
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

			View descHeading = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descHeading != null)
					descHeading.setVisibility(View.VISIBLE);
				if (descLine != null)
					descLine.setVisibility(View.VISIBLE);
				if (descText != null)
				{
					descText.setText(trackInfoDescription);
					descText.setVisibility(View.VISIBLE);
					final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollview != null)
					{
						// The scroll is restored after the view is laid out, by posting to the
						// scroll view; scrolling earlier would have no content height to scroll
						// within. trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation.
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descHeading != null)
					descHeading.setVisibility(View.GONE);
				if (descLine != null)
					descLine.setVisibility(View.GONE);
				if (descText != null)
					descText.setVisibility(View.GONE);
			}
			break;

		case 3:
			if (null != pendingItem)
			{
				// Live streams fetch statistics with ShoutcastInfoTask when hasNewBadHtml accepts
				// the URI; otherwise the dialog opens at once with the empty result, showing only
				// title and description.
				if (pendingItem.trackType.isLiveStream())
				{
					final AudioItem item = pendingItem;

					if (hasNewBadHtml(item.uri))
					{
						pendingItem = item;

						TrackInfoCallback cb = new TrackInfoCallback() {

							@Override
							public void onHtml(String url, String html) {
								if (null != html)
									lastBadHtml = html;
							}

							@Override
							public void onTrackInfo(DownloadResult result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onTrackInfoError(String message)
							{
								showTrackInfo(item, DownloadResult.empty());
							}

						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
						pendingTask = task;
						String[] taskArgs = { item.uri };
						task.execute(taskArgs);
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					final AudioItem item = pendingItem;
					pendingItem = item;
					// For non-streams both callbacks pass the empty result, so the dialog shows
					// only title and description whatever the task returns.
					TrackInfoCallback cb = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(DownloadResult result)
						{
							showTrackInfo(item, DownloadResult.empty());
						}

						@Override
						public void onTrackInfoError(String message)
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					};
					// Asset tracks need an open file descriptor. The path is prefixed with the
					// playlist's audio folder when it is set, for example folder "audio" and URI
					// "a.mp3" give "audio/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(cb);
						pendingTask = task;
						// A dialog restored before the playlist has loaded leaves the task
						// pending; the playlist receiver shows the dialog again to start it.
						if (null == playlist)
							return;
						try
						{
							String path = item.uri;
							String folder = playlist.audioFolder;
							if (null != folder && !"".equals(folder))
								path = folder + "/" + path;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (null != mainHandler)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						LocalInfoTask task = new LocalInfoTask(cb);
						pendingTask = task;
						String[] taskArgs = { item.uri };
						task.execute(taskArgs);
					}
				}
			}
			else
			{
				// With nothing pending the dialog closes itself, as happens when it is restored
				// without an item; the removal is posted so it runs after showDialog returns.
				if (null != mainHandler)
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SETTINGS_REQUEST_CODE)
		{
			// Returning from the settings screen: if writing is now allowed, the stored request
			// continues to the storage permission step; if not, the request is dropped.
			if (canWriteSystemSettings())
			{
				if (pendingPermRequest != -1 && pendingPermItemIndex != -1)
					requestStoragePermission(pendingPermRequest, pendingPermItemIndex);
			}
			else
			{
				pendingPermRequest = -1;
				pendingPermItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isTelephonyAvailable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without
		// phone radio, gives false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtoneFromItem(int itemIndex, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for the ringtone type. Each failure shows its own toast. The work itself
		// runs in SetRingtoneService, whose result comes back to SetRingtoneReceiver.
		if (!isStorageMounted())
		{
			CharSequence text = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
			if (audioItem != null)
			{
				if (audioItem.trackType.isLiveStream())
				{
					CharSequence text = getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(type));
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}

				if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				intent.putExtra("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String name;
		// Only the three RingtoneManager types are accepted; every caller here passes one of them,
		// and any other value throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Checks if external storage is available for write.
	 */
	private static boolean isStorageMounted()
	{
		// Writable external storage means the MEDIA_MOUNTED state; read-only or removed media give
		// false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// ========================================================================
	// Other stuff...
	// ========================================================================

	private String buildShareText(AudioItem item)
	{
		// Example: title "T", artist "A", album "B" and year "Y" give "T (A, B, Y)". With only a
		// year the text is "T (Y)", and with none of the three just "T". A playable item gets a
		// space and its URL appended. Without a title only the URL is used. A non-empty result is
		// wrapped in the listening_to string; an empty one stays empty, so the callers fall back
		// to the app name.
		String sharedText = "";

		if (item != null)
		{
			String title = item.title;

			if (null != title && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					sharedText = title + " (";

					if (hasArtist)
					{
						sharedText += artist;
						if (hasAlbum)
						{
							sharedText += ", " + album;
						}
						if (hasYear)
						{
							sharedText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						sharedText += album;
						if (hasYear)
						{
							sharedText += ", " + year;
						}
					}
					else if (hasYear)
					{
						sharedText += year;
					}

					sharedText += ")";
				}
				else
				{
					sharedText = title;
				}

				if (item.isShareable())
				{
					if (sharedText.length() > 0)
						sharedText += " ";
					sharedText += item.uri;
				}
			}
			else if (null != item.uri && item.uri.length() > 0)
			{
				sharedText = item.uri;
			}
		}

		return sharedText.length() > 0 ? getString(R.string.listening_to, sharedText) : "";
	}

	// ========================================================================
	// View.OnClickListener implementation
	// ========================================================================

	@Override
	public void onClick(View v)
	{
		// Each control checks audioService because clicks can arrive before binding completes or
		// after the connection is gone.
		if (v == null)
		{
			return;
		}

		int viewId = v.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Playback resumes at the playlist's current index, or 0 without a playlist.
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service plays this playlist, previous and next go to it; otherwise only the
			// activity playlist's current index moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				android.support.v7.widget.RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				android.support.v7.widget.RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and confirms the change with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for the new mode.
			switch (repeatMode)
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
			}
		}
	}

	// ========================================================================
	// Customizations.
	// ========================================================================

	private void showRefreshAction()
	{
		// With no menu item yet, the request is remembered in startProgressWhenReady, which
		// onCreateOptionsMenu acts on and which survives recreation.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		// Always clears the deferred flag, so a spinner asked for earlier does not start when the
		// menu is built later.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Hands the new playlist to the audio service, carrying over the service's current track
	 * when the service is playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Called after the receiver has set playlist to newPlaylist, so isSameInstance tests
		// whether the service already holds this very object; if so, no index needs carrying over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Comparison state is prepared before any playlist comparison made in this method.
				Playlist.prepareComparison();
				if (!servicePlaylist.isSameInstance(playlist))
				{
					boolean servicePlaylistMatchesNew = servicePlaylist.isSamePlaylist(newPlaylist);
					if (!servicePlaylistMatchesNew)
						return;
					// The service's current index is used when it still points at the service's
					// current item. Otherwise the item is searched in the new playlist, first as
					// an item and then by URI; for example, a track at index 4 in the old list and
					// index 2 in the new one makes the new current index 2. A failed search gives
					// -1, which isValidIndex rejects.
					int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistCurrentIndex == -1
						|| !AudioItem.isSameItem(servicePlaylist.getItem(servicePlaylistCurrentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						int itemIndex = -1;
						if (item != null)
						{
							itemIndex = newPlaylist.indexOfItem(item);
							if (itemIndex == -1)
								itemIndex = newPlaylist.indexOfUri(item.uri);
						}
						servicePlaylistCurrentIndex = itemIndex;
					}
					if (newPlaylist.isValidIndex(servicePlaylistCurrentIndex))
						newPlaylist.setCurrentIndex(servicePlaylistCurrentIndex);
				}
				// The play state is copied even when the service holds the same instance, so the
				// list shows the service's real state.
				newPlaylist.playState = audioService.getPlayState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// ========================================================================
	// Inner classes.
	// ========================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// keepService is computed before playlist is replaced, so it compares the service
				// against the old playlist; a service with no playlist also counts.
				boolean keepService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap and written onto the new playlist, so a loaded
				// file cannot override the user's stored shuffle and repeat choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio503509_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved back through the manager.
					savePlaylistToFile();
					if (keepService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null)
					{
						// A paused track of this playlist starts the blinking time display.
						if (isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused)
						{
							if (blinker != null)
								blinker.startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from the resource arrays, which also saves
				// the result.
				expandPlaylist();
			}
			else if ("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except for the save, since expandPlaylist already asked
				// the manager to save after expanding; the refresh spinner then stops.
				boolean keepService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio503509_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (keepService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS");
				if (null != status)
				{
					// The status extra is an enum name. Only ERROR_EXPANDING acts, stopping the
					// spinner; load and save errors are ignored here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
			// With a playlist in place, a track info task that onPrepareDialog left pending starts.
			if (null != playlist && null != pendingTask && pendingTask.getStatus() == AsyncTask.Status.PENDING)
				showDialog(3);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev603083.app845499.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts for other playlists are ignored, so another list's playback never changes
			// these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev603083.app845499.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.STATE");
				intent.getIntExtra("com.mivorio.dev603083.app845499.extra.PLAYER_TYPE", 0);
				AudioService.PlayState playState = AudioService.PlayState.valueOf(state);
				switch (playState)
				{
					// Playing refreshes the whole bar, which also restarts the one-second progress
					// updater, and stops blinking.
					case Playing:
					{
						refreshPlayerUi();
						setPlayPauseVisible(true);
						stopTimeBlink();
						break;
					}

					// Paused shows the play button and starts the blinking time display.
					case Paused:
						setPlayPauseVisible(false);
						if (blinker != null)
							blinker.startBlinking();
						break;

					case Stopped:
						// seekBar may be null after onStop, so it is looked up again before being
						// reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopTimeBlink();
						// Once stopped, a real track title is cleared to empty, while the no_track
						// text is kept.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}
				// Row states such as playing or paused are drawn by the adapter, so every state
				// change redraws the list.
				android.support.v7.widget.RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			if ("com.mivorio.dev603083.app845499.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in milliseconds and is formatted for the time label.
					int position = intent.getIntExtra("com.mivorio.dev603083.app845499.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				return;
			}

			if ("com.mivorio.dev603083.app845499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. With the service stopped and a real
				// title already shown, the new text is replaced by an empty string, so a stopped
				// player does not show stale track names.
				if (null == status || status.length() == 0)
					status = getString(R.string.no_track);
				else if (audioService != null
					&& audioService.getPlayState() == AudioService.PlayState.Stopped)
				{
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						status = "";
					}
				}
				setTrackTitle(status);
				return;
			}

			if ("com.mivorio.dev603083.app845499.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev603083.app845499.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text and change nothing else.
				String lastError = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
				if (null != lastError)
				{
					setTrackTitle(lastError);
				}
				return;
			}
		}
	}

	// ========================================================================
	// Control stuff.
	// ========================================================================

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground dereferences it without a check.
		 */
		Audio503509 owner;

		@Override
		protected Object doInBackground(Object[] args)
		{
			// Reconciles the cache service's records with files on disk and with the service's
			// current item. The returned Boolean tells onPostExecute whether the list needs
			// redrawing. The loops stop early once the task is cancelled.
			boolean updated = false;

			if (null == owner.playlist || null == owner.audioCacheService)
			{
				if (null != owner.playlist)
				{
					AudioCacheService service = owner.audioCacheService;
				}
			}
			else
			{
				boolean storageAvailable = ConnectivityChecker.isExternalStorageAvailable();
				boolean hasInternet = ConnectivityChecker.isNetworkAvailable();

				if (null != owner.audioService)
				{
					AudioItem currentItem;
					boolean matches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					if (matches)
						currentItem = owner.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int size = owner.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index)
					{
						AudioItem item = owner.playlist.getItem(index);
						if (null != item)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (owner.audioCacheService.hasEntry(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								// An entry marked downloaded whose file is missing (or whose
								// storage is unavailable) is marked not downloaded.
								if (cacheItem.downloaded)
								{
									boolean cachedFileExists = false;
									if (storageAvailable && null != owner.audioCacheService)
									{
										String filename = cacheItem.fileName;
										if (null != filename && filename.length() > 0)
										{
											if (new File(owner.audioCacheService.getFilePath(filename)).exists())
											{
												cachedFileExists = true;
											}
										}
									}
									if (!cachedFileExists)
									{
										owner.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cachedFileExists = false;
									if (storageAvailable && null != owner.audioCacheService)
									{
										String filename = cacheItem.fileName;
										if (null != filename && filename.length() > 0)
										{
											if (new File(owner.audioCacheService.getFilePath(filename)).exists())
											{
												cachedFileExists = true;
											}
										}
									}
									if (cachedFileExists)
									{
										// The cached file exists, so set as dowloaded.
										owner.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										// Set the state to NONE because the file no longer exists.
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted only with network access and only
								// for downloadable, non-live items.
								if (hasInternet && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
										owner.audioCacheService.download(item.uri, false);
								}
								else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
								{
									// PLAYING or STREAMING left on a row that is not the service's
									// current item becomes STOPPED.
									if (!matches || !isCurrentItem)
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// any other service state skips it without marking an update.
							if (matches && isCurrentItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								else if (owner.audioService.isPaused())
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								else
									continue;
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; no playback states
					// change.
					int size = owner.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index)
					{
						AudioItem item = owner.playlist.getItem(index);
						if (null != item)
						{
							String url = item.uri;
							if (owner.audioCacheService.hasEntry(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									boolean cachedFileExists = false;
									if (storageAvailable && null != owner.audioCacheService)
									{
										String filename = cacheItem.fileName;
										if (null != filename && filename.length() > 0)
										{
											if (new File(owner.audioCacheService.getFilePath(filename)).exists())
											{
												cachedFileExists = true;
											}
										}
									}
									if (cachedFileExists)
									{
										continue;
									}
									owner.audioCacheService.setDownloaded(url, false);
									updated = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cachedFileExists = false;
									if (storageAvailable && null != owner.audioCacheService)
									{
										String filename = cacheItem.fileName;
										if (null != filename && filename.length() > 0)
										{
											if (new File(owner.audioCacheService.getFilePath(filename)).exists())
											{
												cachedFileExists = true;
											}
										}
									}
									if (cachedFileExists)
									{
										// The cached file exists, so set as dowloaded.
										owner.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										// Set the state to NONE because the file no longer exists.
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Object arg)
		{
			Boolean updated = (Boolean)arg;
			// The list is redrawn only when something changed and the task was not cancelled
			// meanwhile.
			if (!isCancelled() && updated)
			{
				if (null != owner.recycler)
				{
					android.support.v7.widget.RecyclerView.Adapter adapter = owner.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	// ========================================================================
	// AudioService stuff.
	// ========================================================================

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object, and get() yields it. The UI
			// refresh runs first so controls reflect the service before the playlists are
			// reconciled.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused)
				{
					if (blinker != null)
						blinker.startBlinking();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// When the service already plays a matching, non-empty playlist, the activity
				// adopts the service's instance so the list shows the service's index and state.
				// Otherwise the service receives this activity's playlist.
				if (null != serviceList && serviceList.size() != 0)
				{
					boolean contentsMatch = playlist.isSamePlaylist(serviceList);
					if (contentsMatch)
					{
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setPlayAfterPrepare(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (null != adapter)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayAfterPrepare(false);
				}
				// A pending autoplay runs here unconditionally, unlike refreshPlaylistAdapter,
				// which checks whether the service is stopped or paused first.
				if (autoPlayIndex >= 0)
				{
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService still refers to the old object until a new
			// connection replaces it or onDestroy clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service first switches to the shared cache file and then merges this
			// playlist's own cache file into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio503509_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			trackInfoFetch = null;
		}
	};

	private boolean cacheBound;

	// ========================================================================
	// Player UI stuff.
	// ========================================================================

	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	private String statusText;

	/**
	 * Refreshes the seek bar and time once, then reschedules itself one second later while the
	 * service is playing; it stops once playback stops, the service is gone or seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int position = audioService.getCurrentPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
			else
			{
				// -1 is returned if an error occurred, so don't assume that
				// this indicates the media is finished.
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The age limit is in milliseconds.
	 */
	private void loadPlaylistFile(long maxAgeInMillisecs)
	{
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
		// missing or older than the max age, which leads to expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.action.LOAD", null, this, Audio503509_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503509_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.action.SAVE", null, this, Audio503509_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME", "Audio503509_playlist.json");
		// The intent carries only the file name, so the playlist itself is handed over through the
		// manager's static current playlist before the service starts.
		Audio503509_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlayerUi()
	{
		// seekBar is looked up on every refresh because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Without a service playing this playlist, every control returns to the idle state,
			// showing 0:00 and the no_track title.
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				android.support.v7.widget.RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			seekBar.setEnabled(true);

			if (!audioService.hasCurrentTrack())
			{
				seekBar.setProgress(0);
			}
			else
			{
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when the view was cleared or no real title is shown,
				// so error text or a deliberately blank title is not overwritten.
				if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else
				{
					// -1 is returned if an error occurred, so don't assume that
					// this indicates the media is finished.
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// A duration of -1 shows 0:00 as total time; the seek bar's max was already set
				// from the same call.
				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only while this playlist is playing; the time
					// label follows the thumb regardless.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	private void setPlayPauseVisible(boolean playing)
	{
		// Play and pause swap visibility: for example, playing true while the service plays
		// another list becomes false, so the play button shows.
		playing &= isPlayingThisPlaylist();

		if (null == playButton)
			playButton = (ImageButton)findViewById(R.id.play);
		if (null != playButton)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (null == pauseButton)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (null != pauseButton)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE keeps the current drawable and highlights it with toolbarColor; SEQUENTIAL
			// and any other mode reset the drawable and use the dimmer controlsColor.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			// ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the normal repeat drawable; both
			// are highlighted with toolbarColor, while OFF uses controlsColor.
			switch (repeatMode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
					// The SRC_IN filter on the next line replaces this one, so the icon ends up in
					// toolbarColor.
					button.setColorFilter(colorPrimary);
					button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String status)
	{
		// Empty or null text shows nothing.
		if (status != null && status.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(status);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (null == totalTimeView)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (null != totalTimeView)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (null == currentTimeView)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (null != currentTimeView)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String status)
	{
		// statusText is stored even when no title view exists, since other code compares it with
		// the no_track string and it is saved across recreation.
		statusText = status;
		if (null == trackTitleView)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (null != trackTitleView)
			trackTitleView.setText(status);
	}

	private void stopTimeBlink()
	{
		// Visibility is restored only when the time view is known, since the blinker may have left
		// it invisible.
		if (null != blinker && null != currentTimeView)
		{
			blinker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
