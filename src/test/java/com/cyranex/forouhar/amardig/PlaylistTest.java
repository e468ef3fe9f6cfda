/*
 * Checks Playlist's play order on a three-track list, A, B and C, with no screen or service
 * involved: manual next, previous, and previous in shuffle mode, each read back through
 * getCurrentIndex.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The play-order rules of Playlist that next, previous and the end of a track rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        // A null title, empty descriptions and three asset tracks are enough for the order rules.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Audio524209/playlist_0", null);
        pe.setTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"});
        return pe.build();
    }

    @Test
    public void nextWrapsAtTheEndEvenWithRepeatOff() {
        Playlist p = threeTracks();
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        // From the last index, 2, a manual advance wraps to 0 even with repeat off, unlike a track
        // end, which stops at the list end.
        assertTrue(p.advance(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void previousMovesBackAndWrapsToTheLast() {
        Playlist p = threeTracks();
        p.setCurrentIndex(1);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // From 1, previous gives 0; from 0 it wraps to the last index, 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void previousFollowsTheShuffledOrder() {
        Playlist p = threeTracks();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled order A, C, B with current C at items index 2: previous gives A, index 0, where
        // plain order would give B, index 1.
        p.shuffledItems = new ArrayList<>(List.of(p.items.get(0), p.items.get(2), p.items.get(1)));
        p.setCurrentIndex(2);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }
}
