/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through LocalBroadcastManager. A load reads a
 * file through Playlist.PlaylistLoader, keeps it only if its modification age fits the allowed
 * maximum, and makes it the static current playlist. An expand rebuilds that current playlist with
 * tracks taken from string-array resources and can save it right after, while a save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll progress through the static status helpers. A
 * CANCEL request is acted on in onStartCommand on the main thread instead of waiting in the queue,
 * marking the active loader and builder as cancelled.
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

public class Audio503509_PlaylistManager extends IntentService {
    /**
     * All action and broadcast strings begin with the text returned by getActionPrefix;
     * onHandleIntent dispatches on these actions, except CANCEL, which onStartCommand handles.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.action.CANCEL";

    /**
     * ERROR and PLAYLIST_NOT_LOADED broadcasts carry the status name in EXTRA_STATUS, so receivers
     * can map it back with PlaylistStatus.valueOf.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without the Audio503509 segment, so they do not begin with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app845499.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app845499.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app845499.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app845499.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app845499.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app845499.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that holds the last status name under KEY_STATUS, written by
     * saveStatus and read by getStoredStatus.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Default maximum age for a LOAD intent that lacks EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 ×
     * 1000 ms.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private LocalBroadcastManager broadcastManager;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL request and checked after a load and before an expand; nothing in this class
     * sets it back to false, so it stays true for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance; successful load and expand broadcasts
     * replace it, and SAVE and EXPAND work on it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio503509_PlaylistManager() {
        super("Audio503509_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Fetched here because onCreate runs before any intent reaches onStartCommand, and every
        // broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the loader that writes the file, so its state is left
		// alone and the save can finish; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
     * earlier intent, rather than after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
                stopSelf();
            }
        }
        // Calling super queues every intent, CANCEL included, for onHandleIntent, whose CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist loadedPlaylist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; createLoadIntent passes 0, which loadPlaylist
                // treats as no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // Empty or null filename fails before any loader is created, so broadcastError
                // reports ERROR_LOADING with whatever filename was given.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
					String playlistId = null;
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that arrives during loading
                    // discards even a playlist that loaded fine, and the broadcast becomes an
                    // ERROR with CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
						if (loadedPlaylist != null) {
	                        playlistId = loadedPlaylist.id;
	                        broadcastPlaylistLoaded(loadedPlaylist, filename, playlistId);
						}
						else {
	                        // Here status is what loadPlaylist left: STALE, NOT_FOUND or
	                        // ERROR_LOADING.
	                        broadcastPlaylistNotLoaded(status, filename);
						}
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save;
				Playlist expandedPlaylist = null;
                final Playlist currentPlaylist = Audio503509_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag needs the extra to be true and the filename not empty; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    save = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    // A cancel seen here stops before any resources are read; a cancel arriving
                    // during the build is caught by the isCancelled check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
			                if (playlistExpander != null) {
			                    final String[] files = resources.getStringArray(filesResId);
			                    final String[] titles = resources.getStringArray(titlesResId);
			                    final String[] descriptions = resources.getStringArray(descrResId);
			                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    playlistExpander.author = currentPlaylist.author;
			                    playlistExpander.description = currentPlaylist.description;
								playlistExpander.coverImage = currentPlaylist.coverImage;
			                    playlistExpander.copyright = currentPlaylist.copyright;
			                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			                }
						}
                    }
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // replaces the static current playlist, so a SAVE queued after this writes
                        // the expanded version.
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist, playlistId);
                        if (save) {
                            // Saving runs on the same worker call, so status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if no load or expand has set it, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio503509_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Not handled here (handled in onStartCommand)
            }
        }
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and the file is fresh
     * enough; each other path returns null with status set to STALE, NOT_FOUND, ERROR_LOADING, or
     * left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = currentTime - playlistLoader.lastModified;
                    // Example: maxAge 86400000 and a file modified two days earlier gives age
                    // 172800000, so status becomes STALE; a modification time later than
                    // currentTime gives a negative age and is also STALE unless maxAge is 0 or
                    // less.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader with one wrapping the playlist, which is the loader
            // onDestroy leaves untouched while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String fromFilename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist sees the playlist this
		// broadcast announces.
		currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, fromFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller sets the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist, String fromPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist sees the expanded playlist.
		currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change is saved at once, so a component polling getStoredStatus follows each
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously and blocks until done, which is acceptable because
                // status changes come from onHandleIntent paths on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && (sharedPrefs.contains(KEY_STATUS))) {
            String statusString = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status, not the instance field, so it works from any context without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio503509_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev603083.app845499.Audio503509.PlaylistManager.";
	}

}
