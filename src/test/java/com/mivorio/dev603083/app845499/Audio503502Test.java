/*
 * Tests the track info dialog of the Audio503502 screen under Robolectric, using the same
 * AudioPlaylistScreenTest base as the other playlist screens. This dialog also has year and
 * description sections, so shown reads six views into a line separated by bars, with a dash for
 * each hidden section. The tests cover tags read from an asset, a live stream's server figures,
 * the fallback to playlist data when tags cannot be read, and a status page that cannot be parsed.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio503502Test extends AudioPlaylistScreenTest<Audio503502> {
    /**
     * The info text is joined with the platform line separator, so the expected strings use it
     * too.
     */
    private static final String BR = System.getProperty("line.separator");

    public Audio503502Test() {
        super(Audio503502.class);
    }

    @Override
    Playlist playlist() {
        return screen.playlist;
    }

    /** What the info dialog shows: title, artist, album, year, stream, description; "-" for a hidden section. */
    private static String shown(Dialog dialog) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Six sections give six bars. For example, an asset with artist and year tags but no
            // album gives title|artist|-|year|-|description|.
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append("|");
        }
        return shown.toString();
    }

    @Test
    public void trackInfoFoundShowsTheTagsOfAnAssetAndTheFiguresOfALiveStream() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // The artist and year tags fill their sections. With no album tag and no stream figures
        // for an asset, those stay hidden, and the description comes from the playlist.
        assertEquals("Tone 440 Hz|Placeholder tones|-|2026|-|A placeholder tone|", shown(trackInfo(0)));

        serveTheStream();
        // For the stream, the stream section holds only the server's status lines, with no URI in
        // front of them, and the description still comes from the playlist.
        assertEquals("Live stream" + BR + BR + "Placeholder tones - Stream tone 330 Hz|-|-|-|"
                + "The stream is on the air" + BR + "Listeners: 3 current, 2 unique" + BR + "Peak listeners: 12" + BR
                + "Maximum listeners: 100" + BR + "Bitrate: 128 kbit/s|A placeholder live stream|",
                shown(trackInfo(2)));
    }

    @Test
    public void withoutTagsTheInfoFallsBackToWhatThePlaylistKnows() throws Exception {
        // An asset that cannot be opened (Audio503502.TrackInfoFallback), and one whose tags cannot be read (TagsCallback without tags).
        screen.playlist.getItem(0).uri = "missing.ogg";
        assertEquals("Tone 440 Hz|-|-|-|-|A placeholder tone|", shown(trackInfo(0)));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Failing the retriever for the asset source leaves track 1 with only its playlist title
        // and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        assertEquals("Tone 554 Hz|-|-|-|-|A placeholder tone|", shown(trackInfo(1)));
    }

    @Test
    public void aStatusPageThatCannotBeReadEndsInTheToastAndIsKept() throws Exception {
        serveTheStream();
        // The swapped page body reaches the screen, which toasts and keeps the body in
        // lastBadHtml.
        page = "<html><body>Not Found</body></html>".getBytes("UTF-8");
        // The toast instead of the info dialog (Robolectric's removeDialog leaves the progress dialog shown).
        assertTrue(trackInfo(2) instanceof ProgressDialog);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals("<html><body>Not Found</body></html>", screen.lastBadHtml);
    }
}
