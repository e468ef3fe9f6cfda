/*
 * Plays audio for the app. Intents from the activity and the notification arrive at
 * onStartCommand, each action maps to one method, and every track goes through startItem, which
 * builds a fresh PlaybackController, sets its data source and prepares it asynchronously;
 * onPrepared then starts it with audio focus. Playlists come from the playlist manager through the
 * static playlistLoaded and playlistExpanded, which post them to each running instance on the main
 * thread, where a PLAY waiting for that playlist is completed. Every state change goes through
 * setPlayerState, which copies it into the playlist and broadcasts it.
 */
package com.cyranex.forouhar.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player the main screen binds to and starts. It plays the items of its playlist with one
 * MediaPlayer at a time (through PlaybackController), follows the playlist's repeat and shuffle modes
 * at the end of a track, and tells the activity what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playing is set in onPrepared just before the player starts; Preparing covers the time from
     * prepareAsync to that callback.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Changed only by a granted request, a successful abandon, or a change reported to
     * onAudioFocusChange.
     */
    enum AudioFocus { NoFocus, Focused }

    /**
     * Handled by onStartCommand; the getXAction methods below return five of them.
     */
    static final String ACTION_START = "com.cyranex.forouhar.amardig.audio.action.START";
    static final String ACTION_PLAY = "com.cyranex.forouhar.amardig.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.cyranex.forouhar.amardig.audio.action.PAUSE";
    static final String ACTION_STOP = "com.cyranex.forouhar.amardig.audio.action.STOP";
    static final String ACTION_SKIP = "com.cyranex.forouhar.amardig.audio.action.SKIP";
    static final String ACTION_REWIND = "com.cyranex.forouhar.amardig.audio.action.REWIND";
    static final String ACTION_URL = "com.cyranex.forouhar.amardig.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.cyranex.forouhar.amardig.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.cyranex.forouhar.amardig.audio.action.PLAY_IF_PAUSED";

    static final String EXTRA_TRACK_INDEX = "com.cyranex.forouhar.amardig.extra.TRACK_INDEX";
    /**
     * PLAYER_TYPE is only stored and sent back in state broadcasts; nothing else in the service
     * reads it.
     */
    static final String EXTRA_PLAYER_TYPE = "com.cyranex.forouhar.amardig.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.cyranex.forouhar.amardig.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.cyranex.forouhar.amardig.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyranex.forouhar.amardig.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.cyranex.forouhar.amardig.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.cyranex.forouhar.amardig.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.cyranex.forouhar.amardig.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.cyranex.forouhar.amardig.extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    static final String BROADCAST_STATE_CHANGED = "com.cyranex.forouhar.amardig.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.cyranex.forouhar.amardig.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyranex.forouhar.amardig.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.cyranex.forouhar.amardig.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.cyranex.forouhar.amardig.broadcast.ERROR";

    /**
     * updateNotification creates the channel on API 26 and later; the id stays the same, so each
     * update replaces the notification.
     */
    static final String NOTIFICATION_CHANNEL = "com.cyranex.forouhar.amardig.audio.PLAYBACK";
    static final int NOTIFICATION_ID = 524209;

    /** The running instances (AudioService and its subclasses) that playlistLoaded / playlistExpanded hand their playlist to. */
    private static final List<AudioService> runningServices = new CopyOnWriteArrayList<>();

    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /**
     * Written only through setPlayerState, which also broadcasts the change.
     */
    PlaybackState playerState = PlaybackState.Stopped;
    /**
     * Null when no track is loaded: startItem replaces it and releasePlayer nulls it, so the
     * getters test it first.
     */
    PlaybackController player;

    /** The list index a PLAY intent without a valid TRACK_INDEX starts from, when the playlist has no current track. */
    int startIndex;

    private Playlist playlist;
    /** Play once the playlist asked for through PLAYLIST_LOAD_INTENT arrives. */
    private boolean autoPlay;
    /**
     * The playlist a PLAY intent waits for, with pendingIndex as the track to start; cleared when
     * that playlist arrives or the load intent cannot be sent.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /**
     * Only startItem changes it; stop and releasePlayer leave it set.
     */
    private AudioItem currentItem;
    /** False while a URL intent's item plays: it is not part of the playlist. */
    private boolean playingPlaylist;
    private int playerType;
    /** Set when a transient focus loss paused playback, so that regaining focus resumes it. */
    private boolean resumeOnFocusGain;
    private AudioFocusRequest focusRequest;

    /**
     * Main looper, the thread onStartCommand also runs on, so posted deliveries and ticks run
     * beside the intent handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once the state leaves Playing or the player is gone; while
            // playing it broadcasts the position every 1000 ms.
            if (playerState == PlaybackState.Playing && player != null) {
                int position = player.getPosition();
                broadcastPosition(position);
                onTrackProgress(getTrackTitle(), position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    // ***************** static hand-over from the playlist manager *****************

    static void playlistLoaded(final Playlist loaded) {
        deliverPlaylist(loaded);
    }

    static void playlistExpanded(final Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist p) {
        // CopyOnWriteArrayList iterates a snapshot, so services added or removed during a delivery
        // do not disturb the loop.
        for (final AudioService service : runningServices) {
            if (p == null)
                return;
            // the manager works on its own thread; the player is used on the main thread
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistDelivered(p);
                }
            });
        }
    }

    private void onPlaylistDelivered(Playlist p) {
        // A PLAY waiting for this playlist takes it and, if autoPlay is still set, plays
        // pendingIndex, where -1 or an invalid index falls back in playAt. Otherwise a delivery
        // only fills an empty slot and never replaces a playlist the service holds.
        if (pendingPlaylistId != null && namesPlaylist(pendingPlaylistId, p)) {
            pendingPlaylistId = null;
            playlist = p;
            if (autoPlay) {
                autoPlay = false;
                playAt(pendingIndex);
            }
        }
        else if (playlist == null) {
            playlist = p;
        }
    }

    private static boolean namesPlaylist(String id, Playlist p) {
        // the activity sends the playlist's category as PLAYLIST_ID
        return p != null && (id.equals(p.category) || id.equals(p.playlistId));
    }

    // ***************** service life *****************

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // Registered here so deliverPlaylist reaches it; onDestroy removes it.
        runningServices.add(this);
    }

    @Override
    public void onDestroy() {
        // Drops pending deliveries and progress ticks so none run after the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonFocus();
        runningServices.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                // Reports the current state without changing playback.
                broadcastState();
            } else if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing its process, so playback ends
        // there.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // ***************** hooks for subclasses *****************

    protected void onTrackProgress(String programName, long trackPosition) {
    }

    protected void onTrackChanged(String currentTrack) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayCompleted() {
    }

    // ***************** state for the activity *****************

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return playerState;
    }

    String getTrackTitle() {
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    boolean hasTrack() {
        return player != null;
    }

    int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    void seekTo(int millis) {
        if (player != null && player.supports(PlaybackController.Capability.SEEK_TO)) {
            player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    boolean isPlaying() {
        return playerState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playerState == PlaybackState.Paused;
    }

    boolean isStreaming() {
        return player != null && currentItem != null && currentItem.isRemote();
    }

    /** A track is being prepared or played. */
    boolean isActive() {
        return playerState == PlaybackState.Playing || playerState == PlaybackState.Preparing;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ***************** actions *****************

    /**
     * Plays TRACK_INDEX of the playlist (else its current track, else startIndex). A paused player on
     * that track resumes, a playing one goes on. A PLAYLIST_ID the service does not hold sends the
     * PLAYLIST_LOAD_INTENT and plays once playlistLoaded delivers that playlist.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A playlist id the service does not hold, including when it holds none, defers the
        // request: the load intent is sent and onPlaylistDelivered finishes it. Without a load
        // intent nothing plays.
        if (playlistId != null && !namesPlaylist(playlistId, playlist)) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                try {
                    // If the intent was cancelled, the wait is rolled back so a later delivery is
                    // not taken for this request.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    autoPlay = false;
                }
            }
            return;
        }

        // The playlist's current track is already loaded, and index -1 means no TRACK_INDEX, which
        // matches it. A paused player resumes and a playing or preparing one is left alone, so a
        // repeated PLAY does not restart the track.
        if (playlist != null && playingPlaylist && player != null && currentItem != null
                && (index < 0 || index == playlist.getCurrentIndex())
                && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            if (playerState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playerState == PlaybackState.Playing || playerState == PlaybackState.Preparing)
                return;
        }
        playAt(index);
    }

    private void playAt(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Fallback order is the requested index, the playlist's current index, then startIndex;
        // for example, if -1 is rejected and current index 3 is valid, track 3 plays.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        // When even startIndex is not valid, the service stops altogether; stop also calls
        // stopSelf.
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // Set before startItem, so skip, rewind and onCompletion move on from this track.
        playlist.setCurrentIndex(index);
        startItem(playlist.getCurrentItem(), true);
    }

    /** pause(true) is a user's pause and gives up audio focus; a focus loss pauses with false. */
    void pause(boolean releaseFocus) {
        // Has no effect while Preparing; onPrepared still starts the track afterwards.
        if (playerState == PlaybackState.Playing && player != null) {
            player.pause();
            handler.removeCallbacks(progressTick);
            setPlayerState(PlaybackState.Paused);
            // Sent after the Paused state, so the activity shows where playback stopped.
            broadcastPosition(player.getPosition());
            if (releaseFocus) {
                resumeOnFocusGain = false;
                abandonFocus();
            }
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            // Leaves the foreground but keeps the paused notification shown.
            stopForeground(false);
            onPlayPaused();
        }
    }

    private void resume() {
        // startPlayer asks for focus again, which a user pause gave up, and restarts the progress
        // ticks.
        setPlayerState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    void skip() {
        // When advance or previous returns false, nothing changes and the current track goes on.
        if (playlist != null && playlist.advance(Playlist.Advance.MANUAL))
            startItem(playlist.getCurrentItem(), true);
    }

    void rewind() {
        if (playlist != null && playlist.previous())
            startItem(playlist.getCurrentItem(), true);
    }

    void stop() {
        // The player is released before the Stopped broadcast, so listeners already see no track;
        // stopSelf comes last and ends the started service, while a bound client keeps it alive
        // until it unbinds.
        handler.removeCallbacks(progressTick);
        releasePlayer();
        resumeOnFocusGain = false;
        setPlayerState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlayStopped();
        stopSelf();
    }

    /** Plays the intent's uri (TITLE as its title) outside the playlist. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null)
            return;
        String location = uri.toString();
        AudioItem.Source source = "file".equals(uri.getScheme()) || location.startsWith("/")
                ? AudioItem.Source.FILE : AudioItem.Source.URL;
        if (source == AudioItem.Source.FILE && uri.getPath() != null)
            location = uri.getPath();
        // Passes false: the playlist index is untouched, and onCompletion stops instead of
        // advancing.
        startItem(new AudioItem(location, intent.getStringExtra(EXTRA_TITLE), "", source), false);
    }

    void pauseIfPlaying() {
        if (playerState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playerState == PlaybackState.Paused && player != null)
            resume();
    }

    // ***************** the player *****************

    private void startItem(AudioItem item, boolean fromPlaylist) {
        // The previous player is released before a new one is built, so at most one MediaPlayer
        // exists at a time.
        handler.removeCallbacks(progressTick);
        releasePlayer();
        currentItem = item;
        playingPlaylist = fromPlaylist;
        // A null item stops playback and leaves currentItem null.
        if (item == null) {
            stop();
            return;
        }

        player = new PlaybackController(this, item.source.isLive());
        MediaPlayer mp = player.mediaPlayer;
        try {
            // AudioAttributes exist from API 21; older devices take only a stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mp.setAudioAttributes(getAudioAttributes());
            else
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (item.isAsset()) {
                String folder = fromPlaylist && playlist != null ? playlist.folder : null;
                // Only playlist items are resolved under the playlist folder; for example folder
                // "music" and uri "a.mp3" open the asset "music/a.mp3".
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
        } catch (Exception e) {
            // an asset that is missing, a file that cannot be read, an address MediaPlayer refuses
            releasePlayer();
            failed();
            return;
        }

        // Preparing is broadcast before the title and track-change broadcasts; prepareAsync
        // returns at once and onPrepared or onError follows.
        setPlayerState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        onTrackChanged(getTrackTitle());
        mp.prepareAsync();
    }

    /** Starts the prepared player, with audio focus. */
    void startPlayer() {
        if (player == null)
            return;
        // start runs whether or not focus was granted.
        requestFocus();
        player.start();
        handler.removeCallbacks(progressTick);
        // The first tick comes after one second, and each tick posts the next.
        handler.postDelayed(progressTick, 1000);
        onPlayStarted();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Unlike stop, this leaves the service started and does not release the player itself; its
     * callers do that first.
     */
    private void failed() {
        String title = getTrackTitle();
        handler.removeCallbacks(progressTick);
        setPlayerState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        // after Stopped, which clears the activity's title, so the message stays
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayCompleted();
        // AUTOMATIC is the end-of-track case; when advance returns false, or the item came from a
        // URL intent, the service stops.
        if (playingPlaylist && playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC))
            startItem(playlist.getCurrentItem(), true);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        failed();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    void setPlayerState(PlaybackState state) {
        playerState = state;
        // The playlist records the state only while one of its own items plays; a URL item leaves
        // it untouched.
        if (playlist != null && playingPlaylist)
            playlist.state = state;
        broadcastState();
    }

    // ***************** audio focus *****************

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getUsage())
                .setContentType(getContentType())
                .build();
    }

    /** AudioAttributes usage of the playback: USAGE_MEDIA. */
    int getUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** AudioAttributes content type of the playback: CONTENT_TYPE_MUSIC. */
    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and reused, since abandonAudioFocusRequest must get the same request object
        // that was requested.
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        return focusRequest;
    }

    void requestFocus() {
        // No second request while focused; the helper is null only before onCreate.
        if (audioFocus == AudioFocus.Focused || audioFocusHelper == null)
            return;
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(buildFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
        if (granted)
            audioFocus = AudioFocus.Focused;
    }

    void abandonFocus() {
        if (audioFocus != AudioFocus.Focused || audioFocusHelper == null)
            return;
        boolean done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(buildFocusRequest())
                : audioFocusHelper.abandonFocus();
        // A failed abandon leaves the state Focused, so the next abandonFocus tries again.
        if (done)
            audioFocus = AudioFocus.NoFocus;
    }

    /** From AudioFocusHelper: a loss pauses (a transient one resumes on gain), a gain resumes. */
    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (resumeOnFocusGain) {
                resumeOnFocusGain = false;
                if (playerState == PlaybackState.Paused && player != null)
                    resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            audioFocus = AudioFocus.NoFocus;
            // A permanent loss clears resumeOnFocusGain so a later gain does not restart playback;
            // pause(false) skips abandoning focus, which is already gone.
            resumeOnFocusGain = false;
            pause(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // A duckable loss also pauses rather than lowering the volume; a track the user paused
            // is not marked, so a later gain does not resume it.
            if (playerState == PlaybackState.Playing) {
                resumeOnFocusGain = true;
                pause(false);
            }
        }
    }

    // ***************** notification and broadcasts *****************

    /** Shows text in the playback notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels are needed from API 26; IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(NOTIFICATION_CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing pending intent with request
        // code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Audio524209.class).putExtra("fromNotification", true),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
        // Calling startForeground again with the same id replaces the notification and brings a
        // paused service back to the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void broadcastState() {
        // The state is sent as its enum name, for example "Paused".
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, playerState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // The manager is null only before onCreate, and a broadcast then is dropped.
        if (broadcastManager != null)
            broadcastManager.sendBroadcast(intent);
    }
}
