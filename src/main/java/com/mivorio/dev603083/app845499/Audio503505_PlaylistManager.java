/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records its status in shared preferences and reports its result through app-local
 * broadcasts. A load reads a cached file through Playlist.PlaylistLoader and accepts it only if it
 * is young enough. An expand rebuilds the static current playlist with tracks from four
 * string-array resources through Playlist.PlaylistBuilder, then can save it. Cancel requests
 * arrive on the main thread in onStartCommand and act on the loader or builder that the worker is
 * using, which is why those fields are volatile.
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

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread.
 */
public class Audio503505_PlaylistManager extends IntentService {
    // Status property
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The current Playlist
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast method.
     */
    private LocalBroadcastManager broadcastManager;
    // Cancellation support
    private volatile boolean cancelled;
    // Playlist objects that do cancellable work
    // Volatile to ensure updates to them are instantly visible to other threads
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Both fields are replaced with a new object for each operation, so cancel and onDestroy act
     * on whichever object was assigned last.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    // Package-private access to the current playlist
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * The field is static, so the playlist outlives each service instance; broadcastPlaylistLoaded
     * and broadcastExpanded call this before they broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Creates an IntentService.
     */
    public Audio503505_PlaylistManager() {
        super("Audio503505_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader object is the saver, so it is left alone and the
        // write can finish; the builder is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING ) {
            if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                // The loader is cancelled by setting its state field directly, where the builder
                // has a cancel method.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistBuilder != null &&
                (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel check and goes straight to the superclass.
        if(intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the calling thread, because onHandleIntent takes intents
            // in turn; a cancel queued behind a running load would only be seen after that load
            // ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The superclass call below still queues this cancel intent, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // A new playlist is getting loaded, so indicate we are loading
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent sends 0, which
                // turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_DAY);
                // For a null name, broadcastError adds no filename extra; for an empty name it
                // sends the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals counts as cancelled: the flag set in onStartCommand,
                    // the loader's own state, or a builder cancelled during an earlier expand.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and
                        // loadPlaylist has already stored which one in status.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Unlike broadcastError, this broadcast always carries the filename,
                            // together with the reason from status.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The playlist is getting expanded, so indicate we are expanding
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy so the whole expand works from one playlist even if the
                // static field is replaced meanwhile.
                Playlist existingPlaylist = currentPlaylist;

                if (existingPlaylist != null) {
                    Playlist updatedPlaylist = null;

                    // Each ID defaults to 0 when its extra is missing; 0 is not a valid resource
                    // ID, so getStringArray would then throw Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name; a null name still passes
                    // here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ("".equals(filename)) ? false : intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Returns before building, so currentPlaylist keeps its old value.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist takes its id, title and the four metadata fields
                            // copied below from the existing one, and its added tracks from the
                            // four resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(existingPlaylist.id,
                                    existingPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                playlistBuilder.description = existingPlaylist.description;
                                playlistBuilder.coverImage = existingPlaylist.coverImage;
                                playlistBuilder.author = existingPlaylist.author;
                                playlistBuilder.copyright = existingPlaylist.copyright;
                                updatedPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled by onStartCommand or onDestroy outweighs a result that
                    // was still produced.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else if (updatedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, and broadcastExpanded
                        // then makes it currentPlaylist.
                        AudioService.notifyPlaylistExpanded(updatedPlaylist);
                        broadcastExpanded(updatedPlaylist);
                        // The save runs only after the expanded broadcast, so receivers see
                        // EXPANDED before SAVING and SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(updatedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Playlist is getting saved to local app storage,
                // so indicate we are saving
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
        return;
    }

    // Loads the cached playlist file and checks its age
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader per load makes any cancel that arrives now target this load.
        playlistFile = new Playlist.PlaylistLoader();
        if ( playlistFile != null) {
            try {
                // The clock is read before the file is read, so the age is measured from when the
                // load started rather than after the I/O.
                final long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Age of the cached file
                    final long diffMillis = nowMillis - playlistFile.lastModified;
                    // With the one-day default of 86,400,000 ms, a file written two hours ago
                    // gives 7,200,000 and is FRESH. A timestamp in the future gives a negative
                    // difference and is STALE, unless maxAgeMillis is 0 or less, which accepts any
                    // age.
                    if (maxAgeMillis <= 0 || ((diffMillis >= 0) && (diffMillis <= maxAgeMillis))) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.notifyPlaylistLoaded(playlist);
                    } else {
                        // A stale file leaves playlist null, so the caller sends the not-loaded
                        // broadcast with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // File does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Saves the playlist to a local file in internal storage.
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true so that a null playlist, or a null or empty filename, falls through to
        // the error branch below.
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile means a later cancel or onDestroy sees this saver; onDestroy
            // leaves it alone while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Status is SAVED before receivers hear of it, so getStatus already agrees with
                // the broadcast.
                broadcastSaved(filename);
                errorSaving = false;
            } catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }
        // Reached on invalid arguments or a failed write; the error broadcast carries the filename
        // if there is one.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisting each change lets other components read progress through the static getStatus
        // without a reference to this instance.
        saveStatus(STATUS_PROPERTY, status);
    }

    /**
     * Saves the service status to shared preferences.
     */
    private void saveStatus(String property, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE, so only this app reads this file.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(property, status.name());
                // commit writes synchronously on the worker thread, so a status read after any
                // later broadcast sees the value that was set before it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_PROPERTY)) {
                // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
                // name, so only setStatus should write this key.
                statusValue = PlaylistStatus.valueOf(prefs.getString(STATUS_PROPERTY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return statusValue;
    }

    /**
     * True only while an expand is in progress, since every expand ends by setting another status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Callers can use this to avoid starting a load or expand while one is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING also covers a save that follows an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Event Launcher methods
     */
    // Launch Playlist Load operation
    static Intent createLoadIntent(Context context, String filename) {
        // The component class is named, so the intent is explicit and always reaches this service.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio503505_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // No age limit for the cached playlist
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Event Notification methods
     */
    // Notify event receiver that playlist has been loaded
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before the broadcast so receivers can fetch the playlist at once through
            // getCurrentPlaylist.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Notify event receiver that playlist has been expanded
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with loading, the static playlist is replaced before receivers hear of the
            // expand.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Notify event receiver that the playlist has been saved
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify event receiver that an operation failed or was cancelled
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells receivers why it failed, for example CANCELLED_LOADING against
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components build the action and broadcast names, which all start with this
     * prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Action and broadcast names share this prefix; the preferences file and extras use separate
     * names below.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev603083.app845499.Audio503505.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.mivorio.dev603083.app845499.Audio503505.PlaylistManager";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras have their own prefix, separate from the action prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev603083.app845499." + "PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    // Maximum age of the cached playlist
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // "files" resource ID (int)
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    // "titles" resource ID (int)
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    // "descriptions" resource ID (int)
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // "types" resource ID (int)
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // Save after expanding boolean flag
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key of the single status entry in the preferences file named PREFS_NAME.
     */
    private static final String STATUS_PROPERTY = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; every factor is int, but the product fits well within
     * int range.
     */
    private static final long MILLISECS_DAY = 24 * 60 * 60 * 1000;

}
