package com.mivorio.dev603083.app845499;

/**
 * Audio playlist 1: the tracks of the Audio503476_track_* arrays, played through AudioService.
 */
public class Audio503476 extends AudioPlaylistScreen
{
    public Audio503476()
    {
        super(R.string.Audio503476_activity_title, "Audio503476/playlist_1", "Audio503476_playlist.json",
            "com.mivorio.dev603083.app845499.Audio503476.PlaylistManager.", Audio503476_PlaylistManager.class,
            R.array.Audio503476_track_files, R.array.Audio503476_track_titles,
            R.array.Audio503476_track_descriptions, R.array.Audio503476_track_types);
    }

    @Override
    boolean isManagerSavingOrExpanding() { return Audio503476_PlaylistManager.isSavingOrExpanding(this); }

    @Override
    Playlist getManagerPlaylist() { return Audio503476_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist) { Audio503476_PlaylistManager.setCurrentPlaylist(playlist); }

    /**************************************************/
    /*                                                */
    /*  TrackInfo Code                                */
    /*                                                */
    /**************************************************/

    /** The running lookup; AudioPlaylistScreen starts and cancels it. */
    TrackInfoTask trackInfoTask;
    /** The title in the track's own tags, or the song a live stream plays. */
    String trackTitle;
    String coverUrl;
    /** The track's uri, with a live stream's figures. */
    String streamUrl;

    @Override
    TrackInfoTask getTrackInfoTask() { return trackInfoTask; }

    @Override
    void setTrackInfoTask(TrackInfoTask task) { trackInfoTask = task; }

    @Override
    Downloader.DownloadListener newStatusPageListener(AudioItem item) { return new Audio503476$16(this, item); }

    @Override
    TrackInfoCallback newTagsCallback(AudioItem item) { return new Audio503476$17(this, item); }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) { return new Audio503476$18(this, item); }

    @Override
    Runnable newTrackInfoFailure() { return new Audio503476$19(this); }

    /**
     * The stream's song, and its uri with the figures; without figures only the uri.
     */
    @Override
    void setStreamInfo(AudioItem item, DownloadResult result)
    {
        String br = System.getProperty("line.separator");
        trackTitle = result != null ? result.getSongTitle() : "";
        streamUrl = result != null ? item.uri + br + br + getStreamFigures(result) : item.uri;
        coverUrl = "";
    }

    /**
     * The song or the tags' title under the item's title, the uri in the stream section; no year
     * or description.
     */
    @Override
    String[] trackInfoSections(String title)
    {
        if (trackTitle != null && trackTitle.length() > 0)
            title = title + System.getProperty("line.separator") + System.getProperty("line.separator") + trackTitle;
        return new String[] { title, null, streamUrl, null };
    }
}
