package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void repeatModesDecideWhatComesAfterTheLastAndBeforeTheFirstTrack() {
        Playlist playlist = AudioServiceTest.threeTracks("Audio503505/playlist_1");
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndAllTracks() {
        Playlist playlist = AudioServiceTest.threeTracks("Audio503505/playlist_1");
        Playlist original = AudioServiceTest.threeTracks("Audio503505/playlist_1");
        playlist.setCurrentIndex(1);
        for (int i = 0; i < 10 && playlist.hasSameOrder(original); i++) {
            playlist.shuffle();
        }
        assertFalse(playlist.hasSameOrder(original));
        assertEquals("Two", playlist.getCurrentItem().title);
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.indexOfItem(original.getItem(i)) >= 0);
        }
    }
}
