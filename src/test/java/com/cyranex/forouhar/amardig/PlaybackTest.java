/*
 * Drives AudioService under Robolectric, both through the main screen's views and menu and through
 * explicit start intents. Each test then checks the service's state, position and current track
 * against what the screen shows. Every test has its own AppHost, and most steps end in host.pump()
 * so the service and screen settle before the checks. host.advance moves the playback clock in
 * milliseconds. The first group covers whole jobs such as playing, pausing, seeking, streaming and
 * loading a named playlist; the second covers the rules for track ends, state-dependent actions,
 * audio focus and unplayable files.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Playback through the main screen and AudioService's own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of AudioService's action names; send() appends the action word, so send("PAUSE", -1)
     * starts the service with this prefix followed by PAUSE.
     */
    private static final String A = "com.cyranex.forouhar.amardig.audio.action.";
    /**
     * Extra key for the playlist row to play; across these tests index 0 plays Chime, 1 plays Bell
     * and 2 plays Drum.
     */
    private static final String TRACK_INDEX = "com.cyranex.forouhar.amardig.extra.TRACK_INDEX";

    /**
     * A new host for each test, since JUnit builds a fresh instance of the class for every test
     * method.
     */
    private final AppHost host = new AppHost();
    private Audio524209 activity;

    /**
     * Looks the service up through the host on each call instead of caching it, so a check sees
     * whatever instance the host holds at that moment.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Works only for rows the RecyclerView has laid out and bound; an unbound position gives a
     * null holder and a NullPointerException.
     */
    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as false.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A negative trackIndex leaves the extra out, which is how PAUSE, STOP and START are sent
     * without an index.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(A + action, null, host.app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(TRACK_INDEX, trackIndex);
        }
        host.app.startService(intent);
        host.pump();
    }

    /**
     * Shadow of the system AudioManager, used to read the focus requests the service made and to
     * script the reply to the next one.
     */
    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
    }

    /** A resumed track goes on from where it paused (the host's pump may move the clock a little). */
    private static void assertResumedAt(int paused, int now) {
        // Example: paused at 500 accepts 500 to 599, so a resume from zero or a jump ahead fails.
        assertTrue(paused + " -> " + now, now >= paused && now < paused + 100);
    }

    // ***************** jobs *****************

    @Test
    public void tappingARowPlaysItAndTheClockAdvances() {
        // Row 1 is Bell, a two-second track: the total reads 0:02, and the seek bar's max of 2000
        // shows the bar counts milliseconds.
        activity = host.launch();
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Bell", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:02", text(R.id.time_total));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(2000, bar.getMax());
        assertEquals("Bell", service().getCurrentItem().title);

        // After 1100 ms the clock shows 0:01; the bar check uses >= 1000 because pumping may add a
        // little time.
        host.advance(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bar.getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksPlayResumesAndMenuStopResets() {
        activity = host.launch();
        tapRow(0);
        // Half a second into Chime before pausing gives a nonzero position to compare against
        // after resuming.
        host.advance(500);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        int position = service().getPosition();
        boolean hidden = false;
        // Polls in 250 ms steps for up to 1.5 s until the clock is hidden once, since the check
        // does not know where in its on/off cycle the blink is.
        for (int i = 0; i < 6 && !hidden; i++) {
            host.advance(250);
            hidden = activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue("the clock blinks while paused", hidden);
        // The position must not move over those steps even though the clock advanced.
        assertEquals(position, service().getPosition());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertResumedAt(position, service().getPosition());
        // Resuming must leave the clock visible even if the blink had hidden it at that moment.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals("Chime", text(R.id.track_title));

        // Stop goes through the options menu handler directly rather than through a toolbar click.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void previousAndNextMoveThroughTheServicePlaylist() {
        activity = host.launch();
        tapRow(1);
        // From Bell, next gives Drum; two previous steps go back through Bell to Chime, and
        // playback keeps running across each step.
        click(R.id.next);
        assertEquals("Drum", service().getCurrentItem().title);
        assertEquals("Drum", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Chime", service().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }

    /** Back on the screen after a track ended while it was away, next goes on from the track played meanwhile. */
    @Test
    public void nextAfterReturningGoesOnFromTheTrackPlayedMeanwhile() throws Exception {
        // Saves the resource tracks before launch so the screen starts from a saved playlist.
        host.savePlaylist(host.resourceTracks());
        activity = host.launch();
        tapRow(0);
        // Pausing and stopping the activity takes the screen away while Chime is still playing in
        // the service.
        host.controller.pause().stop();
        // 2100 ms runs Chime to its end while the screen is stopped, so the service moves on
        // without the screen seeing it.
        host.advance(2100);
        host.controller.restart().start().resume();
        host.pump();
        // Had the screen gone on from the row it last tapped, next would give Bell; Drum shows it
        // followed the track the service moved to.
        click(R.id.next);
        assertEquals("Drum", service().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        activity = host.launch();
        tapRow(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, the flag a finger drag sets; a call from
        // setProgress would report false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.pump();
        assertEquals(1500, service().getPosition());
        // 1500 ms shows as 0:01, so the clock drops partial seconds rather than rounding.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void serviceActionsStartResumeNotifyStreamAndLeaveTheForeground() {
        activity = host.launch();
        AudioService s = service();
        send("PLAY", 1);
        // The foreground notification's text pairs the title with the state word.
        assertEquals("Bell (playing)", notificationText(s));
        send("PAUSE", -1);
        assertEquals("Bell (paused)", notificationText(s));
        List<String> states = new ArrayList<>();
        // Registered only after PLAY and PAUSE, so the list holds just the broadcasts from START
        // onward.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.cyranex.forouhar.amardig.extra.STATE"));
            }
        }, new IntentFilter("com.cyranex.forouhar.amardig.broadcast.STATE_CHANGED"));
        send("START", -1);
        // START sends exactly one broadcast carrying Paused and leaves the state as it was, which
        // is why PLAY_IF_PAUSED still resumes next.
        assertEquals(List.of("Paused"), states);
        send("PLAY_IF_PAUSED", -1);
        assertEquals(AudioService.PlaybackState.Playing, s.getState());

        send("STOP", -1);
        assertTrue(shadowOf(s).isForegroundStopped());
        // After STOP the service has left the foreground; the URL intent carries the stream
        // address as the intent's data and the title as an extra.
        Intent url = new Intent(A + "URL", android.net.Uri.parse("http://127.0.0.1:9/stream.mp3"), host.app, AudioService.class);
        url.putExtra("com.cyranex.forouhar.amardig.extra.TITLE", "Radio");
        host.app.startService(url);
        host.pump();
        assertEquals("Radio", s.getTrackTitle());
        assertTrue(s.isStreaming());
        // The media player's data source must be the exact URL passed in, read through the player
        // the service holds.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/stream.mp3"), shadowOf(s.player.mediaPlayer).getDataSource());
    }

    /** A PLAY naming a playlist the service does not hold loads it, even with the soundboard running. */
    @Test
    public void playNamingAnotherPlaylistLoadsItThenPlays() throws Exception {
        host.savePlaylist(host.resourceTracks());
        host.app.startService(host.namingPlaylist(new Intent(A + "PLAY", null, host.app, AudioService.class)
                .putExtra(TRACK_INDEX, 2), "Audio524209", Playlist.SAVED_PLAYLIST_FILENAME));
        // Both services are started before a single pump, so the PLAY's playlist load happens with
        // the soundboard also starting.
        host.app.startService(new Intent("com.cyranex.forouhar.amardig.soundboard.action.URL",
                android.net.Uri.parse("http://127.0.0.1:9/horn.mp3"), host.app, SoundboardService.class));
        host.pump();

        // Index 2 of the saved resource list is Drum.
        assertEquals("Drum", service().getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }

    // ***************** rules *****************

    /** Titles played from the tapped row until the service stops (at most eight tracks). */
    private List<String> playToTheEnd(int row) {
        List<String> titles = new ArrayList<>();
        tapRow(row);
        // Each step records the title, then advances 2050 ms, just past Bell's 2000 ms, to reach
        // the next track end; the cap of eight ends repeat modes that would never reach Stopped.
        for (int i = 0; i < 8 && service().getState() == AudioService.PlaybackState.Playing; i++) {
            titles.add(service().getTrackTitle());
            host.advance(2050);
        }
        return titles;
    }

    @Test
    public void trackEndAdvancesPerMode() {
        activity = host.launch();
        // With repeat off, starting at Bell gives Bell then Drum and stops at the list end instead
        // of wrapping to Chime.
        assertEquals(List.of("Bell", "Drum"), playToTheEnd(1));
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());

        click(R.id.indicator_repeat); // ONE_TRACK
        // Only the first three titles are compared because the repeat modes run on until the cap
        // of eight.
        assertEquals(List.of("Drum", "Drum", "Drum"), playToTheEnd(2).subList(0, 3));
        click(R.id.indicator_repeat); // ALL_TRACKS
        // ALL_TRACKS wraps from the last row, Drum, back to Chime and on to Bell.
        assertEquals(List.of("Drum", "Chime", "Bell"), playToTheEnd(2).subList(0, 3));

        // Stops the playback ALL_TRACKS left running before the modes are changed.
        shadowOf(activity).clickMenuItem(R.id.stop);
        click(R.id.indicator_repeat); // OFF
        click(R.id.indicator_shuffle);
        // The expected order is the playlist's own shuffled list, and play starts at the row
        // holding its first item, so the run must follow the shuffle and stop after its last item.
        Playlist p = service().getPlaylist();
        List<String> order = new ArrayList<>();
        for (AudioItem item : p.shuffledItems) {
            order.add(item.title);
        }
        assertEquals(order, playToTheEnd(p.items.indexOf(p.shuffledItems.get(0))));
    }

    @Test
    public void pauseAndResumeOnlyActInTheirStates() {
        activity = host.launch();
        AudioService s = service();
        // While stopped, PAUSE and PLAY_IF_PAUSED both leave the state alone.
        send("PAUSE", -1);
        send("PLAY_IF_PAUSED", -1);
        assertEquals(AudioService.PlaybackState.Stopped, s.getState());

        send("PLAY", 0);
        host.advance(700);
        send("PAUSE_IF_PLAYING", -1);
        int position = s.getPosition();
        host.advance(1000);
        // The position held across a further 1000 ms shows PAUSE_IF_PLAYING paused a playing
        // track.
        assertEquals(position, s.getPosition());
        // PLAY of the playing track goes on
        send("PLAY_IF_PAUSED", -1);
        host.advance(500);
        // PLAY of index 0 while track 0 plays does not restart it: 500 ms after resuming, the
        // position is at least 500 past the paused one.
        send("PLAY", 0);
        assertTrue(s.getPosition() >= position + 500);
    }

    @Test
    public void focusIsRequestedToPlayAbandonedOnPauseAndFollowsLosses() {
        activity = host.launch();
        AudioService s = service();
        send("PLAY", 0);
        ShadowAudioManager.AudioFocusRequest request = audioManager().getLastAudioFocusRequest();
        // The request reaching the AudioManager is the same object buildFocusRequest returns, so
        // PAUSE can abandon the very request PLAY made.
        assertSame(s.buildFocusRequest(), request.audioFocusRequest);
        assertEquals(AudioService.AudioFocus.Focused, s.audioFocus);

        send("PAUSE", -1);
        assertSame(request.audioFocusRequest, audioManager().getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocus.NoFocus, s.audioFocus);

        // a transient loss pauses and the gain resumes; a lasting loss pauses for good
        send("PLAY", 0);
        // The listener is called directly, as the system would call it on a focus change, and each
        // call is pumped so the service's reaction shows.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, s.getState());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, s.getState());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a lasting loss a later gain does not resume, unlike the transient case above.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, s.getState());

        // a refused request leaves the service without focus
        send("STOP", -1);
        // The shadow's next reply is a refusal, so the PLAY that follows asks for focus and is
        // turned down.
        audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", 1);
        assertEquals(AudioService.AudioFocus.NoFocus, s.audioFocus);
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() throws Exception {
        // A one-item playlist whose asset cannot be opened.
        host.savePlaylist(List.of(new AudioItem("audio/missing.ogg", "Missing", "", AudioItem.Source.ASSET)));
        activity = host.launch();
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        // The failure drops the player and puts an error naming the track where the title normally
        // shows.
        assertNull(service().player);
        assertEquals("Unable to play Missing", text(R.id.track_title));
    }

    private static String notificationText(AudioService s) {
        // Reads the text line of the notification the service last put in the foreground.
        return shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
