/*
 * Configures AudioPlaylistScreen for playlist 1 and supplies the track-info pieces that differ per
 * screen: the stored lookup task, four helper objects built per item, and how stream and tag
 * results become dialog text. Each helper except the failure runnable writes trackTitle, streamUrl
 * and coverUrl along with the shared trackInfo fields, refreshes the views and opens dialog 2.
 * trackInfoSections later turns the stored text into a four-slot array.
 */
package com.mivorio.dev603083.app845499;

import android.widget.Toast;

/**
 * Audio playlist 1: the tracks of the Audio503476_track_* arrays, played through AudioService.
 */
public class Audio503476 extends AudioPlaylistScreen
{
    public Audio503476()
    {
        // Passes the title, two playlist name strings, a key prefix ending in a dot, the manager
        // class and four per-track resource arrays; the three manager overrides below must call
        // the same class passed here.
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
    /**
     * Every path in this file sets it to an empty string.
     */
    String coverUrl;
    /** The track's uri, with a live stream's figures. */
    String streamUrl;

    @Override
    TrackInfoTask getTrackInfoTask() { return trackInfoTask; }

    @Override
    void setTrackInfoTask(TrackInfoTask task) { trackInfoTask = task; }

    @Override
    Downloader.DownloadListener newStatusPageListener(AudioItem item) { return new StatusPageListener(this, item); }

    @Override
    TrackInfoCallback newTagsCallback(AudioItem item) { return new TagsCallback(this, item); }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) { return new TrackInfoFallback(this, item); }

    @Override
    Runnable newTrackInfoFailure() { return new TrackInfoFailure(this); }

    /**
     * The stream's song, and its uri with the figures; without figures only the uri.
     */
    @Override
    void setStreamInfo(AudioItem item, DownloadResult result)
    {
        // Two platform line separators in a row leave one blank line between the parts.
        String br = System.getProperty("line.separator");
        // With no result trackTitle is emptied, so trackInfoSections adds nothing under the title.
        trackTitle = result != null ? result.getSongTitle() : "";
        // With a result, uri U and figures F give U, a blank line, then F; with none, only U.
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
        // A null or empty trackTitle leaves title unchanged; otherwise title "Show" and trackTitle
        // "Song" give "Show", a blank line, then "Song".
        if (trackTitle != null && trackTitle.length() > 0)
            title = title + System.getProperty("line.separator") + System.getProperty("line.separator") + trackTitle;
        // streamUrl goes out as it stands, so it is still null if no helper and no setStreamInfo
        // call has set it yet.
        return new String[] { title, null, streamUrl, null };
    }

    /**
     * Static nested listener that holds its screen in owner rather than through an implicit outer
     * reference; a new one is built for each item.
     */
    static final class StatusPageListener implements Downloader.DownloadListener
    {

        final Audio503476 owner;
        final AudioItem item;

        StatusPageListener(Audio503476 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onDownloadResult(DownloadResult result)
        {
            // Hands the result back to the outer activity together with the item it was requested for.
            owner.showTrackInfo(item,
                    result);
        }

        // keeps the message only for the error codes -3 and -1
        @Override
        public final void onFailure(String message, int code)
        {
            // Any other code leaves an earlier lastBadHtml unchanged.
            if ((code == -3) || (code == -1))
                owner.lastBadHtml = message;
        }
    }

    /**
     * Takes the tag result for one item; a null trackInfo runs the second block, which opens the
     * same dialog with blank tag fields.
     */
    static final class TagsCallback implements TrackInfoCallback
    {

        final Audio503476 owner;
        final AudioItem item;

        TagsCallback(Audio503476 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown in both branches.
            owner.removeDialog(3);
            owner.cancelTrackInfoRequest();
            // The dialog title always comes from the item; the tags' own title goes to trackTitle,
            // which trackInfoSections places under it.
            owner.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                owner.trackTitle = trackInfo.title;
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                // The cover url is cleared even when track info is present.
                owner.coverUrl = "";
                owner.streamUrl = item.uri;
                // Views are refreshed only after every field above is written, and
                // showingTrackInfo is set before dialog 2 opens.
                owner.updateTrackInfoViews();
                owner.showingTrackInfo = true;
                owner.resetTrackInfoDialog();
                owner.showDialog(2);
                return;
            }
            // Without track info the fields are emptied but dialog 2 still opens with the item's url.
            owner.trackTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.coverUrl = "";
            owner.streamUrl = item.uri;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.resetTrackInfoDialog();
            owner.showDialog(2);
        }

    }

    /**
     * Shows dialog 2 using only the item's title and url, with every track field empty.
     */
    static final class TrackInfoFallback implements Runnable
    {

        final Audio503476 owner;
        final AudioItem item;

        TrackInfoFallback(Audio503476 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.cancelTrackInfoRequest();
            // Here resetTrackInfoDialog runs before any field is written, while TagsCallback calls
            // it after updateTrackInfoViews.
            owner.resetTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.coverUrl = "";
            owner.streamUrl = item.uri;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    static final class TrackInfoFailure implements Runnable
    {

        final Audio503476 owner;

        TrackInfoFailure(Audio503476 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Unlike the fallback, it neither cancels the request nor touches the info fields or
            // showingTrackInfo, so the last info shown stays as it was.
            owner.removeDialog(3);
            Toast
                    .makeText(owner, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
        }
    }
}
