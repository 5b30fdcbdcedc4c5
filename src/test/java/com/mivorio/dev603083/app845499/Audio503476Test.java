/*
 * Tests the Audio503476 playlist screen under Robolectric, using the generic
 * AudioPlaylistScreenTest base with this screen's activity class. The base supplies the
 * controller, the screen, the application, the audio service, the page served for the live stream,
 * and the deliver, trackInfo and serveTheStream helpers. Results are read back through the
 * screen's views, its playlist field, the info dialog and the status the playlist manager reports.
 * Each test covers one flow: track info with and without tags, an unreadable status page, saving
 * and reloading the list, playback from the control bar, and sharing.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio503476Test extends AudioPlaylistScreenTest<Audio503476> {
    /**
     * The info text joins its parts with the platform line separator, so the expected strings are
     * built with BR instead of a fixed newline and match on any host.
     */
    private static final String BR = System.getProperty("line.separator");

    /**
     * The base class gets the activity class so it can build and set up this screen before each
     * test.
     */
    public Audio503476Test() {
        super(Audio503476.class);
    }

    /**
     * The base reads the list through this hook because the playlist field belongs to the concrete
     * screen type.
     */
    @Override
    Playlist playlist() {
        return screen.playlist;
    }

    /** What the info dialog shows: title, artist, album, stream; "-" for a hidden section. */
    private static String shown(Dialog dialog) {
        // Each section ends with a bar, so an asset with a title and album but no artist gives a
        // line like title|-|album|stream|.
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text}) {
            TextView view = dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append("|");
        }
        return shown.toString();
    }

    private String status() {
        // The manager's status is kept per application and compared by its string form, such as
        // SAVED or FRESH.
        return Audio503476_PlaylistManager.getStatus(app).toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        // A click can start service intents, so deliver runs straight after it and hands them on
        // before any assertion reads state.
        screen.findViewById(id).performClick();
        deliver();
    }

    @Test
    public void trackInfoFoundShowsTheTagsOfAnAssetAndTheFiguresOfALiveStream() throws Exception {
        // Every asset descriptor maps to one data source key, so the tags registered under that
        // key answer for whichever track is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio503476");
        // For asset track 0 the title section joins the playlist title and the title tag with a
        // blank line. With no artist tag the artist section stays hidden, and the stream section
        // shows the file name.
        assertEquals("Tone 440 Hz" + BR + BR + "Tone A|-|Audio503476|track1.ogg|", shown(trackInfo(0)));

        serveTheStream();
        String stream = playlist().getItem(2).uri;
        // For the live item the title joins the playlist title and the server's current song.
        // Album and artist are hidden, and the stream section holds the URI followed by the
        // server's figures.
        assertEquals("Live stream" + BR + BR + "Placeholder tones - Stream tone 330 Hz|-|-|" + stream + BR + BR
                + "The stream is on the air" + BR + "Listeners: 3 current, 2 unique" + BR + "Peak listeners: 12" + BR
                + "Maximum listeners: 100" + BR + "Bitrate: 128 kbit/s|", shown(trackInfo(2)));
    }

    @Test
    public void withoutTagsTheInfoFallsBackToWhatThePlaylistKnows() throws Exception {
        // An asset that cannot be opened (Audio503476.TrackInfoFallback), and one whose tags cannot be read (TagsCallback without tags).
        screen.playlist.getItem(0).uri = "missing.ogg";
        assertEquals("Tone 440 Hz|-|-|missing.ogg|", shown(trackInfo(0)));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Registering an exception for the data source makes the retriever fail on track 1, which
        // still has to show its playlist title and file name.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        assertEquals("Tone 554 Hz|-|-|track2.ogg|", shown(trackInfo(1)));
    }

    @Test
    public void aStatusPageThatCannotBeReadEndsInTheToastAndIsKept() throws Exception {
        serveTheStream();
        // The page the stream server returns is swapped, so the status fetch for item 2 reads this
        // body and the screen keeps it in lastBadHtml.
        page = "<html><body>Not Found</body></html>".getBytes("UTF-8");
        // The toast instead of the info dialog (Robolectric's removeDialog leaves the progress dialog shown).
        assertTrue(trackInfo(2) instanceof ProgressDialog);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals("<html><body>Not Found</body></html>", screen.lastBadHtml);
    }

    @Test
    public void showsItsTracksFromTheArraysSavesThemLoadsThemAgainAndRefreshes() throws Exception {
        // First start: no saved copy, so the list is expanded from the arrays and saved.
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Three rows match the three tracks expanded from the resource arrays on a first start.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("SAVED", status());
        assertTrue(app.getFileStreamPath("Audio503476_playlist.json").exists());

        // Rebuilding the activity leaves the saved file in place, so the new screen loads it
        // instead of expanding, and the manager reports FRESH.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503476.class).setup();
        screen = controller.get();
        deliver();
        assertEquals("FRESH", status());
        assertEquals("Tone 554 Hz", playlist().getItem(1).title);

        // Stopping the screen starts a save, which deliver carries to the manager before SAVED is
        // checked. The screen is then restarted for the refresh step.
        controller.pause().stop();
        deliver();
        assertEquals("SAVED", status());
        controller.restart().resume();

        // Refresh: expanded from the arrays again, saved, and shown.
        Playlist before = playlist();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        deliver();
        assertEquals("SAVED", status());
        // assertNotSame shows that the refresh put a new Playlist in place instead of keeping the
        // old instance.
        assertNotSame(before, playlist());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTappedTrackPlaysWithTheControlBar() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows exist only after measure and layout, so the list is laid out at 480 by 800 before
        // its first child is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        deliver();
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals("Tone 440 Hz", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to 5000 ms while paused, followed by play and one second of looper time,
        // gives a current time of 0:06.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        click(R.id.play);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:06", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Tone 554 Hz", text(R.id.track_title));
        click(R.id.prev);
        // Prev is checked on the service's current item, not on the bar's title label.
        assertEquals("Tone 440 Hz", service.getCurrentItem().title);
    }

    @Test
    public void sharesTheNowPlayingText() throws Exception {
        // The screen itself is the adapter's click listener, so a row click is simulated by
        // calling it directly without laying out the list.
        PlaylistAdapter.AdapterClickListener rows = (PlaylistAdapter.AdapterClickListener) screen;
        rows.onPlaylistItemClick(1);
        deliver();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 554 Hz", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
