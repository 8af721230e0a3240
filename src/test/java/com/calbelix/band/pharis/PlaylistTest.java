/*
 * Checks the rules the playlist jobs depend on: how Playlist moves through its tracks, how its
 * file is written and read back, how the manager judges a saved file's age, and how the builder
 * expands and cancels .m3u entries. load and stamp are shared with PlaylistJobsTest, which works
 * on the same saved file. serve starts a loopback JDK HttpServer whose handler can be held open
 * through two latches, so a test can catch an expansion in the middle of a request.
 */
package com.calbelix.band.pharis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Application context that backs file reads and writes in these tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the file into a PlaylistFile and then builds a Playlist from it; read errors
     * propagate. An absent file throws FileNotFoundException and a truncated one throws another
     * IOException, as the round-trip test requires.
     */
    static Playlist load(Context context, String filename) throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, filename);
        return new Playlist(file, context);
    }

    /** Rewrites when the saved playlist says it was written. */
    static void stamp(Context context, long timestamp) throws Exception {
        // Reads the whole saved file as UTF-8 JSON, replaces only "timestamp" and writes it back,
        // keeping every other field; this throws if the file is absent.
        File file = context.getFileStreamPath(PlaylistJobsTest.FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    private static Playlist.PlaylistBuilder builder() {
        // Every playlist built here has the id "id" and the name "Sessions", which the round trip
        // expects back.
        return new Playlist.PlaylistBuilder("id", "Sessions");
    }

    private static HttpServer serve(CountDownLatch requested, CountDownLatch release) throws IOException {
        // Port 0 lets the system pick a free port; tests read the port back from the server
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /list.m3u is an extended M3U with a -1 length entry, a 12-second relative song, a
            // bare line without #EXTINF, and an absolute URL on the same port. /slow.m3u is one
            // relative line, and any other path answers "tone".
            String body = path.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:-1,Live Set\nlive\n#EXTINF:12,Song\nsong.mp3\n" +
                    "missing.mp3\n#EXTINF:5,Far\nhttp://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/far.mp3\n"
                    : path.equals("/slow.m3u") ? "song.mp3\n" : "tone";
            // Counts down before waiting, so a test learns the request has arrived; with latches
            // of count 0 neither call blocks.
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers the request.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // Any path containing "missing" or "gone" gets a 404, so missing.mp3 and gone.m3u both
            // fail.
            exchange.sendResponseHeaders(path.contains("missing") || path.contains("gone") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void advanceAndPreviousFollowTheModesAtBothEnds() {
        // Three asset tracks, indices 0 to 2.
        Playlist.PlaylistBuilder builder = builder();
        builder.setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"});
        Playlist playlist = builder.build();

        // Repeat OFF: no current track starts at the first; the ends stop and keep the track.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last index, a completed track under OFF returns false and keeps index 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK keeps the ended track; a manual move wraps at both ends.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // COMPLETED under ONE_TRACK returns true but stays on 2, while MANUAL from 2 wraps to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps at both ends.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // previous has just wrapped to 2, so this completion wraps forward to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffling follows the shuffle order, whose ends stop under repeat OFF.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In the order 2, 0, 1 the current index 2 comes first, so previous fails; advancing gives
        // 0 and then 1, the last in order, where a manual advance fails.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        assertFalse(playlist.previous());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // A fresh shuffle must still be a permutation of every index, which the sorted copy
        // checks.
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    @Test
    public void playlistFileRoundTripsAndTellsAMissingFileFromAnUnreadableOne() throws Exception {
        Playlist.PlaylistBuilder builder = builder();
        // One asset track and one stream track; after loading, the stream item is expected to
        // report itself as live.
        builder.setTracks(new String[] {"audio/a.wav", "http://h/b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"asset", "stream"});
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.build();
        // Fields set after build, namely folder, current index and the first item's album, must
        // survive the write and load as well.
        playlist.folder = "music";
        playlist.setCurrentIndex(1);
        playlist.items.get(0).album = "Harbour";

        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("saved.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        Playlist loaded = load(app, "saved.json");
        // Comparing the fields as two lists gives one assertion that names every field; items are
        // compared through their equals.
        assertEquals(Arrays.asList("id", "Sessions", "music", Playlist.RepeatMode.ONE_TRACK,
                Playlist.ShuffleMode.SHUFFLE, 1, playlist.shuffleOrder, playlist.items),
                Arrays.asList(loaded.playlistId, loaded.name, loaded.folder, loaded.repeatMode, loaded.shuffleMode,
                        loaded.getCurrentIndex(), loaded.shuffleOrder, loaded.items));
        assertTrue(loaded.getItem(1).streamInfo.isLive());

        try {
            load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A truncated JSON file must fail as an IOException other than FileNotFoundException, so
        // callers can tell an unreadable file from a missing one.
        Files.write(app.getFileStreamPath("saved.json").toPath(), "{\"items\":".getBytes("UTF-8"));
        try {
            load(app, "saved.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void aSavedFileFromTheFutureIsStaleAndAZeroMaxAgeLoadsAnyAge() throws Exception {
        // A separate host and receiver, since this class builds no shared ones.
        AppHost host = new AppHost();
        List<String> heard = PlaylistJobsTest.listen(app);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(PlaylistJobsTest.FILE, 0))) {
            new Playlist.PlaylistFile(builder().build()).write(out);
        }

        // With a 24-hour maximum age (86400000 ms), a stamp one minute in the future is still
        // reported STALE rather than fresh.
        stamp(app, System.currentTimeMillis() + 60000);
        Intent load = Audio520445_PlaylistManager.createLoadIntent(app, PlaylistJobsTest.FILE);
        host.start(load.putExtra(Audio520445_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L));
        // The stamp 1 ms after the epoch is far older than any day, yet the next intent, which
        // carries no max-age extra, still loads it.
        stamp(app, 1L);
        host.start(Audio520445_PlaylistManager.createLoadIntent(app, PlaylistJobsTest.FILE));
        host.deliver();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"), heard);
    }

    @Test
    public void expandingReadsTheM3uListsAndLeavesOutWhatCantBeRead() throws Exception {
        // Latches of count 0 let every request through at once.
        HttpServer server = serve(new CountDownLatch(0), new CountDownLatch(0));
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Four inputs: an asset, which is kept; list.m3u, which is expanded; gone.m3u, which
            // is a 404; and missing.m3u, a bare name that is not an http URL.
            Playlist playlist = builder().addTracks(
                    new String[] {"audio/one.wav", base + "list.m3u", base + "gone.m3u", "missing.m3u"},
                    new String[] {"One", "List", "Gone", "Missing"}, new String[] {"d1", "d2", "d3", "d4"},
                    new String[] {"asset", "playlist", "playlist", "playlist"}).build();
            List<String> items = new ArrayList<>();
            for (AudioItem item : playlist.items) {
                items.add(item.title + " " + item.type + " " + item.url + " " + item.description);
            }

            // The expanded entries take the list's description d2, the -1 entry becomes a stream,
            // and the finite entries become url items resolved against the list URL. missing.mp3,
            // answered with a 404, is absent, and so are both unreadable lists.
            assertEquals(Arrays.asList("One asset audio/one.wav d1", "Live Set stream " + base + "live d2",
                    "Song url " + base + "song.mp3 d2", "Far url " + base + "far.mp3 d2"), items);
        } finally {
            // A delay of 0 stops the server at once, even if the assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void aCancelledExpansionStopsBetweenTracks() throws Exception {
        // requested signals that the server has the request; release holds its answer back.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = serve(requested, release);
        Playlist.PlaylistBuilder builder = builder();
        // addTracks blocks on the network, so it runs on its own thread while the test cancels.
        Thread expansion = new Thread(() -> builder.addTracks(
                new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u", "audio/one.wav"},
                new String[] {"Slow", "One"}, new String[] {"", ""}, new String[] {"playlist", "asset"}));
        try {
            expansion.start();
            // Waiting for the request guarantees the builder is in the middle of expanding
            // slow.m3u.
            requested.await();
            assertEquals(Playlist.PlaylistBuilder.BuilderSource.RUNNING, builder.state);
            // The cancel lands while the request is held, and only afterwards is the answer
            // released.
            builder.cancel();
            release.countDown();
            // Bounded so that a builder which ignores the cancel cannot hang the test.
            expansion.join(10000);
            assertTrue(builder.isCancelled());
            // Neither slow.m3u's song nor the asset after it was added: the builder stops at the
            // next track after the cancel.
            assertEquals(0, builder.build().getSize());
        } finally {
            server.stop(0);
        }
    }
}
