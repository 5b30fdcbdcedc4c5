/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other classes in the
 * package share. Callers build intents from the action and extra constants. onHandleIntent
 * dispatches on the action, records each status change through setStatus into shared preferences,
 * and reports outcomes with local broadcasts that carry the status name, filename and playlist id.
 * Cancel requests skip the worker queue: onStartCommand handles them on the main thread by
 * flipping the volatile flag, loader state and expander, which the worker checks after each
 * blocking step. Other components poll progress through readStatus, isBusy and isWorking, which
 * read the persisted status rather than the in-memory field.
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
 * An {@link IntentService} (service on a worker thread) that
 * maintains application playlist status. This service operates
 * in a background thread, but reports progress to the UI via
 * broadcasts.
 * <p/>
 * <p>This Service performs loading, expanding and saving the
 * playlist to storage. Other Services or activities may
 * request the playlist from a PlaylistManager.
 */
public class Audio503502_PlaylistManager extends IntentService {
    /**
     * Every action string starts with this prefix, which getActionPrefix exposes. The extra keys
     * use a different prefix that lacks the Audio503502 segment.
     */
    private static final String ACTION_PREFIX =
    "com.mivorio.dev603083.app845499.Audio503502.PlaylistManager.";
    private static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
    "com.mivorio.dev603083.app845499.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Result broadcasts are sent only through the LocalBroadcastManager, so receivers must
     * register with it rather than with the system.
     */
    private static final String BROADCAST_LOADED =
    "com.mivorio.dev603083.app845499.Audio503502.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
    "com.mivorio.dev603083.app845499.Audio503502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
    "com.mivorio.dev603083.app845499.Audio503502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
    "com.mivorio.dev603083.app845499.Audio503502.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
    "com.mivorio.dev603083.app845499.Audio503502.PlaylistManager.broadcast.ERROR";
    /**
     * Preferences file and key under which setStatus persists the status name, so readStatus can
     * see it from any context without a reference to this service.
     */
    private static final String SHARED_PREF_FILE =
    "com.mivorio.dev603083.app845499.Audio503502.PlaylistManager";
    private static final String SAVED_STATUS = "STATUS";
    /**
     * Written on the worker thread and read by broadcastError and onDestroy. It is volatile so the
     * main thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call. The main thread may set its state to
     * CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and never reset in this class. After that, load and expand requests
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist outlives any single service instance and is reachable
     * through the package-private accessors below.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    public Audio503502_PlaylistManager() {
        super("Audio503502_PlaylistManager");
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * On destroy cancel any running tasks.
     */
    @Override
    public void onDestroy() {
        // A running save is left to finish. Only when the status is not SAVING is a pending or
        // running loader marked cancelled, by setting its state field directly.
        if (( status != PlaylistStatus.SAVING ) && store != null && ( store.isPending() || store.isRunning() )) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && ( expander.isPending() || expander.isRunning() )) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request. The cancel intent is still passed
        // to super and later reaches onHandleIntent, which does nothing with it.
        if (( intent != null ) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Do requested manager actions. Actions include:
     * <p/>
     * <p>- Load a playlist from a local file
     * - Expand the current playlist
     * -- Optionally save the expanded playlist
     * - Save the current playlist
     * - Set the current playlist if loading or expanding succeeded
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a file older than one day counts as stale. createLoadIntent
            // passes 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
            DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty filename is rejected before a loader is created, so store keeps
            // whatever loader it already held.
            if (( filename == null ) || ( "".equals(filename) )) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load returns because the main thread may have set
            // the flag or loader state while the load ran. A playlist that loaded anyway is
            // dropped.
            if (cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() )) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast goes out, so a receiver
                    // that calls getCurrentPlaylist sees it.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } else {
                // playlist is null for STALE, NOT_FOUND or ERROR_LOADING.
                // The status name in EXTRA_STATUS tells receivers which.
                Intent notLoaded = new Intent();
                notLoaded.setAction(BROADCAST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoaded);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist current = getCurrentPlaylist();
            String playlistId = null;
            Playlist expanded = null;
            if (current != null) {
                playlistId = current.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each resource id defaults to 0 when its extra is missing and is passed to
            // getStringArray unchanged.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
            0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;
            // Only a filename equal to the empty string turns the save off outright. A null
            // filename still lets the extra enable saving, and savePlaylist then ends with
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if (current != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder is created with the current playlist's id and title and stored
                    // in the field, so a cancel from the main thread can reach it while addTracks
                    // and build run.
                    expander = new Playlist.PlaylistBuilder(current.id,
                    current.title);
                    if (expander != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        files = resources.getStringArray(filesId);
                        titles = resources.getStringArray(titlesId);
                        descriptions = resources.getStringArray(descriptionsId);
                        trackTypes = resources.getStringArray(trackTypesId);
                        // The expanded playlist takes over the current playlist's description,
                        // cover image, author and copyright.
                        expander.description = current.description;
                        expander.coverImage = current.coverImage;
                        expander.author = current.author;
                        expander.copyright = current.copyright;
                        expanded = expander.addTracks(files, titles, descriptions,
                        trackTypes).build();
                    }
                }
            }
            // Expansion runs synchronously, but onStartCommand or onDestroy may cancel the
            // expander meanwhile. A cancelled expansion is discarded even if its playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The status becomes EXPANDED before the service is notified and receivers hear of it.
            // An optional save afterwards moves the persisted status on to SAVING and then SAVED
            // or ERROR_SAVING.
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // This passes the expanded playlist, which replaces current just below.
                AudioService.notifyPlaylistExpanded(expanded);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // As with loading, the expanded playlist becomes current before the broadcast, so
                // receivers read the new one.
                setCurrentPlaylist(expanded);
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
            }
            if (save) {
                savePlaylist(expanded, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The status is set to SAVING here and again inside savePlaylist. A null current
            // playlist, or a null or empty filename, ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand.
        }
    }
    /**
     * Load a playlist from a local file. Returns null if the file is missing,
     * older than maxAgeMillisecs (when positive), or loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The new loader replaces store before loading starts, so cancel requests and onDestroy
        // reach this load.
        store = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = store;
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // load began.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // If the loader is cancelled, playlist stays null and the caller reports
                // CANCELLED_LOADING. A failed load throws.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.lastModified;
                    // A maxAge of 0 or below skips the check. A negative age means the file's
                    // modification time is later than now, and it counts as stale too. Example:
                    // with maxAge 86400000 and lastModified 90000000 ms before now, age is
                    // 90000000, which is above the limit, so the status becomes STALE and null is
                    // returned.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is notified here, before onHandleIntent makes the playlist
                        // current and broadcasts it.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Save a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the request before store is touched, so an earlier loader stays in place.
        if (playlist == null || filename == null || ( "".equals(filename) )) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing store means a later cancel request targets this save. onDestroy leaves it
        // alone while the status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, because success returns early with SAVED.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Update the status variable and save it to shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcastError, which reads it, reports the new status.
        status = newStatus;
        saveStatus(SAVED_STATUS, newStatus);
    }
    /**
     * Save a status to preferences.
     */
    private void saveStatus(String name, PlaylistStatus loadStatus) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_FILE,
        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, loadStatus.name());
                // commit writes synchronously on the worker thread, so readStatus in another
                // component sees the status before the next step runs.
                editor.commit();
            }
        }
    }
    /**
     * Read a status from preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
        SHARED_PREF_FILE, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored
        // string is not a PlaylistStatus name.
        if (preferences != null && ( preferences.contains(SAVED_STATUS) )) {
            loadStatus = PlaylistStatus.valueOf(preferences.getString(SAVED_STATUS,
            PlaylistStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }
    /**
     * Is the manager expanding a playlist?
     */
    static boolean isExpanding(ContextWrapper context) {
        return ( readStatus(context) == PlaylistStatus.EXPANDING );
    }
    /**
     * Is the manager still loading or expanding a playlist?
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus loadState = readStatus(context);
        // EXPANDING counts as busy here and as working in isWorking, while LOADING and SAVING each
        // appear in only one of the two checks.
        return ( loadState == PlaylistStatus.LOADING )
        || ( loadState == PlaylistStatus.EXPANDING );
    }
    /**
     * Is the manager saving or expanding a playlist?
     */
    static boolean isWorking(ContextWrapper context) {
        PlaylistStatus loadState = readStatus(context);
        return ( loadState == PlaylistStatus.SAVING )
        || ( loadState == PlaylistStatus.EXPANDING );
    }
    /**
     * Create an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loaderIntent = new Intent(ACTION_LOAD, null, context,
        Audio503502_PlaylistManager.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        loaderIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loaderIntent;
    }
    /**
     * Broadcast that a playlist was saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Broadcast an error with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included. The filename and playlist id are added only when
        // non-null, so receivers must handle their absence.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Return the action prefix for loader intents.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
