/*
 * Runs every playlist manager class through the same expand, save, load, cancel and play-handoff
 * checks, one parameterized run per class. Each manager is reached by reflection: its static
 * action prefix names the actions and broadcasts, static methods hold the current playlist, and
 * onHandleIntent is called directly with a built intent. A receiver on the app's
 * LocalBroadcastManager records each broadcast; handle idles the main looper so they arrive and
 * returns them as one string. The manager's base context is swapped so its track arrays come from
 * fixed values.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The seven playlist managers share one protocol: each is run through it here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.mivorio.dev603083.app845499.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * The name pattern {0} labels each run with the manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{{Audio503476_PlaylistManager.class}, {Audio503491_PlaylistManager.class},
                {Audio503502_PlaylistManager.class}, {Audio503505_PlaylistManager.class}, {Audio503509_PlaylistManager.class},
                {Audio503514_PlaylistManager.class}, {Podcast39908_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Read in setUp from each manager class's static getActionPrefix.
     */
    private String prefix;
    private IntentService manager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Example: prefix + broadcast.ERROR with status ERROR_SAVING is recorded as ERROR
            // ERROR_SAVING; the 10 skips the broadcast. part.
            broadcasts.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
        }
    };

    public PlaylistManagersTest(Class<? extends IntentService> managerClass) {
        this.managerClass = managerClass;
    }

    @Before
    public void setUp() throws Exception {
        prefix = (String) managerClass.getMethod("getActionPrefix").invoke(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The base context is replaced only after create, because building the service attaches
        // its own.
        manager = Robolectric.buildService(managerClass).create().get();
        // The track arrays are the screens' resources: the manager reads four arrays given here.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // handle passes resource ids 1 to 4 for files, titles, descriptions and track
                // types, so id 4 falls to the default and every track has type asset.
                switch (id) {
                    case 1: return new String[]{"a.ogg", "b.ogg"};
                    case 2: return new String[]{"A", "B"};
                    case 3: return new String[]{"first", "second"};
                    default: return new String[]{"asset", "asset"};
                }
            }
        };
        // mBase is ContextWrapper's private field; the manager's getResources delegates through it
        // and so returns the arrays above, while other context calls still reach the app.
        ReflectionHelpers.setField(ContextWrapper.class, manager, "mBase", new ContextWrapper(app.getBaseContext()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        // Each test starts with a playlist to expand and no file left by an earlier run.
        setCurrentPlaylist(new Playlist.PlaylistBuilder("Test/playlist_0", "Test").build());
        app.deleteFile(FILE);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        manager.onDestroy();
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // These are static and may be non-public, hence getDeclaredMethod and setAccessible with a
        // null target.
        Method setter = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setter.setAccessible(true);
        setter.invoke(null, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        Method getter = managerClass.getDeclaredMethod("getCurrentPlaylist");
        getter.setAccessible(true);
        return (Playlist) getter.invoke(null);
    }

    /**
     * A maxAge below zero leaves the max-age extra out, so the manager applies its own rule.
     */
    private String handle(String action, long maxAge) throws Exception {
        Intent intent = new Intent(prefix + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        for (int i = 1; i <= 4; i++) {
            // Example: i = 2 puts TITLES_RES_ID = 2, which getStringArray answers with A and B;
            // index 0 of the name array is never used.
            intent.putExtra(EXTRA + new String[]{"", "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i] + "_RES_ID", i);
        }
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Runs on the test thread; the broadcasts it sends wait on the main looper until the idle
        // below.
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        String result = broadcasts.toString();
        broadcasts.clear();
        return result;
    }

    private String storedStatus() {
        // The preference file is named by the prefix without its last character.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    @Test
    public void expandsSavesAndLoadsBackWhileFresh() throws Exception {
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle("EXPAND", -1));
        assertEquals("SAVED", storedStatus());
        // Clearing the current playlist makes the LOAD below depend on the saved file alone.
        setCurrentPlaylist(null);

        assertEquals("[PLAYLIST_LOADED]", handle("LOAD", -1));
        assertEquals("FRESH", storedStatus());
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Test/playlist_0", loaded.id);
        assertEquals("B", loaded.getItem(1).title);
        // Titles and types come from the fixed arrays: item 1 is titled B and, with type asset,
        // isAsset holds.
        assertTrue(loaded.getItem(1).isAsset());

        setCurrentPlaylist(null);
        // With no current playlist, SAVE reports ERROR_SAVING.
        assertEquals("[ERROR ERROR_SAVING]", handle("SAVE", -1));
    }

    @Test
    public void reportsStaleMissingAndUnreadableFiles() throws Exception {
        handle("EXPAND", -1);
        File file = app.getFileStreamPath(FILE);
        // Backdates the file by 25 hours: with no max-age extra the manager reports STALE, while a
        // max age of 0 lets the same file load.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle("LOAD", -1));
        assertEquals("[PLAYLIST_LOADED]", handle("LOAD", 0));

        // Non-playlist bytes make LOAD fail as ERROR_LOADING, and that status is also stored.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle("LOAD", -1));
        assertEquals("ERROR_LOADING", storedStatus());

        app.deleteFile(FILE);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle("LOAD", -1));
    }

    @Test
    public void aPlayWaitingForTheExpandedPlaylistPlaysFromIt() throws Exception {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent("com.mivorio.dev603083.app845499.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.mivorio.dev603083.app845499.extra.PLAYLIST_ID", "Test/playlist_0");
        play.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", 1);
        // The PLAY names Test/playlist_0 before it has been expanded; after EXPAND the audio
        // service must hold the very same Playlist object the manager holds.
        audio.onStartCommand(play, 0, 1);

        handle("EXPAND", -1);
        Playlist playing = audio.getPlaylist();
        audio.onDestroy();
        assertSame(getCurrentPlaylist(), playing);
    }

    @Test
    public void aCancelEndsTheQueuedWorkOnceAsCancelled() throws Exception {
        // CANCEL arrives through onStartCommand, as a started command would, not through handle.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        assertEquals("[ERROR CANCELLED_EXPANDING]", handle("EXPAND", -1));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
        // Both the EXPAND and the LOAD handled after the cancel end as cancelled.
        assertEquals("[ERROR CANCELLED_LOADING]", handle("LOAD", -1));
    }
}
