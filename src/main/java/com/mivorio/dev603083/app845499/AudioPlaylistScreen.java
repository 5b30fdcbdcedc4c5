/*
 * Shows a playlist loaded through a manager service and controls its playback through a bound
 * AudioService. onCreate asks the manager to LOAD a saved copy. A PLAYLIST_NOT_LOADED answer
 * triggers EXPAND, and LOADED or EXPANDED hand the list over through the subclass's manager
 * accessors. onStart binds the service and registers both local receivers; onStop saves the list,
 * stops the progress ticks, unbinds and unregisters. Controls act on the service only while it
 * holds this screen's playlist. A track's context menu starts an asynchronous info lookup whose
 * results come back to the main thread and are shown in dialogs.
 */
package com.mivorio.dev603083.app845499;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio playlist screen: the tracks of its arrays, kept by its playlist manager, played through
 * AudioService. Audio503476 and Audio503502 name their manager, arrays and playlist, and hand in
 * their track info pieces (StatusPageListener, TagsCallback, TrackInfoFallback, TrackInfoFailure).
 */
abstract class AudioPlaylistScreen extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterLongClickListener
{
    /**
     * Static, so every instance of every subclass shares one checker.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() { return sParentChecker.isParentReachable(this, "material"); }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The title resource doubles as the analytics name of the screen.
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private final int titleId;
    private final String playlistId;
    private final String playlistFilename;
    /**
     * Prepended to the manager's action and broadcast names, as in managerPrefix + "action.LOAD".
     */
    private final String managerPrefix;
    private final Class<?> managerClass;
    /** The files, titles, descriptions and track types arrays. */
    private final int[] trackArrayIds;
    private static final String ManagerExtraPrefix = "com.mivorio.dev603083.app845499.PlaylistManager.extra.";
    private static final String AudioPrefix = "com.mivorio.dev603083.app845499.";

    /**
     * Created on the thread that builds the activity; it runs the progress ticks and the posted
     * track info results.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    Playlist playlist;
    AudioService audioService;
    /**
     * Kept apart from audioService so that onStart binds only once and onStop unbinds only what is
     * bound.
     */
    private boolean serviceBound;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver playlistManagerReceiver;

    AudioPlaylistScreen(int titleId, String playlistId, String playlistFilename, String managerPrefix,
        Class<?> managerClass, int... trackArrayIds)
    {
        this.titleId = titleId;
        this.playlistId = playlistId;
        this.playlistFilename = playlistFilename;
        this.managerPrefix = managerPrefix;
        this.managerClass = managerClass;
        // expandPlaylist reads indexes 0 to 3, so at least four ids are needed, in the order
        // files, titles, descriptions, track types.
        this.trackArrayIds = trackArrayIds;
    }

