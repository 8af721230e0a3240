/*
 * Plays the six shipped tracks with ShadowMediaPlayer and checks what the audio screen and
 * AudioService show at each step: play, pause, resume, stop, previous and next, seeking, the
 * repeat and shuffle modes with their saved preferences, and playback errors. Each test acts
 * either through the activity's views and menu or by starting the service with its play and pause
 * actions. It then moves the main looper's clock with idle() so that timers and track ends happen.
 * tapRow, click and clickMenu run host.deliver() after each action so its effects are in place
 * before the checks.
 */
package com.calbelix.band.pharis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The player's jobs through the audio screen with the real AudioService bound, then the rules
 * they rest on. The stand-in decoder plays every track for 2:05.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AudioServiceTest {
    private AppHost host;
    private Audio520445 activity;
    private AudioService service;

    @Before
    public void launch() {
        // A duration of 125000 ms for every data source, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 0));
        host = new AppHost();
        activity = host.launch().get();
        service = host.service(AudioService.class);
    }

    private void tapRow(int row) {
        ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    private void play(int trackIndex) {
        // Sends the play action straight to the service with a track index, then runs the main
        // looper's queued work without moving its clock.
        host.start(new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.calbelix.band.pharis.extra.TRACK_INDEX", trackIndex));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // getCurrentPosition is in whole seconds, so it is scaled to milliseconds: at 3 s this
        // idles 125000 - 3000 = 122000 ms.
        idle(125000 - service.getCurrentPosition() * 1000L);
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String preference(String key) {
        // The activity's preference file, where the repeat and shuffle modes are stored as enum
        // names.
        SharedPreferences preferences = activity.getSharedPreferences("com.calbelix.band.pharis.AudioActivity", 0);
        return preferences.getString(key, null);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(0);
        idle(2500);

        assertTrue(service.isPlaying());
        assertEquals("Morning Tide", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // After 2500 ms the time reads 0:02 and the seek bar 2, since positions are whole seconds
        // rounded down; the maximum of 125 is 2:05 in seconds.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("2:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        assertEquals(125, seekBar.getMax());
        assertEquals(2, seekBar.getProgress());
    }

    @Test
    public void pauseKeepsThePositionAndBlinksPlayResumesStopShowsNoTrack() {
        tapRow(1);
        idle(3000);
        click(R.id.pause);

        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(1000);
        // Two seconds of pause leave the position at 3; one more second of play after resuming
        // gives 4.
        assertEquals(3, service.getCurrentPosition());

        click(R.id.play);
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals(4, service.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));

        clickMenu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void prevAndNextGoThroughTheServiceOnlyWhileItHasThisPlaylist() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Harbour Lights", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Morning Tide", text(R.id.track_title));
        assertTrue(service.isPlaying());

        // The service moves on to another playlist: the buttons only move this one's current track.
        Playlist playlist = service.getPlaylist();
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").build();
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // From index 0 after prev, two nexts move this playlist to index 2, while the service
        // keeps the other playlist and goes on playing Morning Tide.
        assertEquals(2, playlist.getCurrentIndex());
        assertSame(other, service.getPlaylist());
        assertEquals("Morning Tide", service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        tapRow(0);
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        // Touches at the bar's vertical middle: down at x = 1, then moved and released at half the
        // width.
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
        host.deliver();

        int position = seekBar.getProgress();
        // Half of the 0 to 125 range is about 62, and the accepted range of 40 to 85 leaves room
        // around it.
        assertTrue(position > 40 && position < 85);
        assertEquals(position, service.getCurrentPosition());
        assertEquals(TimeFormat.format(position), text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleAreSavedShownAndDecideWhatPlaysAtATrackEnd() {
        // One click on each indicator sets repeat to ONE_TRACK and shuffle to SHUFFLE, and both
        // are stored at once.
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        ImageView repeatIndicator = (ImageView)activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeatIndicator.getDrawable()).getCreatedFromResId());

        // Repeat one plays the same track again.
        tapRow(3);
        playToEnd();
        // Track 3 ends and starts again at position 0.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        // Repeat all with shuffle: the next track of the shuffle order.
        clickMenu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        Playlist playlist = service.getPlaylist();
        // The track after 3 in the shuffle order; the modulo wraps to the first entry when 3 is
        // last.
        int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(3) + 1) % playlist.getSize());
        playToEnd();
        assertEquals(next, playlist.getCurrentIndex());

        clickMenu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void aTrackEndPlaysWhatTheRepeatAndShuffleModesSay() {
        Playlist playlist = service.getPlaylist();

        // Repeat off: the next track, and nothing after the last.
        play(0);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Track 5 is the last of the six, so with repeat off its end stops playback and the index
        // stays at 5.
        play(5);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(5, playlist.getCurrentIndex());

        // Repeat one: the same track from its beginning.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        // Repeat all: from the last track to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(5);
        // Repeat all wraps from track 5 to track 0.
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffle: the shuffle order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A fixed order makes the outcome known: after 3 comes 0, and after 0 comes 5.
        playlist.shuffleOrder = Arrays.asList(3, 0, 5, 1, 2, 4);
        play(3);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        playToEnd();
        assertEquals(5, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayWhilePausedStartsAnotherTrackFromItsBeginning() {
        play(0);
        idle(3000);
        // Paused at 3 s, then a play for track 1 starts that track at 0 instead of resuming track
        // 0.
        host.start(new Intent(service.getPauseAction(), null, activity, AudioService.class));
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Harbour Lights", service.getNowPlayingText());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsAnErrorAndEndsStopped() {
        // An asset that is not there.
        service.getPlaylist().getItem(0).url = "audio/missing.wav";
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Morning Tide", text(R.id.track_title));

        // A live stream that fails while it plays.
        MediaInfo failing = new MediaInfo(125000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The sixth row, Pharis Radio, plays from this URL, and its MediaInfo raises
        // MEDIA_ERROR_UNKNOWN 1000 ms into playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/stream"), failing);
        tapRow(5);
        assertTrue(service.isStreaming());
        idle(1000);
        // After the error at 1 s the service is stopped, the title shows the failure and the play
        // button is offered again.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Pharis Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
