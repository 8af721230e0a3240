/*
 * Drives the audio cache under Robolectric against a small HttpServer on the loopback address,
 * checking downloads, cancelling, deleting, and the saving, loading and merging of cache map
 * files. setUp starts the server, creates the AudioCacheService through AppHost and registers a
 * local receiver that records every AudioCache broadcast into seen and last. Each test can then
 * check the order of the broadcasts as well as the service's item states and the files on disk.
 * Commands go in as intents built by command() or by hand, and host.deliver() runs what they start
 * before the checks. keep() plants a finished, kept entry without any download.
 */
package com.calbelix.band.pharis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelix.band.pharis.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix shared by the service's action names, followed by action., and by its broadcast names,
   * followed by broadcast.; the receiver strips it to get the short name.
   */
  private static final String CACHE = "com.calbelix.band.pharis.AudioCache.";
  private static final String EXTRA = "com.calbelix.band.pharis.extra.";
  /**
   * 20000 zero bytes served as song.mp3; tests compare a downloaded file's length with this
   * array's length.
   */
  private static final byte[] SONG = new byte[20000];

  private HttpServer server;
  private String base;
  private AppHost host;
  private Application app;
  private AudioCacheService service;
  /** The AudioCache broadcasts seen, by the end of their action (STATUS_CHANGE with its status). */
  private final List<String> seen = new ArrayList<>();
  /**
   * The latest intent for each broadcast short name, kept so that tests can read its extras.
   */
  private final Map<String, Intent> last = new HashMap<>();

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, which is read back into base once the server runs.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::serve);
    // A thread pool, so the slow.mp3 answer does not hold up other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    host = new AppHost();
    app = host.app;
    service = host.service(AudioCacheService.class);
    host.deliver();
    IntentFilter filter = new IntentFilter();
    for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
        "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
      filter.addAction(CACHE + "broadcast." + name);
    }
    // An intent matches only if the filter holds every category it carries, so adding
    // CATEGORY_DEFAULT lets broadcasts with that category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The short name: for the action prefix + broadcast.DOWNLOADED this yields DOWNLOADED.
        String name = intent.getAction().substring(CACHE.length() + "broadcast.".length());
        last.put(name, intent);
        // A STATUS_CHANGE is recorded as the status it carries, such as QUEUED; every other
        // broadcast is recorded by its short name.
        seen.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : name);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** song.mp3 is audio, page.mp3 an HTML page, slow.mp3 audio that comes 1 KB at a time; the rest is 404. */
  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try (OutputStream out = exchange.getResponseBody()) {
      if (path.equals("/slow.mp3")) {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Length 0 makes the answer chunked, so bytes reach the client as each 1 KB block is
        // flushed, about 10 ms apart, for up to 1000 blocks.
        exchange.sendResponseHeaders(200, 0);
        for (int i = 0; i < 1000; i++) {
          out.write(new byte[1024]);
          out.flush();
          Thread.sleep(10);
        }
        return;
      }
      byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes();
      exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html");
      // song.mp3 and page.mp3 answer 200, typed audio/mpeg and text/html; every other path gets
      // 404 with the small HTML body.
      exchange.sendResponseHeaders(path.equals("/song.mp3") || path.equals("/page.mp3") ? 200 : 404, body.length);
      out.write(body);
    } catch (IOException | InterruptedException e) {
      // the client went away
    }
  }

  private Intent command(String action, String url) {
    // An explicit intent to AudioCacheService, with the action under CACHE + action. and the URL
    // in the FROM_URI extra.
    return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
  }

  /** An entry of the current map for a kept download, and its file in the cache folder. */
  private File keep(String url, String name) {
    // The file name, the kept flag and the DOWNLOADED state are set first, then getFilePath
    // resolves the entry's file; its folder is created so that the test can write the file.
    service.cacheMap.setItemPath(url, name);
    service.setItemFlag(url, true);
    service.setItemStatus(url, CacheState.DOWNLOADED);
    File file = new File(service.getFilePath(url));
    file.getParentFile().mkdirs();
    return file;
  }

  @Test
  public void downloadsATrackIntoTheCacheAndPlaysIt() {
    String url = base + "/song.mp3";
    // The test.PLAY broadcast that the service is handed for AUTOPLAY; it is later looked for
    // among all broadcasts the app sent.
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    app.startService(command("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
    host.deliver();

    // QUEUED can come only from a STATUS_CHANGE, since no QUEUED action is in the filter; each
    // doubled name can come from a STATUS_CHANGE plus the broadcast of that name.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), seen);
    CacheItem item = service.getCacheItem(url);
    assertTrue(item.persistent);
    assertEquals(SONG.length, new File(service.getFilePath(url)).length());
    assertEquals(service.getFilePath(url), last.get("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.PLAY".equals(sent.getAction())));
    // The foreground state taken for the download is given up once it ends.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelsARunningDownloadAndKeepsNoPartialFile() throws Exception {
    String url = base + "/slow.mp3";
    // queueDownload returns true and starts FileDownloader, whose intent is then taken from the
    // started services.
    assertTrue(service.queueDownload(url));
    // Handed over without waiting for the worker, so that the cancel comes in while it downloads.
    host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1000);
    File file = new File(service.getFilePath(url));
    // Waits up to 500 × 10 ms, 5 s, for the first bytes; the whole slow answer takes over 10 s, so
    // the download is still running when the cancel is sent.
    for (int i = 0; i < 500 && file.length() == 0; i++) {
      Thread.sleep(10);
    }
    assertTrue(file.length() > 0);

    // as the activity's menu group 13 sends it
    service.startService(new Intent("com.calbelix.band.pharis.FileDownloader.action.CANCEL", null,
        service.getApplicationContext(), FileDownloader.class)
        .putExtra(EXTRA + "FROM_URI", url)
        .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis())
        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", service.currentFilename));
    host.deliver();

    assertEquals(CacheState.CANCELLED, service.getCacheItem(url).state);
    assertTrue(seen.contains("CANCELLED"));
    // The partly written file is gone after the cancel.
    assertFalse(file.exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deletesACachedTrackOrTellsWhyNot() throws IOException {
    String url = base + "/song.mp3";
    File file = keep(url, "song.mp3");
    // An empty file is enough to give the delete something to remove.
    new FileOutputStream(file).close();
    app.startService(command("DELETE", url));
    host.deliver();

    assertFalse(file.exists());
    // After the delete the entry is back to READY and isInCache is false, while the DELETED
    // broadcast names the URL.
    assertEquals(CacheState.READY, service.getCacheItem(url).state);
    assertFalse(service.isInCache(url));
    assertEquals(url, last.get("DELETED").getStringExtra(EXTRA + "FROM_URI"));

    // A folder that is not empty can't be deleted.
    String other = base + "/folder.mp3";
    File folder = keep(other, "folder");
    // The kept path is made a folder holding a subfolder.
    new File(folder, "inside").mkdirs();
    // deleteFile returns true on starting the delete; the failure shows only later, in the ERROR
    // broadcast and the unchanged DOWNLOADED state.
    assertTrue(service.deleteFile(other));
    host.deliver();

    assertTrue(folder.exists());
    assertEquals(CacheState.DOWNLOADED, service.getCacheItem(other).state);
    assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
        last.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

    // A deletion that ends after the service is destroyed is still reported.
    String late = base + "/late.mp3";
    File lateFile = keep(late, "late.mp3");
    new FileOutputStream(lateFile).close();
    assertTrue(service.deleteFile(late));
    // onDestroy runs before the main looper is idled, so the delete ends and is broadcast after
    // the service is gone.
    service.onDestroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(lateFile.exists());
    assertEquals(late, last.get("DELETED").getStringExtra(EXTRA + "FROM_URI"));
  }

  @Test
  public void savesLoadsAndMergesTheCacheMap() throws IOException {
    String url = base + "/a.mp3";
    // An entry in the current map before any file is opened: QUEUED, at progress 42.
    service.setItemStatus(url, CacheState.QUEUED);
    service.setItemProgress(url, 42);
    // as the activity's cacheConnection opens its file when none was open: the entries come along
    service.switchToFile("job4.dat", true);
    host.deliver();
    assertEquals(List.of("QUEUED", "ERROR"), seen);   // no such file yet
    // With ONLY_IF_CHANGED set the save still happens here, as the SAVED broadcast for job4.dat
    // shows.
    app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
        .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    host.deliver();
    assertEquals("job4.dat", last.get("SAVED").getStringExtra(EXTRA + "FILENAME"));

    // Back from another file whose map is gone from memory, the map is read from its file.
    service.switchToFile("job4-other.dat", false);
    // Dropping the in-memory map for job4.dat makes the next switch read the file saved above.
    AudioCacheService.putCacheMap("job4.dat", null);
    host.deliver();
    service.switchToFile("job4.dat", false);
    host.deliver();
    assertEquals("job4.dat", last.get("LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertEquals(CacheState.QUEUED, service.getCacheItem(url).state);
    // Both the QUEUED state and the progress of 42 come back from the file.
    assertEquals(42, service.getCacheItem(url).progress);

    // The activity's merge of its own cache file: its entries join the current map, and it is deleted.
    AudioCacheMap activityMap = new AudioCacheMap(null);
    activityMap.setItemStatus(base + "/b.mp3", CacheState.STOPPED);
    activityMap.writeTo(app, "job4-activity.dat");
    service.startService(new Intent(service, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "job4-activity.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
    host.deliver();
    assertEquals(CacheState.STOPPED, service.getCacheItem(base + "/b.mp3").state);
    // The current map keeps its own QUEUED entry beside the merged STOPPED one, and isNotFound
    // reports the deleted file.
    assertEquals(CacheState.QUEUED, service.getCacheItem(url).state);
    assertFalse(app.getFileStreamPath("job4-activity.dat").exists());
    assertTrue(AudioCacheService.isNotFound(service, "job4-activity.dat"));

    // A file that is not the current one is only registered, and can be loaded again.
    activityMap.writeTo(app, "job4-spare.dat");
    Intent load = new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class)
        .putExtra(EXTRA + "FILENAME", "job4-spare.dat");
    app.startService(load);
    host.deliver();
    // The loaded map is kept under its own file name and reached through getCacheMap.
    assertEquals(CacheState.STOPPED, AudioCacheService.getCacheMap("job4-spare.dat").getState(base + "/b.mp3"));
    // Starting the same load again starts a service once more, rather than being ignored.
    host.start(load);
    assertNotNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void recordsADownloadOfAnotherCacheFileInThatFile() throws IOException {
    String url = base + "/song.mp3";
    // The download is queued while job5-old.dat is current, and its intent is held back until
    // job5-new.dat has taken over.
    service.switchToFile("job5-old.dat", false);
    host.deliver();
    service.queueDownload(url);
    Intent download = shadowOf(app).getNextStartedService();
    service.switchToFile("job5-new.dat", false);
    host.deliver();
    host.start(download);
    host.deliver();

    assertEquals(url, last.get("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    // The new current map has no entry for the URL; the result went into job5-old.dat instead,
    // with all 20000 bytes at the old map's path.
    assertFalse(service.hasCacheItem(url));
    AudioCacheMap old = new AudioCacheMap(null);
    old.readFrom(app, "job5-old.dat");
    assertEquals(CacheState.DOWNLOADED, old.getState(url));
    assertTrue(old.containsFile(url));
    assertEquals(SONG.length, new File(old.getFilePath(url)).length());
    assertTrue(shadowOf(service).isForegroundStopped());

    // A failed download of the old file gives back its slot too, and can be asked for again.
    String missing = base + "/missing.mp3";
    service.switchToFile("job5-old.dat", false);
    host.deliver();
    service.queueDownload(missing);
    download = shadowOf(app).getNextStartedService();
    service.switchToFile("job5-new.dat", false);
    host.deliver();
    // While the old file's download is still pending, the service stays in the foreground.
    assertFalse(shadowOf(service).isForegroundStopped());
    host.start(download);
    host.deliver();
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(service.queueDownload(missing));
    assertNotNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void anHtmlAnswerOrAnHttpErrorEndsInErrorWithNoFileKept() {
    // page.mp3 answers 200 but as text/html, and missing.mp3 answers 404; both must end the same
    // way.
    for (String url : new String[]{base + "/page.mp3", base + "/missing.mp3"}) {
      seen.clear();
      service.queueDownload(url);
      host.deliver();

      // The same sequence as a good download up to DOWNLOADING, then ERROR where DOWNLOADED would
      // be.
      assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "ERROR", "ERROR"), seen);
      assertFalse(new File(service.getFilePath(url)).exists());
      assertFalse(service.isInCache(url));
    }
  }

  @Test
  public void aCachedFileIsAlreadyInCacheAndAMissingOneIsDownloadedAgain() throws IOException {
    String url = base + "/song.mp3";
    File file = keep(url, "kept.mp3");
    new FileOutputStream(file).close();

    assertTrue(service.queueDownload(url));
    // No service is started: idling the main looper delivers ALREADY_IN_CACHE with the kept file's
    // path, and the entry drops to READY.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(file.getPath(), last.get("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    assertEquals(CacheState.READY, service.getCacheItem(url).state);
    assertNull(shadowOf(app).getNextStartedService());
    // Nothing went to the foreground, because no download ran.
    assertNull(shadowOf(service).getLastForegroundNotification());

    // With its file gone from disk the kept entry no longer counts, and a new download is started.
    file.delete();
    assertTrue(service.queueDownload(url));
    assertNotNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void theMapRoundTripsThroughItsFileAndMergesByItsRules() throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    map.setItemPath("u1", "one.mp3");
    map.setItemFlag("u1", true);
    map.setItemStatus("u1", CacheState.DOWNLOADED);
    map.setItemProgress("u1", 7);
    map.setItemStatus("u2", CacheState.QUEUED);
    // u1 has a path, the kept flag, DOWNLOADED and progress 7, while u2 has only a QUEUED state;
    // both must come back through writeTo and readFrom.
    map.writeTo(app, "rules.dat");
    AudioCacheMap read = new AudioCacheMap(null);
    read.readFrom(app, "rules.dat");
    assertEquals(map.getFilePath("u1"), read.getFilePath("u1"));
    assertTrue(read.containsFile("u1"));
    assertEquals(7, read.getItem("u1").progress);
    assertEquals(CacheState.QUEUED, read.getState("u2"));
    // Only u1, which has a kept file, counts as containing one.
    assertFalse(read.containsFile("u2"));

    // The other map's entries win, except over a kept download; a kept file replaced by another is deleted.
    List<String> deleted = new ArrayList<>();
    // Records each deletion the map reports, as the url and its success, to check that only the
    // replaced file is deleted.
    read.cacheMapListener = (url, path, success) -> deleted.add(url + " " + success);
    File replaced = new File(read.getFilePath("u1"));
    replaced.getParentFile().mkdirs();
    new FileOutputStream(replaced).close();
    AudioCacheMap other = new AudioCacheMap(null);
    other.setItemStatus("u1", CacheState.PLAYING);
    other.setItemStatus("u2", CacheState.CANCELLED);
    other.setItemStatus("u3", CacheState.STOPPED);
    read.mergeFrom(other);
    // u1 stays DOWNLOADED as a kept download, u2 takes the other map's CANCELLED, and the new u3
    // comes in as STOPPED.
    assertArrayEquals(new CacheState[]{CacheState.DOWNLOADED, CacheState.CANCELLED, CacheState.STOPPED},
        new CacheState[]{read.getState("u1"), read.getState("u2"), read.getState("u3")});

    // Now the other map holds a kept u1 under two.mp3, so its path wins and one.mp3 is deleted,
    // reported once with success true.
    other.setItemPath("u1", "two.mp3");
    other.setItemFlag("u1", true);
    read.mergeFrom(other);
    assertEquals(other.getFilePath("u1"), read.getFilePath("u1"));
    assertFalse(replaced.exists());
    assertEquals(List.of("u1 true"), deleted);
  }

  @Test
  public void aSecondSaveOfTheSameFileWaitsForTheSaversAnswer() {
    // The same save intent is sent twice in each round.
    Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
        .putExtra(EXTRA + "FILENAME", "saves.dat");
    for (String answer : new String[]{"CANCELLED", "SAVED"}) {
      host.start(save);
      // The first save hands off to AudioCacheSaver, whose intent is held here.
      Intent saver = shadowOf(app).getNextStartedService();
      assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
      host.start(save);
      // The second save, sent while the saver has not yet run, starts no service.
      assertNull(shadowOf(app).getNextStartedService());

      if (answer.equals("CANCELLED")) {
        AudioCacheService.putCacheMap("saves.dat", null);   // nothing left to save
      }
      host.start(saver);
      // Running the held saver gives its answer, CANCELLED in the first round and SAVED in the
      // second, and saves.dat exists at the end.
      host.deliver();
      assertEquals(answer, seen.get(seen.size() - 1));
    }
    assertTrue(app.getFileStreamPath("saves.dat").exists());
  }
}
