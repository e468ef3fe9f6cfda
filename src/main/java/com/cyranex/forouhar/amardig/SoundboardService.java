/*
 * Extends AudioService for a soundboard: onStartCommand maps action strings to the inherited play,
 * pause, skip, stop, rewind, URL and conditional controls. Audio focus goes through
 * audioFocusHelper, using a cached transient AudioFocusRequest on API 26 and above and the music
 * stream below it; audioFocus changes only when the helper reports success. A receiver for the
 * audio-becoming-noisy broadcast is registered on the application context in onCreate and removed
 * in onDestroy. That receiver pauses playback by passing a PAUSE intent back into onStartCommand.
 */
package com.cyranex.forouhar.amardig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and then kept, so that on API 26 and above requestFocus
     * and abandonFocus hand the helper the same request object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final void requestFocus() {
        // Checking audioFocus first skips a second request while already focused; the state moves
        // to Focused only if the helper returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.
                    requestFocus(buildFocusRequest()))
                audioFocus = AudioFocus.Focused;
        }
        else
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper
                .requestFocus(AudioManager.STREAM_MUSIC))
            audioFocus = AudioFocus.Focused;

    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildFocusRequest()))
                audioFocus = AudioFocus.NoFocus;

        }
        else if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            audioFocus = AudioFocus.NoFocus;

    }

    @Override
    protected final void onTrackProgress(String programName, long trackPosition) {
    }

    @Override
    protected final void onTrackChanged(String currentTrack) {
    }

    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onPlayPaused() {
    }

    @Override
    protected final void onPlayStopped() {
    }

    @Override
    protected final void onPlayCompleted() {
    }

    /**
     * Each returned string matches a branch in onStartCommand; changing one without the other
     * leaves that action unhandled.
     */
    @Override
    public final String getPlayAction() {
        return "com.cyranex.forouhar.amardig.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.cyranex.forouhar.amardig.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.cyranex.forouhar.amardig.soundboard.action.STOP";
    }


    @Override
    public final String getSkipAction() {
        return "com.cyranex.forouhar.amardig.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.cyranex.forouhar.amardig.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    final void play(Intent intent) {
        // restart from the beginning if already playing
        if (playerState == PlaybackState.Playing && player != null && player
                .supports(PlaybackController.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        // super.play runs in every case; the seek to 0 happens only when the state is Playing and
        // the player supports SEEK_TO.
        super.play(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // The request asks for AUDIOFOCUS_GAIN_TRANSIENT, accepts a delayed gain, pauses rather
        // than ducks, and reports focus changes to audioFocusHelper. The focus methods here call
        // it only on API 26 and above, because AudioFocusRequest.Builder needs that level.
        if (audioFocusRequest == null)
            this.audioFocusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT))
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();

        return this.audioFocusRequest;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Any exception from registering is discarded, so a failed registration does not stop
            // onCreate; onDestroy unregisters from the same application context.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception is discarded, including the one unregisterReceiver throws when the
            // receiver was never registered.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Called when MediaPlayer is ready
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " ("+getString(R.string.audio_notification_playing)+")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A null intent and an unmatched action both fall through to START_NOT_STICKY without
            // doing anything.
            if ("com.cyranex.forouhar.amardig.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if ("com.cyranex.forouhar.amardig.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.cyranex.forouhar.amardig.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.cyranex.forouhar.amardig.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.cyranex.forouhar.amardig.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.cyranex.forouhar.amardig.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.cyranex.forouhar.amardig.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.cyranex.forouhar.amardig.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    private BroadcastReceiver noisyReceiver;

    {
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                    // The intent is not started as a service; it is handed straight to
                    // onStartCommand on this instance, where the PAUSE branch calls pause(true).
                    Intent newIntent = new Intent("com.cyranex.forouhar.amardig.soundboard.action.PAUSE", null, context, AudioService.class);
                    newIntent.putExtra("com.cyranex.forouhar.amardig.extra.IGNORE_PAUSE_IF_STOPPED", true);
                    onStartCommand(newIntent, 0, 0);
                }
            }
        };
    }

    @Override
    final int getUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }
}
