/*
 * Drives the track-list screen together with its playlist manager under Robolectric, and checks
 * both what the screen shows and which manager broadcasts arrive. Each test gets its own host and
 * a recorder list, filled by the listen receiver in arrival order. Tests clear that list between
 * phases, so each assertion covers one phase only. settle and host.deliver move pending work
 * forward before an assertion reads state. The tests cover row rendering and play state,
 * load-or-expand-then-save with staleness, a queued play that waits for the load, refresh, modes
 * taken from preferences, and cancellation.
 */
package com.calbelix.band.pharis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the track list, through the activity and the real playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Name of the saved playlist file; PlaylistTest reuses it to stamp and to load the same file.
     */
    static final String FILE = "Audio520445_playlist.json";
    private final AppHost host = new AppHost();
    /**
     * Field initializers run in declaration order, so host already exists when listen reads
     * host.app; the receiver stays registered for the rest of the test.
     */
    private final List<String> heard = listen(host.app);

    /** Records the manager's broadcasts as "ACTION" or "ACTION:STATUS". */
    static List<String> listen(Context app) {
        // The receiver appends to the same list that is returned, so the caller sees entries as
        // they arrive.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Five actions, each built as the manager's prefix plus "broadcast." plus the name.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio520445_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        // An intent that carries categories matches only if the filter holds every one of them, so
        // the filter names the default category here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio520445_PlaylistManager.EXTRA_STATUS);
                String action = intent.getAction();
                // Keeps only the text after the last dot. For example, "...broadcast.ERROR" with
                // status CANCELLED_LOADING is recorded as "ERROR:CANCELLED_LOADING", and a
                // broadcast without a status is recorded as "PLAYLIST_SAVED".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
        return heard;
    }

    /**
     * Formats a row as "title | description" and adds " | state" only when the state view is
     * visible, so a row that is not current compares without a third part.
     */
    private static String row(View row) {
        TextView state = (TextView)row.findViewById(R.id.playlist_track_state);
        return ((TextView)row.findViewById(R.id.playlist_track_title)).getText() + " | " +
                ((TextView)row.findViewById(R.id.playlist_track_description)).getText() +
                (state.getVisibility() == View.VISIBLE ? " | " + state.getText() : "");
    }

    /**
     * Delivers pending host work, then advances the main looper's clock by 500 ms, so delayed
     * posts due within that window, such as player callbacks, also run.
     */
    private void settle() {
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void listsTracksMarksTheCurrentOnePlaysATapAndOpensTheTrackMenu() {
        // Every data source reports a 3000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio520445 activity = host.launch().get();
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        String[] titles = host.app.getResources().getStringArray(R.array.Audio520445_track_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Audio520445_track_descriptions);
        String second = titles[1] + " | " + descriptions[1];

        assertEquals(titles[0] + " | " + descriptions[0], row(recycler.getChildAt(0)));
        // A tap on the second row starts it; the row shows "Playing" only after settle.
        recycler.getChildAt(1).performClick();
        settle();
        assertEquals(second + " | Playing", row(recycler.getChildAt(1)));
        // The first row stays two-part, because its state view is hidden.
        assertEquals(titles[0] + " | " + descriptions[0], row(recycler.getChildAt(0)));
        activity.findViewById(R.id.pause).performClick();
        settle();
        assertEquals(second + " | Paused", row(recycler.getChildAt(1)));

        // The long press opens the track menu as a dialog of MenuItems; the loop taps the entry in
        // group 4, which leads to the share intent checked below.
        assertTrue(recycler.getChildAt(1).performLongClick());
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem)items.getItemAtPosition(i)).getGroupId() == 4) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void expandsAndSavesWhenNoneIsSavedAndLoadsTheSavedOneUntilItIsStale() throws Exception {
        // No saved file exists yet, so this first launch cannot load and must expand.
        ActivityController<Audio520445> first = host.launch();
        RecyclerView recycler = (RecyclerView)first.get().findViewById(R.id.recycler);

        // The order matters: the miss is reported as NOT_FOUND, then the expansion, then the save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The playlist entry gave way to the tracks of its .m3u.
        assertEquals(6, recycler.getAdapter().getItemCount());
        // Tearing down and delivering lets the first screen's save finish before the second launch
        // reads the file.
        first.pause().stop().destroy();
        host.deliver();

        heard.clear();
        ActivityController<Audio520445> second = host.launch();
        // The second launch finds the fresh file and loads it without expanding, then saves again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        second.pause().stop().destroy();
        host.deliver();

        // Moving the stamp 25 hours back is old enough for the next launch to report STALE and
        // expand afresh.
        PlaylistTest.stamp(host.app, System.currentTimeMillis() - Duration.ofHours(25).toMillis());
        heard.clear();
        host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void aPlayThatWaitsForThePlaylistPlaysTheExpandedTrack() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // as a finished download's autoplay sends it while no screen holds the playlist
        host.start(new Intent("com.calbelix.band.pharis.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.calbelix.band.pharis.extra.TRACK_INDEX", 2)
                .putExtra("com.calbelix.band.pharis.extra.PLAYLIST_ID", "Audio520445/playlist_960002_833090_520445")
                .putExtra("com.calbelix.band.pharis.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0,
                        Audio520445_PlaylistManager.createLoadIntent(host.app, FILE), PendingIntent.FLAG_IMMUTABLE)));
        // Launching the screen lets the playlist load; the waiting play then takes index 2 of the
        // expanded list.
        host.launch();

        // "Salt Road" is the item at index 2 after the playlist entry has been expanded.
        assertEquals("Salt Road", host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void refreshSavesTheScrollAndExpandsWithTheSpinnerShowing() {
        Audio520445 activity = host.launch().get();
        // Runs the work posted during launch before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // No list position is stored before refresh; the click stores listIndex and expands the
        // spinner right away, before any delivery.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        assertFalse(refresh.isActionViewExpanded());
        heard.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        // Refresh expands and saves without a load broadcast, and the spinner collapses once the
        // job is done.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void takesTheModesFromThePreferencesAndIsSavedWhenTheScreenStops() throws Exception {
        // commit writes the preferences synchronously, so they are in place before the launch
        // reads them.
        host.app.getSharedPreferences("com.calbelix.band.pharis.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ActivityController<Audio520445> controller = host.launch();

        // The file saved during launch still has repeat OFF; only the save made on stop carries
        // the modes from the preferences.
        assertEquals(Playlist.RepeatMode.OFF, PlaylistTest.load(host.app, FILE).repeatMode);
        controller.pause().stop();
        host.deliver();
        Playlist saved = PlaylistTest.load(host.app, FILE);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, saved.shuffleMode);
    }

    @Test
    public void cancelStopsARunningLoadAndLaterExpansions() throws Exception {
        // A saved playlist that is a pipe: the load blocks reading it until the test writes.
        File pipe = host.app.getFileStreamPath(FILE);
        // The files directory may not exist yet, and mkfifo needs it.
        pipe.getParentFile().mkdirs();
        // An exit code of 0 means the named pipe was made; any later read of it blocks until a
        // writer appears.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // create() alone starts the load intent without running it; the next line hands that
        // intent to the manager with startId 1.
        Audio520445_PlaylistManager manager = host.service(Audio520445_PlaylistManager.class);
        ActivityController<Audio520445> controller = Robolectric.buildActivity(Audio520445.class).create();

        manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Polls every 10 ms, for at most 10 s, until the manager reports LOADING, which means its
        // read is blocked on the pipe.
        long end = System.currentTimeMillis() + 10000;
        while (Audio520445_PlaylistManager.readStatus(host.app) != PlaylistStatus.LOADING &&
                System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The cancel arrives as startId 2 while the load is still blocked.
        manager.onStartCommand(new Intent(Audio520445_PlaylistManager.getPrefix() + "action.CANCEL", null,
                host.app, Audio520445_PlaylistManager.class), 0, 2);
        // Writing "{}" and closing the pipe unblocks the read, so the load then meets the cancel.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{}".getBytes("UTF-8"));
        }
        // Idles the manager's own looper, read from the mServiceLooper field by reflection, and
        // then the main looper, so that the broadcasts reach the receiver.
        shadowOf((Looper)ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancellation is heard; no loaded or not-loaded result follows it.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), heard);

        heard.clear();
        // The cancel also holds for a later refresh, whose expansion reports CANCELLED_EXPANDING.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        host.deliver();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
    }
}
