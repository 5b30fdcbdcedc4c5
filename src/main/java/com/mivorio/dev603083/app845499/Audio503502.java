package com.mivorio.dev603083.app845499;

/**
 * Audio playlist 3: the tracks of the Audio503502_track_* arrays, played through AudioService.
 */
public class Audio503502 extends AudioPlaylistScreen
{
    public Audio503502()
    {
        super(R.string.Audio503502_activity_title, "Audio503502/playlist_3", "Audio503502_playlist.json",
            "com.mivorio.dev603083.app845499.Audio503502.PlaylistManager.", Audio503502_PlaylistManager.class,
            R.array.Audio503502_track_files, R.array.Audio503502_track_titles,
            R.array.Audio503502_track_descriptions, R.array.Audio503502_track_types);
    }

    @Override
    boolean isManagerSavingOrExpanding() { return Audio503502_PlaylistManager.isWorking(this); }

    @Override
    Playlist getManagerPlaylist() { return Audio503502_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist) { Audio503502_PlaylistManager.setCurrentPlaylist(playlist); }

    /**************************************************/
    /*                                                */
    /*  TrackInfo Code                                */
    /*                                                */
    /**************************************************/

    /** The running lookup; AudioPlaylistScreen starts and cancels it. */
    TrackInfoTask trackInfoTask;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    TrackInfoTask getTrackInfoTask() { return trackInfoTask; }

    @Override
    void setTrackInfoTask(TrackInfoTask task) { trackInfoTask = task; }

    @Override
    Downloader.DownloadListener newStatusPageListener(AudioItem item) { return new Audio503502$16(this, item); }

    @Override
    TrackInfoCallback newTagsCallback(AudioItem item) { return new Audio503502$17(this, item); }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) { return new Audio503502$18(this, item); }

    @Override
    Runnable newTrackInfoFailure() { return new Audio503502$19(this); }

    /**
     * The stream's song under the item's title, and its figures; always the item's description.
     */
    @Override
    void setStreamInfo(AudioItem item, DownloadResult result)
    {
        trackInfoShoutcast = "";
        if (result != null)
        {
            String br = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + br + br + result.getSongTitle();
            trackInfoShoutcast = getStreamFigures(result);
        }
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    String[] trackInfoSections(String title)
    {
        return new String[] { title, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
    }
}
