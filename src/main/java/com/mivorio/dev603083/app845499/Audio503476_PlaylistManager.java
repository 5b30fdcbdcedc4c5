/*
 * Runs playlist work on the IntentService's single worker thread. LOAD reads a playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file. The static current playlist carries
 * each result to the next intent, so EXPAND and SAVE act on whatever LOAD or a previous EXPAND
 * left there. Each step records a status in a volatile field and in shared preferences, so other
 * components can poll it through the static queries without a service instance. Outcomes go out as
 * local broadcasts, and CANCEL is caught on the main thread in onStartCommand so it can interrupt
 * work already running.
 */
package com.mivorio.dev603083.app845499;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio503476_PlaylistManager extends IntentService
{
	
	/**
	 * The current Playlist being loaded/expanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Static, so it outlives each service instance. In the shown code it is read and replaced only
	 * through these two accessors.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Set the current Playlist being managed.
	 * @param playlist a Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Action and broadcast names share the public action prefix, so receivers elsewhere can match
	 * them by calling getActionPrefix.
	 */
	private static final String
			ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String
			ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String
			ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String
			ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String
			BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String
			BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String
			BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String
			BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String
			BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extras use a different prefix from actions, so senders and receivers must use these
	 * constants rather than build names from getActionPrefix.
	 */
	private static final String
			EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
	private static final String
			EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
	private static final String
			EXTRA_FILES_RES_ID = getExtraPrefix() + "extra.FILES_RES_ID";
	private static final String
			EXTRA_TITLES_RES_ID = getExtraPrefix() + "extra.TITLES_RES_ID";
	private static final String
			EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
	private static final String
			EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
	private static final String
			EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
	private static final String
			EXTRA_PLAYLIST_ID = getExtraPrefix() + "extra.PLAYLIST_ID";
	private static final String
			EXTRA_STATUS = getExtraPrefix() + "extra.STATUS";
	private static final String
			SHARED_PREFS_CONFIG = "com.mivorio.dev603083.app845499.Audio503476.PlaylistManager";
	private static final String
			SHARED_PREFS_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return "com.mivorio.dev603083.app845499.Audio503476.PlaylistManager" + '.';
	}
	private static String getExtraPrefix() {
		return "com.mivorio.dev603083.app845499" + ".PlaylistManager" + '.';
	}
	
	/**
	 * Created in onCreate, so every result broadcast stays within this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile; savePlaylist also reuses this field for the loader that
	 * saves.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL intent sets it, it stays true for this service instance, so any LOAD or EXPAND
	 * still queued reports a cancelled status.
	 */
	private volatile boolean cancelled;

	public Audio503476_PlaylistManager() {
		super("Audio503476_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader field holds the loader that is writing the file, so it
		// is not marked cancelled and the save is not interrupted.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one at a time on its worker thread, so a queued CANCEL
		// would run only after the current job; checking here on the main thread flags and cancels
		// the running loader and expander at once.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent still goes to super below, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Create an {@link Intent} for loading the Playlist specified by fileName.
	 * 
	 * @param fileName  the file name of a Playlist
	 * 
	 * @return an {@link Intent} that loads the Playlist regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio503476_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of zero makes loadPlaylist skip the freshness check. An intent without this
		// extra falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Stored first, so isLoadingOrExpanding reports true to other components while the
			// file is read.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty name is rejected before any loader is created. A null name produces
			// an error broadcast with no file name extra.
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Checked after loadPlaylist returns, so a cancel during loading discards even a
			// playlist that was read successfully, and the current playlist is left unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				// Save the current Playlist
				setCurrentPlaylist(playlist);
				// Notify that the playlist has been loaded
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				// Receivers get only the id. They read the playlist itself through
				// getCurrentPlaylist, which was replaced just above.
				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(playlistLoadedIntent);
			}
			else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			// EXPAND needs an earlier successful LOAD or EXPAND in this process, because it works
			// only on the static current playlist.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			final int fileUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off. A null name passes this check, and savePlaylist
			// then turns it into ERROR_SAVING.
			final boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder is stored in the field before the long addTracks call, so a
					// CANCEL that arrives meanwhile can reach it through onStartCommand.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(fileUrlsResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The builder constructor takes only the id and title, so the other
						// metadata is copied from the current playlist to keep it in the expanded
						// one.
						expander.description = playlist.description;
						expander.coverImage = playlist.coverImage;
						expander.author = playlist.author;
						expander.copyright = playlist.copyright;
					
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, so a cancel during addTracks yields CANCELLED_EXPANDING and
			// leaves the current playlist unexpanded, even if build returned a result.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.notifyPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save the current Playlist
					setCurrentPlaylist(expandedPlaylist);
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}

				// Now save the expanded playlist?
				if (saveAfterExpanding) {
					// Saving runs right away on the same worker thread, so after EXPANDED the
					// status moves to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, fileName);
				}		
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// A missing current playlist is not checked here; savePlaylist turns it into
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Returns a playlist only when the file was read, the loader is neither cancelled nor failed,
	 * and the age is acceptable. In every other case it returns null, with status set to STALE,
	 * NOT_FOUND or ERROR_LOADING when one of those was the cause.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The new loader is put in the field before load, so CANCEL or onDestroy can mark it
		// cancelled during the read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long tLoad = 0;
        	try {
        		tLoad = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long tAge = tLoad - loader.lastModified;				
					// Example: with the one-day default of 86,400,000 ms, a file modified two days
					// before tLoad gives a tAge of 172,800,000 and is STALE. A lastModified later
					// than tLoad gives a negative age, which is also STALE, unless maxAgeMillisecs
					// is zero or negative, which accepts any age.
					if ((maxAgeMillisecs <= 0) || ((tAge >= 0) && (tAge <= maxAgeMillisecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.notifyPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Keeps the field and the stored copy in step. broadcastError reads the field, so each error
	 * path sets its status before calling it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREFS_STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_CONFIG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a service instance.
	 * valueOf throws if the stored name no longer matches a PlaylistStatus constant, so constant names
	 * must stay stable.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Check if the status has been saved via Shared Preferences
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_CONFIG, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last step of any service
	 * instance, including one that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Any failure falls through to ERROR_SAVING below: a null playlist, a null or empty name,
		// or an IOException from save. Only success returns early.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			// save playlist to file
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy does not cancel it while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void broadcastSaved(String fileName) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * The status extra carries whatever status was set just before this call. File name and id
	 * extras are added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}
}
