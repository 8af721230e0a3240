package com.calbelix.band.pharis;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Clients bind to it through LocalBinder and
 * send it the audio.action.* intents; it reports every change through local broadcasts.
 */
public class AudioService extends Service {
    /**
     * The names go out in STATE_CHANGED by name(), so renaming one changes what receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.calbelix.band.pharis.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.calbelix.band.pharis.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.calbelix.band.pharis.audio.action.STOP";
    private static final String ACTION_PREV = "com.calbelix.band.pharis.audio.action.PREV";
    private static final String ACTION_NEXT = "com.calbelix.band.pharis.audio.action.NEXT";

    /**
     * The service that sent a playlist load intent, with the playlist and track it plays once the
     * manager reports that playlist. Written on the main thread, read on the manager's worker.
     */
    private static AudioService waitingService;
    private static String waitingPlaylistId;
    private static int waitingTrackIndex;

    public int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final PlayerListener playerListener = new PlayerListener();

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
            setPlaybackState(PlaybackState.Playing);
            sendNowPlayingText(getNowPlayingText());
        }

        /**
         * The playlist picks the next track by its repeat and shuffle modes. When it has none
         * left, playback stops.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            fail();
            // Returning true marks the error handled, so MediaPlayer does not call onCompletion
            // after it.
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart the service with a null intent.
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            // -1 comes from a playlist with no current track: its first track plays.
            int trackIndex = Math.max(intent.getIntExtra("com.calbelix.band.pharis.extra.TRACK_INDEX", 0), 0);
            String playlistId = intent.getStringExtra("com.calbelix.band.pharis.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.calbelix.band.pharis.extra.PLAYLIST_LOAD_INTENT");
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

            // A load intent and an id naming a playlist other than the current one make it wait;
            // without either, the track is looked up in the current playlist.
            if (loadIntent != null && playlistId != null &&
                    (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Another playlist: it plays once the manager has loaded it.
                setWaiting(this, playlistId, trackIndex);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent clears the wait, so a later load of that playlist starts
                    // nothing.
                    setWaiting(null, null, -1);
                }
            } else if (item != null) {
                // A paused player on the same track resumes from its position instead of starting
                // over.
                if (playbackState == PlaybackState.Paused && AudioItem.isSameTrack(currentItem, item)) {
                    player.start();
                    setPlaybackState(PlaybackState.Playing);
                } else {
                    play(trackIndex);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only from Playing; a track still preparing is not paused.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }

        // Each start is handled at once; the service is not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when this instance waits, so a later load does not post to a destroyed
        // service.
        synchronized (AudioService.class) {
            if (waitingService == this) {
                waitingService = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist manager on its worker thread after a load. If a PLAY waits for this
     * playlist, the service plays the requested track of it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        playWaiting(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        playWaiting(playlist);
    }

    /**
     * The waiting fields are guarded by the AudioService.class lock, like onDestroy's block.
     */
    private static synchronized void setWaiting(AudioService service, String playlistId, int trackIndex) {
        waitingService = service;
        waitingPlaylistId = playlistId;
        waitingTrackIndex = trackIndex;
    }

    private static synchronized void playWaiting(final Playlist loaded) {
        final AudioService service = waitingService;
        final int trackIndex = waitingTrackIndex;

        // waitingPlaylistId is set whenever waitingService is, since setWaiting always gets both
        // or neither.
        if (service != null && waitingPlaylistId.equals(loaded.playlistId)) {
            // Cleared before posting, so a second report of the same playlist does not play it
            // twice.
            waitingService = null;
            // The post moves the work from the manager's worker to the main thread, where the
            // handler was created and the player is used.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlist = loaded;
                    service.play(trackIndex);
                }
            });
        }
    }

    /**
     * Makes trackIndex the playlist's current track and prepares it from its beginning. An asset
     * opens from the app's assets, under the playlist's folder when it has one; anything else is
     * opened by url.
     */
    private void play(int trackIndex) {
        // The previous player is released first, so only one track plays.
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        currentItem = playlist.getItem(trackIndex);
        broadcast(new Intent("com.calbelix.band.pharis.broadcast.TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (currentItem.isLocalAsset()) {
                String filename = currentItem.url;
                String folder = playlist.folder;

                if (folder != null && !"".equals(folder)) {
                    // E.g. folder "music" and url "intro.mp3" open "music/intro.mp3".
                    filename = folder + "/" + filename;
                }

                // openFd opens only assets stored uncompressed; a compressed one throws an
                // IOException and ends in fail().
                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The player keeps its own copy of the descriptor, so closing it once
                    // setDataSource returns is allowed.
                    descriptor.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparation runs in the background; onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        // An empty text makes the screen show its "no track" text.
        sendNowPlayingText("");
        // A client still bound keeps the service alive until it unbinds.
        stopSelf();
    }

    /**
     * Ends in Stopped, then reports the track that could not be played. The error comes last, so
     * the screen keeps showing its message.
     */
    private void fail() {
        // The player is released before the error goes out; currentItem stays set, so the message
        // can name the track.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);

        Intent intent = new Intent("com.calbelix.band.pharis.broadcast.ERROR");
        intent.putExtra("com.calbelix.band.pharis.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText()));
        broadcast(intent);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps the state too, for those who hold only the playlist.
            playlist.playbackState = state;
        }

        Intent intent = new Intent("com.calbelix.band.pharis.broadcast.STATE_CHANGED");
        intent.putExtra("com.calbelix.band.pharis.extra.STATE", state.name());
        intent.putExtra("com.calbelix.band.pharis.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent("com.calbelix.band.pharis.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.calbelix.band.pharis.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, since every category of an intent has to
        // appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service plays this very object. With auto start on, it starts playing at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        // Without auto start the playlist is only held until a PLAY arrives.
        this.playlist = playlist;

        if (autoStart) {
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * True unless playback is paused.
     */
    public boolean isActive() {
        // Stopped and Preparing count as active too.
        return playbackState != PlaybackState.Paused;
    }

    /**
     * True while a track is loaded in the player, playing or paused.
     */
    public boolean hasMedia() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * True while the loaded track plays from the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        // currentItem is set whenever hasMedia() is true, since play() sets it before any Playing
        // state.
        return hasMedia() && !currentItem.isLocalAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title, or its url when it has no title.
     */
    public String getNowPlayingText() {
        String title = currentItem.title;

        return title != null && title.length() > 0 ? title : currentItem.url;
    }

    /**
     * Positions and durations are in whole seconds, -1 while there is no media.
     */
    public int getCurrentPosition() {
        // Milliseconds are cut to whole seconds, e.g. 61999 ms gives 61.
        return hasMedia() ? player.getCurrentPosition() / 1000 : -1;
    }

    public int getDuration() {
        return hasMedia() ? player.getDuration() / 1000 : -1;
    }

    public void seekTo(int seconds) {
        if (hasMedia()) {
            // E.g. 90 seconds seek to 90000 ms; an int overflows above 2147483 seconds.
            player.seekTo(seconds * 1000);

            Intent intent = new Intent("com.calbelix.band.pharis.broadcast.POSITION_CHANGED");
            intent.putExtra("com.calbelix.band.pharis.extra.SEEK_POSITION", seconds);
            broadcast(intent);
        }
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

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
