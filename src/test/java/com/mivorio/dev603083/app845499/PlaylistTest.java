/*
 * Checks Playlist's stepping rules under the repeat modes, and that a shuffled order survives
 * saving and loading and is then followed step for step.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void allTracksWrapsBeforeTheFirstTrackAndOneTrackRepeatsOnlyAnEndedTrack() {
        Playlist playlist = AudioServiceTest.threeTracks("Audio503505/playlist_1");
        playlist.setCurrentIndex(0);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Example: at index 0 of three tracks, previous under ALL_TRACKS wraps to the last index,
        // 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an AUTOMATIC advance keeps index 2, while a MANUAL one moves on and,
        // past the last track, gives -1.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleDrawsAnOrderFromTheCurrentTrackThatNextFollowsAndASavedListKeeps() throws Exception {
        String[] files = {"1.mp3", "2.mp3", "3.mp3", "4.mp3", "5.mp3", "6.mp3", "7.mp3", "8.mp3"};
        String[] types = new String[8];
        Arrays.fill(types, "local_file");
        // File names serve as uris, titles and descriptions, so a title shows a track's position.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio503505/playlist_4", "Eight").addTracks(files, files, files, types).build();
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals("4.mp3", playlist.getCurrentItem().title);
        // Shuffling keeps the current track and leaves item positions alone: item 0 is still
        // 1.mp3, so the shuffled order is kept apart from the items.
        assertEquals("1.mp3", playlist.getItem(0).title);

        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "shuffled.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "shuffled.json");
        Playlist saved = loader.createPlaylist(RuntimeEnvironment.getApplication());
        assertTrue(saved.hasSameOrder(playlist));
        Set<Integer> played = new HashSet<>();
        // Manual advance follows the shuffled order until it gives -1; both playlists must stay on
        // the same index, and all 8 tracks must be visited.
        while (playlist.getCurrentIndex() >= 0) {
            assertEquals(playlist.getCurrentIndex(), saved.getCurrentIndex());
            played.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            saved.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(8, played.size());
    }
}