    /** Whether the screen's manager is saving or expanding. */
    abstract boolean isManagerSavingOrExpanding();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service itself, so the screen can call it
            // directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls catch up right away, since no state broadcast may come until playback
            // changes.
            updatePlaybackUi();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Called only when the service's process goes away, not on unbindService, so onStop
            // clears serviceBound itself.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Moves the seek bar and the elapsed time on every second while the track plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // updatePlaybackUi posts this runnable again while playing, which gives a tick every
            // second.
            updatePlaybackUi();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleId);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        viewStub.setLayoutResource(R.layout.music_controls);
        // inflate replaces the stub, so this runs only once per activity.
        viewStub.inflate();
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
            findViewById(id).setOnClickListener(this);
        // This screen offers no shuffle or repeat.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int position, boolean fromUser)
            {
                // fromUser skips the setProgress calls made by updatePlaybackUi, so only drags
                // seek, and only in this screen's own playlist.
                if (fromUser && isCurrentPlaylistPlaying())
                    audioService.seekTo(position);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {}
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The saved copy is taken while it is less than a day old. Otherwise the manager answers
        // PLAYLIST_NOT_LOADED and the list is expanded again from the track arrays.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // BIND_AUTO_CREATE starts the service if needed; the START action is only part of the bind
        // intent.
        if (!serviceBound)
            bindService(new Intent(AudioPrefix + "audio.action.START", null, this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);

        // Both receivers are nulled in onStop, so each onStart registers them exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioPrefix + "broadcast.STATE_CHANGED");
            filter.addAction(AudioPrefix + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AudioPrefix + "broadcast.POSITION_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            // Every name is built from managerPrefix, so each screen hears only its own manager.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expansion saves the list itself (SAVE_AFTER_EXPANDING).
        if (playlist != null && !isManagerSavingOrExpanding())
            savePlaylist();

        // No progress ticks run while the screen is stopped; the next updatePlaybackUi resumes
        // them.
        handler.removeCallbacks(progressUpdater);
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
        }
        // Assumes onStart ran, so both receivers are registered at this point.
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running would otherwise call back into a destroyed activity.
        cancelTrackInfoRequest();
        audioService = null;
        super.onDestroy();
    }

    /**************************************************/
    /*                                                */
    /*  Playlist Code                                 */
    /*                                                */
    /**************************************************/

    private void loadPlaylist(long maxAgeMillis)
    {
        // For example, DAY_IN_MILLIS passes 86,400,000 ms as the oldest saved copy the manager may
        // accept.
        Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
        intent.putExtra(ManagerExtraPrefix + "FILENAME", playlistFilename);
        intent.putExtra(ManagerExtraPrefix + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The manager reads the list from the shared field, so setManagerPlaylist must come before
        // startService.
        Intent intent = new Intent(managerPrefix + "action.SAVE", null, this, managerClass);
        intent.putExtra(ManagerExtraPrefix + "FILENAME", playlistFilename);
        // The manager saves the list it is handed here.
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager fills an empty playlist of this screen's id from the track arrays, saves it and
     * broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        // The empty list carries the id and title that the expanded list keeps.
        setManagerPlaylist(new Playlist.PlaylistBuilder(playlistId, getString(titleId)).build());
        intent.putExtra(ManagerExtraPrefix + "FILES_RES_ID", trackArrayIds[0]);
        intent.putExtra(ManagerExtraPrefix + "TITLES_RES_ID", trackArrayIds[1]);
        intent.putExtra(ManagerExtraPrefix + "DESCRIPTIONS_RES_ID", trackArrayIds[2]);
        intent.putExtra(ManagerExtraPrefix + "TRACK_TYPES_RES_ID", trackArrayIds[3]);
        intent.putExtra(ManagerExtraPrefix + "FILENAME", playlistFilename);
        // The manager saves after expanding, which is why onStop skips its own save while
        // expanding.
        intent.putExtra(ManagerExtraPrefix + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The expanded action view serves as the busy indicator until a manager broadcast
        // collapses it.
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void refreshPlaylistView()
    {
        // The adapter is created once; later lists are swapped into it, and updatePlaybackUi then
        // notifies it of the change.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row));
        else
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        updatePlaybackUi();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // The early return leaves the refresh view expanded, because an EXPAND has just
                // started.
                expandPlaylist();
                return;
            }
            if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                || (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // The new list comes from the manager's shared field, not from the intent; a null
                // leaves the current list shown.
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    refreshPlaylistView();
                }
            }
            // Loaded, expanded or failed: the refresh spinner stops.
            if (refreshMenuItem != null)
                MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // These shared menu entries have no use on this screen.
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        menu.removeItem(R.id.stop);
        refreshMenuItem = menu.findItem(R.id.refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.refresh:
            expandPlaylist();
            return true;

        case R.id.share:
            // The service's now-playing text while it plays this list, else the app's name.
            String nowPlaying = isCurrentPlaylistPlaying() && audioService.hasCurrentTrack()
                ? audioService.getNowPlayingText() : AppInfo.getAppName(this, AppInfo.getLabelId(this));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The now-playing text is inserted into the listening_to format string.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nowPlaying));
            startActivity(shareIntent);
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**************************************************/
    /*                                                */
    /*  Playback Code                                 */
    /*                                                */
    /**************************************************/

    @Override
    public final void onPlaylistItemClick(int trackIndex)
    {
        playTrack(trackIndex);
    }

    /**
     * Hands our playlist to the service and asks it to play the track (a negative index: the first).
     */
    private void playTrack(int trackIndex)
    {
        // Taps before the service is bound or the list is loaded do nothing.
        if (audioService == null || playlist == null)
            return;
        // Handing over the list first makes isCurrentPlaylistPlaying true for later controls and
        // broadcasts.
        audioService.setPlaylist(playlist);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioPrefix + "extra.TRACK_INDEX", trackIndex);
        startService(intent);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // isSamePlaylist decides whether the service holds this screen's list, rather than
        // reference equality.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.play)
        {
            // With no playlist the 0 is never used, because playTrack returns early.
            playTrack(playlist != null ? playlist.getCurrentIndex() : 0);
        }
        else if (isCurrentPlaylistPlaying())
        {
            // Any id that is neither pause nor prev, which leaves only next, maps to the next
            // action.
            String action = id == R.id.pause ? audioService.getPauseAction()
                : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    /**
     * Brings the control bar in line with the service: the track, play or pause, the seek bar and
     * the times. Idle when the service plays no track of this list.
     */
    private void updatePlaybackUi()
    {
        // current requires that the service holds this list and also has a track selected.
        boolean current = isCurrentPlaylistPlaying() && audioService.hasCurrentTrack();
        boolean playing = current && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(current ? audioService.getNowPlayingText() : getString(R.string.no_track));
        // Idle gives -1 for both values; the seek bar clamps them below, while the time labels get
        // -1 as it is.
        int duration = current ? audioService.getDuration() : -1;
        int position = current ? audioService.getCurrentPosition() : -1;
        // A live stream has no duration, so it cannot be sought.
        seekBar.setEnabled(duration > 0);
        // For example, idle gives max 0 and progress 0, while a 3-minute track gives max 180000.
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatMillis(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatMillis(duration));
        // Removing before posting keeps at most one tick pending, however often this method runs.
        handler.removeCallbacks(progressUpdater);
        if (playing)
            handler.postDelayed(progressUpdater, 1000L);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rows rebind so that they reflect the new playback state.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Playback of another screen's list leaves these controls alone.
            if (!isCurrentPlaylistPlaying())
                return;
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and POSITION_CHANGED all lead to the same
            // full refresh.
            updatePlaybackUi();
        }
    }

    /**************************************************/
    /*                                                */
    /*  TrackInfo Code                                */
    /*                                                */
    /**************************************************/

    private static final int TrackInfoGroup = 6;
    /**
     * Ids for showDialog, which keeps each created dialog until removeDialog.
     */
    private static final int TrackInfoDialogID = 2;
    private static final int GettingTrackInfoDialogID = 3;
    /**
     * True from showTrackInfo until the info dialog is closed; updateTrackInfoViews does nothing
     * while it is false.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    /** The body of the last status page that could not be read (kept by the screen's StatusPageListener). */
    volatile String lastBadHtml;
    /**
     * Null until the info dialog is first created; only onCreateDialog sets it.
     */
    private View trackInfoView;

    /** The running lookup, held in the screen's own trackInfoTask. */
    abstract TrackInfoTask getTrackInfoTask();

    abstract void setTrackInfoTask(TrackInfoTask task);

    /** The screen's StatusPageListener, TagsCallback, TrackInfoFallback and TrackInfoFailure. */
    abstract Downloader.DownloadListener newStatusPageListener(AudioItem item);

    abstract TrackInfoCallback newTagsCallback(AudioItem item);

    abstract Runnable newTrackInfoFallback(AudioItem item);

    abstract Runnable newTrackInfoFailure();

    /** Sets the screen's own fields for a live stream, from its figures or (null) without them. */
    abstract void setStreamInfo(AudioItem item, DownloadResult result);

    /** The info dialog's title line, then its year, stream and description sections. */
    abstract String[] trackInfoSections(String title);

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // Stale or invalid indexes get no menu entry.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        contextMenu.setHeaderTitle(playlist.getItem(trackIndex).title);
        // The track index is the entry's item id.
        contextMenu.add(TrackInfoGroup, trackIndex, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries from other groups, and indexes that have become invalid, go to the superclass.
        if (item.getGroupId() != TrackInfoGroup || playlist == null || !playlist.isValidIndex(item.getItemId()))
            return super.onContextItemSelected(item);
        // The progress dialog is shown first; showTrackInfo, or a cancel, removes it.
        showDialog(GettingTrackInfoDialogID);
        requestTrackInfo(playlist.getItem(item.getItemId()));
        return true;
    }

    /**
     * A live stream's figures come from its status page (StatusPageListener, or the toast of
     * TrackInfoFailure when the page cannot be read); an asset's tags from the file (TagsCallback,
     * or only what the playlist knows from TrackInfoFallback when it cannot be opened).
     */
    private void requestTrackInfo(final AudioItem item)
    {
        // Only one lookup runs at a time; a new request ends the previous one.
        cancelTrackInfoRequest();
        if (item.isLiveStream())
        {
            final Downloader.DownloadListener listener = newStatusPageListener(item);
            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new TrackInfoCallback() {
                // Keeps the last page body, so a later error can pass it on.
                private String html;

                @Override
                public void onHtml(String url, String html)
                {
                    this.html = html;
                }

                @Override
                public void onTrackInfo(DownloadResult result)
                {
                    // Figures are passed straight to the screen's StatusPageListener.
                    listener.onDownloadResult(result);
                }

                @Override
                public void onTrackInfoError(String message)
                {
                    // -1: no status page could be read from the stream's server.
                    listener.onFailure(html, -1);
                    // Posted, so the failure runnable runs on the handler's thread.
                    handler.post(newTrackInfoFailure());
                }
            });
            // Kept so that the info or a cancel can stop it.
            setTrackInfoTask(shoutcastInfoTask);
            // For a live stream, the uri is what the lookup fetches.
            shoutcastInfoTask.execute(item.uri);
            return;
        }
        try
        {
            // Any track that is not live is opened as an asset; for example, folder "audio" and
            // uri "a.mp3" give "audio/a.mp3".
            AssetFileDescriptor file = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
            AssetInfoTask assetInfoTask = new AssetInfoTask(newTagsCallback(item));
            setTrackInfoTask(assetInfoTask);
            assetInfoTask.execute(file);
        }
        catch (IOException e)
        {
            // An asset that cannot be opened still gets a dialog built from the playlist's own
            // fields.
            handler.post(newTrackInfoFallback(item));
        }
    }

    /**
     * Swaps the progress dialog for the info dialog with the stream's figures; without figures the
     * dialog shows only what the playlist knows.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Posting lets callers on any thread hand over results, since all dialog and view work
        // runs on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public final void run()
            {
                // Removing the progress dialog and clearing the task ends the lookup state before
                // the info dialog appears.
                removeDialog(GettingTrackInfoDialogID);
                cancelTrackInfoRequest();
                trackInfoTitle = item.title;
                // These are blanked on each call, so their sections stay hidden unless
                // setStreamInfo fills them.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                // DownloadResult.empty() counts as no result, so setStreamInfo receives null for
                // it as well.
                setStreamInfo(item, result != null && result != DownloadResult.empty() ? result : null);
                updateTrackInfoViews();
                showingTrackInfo = true;
                // A reused dialog would otherwise open at the previous track's scroll position.
                resetTrackInfoDialog();
                showDialog(TrackInfoDialogID);
            }
        });
    }

    /** The stream's status and figures, a line each. */
    String getStreamFigures(DownloadResult result)
    {
        // Joins the lines with the platform's line separator.
        String br = System.getProperty("line.separator");
        // Any non-zero streamStatus shows as online; 0 shows as offline.
        return getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br
            + getString(R.string.metadata_peak_listeners, result.peakListeners) + br
            + getString(R.string.metadata_max_listeners, result.maxListeners) + br
            + getString(R.string.metadata_bitrate, result.bitrate);
    }

    void cancelTrackInfoRequest()
    {
        if (getTrackInfoTask() != null)
        {
            // cancel(true) may interrupt the running task; the field is then cleared so a later
            // cancel does nothing.
            getTrackInfoTask().cancel(true);
            setTrackInfoTask(null);
        }
    }

    /**
     * Fills the info dialog from the fields while it shows; a section without a value is hidden.
     */
    void updateTrackInfoViews()
    {
        if (!showingTrackInfo || trackInfoView == null)
            return;
        // An empty or null title is replaced by the no-title text before the sections are built.
        String[] sections = trackInfoSections(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle : getString(R.string.track_has_no_title));
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(sections[0]);
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, sections[1]);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, sections[2]);
        showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, sections[3]);
    }

    private void showTrackInfoSection(int headingId, int lineId, int textId, String value)
    {
        // A null or empty value hides the heading, the separator line and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * A new track's info opens scrolled to the top.
     */
    void resetTrackInfoDialog()
    {
        // trackInfoView is null before the first info dialog, and nothing is scrolled then.
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == TrackInfoDialogID)
        {
            // Created only once, since showDialog reuses the dialog; onPrepareDialog refills it
            // before each showing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Both ways of closing, cancel and OK, clear showingTrackInfo, so hidden views
                    // are not updated.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(closed)
                .create();
        }
        if (id == GettingTrackInfoDialogID)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog ends the lookup.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Removing the dialog means the next lookup gets a new one.
                    cancelTrackInfoRequest();
                    removeDialog(GettingTrackInfoDialogID);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing, so a reused dialog shows the latest fields.
        if (id == TrackInfoDialogID)
            updateTrackInfoViews();
    }
}
