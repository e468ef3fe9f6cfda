/*
 * Drives SoundboardService only through start intents, as the app's soundboard sends them. send()
 * builds an intent from the action prefix, an optional data URI and an optional track index, and
 * then pumps AppHost, which passes the intent to the service's onStartCommand. board() returns
 * that same per-class instance, so the tests read state, position, title and audio focus straight
 * from it. The first test needs the saved playlist in place before its first PLAY, because that
 * intent carries the load request.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

/** SoundboardService started by intent with its soundboard actions. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each action name is appended to this prefix, e.g. "PLAY" or "PAUSE_IF_PLAYING".
     */
    private static final String A = "com.cyranex.forouhar.amardig.soundboard.action.";

    private final AppHost host = new AppHost();

    private SoundboardService board() {
        // AppHost creates the service on first use and then keeps one instance per class, so this
        // is the instance that the intents reach until the service is destroyed.
        return host.service(SoundboardService.class);
    }

    private void send(String action, Uri data, int trackIndex) {
        Intent intent = new Intent(A + action, data, host.app, SoundboardService.class);
        // A negative index means no TRACK_INDEX extra, which the actions that do not choose a
        // track rely on.
        if (trackIndex >= 0) {
            intent.putExtra("com.cyranex.forouhar.amardig.extra.TRACK_INDEX", trackIndex);
        }
        host.app.startService(intent);
        // Pumping runs the delivery and whatever the service posts in response, so the state
        // checks that follow see the result.
        host.pump();
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void soundboardActionsPlayRestartPauseOnNoiseSkipAndStop() throws Exception {
        // the soundboard's playlist comes as a PLAY asks for it: loaded by the playlist manager
        host.savePlaylist(host.resourceTracks());
        // The first PLAY names the playlist and carries a PendingIntent that makes the playlist
        // manager load the saved file, so the service has tracks to play.
        host.app.startService(host.namingPlaylist(new Intent(A + "PLAY", null, host.app, SoundboardService.class)
                .putExtra("com.cyranex.forouhar.amardig.extra.TRACK_INDEX", 0), "Audio524209", Playlist.SAVED_PLAYLIST_FILENAME));
        host.pump();
        SoundboardService s = board();
        assertEquals(AudioService.PlaybackState.Playing, s.getState());
        // 800 ms is well inside the simulated 2000 ms (AppHost.PLAY_MILLIS) that every source
        // plays, so the sound is still running.
        host.advance(800);
        assertTrue(s.getPosition() >= 800);
        // PLAY while playing starts the sound again from 0
        send("PLAY", null, 0);
        // A restart from 0 leaves the position under 100 ms, far below the 800 ms reached before.
        assertTrue(s.getPosition() < 100);
        assertEquals("Chime", s.getTrackTitle());

        // The system's becoming-noisy broadcast, as when headphones are unplugged, must pause
        // playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, s.getState());
        send("PLAY_IF_PAUSED", null, -1);
        assertEquals(AudioService.PlaybackState.Playing, s.getState());
        send("PAUSE_IF_PLAYING", null, -1);
        assertEquals(AudioService.PlaybackState.Paused, s.getState());

        // SKIP moves from Chime to Bell, and REWIND moves back to Chime.
        send("SKIP", null, -1);
        assertEquals("Bell", s.getTrackTitle());
        send("REWIND", null, -1);
        assertEquals("Chime", s.getTrackTitle());
        // URL plays the intent's data URI as a stream, outside the playlist.
        send("URL", Uri.parse("http://127.0.0.1:9/horn.mp3"), -1);
        assertTrue(s.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, s.getState());

        send("STOP", null, -1);
        assertEquals(AudioService.PlaybackState.Stopped, s.getState());
        // STOP also drops the current track.
        assertFalse(s.hasTrack());
    }

    @Test
    public void focusIsTransientAndTheSameRequestIsAbandoned() {
        // Created here, before any intent, so its audio focus field can be read afterwards.
        SoundboardService s = board();
        send("URL", Uri.parse("http://127.0.0.1:9/horn.mp3"), -1);

        ShadowAudioManager.AudioFocusRequest request = audioManager().getLastAudioFocusRequest();
        AudioFocusRequest focus = request.audioFocusRequest;
        // Transient focus that pauses rather than ducks, and accepts a delayed grant.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.getFocusGain());
        assertTrue(focus.willPauseWhenDucked());
        assertTrue(focus.acceptsDelayedFocusGain());
        assertEquals(AudioService.AudioFocus.Focused, s.audioFocus);

        // the request is built once: a pause gives it up, the resume and the stop use it again
        send("PAUSE", null, -1);
        // assertSame checks that the pause abandons the very request object that was used to gain
        // focus.
        assertSame(focus, audioManager().getLastAbandonedAudioFocusRequest());
        send("PLAY_IF_PAUSED", null, -1);
        assertSame(focus, audioManager().getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioService.AudioFocus.Focused, s.audioFocus);

        send("STOP", null, -1);
        // STOP gives focus back, which leaves the service with no focus.
        assertEquals(AudioService.AudioFocus.NoFocus, s.audioFocus);
    }
}
