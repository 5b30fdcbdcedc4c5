/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome to the app through local broadcasts. Each step's progress is kept in the
 * volatile status field and also written to SharedPreferences, so other components can read it
 * through readStatus and the isXxx helpers without binding to the service. A successful load
 * stores its playlist in the static current playlist. Expand reads that playlist, rebuilds it with
 * tracks taken from resource string arrays, and then replaces it. Save writes the current
 * playlist. Cancel requests are caught in onStartCommand on the main thread, which sets flags that
 * onHandleIntent checks after its long steps.
 */
package com.mivorio.dev603083.app845499;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503514_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Replaced on each load or save, and on each expand for the expander. Cancel and onDestroy
	 * reach the object doing the current work through these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared here. For the rest of this instance's life,
	 * load and expand requests end as cancelled. Save requests do not check it.
	 */
	private volatile boolean cancelled;
	
	/* SharedPreferences constants: */
	private final static String PREFS_FILENAME = "com.mivorio.dev603083.app845499.Audio503514.PlaylistManager";
	
	private final static String ACTION_PREFIX = "com.mivorio.dev603083.app845499.Audio503514.PlaylistManager.";
	
	/**
	 * 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	
	private final static String EXTRA_PREFIX = "com.mivorio.dev603083.app845499.PlaylistManager.extra.";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so the playlist outlives any one service instance and other classes in the package
	 * can share it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio503514_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio503514_PlaylistManager() {
		super("Audio503514_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/* stop a running loader unless it is saving, and any running expander */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs right away on the main thread, while
			// onHandleIntent would only see this intent after the current work ends. The intent is
			// still passed to super and queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			String filename;
			long maxAgeMillisec;
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);
				// Checked after loading, so a cancel that arrives during the load throws away any
				// playlist that was read.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
						
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcaster.sendBroadcast is called, so anything calling
						// getCurrentPlaylist from then on sees the loaded playlist.
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expanding needs a playlist already set by an earlier load or expand.
				final Playlist targetPlaylist = Audio503514_PlaylistManager.getCurrentPlaylist();
				if (targetPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String targetPlaylistId = targetPlaylist.id;
				final int filesResId;
				final int titlesResId;
				final int descrResId;
				final int trackTypesResId;
				boolean savePlaylist;
				
				// All four ids are required. An absent extra gives 0, which is not a valid
				// resource id, and getStringArray then throws Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, and then
				// savePlaylist reports ERROR_SAVING.
				if ("".equals(filename)) {
					savePlaylist = false;
				}
				else {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylist.id);
					return;
				}
				else if (targetPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						/* the playlist being expanded is modified in place */
						this.expander = new Playlist.PlaylistBuilder(
								targetPlaylist.id,
								targetPlaylist.title
						);
						if (this.expander != null) {
							final String [] fileHrefs = resources.getStringArray(filesResId);
							final String [] trackTitles = resources.getStringArray(titlesResId);
							final String [] trackDescriptions = resources.getStringArray(descrResId);
							final String [] typesAndSizes = resources.getStringArray(trackTypesResId);
							this.expander.author = targetPlaylist.author;
							this.expander.coverImage = targetPlaylist.coverImage;
							this.expander.copyright = targetPlaylist.copyright;
							this.expander.description = targetPlaylist.description;
							expandedPlaylist = this.expander.addTracks(fileHrefs, trackTitles, trackDescriptions, typesAndSizes).build();
						}
					}
				}
				
				// Cancellation is tested before the result, so a cancelled builder wins even if
				// build returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, targetPlaylistId);
						return;
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the current playlist is
					// replaced and before the broadcast goes out.
					AudioService.notifyPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast, so status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetPlaylistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist targetPlaylist = Audio503514_PlaylistManager.getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If nothing has been loaded, savePlaylist
				// gets null and reports ERROR_SAVING.
				savePlaylist(targetPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* nothing to do here, as cancellation is handled in onStartCommand */
			}
		} /* end onHandleIntent */
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh, and sets status to FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. If the loader ends cancelled or failed without an exception,
	 * this returns null and status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before load, so time spent reading the file does not count toward the age.
				long nowMillisec = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisec = nowMillisec - loader.lastModified;
					// A maxAge of 0 or less turns the check off. Example: with maxAge 86400000 and
					// a file modified 90000000 ms ago, age exceeds maxAge and the result is STALE.
					// A lastModified in the future gives a negative age, which is also STALE.
					if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Wraps the playlist in a new loader to write it, and replaces the loader field. Status is
	 * SAVING while this runs, so onDestroy leaves this loader running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (
			playlist == null ||
			filename == null ||
			"".equals(filename)
		) {
			// Reports the failure but does not return a playlist id, since only the filename is
			// passed.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Each change is written with commit, which blocks until the value is stored, so readStatus in
	 * another component sees it at once.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPreference("STATUS", status);
	}
	
	private void putStatusPreference(final String name, final PlaylistStatus status) {
		SharedPreferences shPrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (shPrefs != null) {
			SharedPreferences.Editor shPEdit = shPrefs.edit();
			if (shPEdit != null) {
				shPEdit.putString(name, status.name());
				shPEdit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shPrefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (shPrefs != null && shPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(shPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Lets callers avoid queuing work that would overlap a load or expand already in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so an existing
	 * file of any age loads.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(
			ACTION_LOAD_PLAYLIST,
			null/*Uri*/,
			context,
			Audio503514_PlaylistManager.class
		);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Receivers match the saved file by the filename extra.
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name tells receivers which step failed or was cancelled. Filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
