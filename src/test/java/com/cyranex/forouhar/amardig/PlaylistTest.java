package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The play-order rules of Playlist that next, previous and the end of a track rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Audio524209/playlist_0", null);
        pe.setTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"});
        return pe.build();
    }

    @Test
    public void advanceAtTheLastTrackFollowsRepeatMode() {
        Playlist p = threeTracks();
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.advance(Playlist.Advance.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // the user's next wraps even with repeat off, and a track in the middle moves on
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void previousMovesBackAndWrapsToTheLast() {
        Playlist p = threeTracks();
        p.setCurrentIndex(1);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.isCurrentTrack(2));
    }

    @Test
    public void shuffleModePlaysTheShuffledOrder() {
        Playlist p = threeTracks();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        ArrayList<AudioItem> order = p.shuffledItems;
        assertEquals(new HashSet<>(p.items), new HashSet<>(order));

        p.setCurrentIndex(p.items.indexOf(order.get(0)));
        for (int i = 1; i < 3; i++) {
            assertTrue(p.advance(Playlist.Advance.MANUAL));
            assertEquals(order.get(i), p.getCurrentItem());
        }
        assertTrue(p.previous());
        assertEquals(order.get(1), p.getCurrentItem());
    }
}
