/*
 * Wraps one MediaPlayer and forwards its prepared, completion and error callbacks to AudioService.
 * The prepared flag is set in onPrepared and cleared in release, and it gates every call to the
 * player that needs preparation. Until the track is prepared, or after release, position and
 * duration read -1 and start and seek do nothing.
 */
package com.cyranex.forouhar.amardig;

import android.media.MediaPlayer;

/**
 * One MediaPlayer for one track. It knows whether the track is prepared, so position, duration and
 * seeking are only asked of a prepared player; a live stream cannot seek.
 */
class PlaybackController implements MediaPlayer.OnPreparedListener {
    enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private final boolean live;
    /**
     * Set only by onPrepared, and cleared by release.
     */
    private boolean prepared;

    PlaybackController(AudioService service, boolean live) {
        this.service = service;
        this.live = live;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        service.onPrepared(mp);
    }

    boolean supports(Capability capability) {
        // SEEK_TO is the only capability. It needs a prepared player and a track that is not live.
        return capability == Capability.SEEK_TO && prepared && !live;
    }

    void seekTo(int millis) {
        if (supports(Capability.SEEK_TO))
            mediaPlayer.seekTo(millis);
    }

    int getDuration() {
        // -1 stands for unknown until the player is prepared.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    void start() {
        if (prepared)
            mediaPlayer.start();
    }

    void pause() {
        if (prepared && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * The flag is cleared before release, so later calls find the player unprepared and do not use
     * the released MediaPlayer.
     */
    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
