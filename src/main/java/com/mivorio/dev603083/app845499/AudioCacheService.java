/*
 * Runs the audio cache as an Android service that owns the current cache map and hands the heavy
 * work to separate downloader, saver, loader and updater services through intents. Their results
 * come back as local broadcasts, which four inner receivers turn into map updates and the
 * service's own AudioCache broadcasts. Shared state ties this together: the current map and its
 * file name, the names of saves and loads in flight, the set of URIs being downloaded with a
 * matching foreground count, and change and save timestamps that decide whether a save is due.
 * onCreate must register the receivers before any command arrives, and onDestroy unregisters them,
 * saves pending changes, then detaches the map. Maps for every cache file are kept in a static
 * registry by file name, so they outlive one service instance.
 */
package com.mivorio.dev603083.app845499;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers can bind (onBind wraps this instance in a ServiceBinder) and call the
 * AudioCacheController methods directly, or start the service with one of the action intents
 * handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Registry of cache maps keyed by cache file name. It is created lazily by registerMap, so
     * getMap returns null until the first registration. Because it is static, entries survive the
     * service instance that put them there.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity passed to each AudioCacheMap this class creates: in the field initializer, in
     * onCreate and in selectCache.
     */
    static int getDefaultCapacity(){
        return 1024;
    }
    /* ===== handlers for cache changes ===== */

    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String filePath, boolean deleted) {
            // A successful delete broadcasts DELETED with the URI and path. A failure broadcasts
            // ERROR with a message formatted around the file path.
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built when the instance is constructed. It gets no status listener until onCreate attaches
     * one, so its status changes are not broadcast before then.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);

    /**
     * Attached to whichever map is current. Each status change marks the cache as changed, tells
     * local receivers and then any external listener.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            // Stamping the time here is what makes hasUnsavedChanges report true, so the next
            // saveIfChanged writes the file after any status change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name rather than the enum object, next to the
            // URI it belongs to.
            intent.putExtra("com.mivorio.dev603083.app845499.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev603083.app845499.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            // The external listener is called after the local broadcast. A null listener is
            // skipped.
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, state);
            }
        }
    };

    private AudioCacheController.StatusListener externalListener;

    /**
     * Set in onCreate. Every register, unregister and send in this class goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the save now in flight, or "" when none is running. startSave skips a second save
     * for the same name, and only a saver result carrying this exact name is acted on.
     */
    private String saveFileName;
    /**
     * Millisecond stamp of the last status change, merged load or completed normal load. It starts
     * at 0.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime when a matching SAVED result arrives, and compared against
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped when startSave launches the saver. It becomes lastSaveTime only once that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the load in flight, or "" when none is running. startLoad skips a repeat for the
     * same name. It is cleared by a normal LOADED, CANCELLED, a normal FILE_NOT_FOUND or a normal
     * ERROR for that name.
     */
    private String loadFileName;
    /**
     * startLoad clears it when it starts a load of that same name, and all three saver results
     * consume it.
     */
    private String pendingFileName = "";   //  after a save completes, start loading this file

    /**
     * An empty value means no file has been chosen yet. switchFile then merges the interim map
     * into the first chosen file instead of saving first.
     */
    private String currentFileName = "";   // name of the currently selected cache file

    /* ===== life cycle ===== */

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come before the receivers below are registered, because registration goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one in getNotificationBuilder, or download notifications would post to a channel that
        // was never created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally already built a map. This replaces a null map or the
        // shared AudioCacheMap.EMPTY instance with a fresh one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        // Without this, status changes in the current map would neither stamp lastChangeTime nor
        // be broadcast.
        cache.statusListener = statusListener;


        // Each receiver is guarded by a null check, so it is registered at most once per instance.
        // onDestroy unregisters each one and sets it back to null. This one covers the five
        // downloader result actions.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Resetting saveFileName when the saver receiver is registered clears the in-flight guard,
        // so the first startSave is never skipped.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                saveFileName = "";
            }
        }

        // As with the saver, loadFileName is reset so the first startLoad always runs.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadFileName = "";
            }
        }

        // The updater reports on downloads that finished for a cache file other than the current
        // one. The DOWNLOADED handler starts it.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app845499.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app845499.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check. START and SET_ITEM do nothing beyond making
        // sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev603083.app845499.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev603083.app845499.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file. If both are empty, startSave
            // ignores the request.
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }

            // requestSave sends ONLY_IF_CHANGED as true, so a service started only for that
            // purpose writes nothing unless a change was stamped.
            if (intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }

        } else if (action.equals("com.mivorio.dev603083.app845499.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to the current file as for a save. An empty result is ignored by
            // startLoad.
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }    ///  use current filename
            }
            startLoad(fileName);

        } else if (action.equals("com.mivorio.dev603083.app845499.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev603083.app845499.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto the full download overload. The parcelable extra is
            // typed as a PendingIntent by the parameter it is passed to.
            download(
                intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI"),
                intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT")
            );

        } else if (action.equals("com.mivorio.dev603083.app845499.AudioCache.action.DELETE")) {
            // A missing URI reaches deleteCachedFile as null, which returns false without doing
            // anything.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not restart the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results that arrive during or after teardown
        // no longer touch this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cache is nulled. startSave has already put the map in the static
        // registry under the file name, and the saver's intent carries only that name.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are removed to stop it
            // calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory()  {
        super.onLowMemory();
    }


    /**
     * Each bind returns a new binder around this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * This runs once for every download() call that starts FileDownloader. The receivers
     * decrement the count and stop the foreground state at zero.
     */
    private void startForegroundNotification(Notification notification) {
        // The same notification id is passed every time, so repeated calls replace one
        // notification. PROGRESS updates post to that id as well.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * If currentFileName is empty, startSave does nothing and lastSaveTime stays behind, so the
     * changes still count as unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName);
        }
    }

    private void saveCache(String fileName) {
        // It always saves the current map, whatever name is given.
        startSave(fileName, cache);
    }

    /**
     * Registering the map puts it where the saver can find it, since the intent carries only the
     * name. If a save for another name starts while one is running, saveFileName moves to the new
     * name, and results for the old save are then ignored by the saver receiver.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(saveFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, map);
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.FILENAME", fileName);

                    saveFileName = fileName;
                    saveStartTime = System.currentTimeMillis();

                    // ContextCompat uses startForegroundService on Android O and later and plain
                    // startService before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * The loaded map is handled by the loader receiver when LOADED arrives. A normal load is
     * applied only if its name still equals currentFileName at that time.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev603083.app845499.extra.FILENAME", fileName);

                loadFileName = fileName;

                startService(intent);

                //  clear pending file name if it matches
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. For example,
     * registerMap("a", m) then registerMap("a", null) leaves no entry for "a".
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Stores the boolean "notfound_" plus the name in this service's private preferences. apply()
     * writes to disk in the background. Once set, loadAndMerge skips that name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Any name never marked, or a null or empty name, reads as false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Starts a load in merge-and-delete mode. The loader receiver's merge branch folds that file's
     * map into the current one, and FILE_NOT_FOUND in this mode marks the name. The current file
     * itself is never merged into itself.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName)) {   //  only load if not marked not found
            if (!fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev603083.app845499.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev603083.app845499.extra.MERGE_AND_DELETE", true);  //  merge and then delete file afterwards
                startService(intent);
            }
        }
    }

    /**
     * Registering first keeps the outgoing map reachable by name after selectCache swaps cache for
     * another map, so switching back finds it with getMap instead of loading again.
     */
    private void saveCurrent() {
        registerMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * If no map is registered under this name, a fresh empty map becomes current (with merge=true,
     * the current map is kept instead) and a load is started. When LOADED arrives, this method
     * runs again with merge=true. If the registry then holds a different map, the interim entries
     * are merged into it.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            // With merge false, a fresh empty map becomes current. With merge true, the existing
            // map is kept and registered under the new name, so its entries carry over.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            }
            cache.statusListener = statusListener;
            registerMap(fileName, cache);

            // If a load for this name is already in flight, startLoad does nothing, so the interim
            // map waits for that load's LOADED.
            startLoad(fileName);
        } else {
            // A map from the registry may have had its listeners cleared by an earlier onDestroy,
            // so both are attached again before it becomes current.
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            if (merge && cache != null) {
                if (map != cache) {
                    map.merge(cache);
                }
            }
            cache = map;
        }
        // Set in both branches, so a later LOADED or download result tagged with this name counts
        // as current.
        currentFileName = fileName;
    }

    /**
     * Selecting the current name again does nothing. With no current name, the interim map is
     * merged into the first file. Otherwise the outgoing file is saved before the switch. If cache
     * is null, the save is skipped and a fresh map is selected.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Changes come from status changes and LOADED results. A change stamped in the same
     * millisecond as the start of the last save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so a new instance reports no unsaved changes until a status
        // change or a load stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * URIs with a download in flight. It is created on first add and set back to null whenever a
     * removal empties it, so every reader must handle null.
     */
    private Set<String> downloadingSet;

    private void addDownloading(String fromUri) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(fromUri);
    }

    /**
     * A null URI or a missing set both read as not downloading.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingSet != null && fromUri != null && downloadingSet.contains(fromUri);
    }


    /**
     * Never overwrites, and passes no autoplay PendingIntent.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * One builder is reused for the whole service, so each progress update changes the text and
     * progress of that same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Foreground downloads still open. It is raised in startForegroundNotification and lowered by
     * downloader and updater results, never below 0.
     */
    private int activeDownloads;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built on the application context with the "audio_cache" channel from onCreate.
            // Only-alert-once keeps the many progress updates from alerting again, and ongoing
            // keeps the notification from being swiped away while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download already in flight returns true without starting again, which also keeps
        // activeDownloads from counting the same URI twice.
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // When not overwriting and the entry's file is still on disk, the entry is marked
            // READY and ALREADY_IN_CACHE is sent instead. If the recorded file is gone, control
            // falls through to a fresh download.
            if (!overwrite && cache.hasFile(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // With no network, it returns false and the status stays unchanged.
            if (ConnectivityChecker.isNetworkAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // The directory is created before the path is chosen. The path is stored in the
                // map before the intent is built, so TO_PATH is read back from the map.
                new File(cache.getDirectory()).mkdirs();
                String toPath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev603083.app845499.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev603083.app845499.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name in its results, which is how the receiver tells
                // whether a result still belongs to the current file after a switch.
                intent.putExtra("com.mivorio.dev603083.app845499.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev603083.app845499.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always receives false here. The overwrite parameter only decides
                // whether the existing-file check above runs.
                intent.putExtra("com.mivorio.dev603083.app845499.extra.OVERWRITE", false);

                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");   //  ignore any html pages that get returned
                intent.putStringArrayListExtra("com.mivorio.dev603083.app845499.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                // startForegroundNotification raises activeDownloads by one, and the receivers
                // lower it when this download ends.
                startService(intent);
                startForegroundNotification(getNotificationBuilder().setContentText("").build());

                // Added after starting, so repeat calls for this URI return early. A true result
                // means the download started or the file was already present.
                addDownloading(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The status is not changed here. It changes
     * when the downloader answers with CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(fromUri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev603083.app845499.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev603083.app845499.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the entry has a file, even if the path is empty or the later delete
     * fails. Returns false with no map, an empty URI, no network, or no file recorded.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (ConnectivityChecker.isNetworkAvailable()) {
                    if (cache.hasFile(fromUri)) {
                        final String filePath = cache.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                // Deletion runs asynchronously, and the callback updates the map
                                // that held the entry, even after the service is destroyed.
                                final AudioCacheMap map = cache;
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            map.setDownloaded(fromUri, false);
                                            map.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                                task.execute(filePath);
                            } else {
                                // A file already missing from disk needs no task. The entry is
                                // reset to not downloaded and READY, and no DELETED broadcast is
                                // sent.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This getter and those that follow delegate to the current map. Once onDestroy has nulled
     * cache, they return neutral defaults instead.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String fromUri) {
        if (cache != null) {
            return cache.hasEntry(fromUri);
        }
        return false;
    }

    public final boolean hasFile(String fromUri) {
        if (cache != null) {
            return cache.hasFile(fromUri);
        }
        return false;
    }

    /**
     * Without a current map, this setter and the other setters below are silently ignored.
     */
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * -1 stands for "no progress known" when there is no map.
     */
    @Override
    public final int getProgress(String fromUri) {
        if (cache != null) {
            return cache.getProgress(fromUri);
        }
        return -1;
    }

    public final void setProgress(String fromUri, int percent) {
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    /**
     * NONE is reported when there is no map at all.
     */
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }

        return CacheItem.CacheState.NONE;
    }

    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(fromUri, state);
        }
    }

    public final void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, percent, state);
        }
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    /* ===== handle download ===== */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isCurrent is true only when the result is tagged with the current cache file name.
            // Even when it is false, a URI the current map has an entry for is still updated.
            String cacheFileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
            // DOWNLOADING also adds the URI to downloadingSet, then passes the event on as the
            // service's own DOWNLOADING broadcast with the target path.
            if ("com.mivorio.dev603083.app845499.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri) ) {
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addDownloading(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev603083.app845499.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // An intent carries one action, so at most one of this if and the DOWNLOADING if above
            // runs.
            if ("com.mivorio.dev603083.app845499.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri) ) {
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.TO_PATH");

                        // Setting the DOWNLOADED status also stamps lastChangeTime through the
                        // status listener, so the new file is saved at the next saveIfChanged.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent rode along from the original download
                        // request. If it has been cancelled, the exception is swallowed so the
                        // rest of the bookkeeping still runs.
                        if (intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be decided before the URI leaves downloadingSet just below,
                        // because isDownloading would then return false.
                        boolean broadcastCounterGoesDown = false;
                        //  only decrement counter if it's for the current cache file or still marked as downloading
                        if (isCurrent || isDownloading(fromUri)) {
                            broadcastCounterGoesDown = true;
                        }

                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);

                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // For example, two downloads raise the count to 2. The first DOWNLOADED
                        // drops it to 1. The second drops it to 0, saves pending changes and
                        // removes the foreground notification. Clamping at 0 absorbs extra
                        // results.
                        if (broadcastCounterGoesDown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This can run in addition to the block above when the current map also had an
                    // entry. All original extras are copied, including autoplay, so the updater's
                    // SAVED result can still fire the PendingIntent.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    //  not current so use alternate cache

                                    final Intent serviceIntent = new Intent("com.mivorio.dev603083.app845499.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    serviceIntent.putExtra("com.mivorio.dev603083.app845499.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                    serviceIntent.putExtra("com.mivorio.dev603083.app845499.extra.KEY", fromUri);
                                    serviceIntent.putExtra("com.mivorio.dev603083.app845499.extra.PATH", toPath);

                                    // The updater is started as a foreground service, like the
                                    // saver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }

                    }
                }
            } else if ("com.mivorio.dev603083.app845499.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri) ) {
                        // Both byte counts default to 0 when missing, and are narrowed to int for
                        // the progress bar.
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev603083.app845499.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app845499.extra.TOTAL_BYTES", 0);

                        String filename = "";
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.TO_PATH");
                        if (toPath != null) {
                            // Takes the text after the last '/' or, failing that, the last
                            // backslash. For example, "/data/x/song.mp3" gives "song.mp3", and a
                            // path with no separator is used whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = toPath.substring(slash + 1);
                            } else {
                                filename = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder().setContentText(filename)
                                .setProgress((int)totalBytes, (int)bytesDownloaded, false)
                                .build();
                        // Posting under the foreground notification id updates that notification
                        // rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri) ) {
                        // Setting CANCELLED goes through the status listener, so it is also
                        // broadcast as a status change.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // A download started under another cache file ends here too, even when the
                    // current map has no entry for it.
                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);

                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        // Cancellations count down like completions, so the foreground state ends
                        // once the last download finishes, fails or is cancelled.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasEntry(fromUri) ) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // A specific message travels with FROM_URI. Without one, only the generic
                        // ERROR with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // As for CANCELLED, this runs even when the current map has no entry for it.
                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);

                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the result for the save now in flight counts. A result for a save that another
            // name has replaced is ignored entirely.
            if ("com.mivorio.dev603083.app845499.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // The save time is the moment the save started, so a change stamped during the
                    // save, which the file may lack, still counts as unsaved in hasUnsavedChanges.
                    lastSaveTime = saveStartTime;
                    // Other components learn of the finished save through the service's own SAVED
                    // broadcast, which carries the file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev603083.app845499.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    saveFileName = "";
                    // The pending load starts only after the save's result, so it never runs while
                    // that save is still writing.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.mivorio.dev603083.app845499.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.mivorio.dev603083.app845499.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete results come only from loadAndMerge. The branch acts only
                    // when a map is registered under that name and the name is not the current
                    // file.
                    if (mergeAndDelete) {
                        boolean done = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            //  received request from loadAndMerge
                            AudioCacheMap map = getMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    // The adopted map gets the service listeners and the current
                                    // entries merged in. It then becomes current and is registered
                                    // under the current file name, so that name now points at the
                                    // merged map.
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    registerMap(currentFileName, cache);   //  register the merged map under the current file name
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged source file is then deleted in the
                                // background, with an empty callback, so a failed delete is not
                                // reported.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {

                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // The name is marked so loadAndMerge does not try it again, and
                                // its registry entry is removed because its contents now live
                                // under the current name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }

                                done = true;
                            }
                        }
                        // Stamping a change makes the merged map count as unsaved. If no map was
                        // registered under the name, nothing changes and no LOADED is sent.
                        if (done) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load for a file the user has already switched away from is
                        // dropped, and the current map is left untouched.
                        if (fileName.equals(currentFileName)) {
                            selectCache(fileName, true);  //  load has completed so merge with the existing map

                            //  clear pending file name if it matches
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Stamping here makes the next saveIfChanged write the merged map.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                // Only the load now in flight is reported as cancelled.
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only marked, with no error broadcast. In normal
                // mode, the current map stays the empty one that selectCache registered.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are ignored and the name is not marked, so a later
                // loadAndMerge tries that file again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app845499.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.KEY");

                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.PATH");

                    // The autoplay extras are the ones the DOWNLOADED handler copied from the
                    // original download into the updater intent.
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY", false)) {

                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev603083.app845499.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the DOWNLOADED handler already removed the URI because the current map
                    // had an entry, the count was lowered there, so this path only broadcasts and
                    // does not count it twice.
                    boolean wasDownloading = isDownloading(key);
                    if (wasDownloading) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);

                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellation and error on the updater side only close the download
                    // bookkeeping. They send no broadcast of their own.
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);

                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app845499.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);

                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent instead of any download activity when download finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These broadcast helpers all go through LocalBroadcastManager, so only receivers in this app
     * process see them.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but carries an empty FILE extra and no
     * message, so receivers tell the two apart by their extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * With a live instance, the save happens directly. Otherwise the service is started with
     * SAVE_CACHE, ONLY_IF_CHANGED and no file name, so the handler falls back to currentFileName.
     */
    static void requestSave(Context context, AudioCacheService activeService) {
        if (activeService != null) {
            activeService.saveIfChanged();

            return;
        }
        Intent intent = new Intent("com.mivorio.dev603083.app845499.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app845499.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message and the URI it concerns travel together. Download errors and delete failures
        // both use this form.
        intent.putExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
