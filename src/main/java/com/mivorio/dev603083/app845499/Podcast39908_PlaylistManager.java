/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file through a
 * PlaylistLoader and keeps it only if it is young enough. An EXPAND rebuilds the current playlist
 * with tracks taken from four string-array resources. A SAVE writes the current playlist to a
 * file. The loaded or expanded playlist is kept in a static field shared by the whole process, and
 * each status change is also written to private SharedPreferences so other components can poll it
 * through readStatus. CANCEL is caught on the main thread in onStartCommand, which flags the
 * running loader and builder that the queued work then checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast39908_PlaylistManager extends IntentService {

    /**
     * Loader used by the latest load or save; volatile because onStartCommand and onDestroy run on
     * the main thread and mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder of the latest expand, cancelled from the main thread in the same way.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status passed to setStatus; the same value is mirrored in SharedPreferences under the
     * key STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; nothing here resets it, so later LOAD and EXPAND intents handled by
     * the same instance are reported as cancelled.
     */
    private volatile boolean cancelRequested = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared by every caller in the process;
     * it is replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist p){
        currentPlaylist = p;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    public Podcast39908_PlaylistManager() {
        super("Podcast39908_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, because every result goes out as an in-process local
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistFile holds the loader created in savePlaylist, so it is left as it
        // is rather than marked cancelled.
        if (status != PlaylistStatus.SAVING){
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
        // another intent is being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                 if (playlistFile != null) {
                     playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                 }
                 if (expander != null) {
                     expander.cancel();
                 }
                 // The CANCEL intent is still passed to super below and queued; onHandleIntent
                 // then does nothing with it.
                 stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i == null){
            return;
        }
        final String action = i.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = i.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent passes 0 instead, which loadPlaylist treats as no age limit.
            long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default to 24 hours
            // A null or empty name fails at once with ERROR_LOADING, without touching any file.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, so a playlist that finished loading is
                // still discarded if CANCEL arrived meanwhile; AudioService has already been
                // notified by loadPlaylist in that case.
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = p;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    // Receivers use it to tell these cases apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            // Local copy of the static field, so the expand keeps working on one playlist even if
            // setCurrentPlaylist replaces it meanwhile.
            Playlist toBeExpanded = currentPlaylist;
            if (toBeExpanded != null) {
                String playlistId = toBeExpanded.id;
                // Each resource id defaults to 0 when its extra is absent; the four ids name
                // string arrays that are handed together to addTracks.
                int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = i.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off even when EXTRA_SAVE_AFTER_EXPANDING is true; a
                // missing name passes this test, and savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFileName) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toBeExpanded.id);
                    return;
                } else if (toBeExpanded != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder starts from the current playlist's id and title, and the
                        // metadata copied below, so the expanded playlist keeps the same identity.
                        expander = new Playlist.PlaylistBuilder(toBeExpanded.id, toBeExpanded.title);
                        String[] filesArray = null;

                        String[] titlesArray = null;
                        String[] descriptionsArray = null;
                        String[] trackTypesArray = null;
                        if (expander != null) {
                            filesArray = r.getStringArray(filesResId);
                            titlesArray = r.getStringArray(titlesResId);
                            descriptionsArray = r.getStringArray(descriptionsResId);
                            trackTypesArray = r.getStringArray(trackTypesResId);
                            expander.description = toBeExpanded.description;
                            expander.author = toBeExpanded.author;
                            expander.coverImage = toBeExpanded.coverImage;
                            expander.copyright = toBeExpanded.copyright;
                            // Only the track data comes from resources; every other field mirrors
                            // the playlist being expanded.
                            p = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // A cancelled builder takes precedence over a result, so a playlist built just
                // before CANCEL is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it becomes currentPlaylist.
                    AudioService.notifyPlaylistExpanded(p);
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so status goes EXPANDED, then
                    // SAVING, and ends at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(p, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if none has been loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when it is young enough; otherwise it returns null and leaves
     * status STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed load also returns null but
     * leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null){
            return (null);
        }
        try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return (null);
            }
            long age = now - playlistFile.lastModified;
            // Example: with the 24-hour default, a file modified 30 hours ago gives age
            // 108,000,000 ms, which exceeds 86,400,000, so it is STALE. A lastModified in the
            // future gives a negative age and is also STALE, unless maxAge is 0 or less, which
            // accepts any age.
            if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                p = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(p);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
            return(p);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so catching it first lets a
            // missing file report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(null);
    }

    /**
     * Writes p under filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * name, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so an onDestroy during SAVING leaves this saver alone.
            playlistFile = new Playlist.PlaylistLoader(p);
            if (playlistFile == null){
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is written through to SharedPreferences, so readStatus in other
     * components sees it without any reference to the service.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        storeStatus("STATUS", s);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker thread
                // moves on.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; the stored string must be a PlaylistStatus
     * constant name, as storeStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (s);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent createLoadIntent(Context contextWrapper, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, contextWrapper, Podcast39908_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(i);
    }

    private void broadcastSaved(String saveFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed and how; filename
     * and id are added only when known.
     */
    private void broadcastError(String saveFileName, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (saveFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static public String getActionPrefix(){
        return (ACTION_PREFIX);
    }
    static private final String NAME = "PlaylistManager";
    static private final String PACKAGE_NAME = "com.mivorio.dev603083.app845499";
    /**
     * Actions use this prefix with the Podcast39908 segment, while the extras below are built from
     * PACKAGE_NAME and NAME without it.
     */
    static private final String ACTION_PREFIX = PACKAGE_NAME + ".Podcast39908." + NAME + ".";
    /**
     * Name of the private preference file that holds the persisted STATUS.
     */
    static private final String PREFS_NAME = PACKAGE_NAME + ".Podcast39908." + NAME;

    /**
     * Actions handled by this service
     */
    static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Intent parameters
     */
    static public final String EXTRA_FILENAME = PACKAGE_NAME + "." + NAME + ".extra.FILENAME";
    static public final String EXTRA_MAX_AGE_MILLISECS =  PACKAGE_NAME + "." + NAME + ".extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "." + NAME + ".extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "." + NAME  + ".extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "." + NAME  + ".extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "." + NAME  + ".extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "." + NAME  + ".extra.PLAYLIST_ID";
    static public final String EXTRA_STATUS = PACKAGE_NAME + "." + NAME  + ".extra.STATUS";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "." + NAME  + ".extra.SAVE_AFTER_EXPANDING";


    /**
     * Broadcast actions
     */
    static public final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static public final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static public final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static public final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
}
