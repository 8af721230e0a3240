/*
 * Cancels travel on two paths that share the cancels map. onStartCommand runs on the main thread
 * and records the url at once. onHandleIntent works through intents one at a time on the service's
 * worker thread. The running copy loop checks the map between reads, while the queued CANCEL
 * intent arrives later and only answers for a url no download has removed from the map. Each
 * broadcast copies the request's extras, so receivers can match it by its FROM_URI.
 */
package com.calbelix.band.pharis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per intent to the path the intent gives, and broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with the extras of the request. A download that does
 * not end in DOWNLOADED leaves no file behind.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.calbelix.band.pharis.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.calbelix.band.pharis.FileDownloader.broadcast.";
  private static final String EXTRA = "com.calbelix.band.pharis.extra.";
  /**
   * Progress is broadcast at most once per 500 ms. The first read always broadcasts, because
   * lastProgress starts at 0.
   */
  private static final long PROGRESS_INTERVAL = 500;

  /**
   * Urls whose cancel has come in and not yet been handled. A download of such a url stops; the
   * CANCEL intent, handled in turn, answers for a url no download took up.
   */
  private final Map<String, Boolean> cancels = new ConcurrentHashMap<>();
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread while onHandleIntent is busy, so a cancel reaches the running download.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String url = intent.getStringExtra(EXTRA + "FROM_URI");
      if (url != null) {
        // The url is put in the map before super queues the intent, so a copy that is already
        // running sees it on its next loop check.
        cancels.put(url, true);
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String url = intent.getStringExtra(EXTRA + "FROM_URI");
    if (url == null) return;
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // If the url is gone from the map, a download already took the cancel and broadcast
      // CANCELLED itself, so answering here would send a second one.
      if (cancels.remove(url) != null) {
        broadcast("CANCELLED", intent);
      }
      return;
    }
    // A cancel that came in while this download was still queued ends it before any file is
    // touched.
    if (cancels.remove(url) != null) {
      broadcast("CANCELLED", intent);
      return;
    }

    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    // OVERWRITE defaults to false, so an existing file is an error unless the request allows
    // replacing it.
    if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
      broadcastError(intent, getString(R.string.download_error_file_exists, file.getPath()));
      return;
    }
    broadcast("DOWNLOADING", intent);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        broadcastError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
        return;
      }
      String type = connection.getContentType();
      // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" becomes
      // "audio/mpeg". A missing header becomes "", which the list may also contain.
      type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(type)) {
        broadcastError(intent, getString(R.string.download_error_type, type));
        return;
      }
      // An unknown length (-1) is sent as a TOTAL_BYTES of 0.
      long total = Math.max(connection.getContentLengthLong(), 0);
      if (copy(connection.getInputStream(), file, url, total, intent)) {
        broadcast("DOWNLOADED", intent);
      } else {
        // The partial file is removed, so a cancelled download leaves nothing behind.
        file.delete();
        broadcast("CANCELLED", intent);
      }
    } catch (IOException e) {
      file.delete();
      broadcastError(intent, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Returns false when a cancel for the url came in before the copy ended.
   */
  private boolean copy(InputStream in, File file, String url, long total, Intent request) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      byte[] buffer = new byte[8192];
      long done = 0;
      long lastProgress = 0;
      int n;
      // The map is checked before each read, so a cancel stops the copy within one 8192-byte
      // buffer, or once a blocked read returns or times out.
      while (!cancels.containsKey(url) && (n = in.read(buffer)) >= 0) {
        out.write(buffer, 0, n);
        done += n;
        long now = System.currentTimeMillis();
        if (now - lastProgress >= PROGRESS_INTERVAL) {
          lastProgress = now;
          Intent progress = new Intent(BROADCAST + "PROGRESS");
          progress.addCategory(Intent.CATEGORY_DEFAULT);
          progress.putExtras(request);
          progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
          progress.putExtra(EXTRA + "TOTAL_BYTES", total);
          broadcastManager.sendBroadcast(progress);
        }
      }
    } finally {
      out.close();
      in.close();
    }
    // Removing the entry uses up the cancel, so the later CANCEL intent stays silent. It also
    // catches a cancel that arrived after the last read.
    return cancels.remove(url) == null;
  }

  private void broadcastError(Intent request, String message) {
    Intent intent = new Intent(BROADCAST + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcast(String name, Intent request) {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    broadcastManager.sendBroadcast(intent);
  }
}
