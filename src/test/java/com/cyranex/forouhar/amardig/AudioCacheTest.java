/*
 * Robolectric tests of the audio cache: downloads started from the activity's row menu and by
 * intents to AudioCacheService, cancelling and deleting them, saving and loading the cache map
 * file, merging the activity's older cache file, and when the service leaves the foreground. Each
 * test downloads from an AudioFileServer by its urls and drives the app through an AppHost that
 * launches the activity, pumps the main looper and hands out the services it runs. Downloads run
 * on their own threads, so tests pump through pumpUntil until a condition holds. Broadcasts are
 * collected by listen and read back, latest first, by heard.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix put before every action, broadcast and extra name the tests build, e.g. P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.cyranex.forouhar.amardig.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receivers from listen get, in arrival order.
     */
    private final List<Intent> heard = new ArrayList<>();
    private AppHost host;
    private AudioFileServer server;
    /**
     * Set only by launch; tests that start the service before launching read it through
     * host.running instead of cache.
     */
    private Audio524209 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted before any cache code runs in the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // static, so left by the tests before: a new process starts without them
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The LocalBroadcastManager singleton also outlives a test and would still hold receivers
        // an earlier test registered; clearing it makes getInstance build a new one for this test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = new AudioFileServer();
        host = new AppHost();
    }

    /**
     * The cache service is fetched after the launch, so host.service finds the one the launch
     * started.
     */
    private void launch() {
        activity = host.launch();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stops the server so none of its threads carry on into the next test.
        server.stop();
    }

    /** The row menu's download and player entries, picked as the user does. */
    @Test
    public void rowMenuDownloadsPlaysAndDeletes() throws Exception {
        String uri = server.url("/a.mp3"), slow = server.url("/slow.mp3");
        // Rows are 0 the Chime asset, 1 uri and 2 slow, as launchWith lays them out.
        launchWith(uri, slow);
        AudioService player = host.service(AudioService.class);

        // One pick both caches the file and starts playing it, which the next four checks confirm.
        pick(1, "Download and play");
        File file = new File(cache.getFilePath(uri));
        assertTrue(cache.isCached(uri) && file.exists());
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(uri, player.getCurrentItem().uri);
        pick(1, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        pick(1, "Play");
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        // Moves the clock 1.5 s so the track has a position to rewind from; after Rewind it is
        // under 100 ms.
        host.advance(1500);
        pick(1, "Rewind");
        assertTrue(player.getPosition() < 100);
        pick(1, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        pick(1, "Delete download");
        assertFalse(cache.isCached(uri) || file.exists());
        pick(1, "Download");
        assertTrue(cache.isCached(uri) && file.exists());

        // Called directly instead of through pick, so no pump runs and slow's download has not
        // ended when Cancel download is picked.
        activity.onContextItemSelected(host.entry(activity, 2, "Download")); // queued, then cancelled
        pick(2, "Cancel download");
        assertEquals(CacheItem.State.CANCELLED, cache.cacheMap.getState(slow));
        // A cancelled download leaves neither the final file nor its temp file.
        assertFalse(new File(cache.getFilePath(slow)).exists() || new File(cache.getTempPath(slow)).exists());
    }

    /** The row menu offers each download entry only where its handler acts. */
    @Test
    public void rowMenuOffersTheDownloadEntriesOfTheTracksState() throws Exception {
        String slow = server.url("/slow.mp3");
        launchWith(slow);
        // A web track that is not cached offers both download entries; once a download starts only
        // Cancel download is left, once cached only Delete download, and the asset in row 0 offers
        // only Play.
        assertEquals(List.of("Download and play", "Download", "Play"), entriesAfterShare(1));
        activity.onContextItemSelected(host.entry(activity, 1, "Download"));
        assertEquals(List.of("Cancel download", "Play"), entriesAfterShare(1));
        // Released before waiting for slow.mp3 to end up cached.
        server.release();
        pumpUntil(() -> cache.isCached(slow));
        assertEquals(List.of("Delete download", "Play"), entriesAfterShare(1));
        assertEquals(List.of("Play"), entriesAfterShare(0));
    }

    /** A download from the row menu that ends after the screen closed is still recorded. */
    @Test
    public void aDownloadEndingAfterTheScreenClosedIsRecorded() throws Exception {
        String slow = server.url("/slow.mp3");
        launchWith(slow);
        activity.onContextItemSelected(host.entry(activity, 1, "Download"));
        // Closes the screen while the download is still running.
        host.controller.pause().stop().destroy();
        server.release();
        // running gives null while the service is not up, so it is checked before isCached is
        // called on it.
        pumpUntil(() -> host.running(AudioCacheService.class) != null && host.running(AudioCacheService.class).isCached(slow));
        assertTrue(new File(cache.getFilePath(slow)).exists());
    }

    /** DOWNLOAD and DELETE by intent. */
    @Test
    public void downloadByIntentLandsInTheCacheFolderAndDeleteRemovesIt() throws Exception {
        launch();
        // Listens for the downloaded, deleted and progress broadcasts and for the broadcast the
        // autoplay PendingIntent sends.
        listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
                P + "FileDownloader.broadcast.PROGRESS", "test.AUTOPLAY");
        String uri = server.url("/a.mp3");
        // A broadcast PendingIntent with request code 1 and no flags, passed with AUTOPLAY so the
        // service can fire it once the file is in.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), 0);
        app.startService(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        pumpUntil(() -> cache.isCached(uri));

        File file = new File(cache.getFilePath(uri));
        // The file must sit directly in the current cache folder and hold exactly the served
        // bytes.
        assertEquals(new File(cache.getCurrentCacheDir()), file.getParentFile());
        assertArrayEquals(AudioFileServer.content(), Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", server.lastAccept);
        assertEquals(CacheItem.State.DOWNLOADED, cache.cacheMap.getState(uri));
        // The last progress broadcast must report the full SIZE in bytes.
        assertEquals(AudioFileServer.SIZE, heard(P + "FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(uri, heard(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // heard throws when the action never arrived, so this bare call checks the autoplay intent
        // was fired.
        heard("test.AUTOPLAY");

        // The same uri is deleted by intent; the wait ends once its file is gone.
        app.startService(cacheIntent("DELETE", uri));
        pumpUntil(() -> !file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(uri, heard(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    /** A download by intent that ends before the screen first binds the cache stays recorded. */
    @Test
    public void aDownloadBeforeTheScreenBindsStaysRecorded() {
        String uri = server.url("/a.mp3");
        app.startService(cacheIntent("DOWNLOAD", uri));
        // Lets the service start and take the intent before the download is waited on.
        host.pump();
        pumpUntil(() -> host.running(AudioCacheService.class).isCached(uri));
        launch();
        assertTrue(cache.isCached(uri));
        // The recorded download must be in the default cache file, audio_cache.dat.
        assertEquals("audio_cache.dat", cache.currentFileName);
    }

    /** The activity's cache pass once the cache service is bound, over a saved cache file. */
    @Test
    public void cachePassFollowsTheFilesAndThePlayer() throws Exception {
        String gone = server.url("/gone.mp3"), kept = server.url("/kept.mp3"), stale = server.url("/stale.mp3");
        // Builds the saved cache file by hand: gone is marked cached with no file, kept has a file
        // and DOWNLOADED, stale is marked PLAYING.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setFilePath(gone, map.createFilePath(gone));
        map.setCached(gone, true);
        map.setFilePath(kept, map.createFilePath(kept));
        new File(map.getDirectory()).mkdirs();
        new File(map.getFilePath(kept)).createNewFile();
        map.setStatus(kept, CacheItem.State.DOWNLOADED);
        map.setStatus(stale, CacheItem.State.PLAYING);
        AudioCacheSaver.writeMap(app, "audio_cache.dat", map);
        launchWith(gone, kept, stale);
        // Plays the asset in row 0 so the player has a current item during the pass.
        pick(0, "Play");

        // Stopping and restarting the activity makes it run its cache pass again with the service
        // bound.
        host.controller.pause().stop();
        host.controller.restart().start().resume();
        host.pump();
        // The pass drops gone, whose file is missing, keeps kept, turns stale's PLAYING into
        // STOPPED and marks the player's current item PLAYING.
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(kept));
        assertEquals(CacheItem.State.STOPPED, cache.cacheMap.getState(stale));
        assertEquals(CacheItem.State.PLAYING, cache.cacheMap.getState(host.service(AudioService.class).getCurrentItem().uri));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        launch();
        listen(P + "AudioCache.broadcast.ERROR");
        String uri = server.url("/page.html");
        app.startService(cacheIntent("DOWNLOAD", uri));
        pumpUntil(() -> cache.cacheMap.getState(uri) == CacheItem.State.ERROR);

        assertFalse(cache.isCached(uri) || new File(cache.getFilePath(uri)).exists());
        assertTrue(heard(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
    }

    @Test
    public void foregroundEndsWhenThePendingDownloadsAreDone() throws Exception {
        launch();
        String a = server.url("/a.mp3"), b = server.url("/b.mp3");
        // Two distinct downloads are pending; the third call repeats a and must not raise the
        // count.
        cache.downloadFile(a, false, false, null);
        cache.downloadFile(b, false, false, null);
        cache.downloadFile(a, false, false, null); // pending: not counted again

        String file = cache.currentFileName;
        // downloaderSays fakes FileDownloader's end broadcasts; after a ends, b keeps the service
        // in the foreground.
        downloaderSays("DOWNLOADED", a, file);
        assertFalse(shadowOf(cache).isForegroundStopped());
        downloaderSays("CANCELLED", b, file);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(CacheItem.State.CANCELLED, cache.cacheMap.getState(b));

        // a file already cached is not downloaded, and shows no notification
        assertTrue(new File(cache.getFilePath(a)).createNewFile());
        assertTrue(cache.downloadFile(a, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // a download that ends after the current file changed still ends the notification
        String c = server.url("/c.mp3");
        cache.downloadFile(c, false, false, null);
        // The current cache file changes while c is pending, and c's ERROR then names the old
        // file; foreground still ends and c is no longer pending.
        cache.setCurrentFile("other.dat", false);
        downloaderSays("ERROR", c, file);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isPending(c));
    }

    @Test
    public void saveAndLoadGiveBackTheMap() {
        launch();
        String uri = server.url("/a.mp3");
        cache.cacheMap.setFilePath(uri, cache.cacheMap.createFilePath(uri));
        // Marks uri cached, with a file path and DOWNLOADED state, before SAVE_CACHE writes the
        // map.
        cache.setItemFlag(uri, true);
        cache.setItemStatus(uri, CacheItem.State.DOWNLOADED);
        app.startService(cacheIntent("SAVE_CACHE", null));
        host.pump();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a new process: no map in memory
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // An empty map in its place, so whatever is cached after LOAD_CACHE came from the file.
        cache.cacheMap = new AudioCacheMap(1024, null);
        app.startService(cacheIntent("LOAD_CACHE", null));
        pumpUntil(() -> cache.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        // The expected path goes through File.getPath so both sides are in the same normalised
        // form.
        assertEquals(new File(cache.cacheMap.createFilePath(uri)).getPath(), cache.getFilePath(uri));
    }

    @Test
    public void theActivitysOldCacheFileIsMergedAndDeleted() throws Exception {
        String old = server.url("/old.mp3");
        // The old file, Audio524209_cache.dat, holds one cached uri; launching must merge it into
        // audio_cache.dat, delete it and mark it as not found.
        AudioCacheMap oldMap = new AudioCacheMap(1024, null);
        oldMap.setCached(old, true);
        AudioCacheSaver.writeMap(app, "Audio524209_cache.dat", oldMap);
        launch();

        assertTrue(cache.isCached(old));
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertFalse(app.getFileStreamPath("Audio524209_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio524209_cache.dat"));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        launch();
        String uri = server.url("/a.mp3");
        new File(cache.getCurrentCacheDir()).mkdirs();
        String path = cache.cacheMap.createFilePath(uri);
        // FileDownloader is started directly for another cache file, other.dat, so the result goes
        // there and not into the current map.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", path).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        pumpUntil(() -> app.getFileStreamPath("other.dat").exists());

        assertFalse(cache.contains(uri));
        AudioCacheMap other = AudioCacheLoader.readMap(app, "other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(path, other.getFilePath(uri));
    }

    /** Launches the app with a saved playlist: the Chime asset, then these web tracks. */
    private void launchWith(String... uris) throws Exception {
        // Only the first resource track is kept, then each uri as a URL item titled Remote, so row
        // i is the i-th uri.
        List<AudioItem> tracks = new ArrayList<>(host.resourceTracks().subList(0, 1));
        for (String uri : uris) {
            tracks.add(new AudioItem(uri, "Remote", "", AudioItem.Source.URL));
        }
        host.savePlaylist(tracks);
        launch();
    }

    private void pick(int row, String title) {
        // The title is the assertion message, so a missing entry names itself.
        assertTrue(title, host.pick(activity, row, title));
        host.pump(); // what a download thread posted as it ended
    }

    /** The titles of the row menu's entries after Share. */
    private List<String> entriesAfterShare(int row) {
        ContextMenuBuilder menu = host.rowMenu(activity, row);
        List<String> titles = new ArrayList<>();
        // Walks back from the last entry until Share, inserting at 0 to keep menu order; without a
        // Share entry every entry is taken.
        for (int i = menu.size() - 1; i >= 0 && !"Share".contentEquals(menu.getItem(i).getTitle()); i--) {
            titles.add(0, menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private Intent cacheIntent(String action, String uri) {
        // Builds an AudioCacheService action intent; FROM_URI is put even when uri is null, as for
        // SAVE_CACHE and LOAD_CACHE.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    private void downloaderSays(String action, String uri, String cacheFile) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast." + action)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUDIO_CACHE_FILENAME", cacheFile));
        // Runs the main looper so the service's receiver has handled the broadcast before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listen(String... actions) {
        // One receiver records every action the test listens for.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            // With the default category in the filter, broadcasts that carry that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered both locally and with the application, so an action is heard whichever
            // way it is sent.
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /** The last intent heard with that action. */
    private Intent heard(String action) {
        // Searching from the end returns the latest intent with that action.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (action.equals(heard.get(i).getAction())) {
                return heard.get(i);
            }
        }
        throw new AssertionError("not heard: " + action);
    }

    /** The downloads run on their own threads: pumps until they have answered. */
    private void pumpUntil(java.util.function.BooleanSupplier done) {
        // At most 1000 pumps; if the condition still fails, the assertion after the loop fails the
        // test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            host.pump();
        }
        assertTrue(done.getAsBoolean());
    }
}
