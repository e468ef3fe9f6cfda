/*
 * Tests the "Track info" row-menu entry: a progress dialog appears first, then an info dialog
 * whose visible texts shownInfo() reads. Each test saves a playlist, launches through AppHost and
 * picks the entry with trackInfo(). AppHost has fed the assets' Vorbis tags to the simulated
 * MediaMetadataRetriever, and local StreamStatusServer instances answer the status requests for
 * live streams. The tests cover asset, live and file tracks, recreation of the activity,
 * StreamMetadataTask.parse and the error toast.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The live stream's status section puts its lines together with the platform line separator,
     * so the expected text uses the same one.
     */
    private static final String EOL = System.getProperty("line.separator");
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- jobs

    @Test
    public void assetTrackShowsProgressThenItsMetadata() throws IOException {
        Audio524209 a = host.launch();
        trackInfo(a, 0);
        // The first dialog shown must be the progress dialog, and it must be dismissed once the
        // info has arrived.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        // Sections whose headers are "Artist", "Album", "Year" and "Description" come from the
        // asset's tags and its description.
        assertEquals("Chime | Artist | Amardig Sounds | Album | Soundboard | Year | 2024 | Description | A gentle chime",
                shownInfo());
    }

    @Test
    public void liveStreamShowsNameAndStatusLines() throws IOException {
        try (StreamStatusServer server = new StreamStatusServer(12, 1, 40, 100, 30, 128, "Song title")) {
            Audio524209 a = launchWith(new AudioItem(server.streamUrl(), "Radio", "On air", AudioItem.Source.LIVE));
            trackInfo(a, 0);
            // Name, a blank line, then the status lines built from the server's values, followed
            // by the description section.
            assertEquals("Radio" + EOL + EOL + "Song title | Stream | Stream is online" + EOL + "Listeners: 12 of 100"
                    + EOL + "Peak listeners: 40" + EOL + "Max listeners: 100" + EOL + "Bitrate: 128 kbps"
                    + " | Description | On air", shownInfo());
        }
    }

    @Test
    public void recreationBringsBackDialogScrollStatusAndListPosition() throws IOException {
        // Forty asset rows, so the list must scroll; row 20 gets a 100-line description, long
        // enough for the dialog to scroll to y = 300.
        AudioItem[] items = new AudioItem[40];
        StringBuilder longText = new StringBuilder("Line");
        for (int i = 1; i < 100; i++) {
            longText.append(EOL).append("Line ").append(i);
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = new AudioItem("audio/chime.ogg", "Track " + i, i == 20 ? longText.toString() : "", AudioItem.Source.ASSET);
        }
        Audio524209 a = launchWith(items);
        // Clicking row 1 makes it the current track, whose title must come back after recreation.
        row(a, 1).performClick();
        host.pump();
        ((LinearLayoutManager) list(a).getLayoutManager()).scrollToPositionWithOffset(20, 0);
        host.pump();
        trackInfo(a, 20);
        String shown = shownInfo();
        Dialog before = ShadowDialog.getLatestDialog();
        scrollView().scrollTo(0, 300);

        a = host.recreate();
        // The old dialog is dismissed, and recreation shows a new one with the same text and
        // scroll.
        assertFalse(before.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals(shown, shownInfo());
        assertEquals(300, scrollView().getScrollY());
        assertEquals("Track 1", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        assertEquals(20, ((LinearLayoutManager) list(a).getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // recreated while the progress shows, before the saved list is back
        a.onContextItemSelected(host.entry(a, 21, "Track info"));
        a = host.recreate();
        assertTrue(shownInfo().startsWith("Track 21"));
    }

    // ---- rules

    @Test
    public void statusPageThatIsNotTheCommaListGivesNull() {
        // The first page has no comma-separated list, and the second has a non-number where a
        // number is expected; both must parse to null.
        assertNull(StreamMetadataTask.parse("<html><body>Not found</body></html>"));
        assertNull(StreamMetadataTask.parse("<html><body>12,x,40,100,30,128,Song</body></html>"));
    }

    @Test
    public void emptyStreamStatusEndsInTheToastAndIsNotAskedAgain() throws IOException {
        try (StreamStatusServer server = StreamStatusServer.empty()) {
            Audio524209 a = launchWith(new AudioItem(server.streamUrl(), "Radio", "On air", AudioItem.Source.LIVE));
            trackInfo(a, 0);
            // An empty status page ends the progress dialog and shows the error toast.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Error getting track info for Radio", ShadowToast.getTextOfLatestToast());

            trackInfo(a, 0);
            // A second pick does not query the server again and shows only the name and
            // description.
            assertEquals(1, server.requests());
            assertEquals("Radio | Description | On air", shownInfo());
        }
    }

    /** As on Android 9 and older, where MediaMetadataRetriever has no close(). */
    @Implements(MediaMetadataRetriever.class)
    public static class RetrieverWithoutClose extends ShadowMediaMetadataRetriever {
        /**
         * Counts release() calls, so the test can check that the app fell back to release when
         * close() was missing.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }

        @Implementation
        protected void close() {
            // Throwing NoSuchMethodError makes close() behave as if the method did not exist,
            // which the app must survive by calling release instead.
            throw new NoSuchMethodError("close");
        }
    }

    @Test
    @Config(shadows = RetrieverWithoutClose.class)
    public void fileTrackHidesEmptySections() throws IOException {
        File file = new File(app.getFilesDir(), "song.ogg");
        // An empty file, so only the shadow's metadata gives it tags.
        new FileOutputStream(file).close();
        // The artist has surrounding spaces and the album is blank; the expected text shows the
        // artist trimmed and the blank album section hidden.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, " Someone ");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, " ");
        // A null description must hide the Description section entirely.
        Audio524209 a = launchWith(new AudioItem(file.getPath(), "Song", null, AudioItem.Source.FILE));
        trackInfo(a, 0);
        assertEquals("Song | Artist | Someone", shownInfo());
        assertEquals(1, RetrieverWithoutClose.released);
    }

    @Test
    public void unreadableTracksGiveTheErrorToast() throws IOException {
        // Reading /nowhere.ogg throws; the asset audio/missing.ogg is unreadable as well.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/nowhere.ogg"), new IllegalArgumentException());
        Audio524209 a = launchWith(new AudioItem("audio/missing.ogg", "Missing", null, AudioItem.Source.ASSET),
                new AudioItem("/nowhere.ogg", "Nowhere", null, AudioItem.Source.FILE));
        trackInfo(a, 0);
        assertEquals("Error getting track info for Missing", ShadowToast.getTextOfLatestToast());
        trackInfo(a, 1);
        assertEquals("Error getting track info for Nowhere", ShadowToast.getTextOfLatestToast());
        // After each failure the progress dialog must be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers

    /** Launches the app with a saved playlist of these items, which the playlist manager loads. */
    private Audio524209 launchWith(AudioItem... items) throws IOException {
        // Saved before launch so the playlist manager loads these items at start.
        host.savePlaylist(List.of(items));
        return host.launch();
    }

    /** The row menu's Track info, as a long press on the row offers it. */
    private void trackInfo(Audio524209 a, int position) {
        // Fails the test when the row's menu has no "Track info" entry.
        assertTrue(host.pick(a, position, "Track info"));
    }

    private static RecyclerView list(Audio524209 a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static View row(Audio524209 a, int position) {
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static ScrollView scrollView() {
        return (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** The visible texts of the showing track info dialog, joined by " | ". */
    private static String shownInfo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the info dialog is actually showing, so an error that left only a toast is
        // caught here.
        assertTrue(d.isShowing());
        return texts(d.findViewById(R.id.scrollview));
    }

    private static String texts(View view) {
        // A hidden or gone view contributes nothing, so sections that the app hides drop out of
        // the joined text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String s = texts(((ViewGroup) view).getChildAt(i));
                if (!s.isEmpty()) {
                    // Children that are empty are skipped, and the rest are joined with " | ";
                    // e.g. a header "Artist" and a value "Someone" give "Artist | Someone".
                    sb.append(sb.length() > 0 ? " | " : "").append(s);
                }
            }
        }
        return sb.toString();
    }
}
