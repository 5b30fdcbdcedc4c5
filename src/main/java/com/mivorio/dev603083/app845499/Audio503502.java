/*
 * Configures AudioPlaylistScreen for playlist 3 and supplies its track-info pieces: the stored
 * lookup task, four helper objects built per item, and the text of the info dialog. Unlike
 * playlist 1, it keeps the year, the stream figures and the description in their own fields, which
 * trackInfoSections returns unchanged. setStreamInfo folds a stream's song into trackInfoTitle
 * itself. The tag callback and the fallback fill the fields, refresh the views and open dialog 2;
 * the failure runnable only shows a toast.
 */
package com.mivorio.dev603083.app845499;

import android.widget.Toast;

/**
 * Audio playlist 3: the tracks of the Audio503502_track_* arrays, played through AudioService.
 */
public class Audio503502 extends AudioPlaylistScreen
{
    public Audio503502()
    {
        // Same argument order as the other playlist screens; the three manager overrides below
        // must call the same class passed here.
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
    /**
     * Year slot of trackInfoSections; setStreamInfo always clears it, and a tag lookup copies the
     * tags' year into it.
     */
    String trackInfoYear;
    /**
     * The getStreamFigures text of a live stream; it is empty after any tag lookup or a null
     * stream result.
     */
    String trackInfoShoutcast;
    /**
     * Set to the item's description by setStreamInfo, the tag callback and the fallback alike.
     */
    String trackInfoDescription;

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
     * The stream's song under the item's title, and its figures; always the item's description.
     */
    @Override
    void setStreamInfo(AudioItem item, DownloadResult result)
    {
        // Cleared first, so a null result cannot leave figures from an earlier stream.
        trackInfoShoutcast = "";
        if (result != null)
        {
            String br = System.getProperty("line.separator");
            // With an empty song, trackInfoTitle is not touched and keeps whatever it held before
            // this call; title "Show" and song "Song" give "Show", a blank line, then "Song".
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
        // The title argument goes out as given; any song text lives in trackInfoTitle, which
        // setStreamInfo sets.
        return new String[] { title, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
    }

    /**
     * Static nested listener that holds its screen in outer; a new one is built for each item
     * lookup.
     */
    static final class StatusPageListener
        implements Downloader.DownloadListener
    {

        final Audio503502 outer;
        final AudioItem audioItem;

        StatusPageListener(Audio503502 audio503502, AudioItem audioitem)
        {
            outer = audio503502;
            audioItem = audioitem;
        }

        @Override
        public final void onDownloadResult(DownloadResult result)
        {
            outer.showTrackInfo(audioItem, result);
        }

        @Override
        public final void onFailure(String message, int code)
        {
            // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
            if (code == -3 || code == -1)
            {
                outer.lastBadHtml = message;
            }
        }
    }

    static final class TagsCallback
        implements TrackInfoCallback
    {

        final Audio503502 outer;
        final AudioItem audioItem;

        TagsCallback(Audio503502 audio503502, AudioItem audioitem)
        {
            outer = audio503502;
            audioItem = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            outer.removeDialog(3);
            outer.cancelTrackInfoRequest();
            outer.trackInfoTitle = audioItem.title;
            // A null trackinfo still shows dialog 2, with artist, album and year blank. Title and
            // description always come from audioItem.
            if (trackinfo != null)
            {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Cleared on every tag result, since tags carry no stream figures.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audioItem.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            // resetTrackInfoDialog runs after the views are refreshed here, but TrackInfoFallback
            // runs it before writing any field.
            outer.resetTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFallback
        implements Runnable
    {

        final Audio503502 outer;
        final AudioItem audioItem;

        TrackInfoFallback(Audio503502 audio503502, AudioItem audioitem)
        {
            outer = audio503502;
            audioItem = audioitem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.cancelTrackInfoRequest();
            outer.resetTrackInfoDialog();
            // Fills the same fields as the null-trackinfo case, then shows dialog 2.
            outer.trackInfoTitle = audioItem.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audioItem.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure
        implements Runnable
    {

        final Audio503502 outer;

        TrackInfoFailure(Audio503502 audio503502)
        {
            outer = audio503502;
        }

        @Override
        public final void run()
        {
            // Every info field and showingTrackInfo stay as they were; only dialog 3 closes and a
            // long toast appears.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
