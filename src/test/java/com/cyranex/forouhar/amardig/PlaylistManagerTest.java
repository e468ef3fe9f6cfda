/*
 * Checks Audio524209_PlaylistManager, which saves the current playlist to a JSON file in the app's
 * files directory, loads it back subject to a maximum age, expands a playlist from resource arrays
 * and cancels queued work. It reports each outcome as a local broadcast. Tests send the manager
 * explicit intents, then read the broadcasts a receiver collects in order, the static current
 * playlist and the status readStatus returns. Other tests go through the main screen, which loads
 * at start, saves on stop and expands on refresh. Timestamps in the saved file are rewritten to
 * age it, which is how the fresh, stale and future cases are made.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The playlist manager saves, loads, expands and cancels; the main screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the manager's actions and broadcasts; manager() appends action. names and
     * the receiver listens for broadcast. names.
     */
    private static final String P = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.";
    /**
     * Prefix of the extra keys, such as FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String E = "com.cyranex.forouhar.amardig.PlaylistManager.extra.";
    private static final String FILE = "Audio524209_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * Every broadcast the receiver gets, in arrival order; last() reads the newest.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // The current playlist is static and outlives a test, so it is cleared before each one.
        Audio524209_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // With the category in the filter, broadcasts that carry the default category also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    // ---- jobs through the manager's intents

    @Test
    public void saveThenLoadKeepsItemsModesIdsAndCurrentTrack() {
        Playlist saved = playlist("Saved");
        // The playlist must be current before SAVE, since that is the one the manager writes.
        Audio524209_PlaylistManager.setCurrentPlaylist(saved);
        run(manager("SAVE").putExtra(E + "FILENAME", FILE));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistState.SAVED, Audio524209_PlaylistManager.readStatus(app));
        assertTrue(Playlist.hasSavedPlaylist(app));

        // Cleared before loading, so the playlist read afterwards can only have come from the
        // file.
        Audio524209_PlaylistManager.setCurrentPlaylist(null);
        run(load(DAY));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("Audio524209/playlist_0", last().getStringExtra(E + "PLAYLIST_ID"));
        // A load sets the status to FRESH, distinct from the SAVED status the save left.
        assertEquals(PlaylistState.FRESH, Audio524209_PlaylistManager.readStatus(app));
        Playlist loaded = Audio524209_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        // Index 3 and the non-default modes set in playlist() come back, so the file stores more
        // than the items.
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(Arrays.asList(saved.playlistId, saved.category, saved.folder, saved.title, saved.expansionTime),
                Arrays.asList(loaded.playlistId, loaded.category, loaded.folder, loaded.title, loaded.expansionTime));
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpansion() {
        // Saved with age 0, so only the cancel could stop the load.
        save(playlist("Saved"), 0);
        cancelAfter(load(DAY));
        // The single broadcast is the ERROR, so the cancelled load sent neither PLAYLIST_LOADED
        // nor PLAYLIST_NOT_LOADED.
        assertEquals(1, heard.size());
        assertEquals(P + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(E + "STATUS"));
        assertNull(Audio524209_PlaylistManager.getCurrentPlaylist());

        Audio524209_PlaylistManager.setCurrentPlaylist(playlist("Saved"));
        // A second cancel, this time of an expansion, adds one more broadcast and leaves
        // CANCELLED_EXPANDING as the stored status.
        cancelAfter(expand());
        assertEquals(2, heard.size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(E + "STATUS"));
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio524209_PlaylistManager.readStatus(app));
    }

    /** Sends the request and a CANCEL before the manager's worker takes the request. */
    private void cancelAfter(Intent request) {
        Audio524209_PlaylistManager m = host.service(Audio524209_PlaylistManager.class);
        // The worker Looper is read by field name, so renaming that field in the manager breaks
        // this helper.
        Looper worker = ReflectionHelpers.getField(m, "mServiceLooper");
        // Pausing the worker keeps the request queued while CANCEL is delivered; start ids 1 and 2
        // order the two commands, and unPause followed by idle runs the queue.
        shadowOf(worker).pause();
        m.onStartCommand(request, 0, 1);
        m.onStartCommand(manager("CANCEL"), 0, 2);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        host.pump();
    }

    // ---- jobs through the main screen

    @Test
    public void savedPlaylistComesBackOnTheNextStartAndIsSavedOnStop() throws Exception {
        // Two hours old, well inside a day, so the launch loads it and shows A to D.
        save(playlist("Saved"), 2 * 3600000L);
        Audio524209 a = host.launch();
        assertEquals(Arrays.asList("A", "B", "C", "D"), shown(a));

        // Deleting the file first means a file present after stop can only come from the save on
        // stop.
        assertTrue(savedFile(app).delete());
        host.controller.pause().stop();
        host.pump();
        assertTrue(Playlist.hasSavedPlaylist(app));
        assertEquals(4, savedFile().getJSONArray("items").length());
    }

    @Test
    public void staleSavedPlaylistIsExpandedFromResourcesAndSaved() throws Exception {
        // A day and a minute old is too old for the screen's load, so the screen expands the three
        // resource tracks and saves them with a new timestamp.
        save(playlist("Old"), DAY + 60000L);
        Audio524209 a = host.launch();
        assertEquals(Arrays.asList("Chime", "Bell", "Drum"), shown(a));
        assertEquals(PlaylistState.SAVED, Audio524209_PlaylistManager.readStatus(app));
        JSONObject json = savedFile();
        assertEquals(3, json.getJSONArray("items").length());
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < DAY);
    }

    /** A PLAY waiting for a playlist that has no saved file plays once the playlist is expanded. */
    @Test
    public void aPlayWaitingForThePlaylistPlaysTheExpandedOne() {
        // The PLAY names a playlist whose file does not exist, so the manager reports NOT_FOUND
        // and the service waits.
        app.startService(host.namingPlaylist(new Intent("com.cyranex.forouhar.amardig.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.cyranex.forouhar.amardig.extra.TRACK_INDEX", 1), "Audio524209", FILE));
        host.pump();
        assertNotLoaded("NOT_FOUND");
        // Though the four-track playlist is made current, the service plays row 1 of the expanded
        // resource list, Bell, not B.
        Audio524209_PlaylistManager.setCurrentPlaylist(playlist("Saved"));
        run(expand());
        assertEquals("Bell", host.service(AudioService.class).getTrackTitle());
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilExpanded() {
        save(playlist("Saved"), 0);
        Audio524209 a = host.launch();
        assertEquals(4, shown(a).size());
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the expansion runs, the refresh item's action view is expanded as a progress sign;
        // one pump finishes the expansion and collapses it.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Chime", "Bell", "Drum"), shown(a));
    }

    // ---- rules

    @Test
    public void loadAcceptsOnlyFilesYoungerThanTheMaxAgeUnlessItIsZero() {
        // A file a day and a minute old is rejected with a max age of one day.
        save(playlist("Saved"), DAY + 60000L);
        run(load(DAY));
        assertNotLoaded("STALE");
        // A timestamp an hour ahead is rejected as STALE as well, so a negative age does not pass.
        save(playlist("Saved"), -3600000L);   // saved "in the future"
        run(load(DAY));
        assertNotLoaded("STALE");

        // The intent built by createLoadIntent loads even the file stamped an hour ahead.
        run(Audio524209_PlaylistManager.createLoadIntent(app, FILE));   // any age
        assertEquals(P + "broadcast.PLAYLIST_LOADED", last().getAction());
    }

    @Test
    public void missingOrBadFileIsNotLoaded() throws Exception {
        // Each test starts without the saved file, so the first load finds none.
        run(load(DAY));
        assertNotLoaded("NOT_FOUND");
        // Truncated JSON with no closing brace fails as ERROR_LOADING rather than NOT_FOUND.
        Files.write(savedFile(app).toPath(), "{\"items\": 3".getBytes(StandardCharsets.UTF_8));
        run(load(DAY));
        assertNotLoaded("ERROR_LOADING");
    }

    // ---- helpers

    /** Four tracks of every kind, modes and a current track. */
    private static Playlist playlist(String title) {
        // Non-default modes, metadata on item 1 and current index 3 make a save/load round trip
        // show whether each of them is stored.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Audio524209/playlist_0", title);
        // Four parallel arrays of paths, titles, descriptions and types, one track for each kind
        // of source.
        pe.setTracks(new String[] {"audio/a.ogg", "/sdcard/b.mp3", "http://127.0.0.1/c.mp3", "http://127.0.0.1:8000/live"},
                new String[] {"A", "B", "C", "D"}, new String[] {"a", "b", "c", "d"},
                new String[] {"asset", "file", "url", "live"});
        pe.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        pe.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist p = pe.build();
        p.items.get(1).artist = "Artist";
        p.items.get(1).album = "Album";
        p.items.get(1).year = "1999";
        p.setCurrentIndex(3);
        return p;
    }

    /** Writes p as the saved playlist, saved ageMillis ago. */
    private void save(Playlist p, long ageMillis) {
        try {
            // Saves through PlaylistFile, then subtracts ageMillis from the stored timestamp: DAY
            // + 60000 moves it back a day and a minute, and -3600000 pushes it an hour ahead.
            new Playlist.PlaylistFile(p).save(app, FILE);
            JSONObject json = savedFile();
            json.put("timestamp", json.getLong("timestamp") - ageMillis);
            Files.write(savedFile(app).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static File savedFile(Context c) {
        return new File(c.getFilesDir(), FILE);
    }

    private JSONObject savedFile() {
        try {
            return new JSONObject(new String(Files.readAllBytes(savedFile(app).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Intent manager(String action) {
        return new Intent(P + "action." + action, null, app, Audio524209_PlaylistManager.class);
    }

    private Intent load(long maxAge) {
        // Adds the file name and the maximum age in milliseconds for the load.
        return manager("LOAD").putExtra(E + "FILENAME", FILE).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // Names the four resource arrays to expand from and asks for a save to FILE once done.
        return manager("EXPAND").putExtra(E + "FILES_RES_ID", R.array.Audio524209_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio524209_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio524209_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio524209_track_types)
                .putExtra(E + "FILENAME", FILE).putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        app.startService(intent);
        // Pumps so the manager's work and broadcasts complete before the caller checks them.
        host.pump();
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing was heard, which fails the test.
        return heard.get(heard.size() - 1);
    }

    private void assertNotLoaded(String status) {
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals(status, last().getStringExtra(E + "STATUS"));
    }

    /** The titles the list shows. */
    private static List<String> shown(Audio524209 a) {
        // Reads titles from the adapter rather than from bound views, so rows off screen count
        // too.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }
}
