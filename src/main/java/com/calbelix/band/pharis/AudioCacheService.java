/*
 * Keeps the current audio cache map, a table of cached items keyed by URL, and moves it between
 * named cache files through separate loader and saver services, while starting downloads through a
 * downloader service. Requests arrive as command intents in onStartCommand or as direct
 * CacheRequest calls from bound clients. Each outcome comes back as a local broadcast, handled by
 * one of four inner receivers that update the map, the set of pending URLs and the active-download
 * count before sending this service's own broadcasts. A static registry, filled by putCacheMap and
 * read by getCacheMap, holds maps by file name across service instances. onCreate must run first,
 * since it sets the broadcast manager and registers the receivers. While downloads run the
 * foreground notification is held; when the count drops to zero the current map is saved if it
 * changed and foreground is dropped.
 */
package com.calbelix.band.pharis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a LocalBinder wrapping this instance, so bound clients can call the CacheRequest
 * methods on the service object directly.
 */
public class AudioCacheService extends Service implements CacheRequest {
  /**************************************************************************
   * listeners
   */
  private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener() {
    // Reports map-level deletions: success becomes a DELETED broadcast with the URL and path, and
    // failure becomes an ERROR broadcast whose message includes the path.
    @Override
    public void onDeleteResult(String url, String path, boolean success) {
      if (success) {
        broadcastDeleted(url, path);
      } else {
        broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**************************************************************************
   * fields
   */
  private long lastSaveTime;
  /** When the save in progress was started. */
  private long saveStartTime;
  /**
   * Bumped by every item status change and completed load; hasPendingChanges compares it with
   * lastSaveTime to decide whether saveCurrent writes.
   */
  private long lastActivityTime;

  // lifecycle
  LocalBroadcastManager broadcastManager;
  /**
   * Built lazily by getNotificationBuilder and reused, so progress updates and the foreground
   * notification share one builder.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Set in onCreate; progress updates are posted through it under the same id as the foreground
   * notification.
   */
  private NotificationManager notificationManager;
  /**
   * Each receiver field is non-null only while registered: onCreate registers a receiver only when
   * its field is null, and onDestroy unregisters and clears it.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * URLs whose download was started here or reported DOWNLOADING. Created lazily and set back to
   * null when it empties, so reads go through isPendingDownload.
   */
  private Set<String> pendingDownloads;
  /**
   * Name of the cache file being saved, or empty when none; saveWith refuses to start another save
   * of the same name until the saver receiver clears it.
   */
  private String savingFilename;
  /**
   * Name of the cache file being loaded, or empty; loadFile ignores a repeat request for it until
   * a loader result clears it.
   */
  private String loadingFilename;
  /**
   * Downloads holding the foreground notification. Each decrement is clamped at zero, and reaching
   * zero saves the current map and calls stopForeground.
   */
  private int activeDownloads;

  // cache management
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * A load put off until the running save ends; each saver result starts and clears it, and
   * loadFile clears it when it starts that same name.
   */
  private String pendingLoadFilename = "";
  /**
   * Cache file that backs cacheMap, empty until switchToFile runs. Downloads carry it as a tag, so
   * their results can be matched to the map that asked for them.
   */
  String currentFilename = "";
  /**
   * Starts without an item status listener; onCreate attaches one.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

  // status broadcasts and listener
  private CacheRequest.Listener statusListener;
  /**
   * Attached to each map that becomes current. A status change marks the map as changed, goes out
   * as a STATUS_CHANGE broadcast carrying the state name and URL, and is forwarded to
   * statusListener when one is set.
   */
  private CacheRequest.Listener itemStatusListener = new Listener() {
    @Override
    public void onStatusChanged(String url, CacheItem.CacheState state) {
      lastActivityTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.calbelix.band.pharis.extra.STATUS", state.name());
      intent.putExtra("com.calbelix.band.pharis.extra.FILE", url);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null) {
        statusListener.onStatusChanged(url, state);
      }
    }
  };

  /**************************************************************************
   * methods
   */
  private void saveCurrent() {
    // Skips the save when nothing changed since the last successful save, so finishing downloads
    // or destroying the service does not rewrite an unchanged file.
    if (!hasPendingChanges()) return;
    saveWith(currentFilename, cacheMap);
  }

  /**
   * Refuses an empty name or a null map. The saver intent carries only the file name, so the map
   * is first registered under that name in the static registry, where getCacheMap can return it.
   */
  private void saveWith(String savingFilename, AudioCacheMap cacheMap) {
    if (savingFilename == null || savingFilename.length() <= 0) return;
    if (cacheMap == null) return;
    // A save of this same name is already running; the saver receiver clears savingFilename when
    // it reports SAVED, CANCELLED or ERROR.
    if (savingFilename.equals(this.savingFilename)) return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    putCacheMap(savingFilename, cacheMap);
    intent.putExtra("com.calbelix.band.pharis.extra.FILENAME", savingFilename);
    this.savingFilename = savingFilename;
    // Kept as the start time because SAVED sets lastSaveTime to it, not to the finish time.
    // Example: the save starts at 1000, a status changes at 1500, SAVED arrives at 2000;
    // lastSaveTime becomes 1000, and 1500 > 1000, so the change stays pending.
    saveStartTime = System.currentTimeMillis();
    // ContextCompat calls startForegroundService on API 26 and later and startService before that.
    ContextCompat.startForegroundService(this, intent);
  }

  private boolean hasPendingChanges() {
    // Strictly greater: a change stamped in the same millisecond as the save start counts as
    // saved.
    return lastActivityTime > lastSaveTime;
  }

  /**
   * The fixed parts are set once; callers change only the content text and progress before
   * building.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Generic failure with an empty FILE extra and no message, used where no specific file or text
   * is reported.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calbelix.band.pharis.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Static, so entries outlive any one service instance. A null map removes the name, and a null
   * or empty name is ignored; the backing map is a ConcurrentHashMap, so it can be read from other
   * threads while it is written.
   */
  public static void putCacheMap(String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0) return;

    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps != null) {
      if (map != null) {
        cacheMaps.put(filename, map);
      } else {
        cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Returns null for an empty name, for an unknown name, and before the first putCacheMap.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename == null || filename.length() <= 0) return null;

    if (cacheMaps != null) {
      return cacheMaps.get(filename);
    }
    return null;
  }

  /**
   * Saves the current map under any given name, which need not be currentFilename.
   */
  void saveFile(String filename) {
    saveWith(filename, cacheMap);
  }

  /**
   * Reuses the map registered under the name, or creates and registers an empty one and starts an
   * asynchronous load whose data arrives later through the loader receiver. Either way the
   * service's listeners are attached before the map becomes current.
   */
  void switchToFile(String filename, boolean mergeCurrent) {
    AudioCacheMap cacheMap = getCacheMap(filename);
    if (cacheMap == null) {
      cacheMap = new AudioCacheMap(this.cacheMapListener);
      cacheMap.itemStatusListener = this.itemStatusListener;
      putCacheMap(filename, cacheMap);
      loadFile(filename);
    } else {
      cacheMap.cacheMapListener = this.cacheMapListener;
      cacheMap.itemStatusListener = this.itemStatusListener;
    }
    // With mergeCurrent, the entries of the map being left are merged into the new one; the
    // identity check keeps a map from being merged into itself.
    if (mergeCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
      cacheMap.mergeFrom(this.cacheMap);
    }
    this.cacheMap = cacheMap;
    currentFilename = filename;
  }

  /**
   * Returns true when the URL is already pending, when its file is already cached on disk, or when
   * a new download starts; false for a null map, an empty URL or a refused connection policy. The
   * pending check comes first, so a repeated URL returns true before those checks.
   */
  public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPendingDownload(url)) return true;

    if (cacheMap == null || url == null || url.length() <= 0) return false;

    // An entry whose file is missing from disk falls through and is downloaded again; with
    // overwrite set, the existing entry is bypassed entirely.
    if (!overwrite && cacheMap.containsFile(url)) {
      String path = cacheMap.getFilePath(url);
      File file = new File(path);
      if (file.exists()) {
        // Already cached: the item is marked READY and ALREADY_IN_CACHE is sent without touching
        // the network or the foreground notification.
        cacheMap.setItemStatus(url, CacheItem.CacheState.READY);
        Intent intent = new Intent();
        intent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calbelix.band.pharis.extra.FROM_URI", url);
        intent.putExtra("com.calbelix.band.pharis.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
        return true;
      }
    }

    if (!ConnectionPolicy.isAllowed()) return false;

    // The item is QUEUED and given a fresh path before the downloader starts, so TO_PATH is read
    // back from the map after setItemPath.
    cacheMap.setItemStatus(url, CacheItem.CacheState.QUEUED);
    File dir = new File(cacheMap.getDirectory());
    // The cache directory is created on demand; mkdirs does nothing when it already exists.
    dir.mkdirs();
    String temporaryPath = cacheMap.generateFileName(url);
    cacheMap.setItemPath(url, temporaryPath);
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.calbelix.band.pharis.extra.FROM_URI", url);
    intent.putExtra("com.calbelix.band.pharis.extra.TO_PATH", cacheMap.getFilePath(url));
    intent.putExtra("com.calbelix.band.pharis.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.calbelix.band.pharis.extra.AUTOPLAY", autoplay);
    // The current file name travels with the download so its result can be told apart if the
    // service has switched to another file by then.
    intent.putExtra("com.calbelix.band.pharis.extra.AUDIO_CACHE_FILENAME", currentFilename);
    intent.putExtra("com.calbelix.band.pharis.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra("com.calbelix.band.pharis.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    // The downloader is sent OVERWRITE false in every case; the overwrite argument only decides
    // above whether an existing entry is bypassed.
    intent.putExtra("com.calbelix.band.pharis.extra.OVERWRITE", false);
    ArrayList<String> unacceptable = new ArrayList<>();
    unacceptable.add("text/html");
    intent.putStringArrayListExtra("com.calbelix.band.pharis.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
    Notification notification = getNotificationBuilder().setContentText("").build();
    // The foreground notification and counter are taken only for a download that starts. The
    // counter is given back only by the finished, cancelled or error broadcasts.
    activeDownloads++;
    // Each start re-posts the same notification id, so one notification covers all running
    // downloads.
    startForeground(R.id.audio_download_notification, notification);
    startService(intent);
    // The matching DOWNLOADED, CANCELLED or ERROR result removes it again and gives back the
    // counter.
    addPendingDownload(url);
    return true;
  }

  boolean isPendingDownload(String url) {
    // Null-safe, since the set is null whenever no download is pending.
    return pendingDownloads != null
        && url != null && pendingDownloads.contains(url);
  }

  private void addPendingDownload(String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(url);
  }

  /**
   * The loaded map comes back through the LOADED broadcast, not from this call. A repeat request
   * for the name already loading is ignored.
   */
  void loadFile(String filename) {
    if (filename == null || filename.length() <= 0) return;
    if (filename.equals(loadingFilename)) return;

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.calbelix.band.pharis.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(intent);
    // A deferred load of this name is now running, so it is no longer pending.
    if (filename.equals(pendingLoadFilename)) {
      pendingLoadFilename = "";
    }
  }

  /**************************************************************************
   * Service methods
   */
  @Override
  public IBinder onBind(Intent intent) {
    // A new binder per bind, each wrapping this service.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager, so broadcasts cannot be sent before onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Channels exist only on API 26 and later. The id matches the one given to the notification
    // builder; the channel is low importance, secret on the lock screen, with no badge, lights or
    // vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A null or shared EMPTY_MAP is replaced by a fresh map before the listener is attached, so
    // this service's listener is not put on the shared empty instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
      cacheMap = new AudioCacheMap(this.cacheMapListener);
    }
    cacheMap.itemStatusListener = this.itemStatusListener;

    IntentFilter filter;
    // Registration is skipped when the field is already set, so onCreate does not register the
    // same receiver twice.
    if (this.downloaderReceiver == null) {
      filter = new IntentFilter("com.calbelix.band.pharis.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.calbelix.band.pharis.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.calbelix.band.pharis.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.calbelix.band.pharis.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.calbelix.band.pharis.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }
    }
    if (this.saverReceiver == null) {
      filter = new IntentFilter("com.calbelix.band.pharis.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.calbelix.band.pharis.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.calbelix.band.pharis.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.broadcastManager.registerReceiver(this.saverReceiver, filter);
        // The save guard here, and the load guard below, start empty whenever their receiver is
        // registered, so no save or load is blocked by a stale name.
        savingFilename = "";
      }
    }
    if (this.loaderReceiver == null) {
      filter = new IntentFilter("com.calbelix.band.pharis.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.calbelix.band.pharis.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.calbelix.band.pharis.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.calbelix.band.pharis.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    // Results of AudioCacheUpdater, which records downloads that belong to cache files other than
    // the current one.
    if (this.updaterReceiver == null) {
      filter = new IntentFilter("com.calbelix.band.pharis.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.calbelix.band.pharis.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.calbelix.band.pharis.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers go first, so results arriving during teardown are no longer handled here.
    if (this.downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFilename = "";
    }
    if (this.loaderReceiver != null) {
      broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    }
    if (this.updaterReceiver != null) {
      broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }
    // By now savingFilename is empty, so saveWith's duplicate check cannot block this final save;
    // the map stays registered under its name for the saver.
    saveCurrent();
    // Listeners are detached because the map may live on in the static registry and must not call
    // back into the destroyed service.
    if (this.cacheMap != null) {
      this.cacheMap.itemStatusListener = null;
      this.cacheMap.cacheMapListener = null;
    }
    // With no map, the CacheRequest methods fall back to their empty results.
    this.cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action; START and SET_ITEM do nothing beyond the service being started.
    // START_NOT_STICKY means the system does not recreate the service after killing it.
    String action = intent.getAction();
    if (action.equals("com.calbelix.band.pharis.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("com.calbelix.band.pharis.AudioCache.action.SAVE_CACHE")) {
      // A missing or empty FILENAME falls back to currentFilename; if both are empty, saveWith
      // ignores the request.
      String filename = intent.getStringExtra("com.calbelix.band.pharis.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0) {
          filename = currentFilename;
        }
      }
      // With ONLY_IF_CHANGED the save runs only when there are pending changes; without it the
      // save runs even if nothing changed, still subject to saveWith's guards.
      boolean onlyIfChanged = intent.getBooleanExtra("com.calbelix.band.pharis.extra.ONLY_IF_CHANGED", false);
      if (onlyIfChanged) {
        if (hasPendingChanges()) {
          saveFile(filename);
        }
      } else {
        saveFile(filename);
      }
    } else if (action.equals("com.calbelix.band.pharis.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.calbelix.band.pharis.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0) {
          filename = currentFilename;
        }
      }
      // Same fallback to currentFilename; loadFile ignores an empty name.
      loadFile(filename);
    } else if (action.equals("com.calbelix.band.pharis.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.calbelix.band.pharis.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.calbelix.band.pharis.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.calbelix.band.pharis.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.calbelix.band.pharis.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.calbelix.band.pharis.extra.AUTOPLAY_INTENT");
      // The boolean result is dropped; outcomes reach clients through broadcasts.
      startDownload(url, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.calbelix.band.pharis.AudioCache.action.DELETE")) {
      String url = intent.getStringExtra("com.calbelix.band.pharis.extra.FROM_URI");
      deleteFile(url);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true; /* If true is returned, subsequent calls to onRebind(Intent) will be made instead of calls to onBind(Intent) */
  }

  /**************************************************************************
   * CacheRequest methods
   */
  public void setItemStatus(String url, CacheItem.CacheState state) {
    // Null-checked because cacheMap is null after onDestroy; the other CacheRequest methods below
    // follow the same pattern.
    if (cacheMap != null) {
      cacheMap.setItemStatus(url, state);
    }
  }

  public boolean isInCache(String url) {
    if (cacheMap != null) {
      return cacheMap.containsFile(url);
    }
    return false;
  }

  @Override
  public boolean queueDownload(String url) {
    // A plain queue request: no overwrite and no autoplay.
    return startDownload(url, false, false, null);
  }

  /**
   * Returns true whenever the map has an entry for the URL, even when the file turns out to be
   * absent or its deletion fails later. Like downloads, it is gated by the connection policy. An
   * entry with an empty path returns true and changes nothing.
   */
  public boolean deleteFile(final String url) {
    if (cacheMap == null) return false;
    if (url == null || url.length() <= 0) return false;
    if (!ConnectionPolicy.isAllowed()) return false;

    boolean result = false;
    if (cacheMap.containsFile(url)) {
      result = true;
      final String path = cacheMap.getFilePath(url);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          // On success, the flag is cleared and the status set to READY in the map that held the
          // entry, which stays even if the service is destroyed first. Failure is reported only as
          // an ERROR broadcast.
          final AudioCacheMap cacheMap = this.cacheMap;
          FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
              if (success) {
                cacheMap.setItemFlag(url, false);
                cacheMap.setItemStatus(url, CacheItem.CacheState.READY);
                broadcastDeleted(url, path);
              } else {
                broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleter.execute(path);
        } else {
          // With no file on disk the entry is reset at once: flag cleared, status READY, and no
          // DELETED broadcast.
          cacheMap.setItemFlag(url, false);
          cacheMap.setItemStatus(url, CacheItem.CacheState.READY);
        }
      }
    }
    return result;
  }

  /**
   * Returns CacheItem.empty() rather than null when there is no map.
   */
  public CacheItem getCacheItem(String link) {
    if (cacheMap != null) {
      return cacheMap.getItem(link);
    }
    return CacheItem.empty();
  }

  public boolean hasCacheItem(String url) {
    if (cacheMap != null) {
      return cacheMap.hasItem(url);
    }
    return false;
  }

  public void setItemProgress(String url, int progress) {
    if (this.cacheMap != null) {
      this.cacheMap.setItemProgress(url, progress);
    }
  }

  public void setItemFlag(String url, boolean flag) {
    if (this.cacheMap != null) {
      this.cacheMap.setItemFlag(url, flag);
    }
  }

  /**
   * An empty string rather than null when there is no map.
   */
  public String getFilePath(String url) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(url);
    }
    return "";
  }

  /**
   * Shared key for the FILENAME extra in this service's load, save and cancel broadcasts.
   */
  private final static String EXTRA_FILENAME = "com.calbelix.band.pharis.extra.FILENAME";

  /**
   * The URL goes in FILE and the text in ERROR_MESSAGE.
   */
  void broadcastFileError(String file, String msg) {
    Intent intent = new Intent();
    intent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calbelix.band.pharis.extra.ERROR_MESSAGE", msg);
    intent.putExtra("com.calbelix.band.pharis.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String file) {
    Intent intent = new Intent();
    intent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, file);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Used for both save and load cancellations; only the file name tells them apart.
   */
  void broadcastCancelled(String file) {
    Intent intent = new Intent();
    intent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, file);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * DOWNLOADED carries the URL and final path under the same keys as the download request.
   */
  void broadcastDownloaded(String source, String destination) {
    Intent intent = new Intent();
    intent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calbelix.band.pharis.extra.FROM_URI", source);
    intent.putExtra("com.calbelix.band.pharis.extra.TO_PATH", destination);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String source, String destination) {
    Intent intent = new Intent();
    intent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calbelix.band.pharis.extra.FROM_URI", source);
    intent.putExtra("com.calbelix.band.pharis.extra.TO_PATH", destination);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reads the flag stored by markNotFound under the key "notfound_" plus the URL in this service's
   * private preferences; an empty URL is reported as not flagged.
   */
  static boolean isNotFound(Context context, String url) {
    boolean notFound = false;
    if (url.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        String key = "notfound_" + url;
        notFound = preferences.getBoolean(key, false);
      }
    }
    return notFound;
  }

  /**
   * Writes with apply, so the file is written asynchronously while the in-memory preferences
   * already hold the flag for the next isNotFound call.
   */
  private static void markNotFound(Context context, String url) {
    if (url == null || url.length() <= 0) return;

    SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        String key = "notfound_" + url;
        editor.putBoolean(key, true);
        editor.apply();
      }
    }
  }

  /**************************************************************************
   * nested classes
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each result acts only when its name matches savingFilename, so reports for another save
      // are ignored. Every matched outcome clears savingFilename and then starts any deferred
      // load.
      String action = intent.getAction();
      String filename;
      if ("com.calbelix.band.pharis.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          // Records when the save started, so that changes made while it ran stay pending.
          lastSaveTime = saveStartTime;
          // Rebroadcast as this service's own SAVED, carrying the file name.
          Intent response = new Intent();
          response.setAction("com.calbelix.band.pharis.AudioCache.broadcast.SAVED");
          response.addCategory(Intent.CATEGORY_DEFAULT);
          response.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(response);
          savingFilename = "";

          // The save that held back the load is over, so the deferred load can start.
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadFile(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      } else if ("com.calbelix.band.pharis.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";

          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadFile(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      } else if ("com.calbelix.band.pharis.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          // A failed save is reported as the generic error, without the file name.
          broadcastError();
          savingFilename = "";

          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
            loadFile(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
    }

  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // LOADED has two modes: a plain load of the current file, and MERGE_AND_DELETE, where the
      // loaded file is folded into the current map and then removed.
      String action = intent.getAction();
      String filename;
      if ("com.calbelix.band.pharis.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.length() <= 0) return;

        boolean mergeAndDelete = intent.getBooleanExtra("com.calbelix.band.pharis.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          boolean broadcastFullLoad = false;
          // Nothing happens when the merged file is the current one, or when no map is registered
          // under its name.
          if (filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cacheMap = getCacheMap(filename);
            if (cacheMap != null) {
              cacheMap.cacheMapListener = cacheMapListener;
              cacheMap.itemStatusListener = itemStatusListener;
              // The loaded map absorbs the current one, takes its place and is registered under
              // currentFilename, which does not change. Example: current "main", loaded "old": the
              // "old" map gains main's entries, becomes current and is stored as "main"; "old" is
              // deleted, flagged not found and dropped from the registry.
              if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
              }
              AudioCacheService.this.cacheMap = cacheMap;
              AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
              broadcastFullLoad = true;

              // the merged file is no longer needed
              File file = getFileStreamPath(filename);
              final String path = file.getAbsolutePath();
              if (file.exists()) {
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                  @Override
                  public void onResult(boolean success) {
                  }
                });
                deleter.execute(path);
              }
              // From now on isNotFound answers true for this name.
              AudioCacheService.markNotFound(AudioCacheService.this, filename);
              if (filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
              }
            }
          }
          if (broadcastFullLoad) {
            // Marks the merged map as changed so the next save writes it out.
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
        } else {
          // A plain load is applied only if its file is still current; switchToFile then takes the
          // map registered under that name and merges the in-memory entries into it. Loads for any
          // other name are dropped, but loadingFilename is cleared either way.
          if (filename.equals(currentFilename)) {
            switchToFile(filename, true);
            if (filename.equals(pendingLoadFilename)) {
              pendingLoadFilename = "";
            }
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
          loadingFilename = "";
        }
      } else if ("com.calbelix.band.pharis.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only the load in progress is reported as cancelled.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.calbelix.band.pharis.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra("com.calbelix.band.pharis.extra.MERGE_AND_DELETE", false);
        // In merge mode a missing file is only flagged through markNotFound; no error is broadcast
        // and loadingFilename is left as it is.
        if (mergeAndDelete) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.calbelix.band.pharis.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra("com.calbelix.band.pharis.extra.MERGE_AND_DELETE", false);
        // Merge-mode errors are silent; plain-load errors for the file being loaded become the
        // generic error.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the updater's results for downloads that finished for another cache file. A SAVED
      // result may fire autoplay and sends DOWNLOADED either way; only a URL still pending gives
      // back its slot in the counter.
      String action = intent.getAction();
      if ("com.calbelix.band.pharis.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String url = intent.getStringExtra("com.calbelix.band.pharis.extra.KEY");
        if (url == null || url.length() <= 0) return;

        String filePath = intent.getStringExtra("com.calbelix.band.pharis.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.calbelix.band.pharis.extra.AUTOPLAY", false);
        if (autoplay) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.calbelix.band.pharis.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              // If the PendingIntent was cancelled, autoplay is simply skipped.
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
              // ignore
            }
          }
        }
        if (isPendingDownload(url)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(url, filePath);
          activeDownloads--;
          // When the last active download ends, the current map is saved if it changed and the
          // notification is removed with stopForeground(true).
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            AudioCacheService.this.saveCurrent();
            AudioCacheService.this.stopForeground(true);
          }
        } else {
          broadcastDownloaded(url, filePath);
        }
      } else if ("com.calbelix.band.pharis.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.calbelix.band.pharis.extra.KEY");
        // Cancelled or failed updates only release the slot of a pending URL; nothing is
        // broadcast.
        if (url != null && url.length() > 0 && isPendingDownload(url)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            AudioCacheService.this.saveCurrent();
            AudioCacheService.this.stopForeground(true);
          }
        }
      } else if ("com.calbelix.band.pharis.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.calbelix.band.pharis.extra.KEY");
        if (url != null && url.length() > 0 && isPendingDownload(url)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            AudioCacheService.this.saveCurrent();
            AudioCacheService.this.stopForeground(true);
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // isCurrent is decided from the cache file name the download was tagged with. DOWNLOADING is
      // handled in its own if, and the chain after it matches no further branch for that action.
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.calbelix.band.pharis.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = (filename != null && filename.equals(currentFilename));
      if ("com.calbelix.band.pharis.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("com.calbelix.band.pharis.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          // The current map is updated when the tag matches or the map already has an item for the
          // URL.
          if (isCurrent || cacheMap.hasItem(url)) {
            String temporaryPath = intent.getStringExtra("com.calbelix.band.pharis.extra.TO_PATH");
            cacheMap.setItemStatus(url, CacheItem.CacheState.DOWNLOADING);
            // Re-adding the URL makes sure a later result releases the counter for it.
            addPendingDownload(url);

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.calbelix.band.pharis.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.calbelix.band.pharis.extra.FROM_URI", url);
            downloadingIntent.putExtra("com.calbelix.band.pharis.extra.TO_PATH", temporaryPath);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      String source;
      if ("com.calbelix.band.pharis.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        source = intent.getStringExtra("com.calbelix.band.pharis.extra.FROM_URI");
        if (source != null && source.length() > 0) {
          if (isCurrent || cacheMap.hasItem(source)) {
            String path = intent.getStringExtra("com.calbelix.band.pharis.extra.TO_PATH");
            // The item flag is set and the status becomes DOWNLOADED.
            cacheMap.setItemFlag(source, true);
            cacheMap.setItemStatus(source, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.calbelix.band.pharis.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.calbelix.band.pharis.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignore
                }
              }
            }
            // Must be read before the URL is removed from pending, or a download for another file
            // would not give back its slot.
            boolean wasDownloading = (isCurrent || isPendingDownload(source));
            if (pendingDownloads != null) {
              pendingDownloads.remove(source);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(source, path);
            if (wasDownloading) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
          if (!isCurrent) {
            // the download belongs to another cache file: let the updater record it there
            String path = intent.getStringExtra("com.calbelix.band.pharis.extra.TO_PATH");
            // Sent only when file name, URL and path are all non-empty. The original extras are
            // copied, including any autoplay extras, and then KEY, PATH and the file name are set
            // for AudioCacheUpdaterReceiver to read.
            if (filename != null && !filename.isEmpty()
                && source != null && !source.isEmpty()
                && path != null && !path.isEmpty()) {
              Intent updaterIntent = new Intent("com.calbelix.band.pharis.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.calbelix.band.pharis.extra.AUDIO_CACHE_FILENAME", filename);
              updaterIntent.putExtra("com.calbelix.band.pharis.extra.KEY", source);
              updaterIntent.putExtra("com.calbelix.band.pharis.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.calbelix.band.pharis.FileDownloader.broadcast.PROGRESS".equals(action)) {
        source = intent.getStringExtra("com.calbelix.band.pharis.extra.FROM_URI");
        if (source != null && source.length() > 0) {
          if (isCurrent || cacheMap.hasItem(source)) {
            // The byte counts drive the notification progress bar and are cast to int for
            // setProgress.
            long current = intent.getLongExtra("com.calbelix.band.pharis.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.calbelix.band.pharis.extra.TOTAL_BYTES", 0);
            String fileName = "";
            String path = intent.getStringExtra("com.calbelix.band.pharis.extra.TO_PATH");
            if (path != null) {
              // Takes the text after the last '/', or after the last '\\' if there is none.
              // Example: "/data/cache/song.mp3" gives "song.mp3"; a path with neither separator is
              // shown as is.
              int i = path.lastIndexOf('/');
              if (i < 0) i = path.lastIndexOf('\\');
              if (i >= 0) {
                fileName = path.substring(i + 1);
              } else {
                fileName = path;
              }
            }
            Notification notification = getNotificationBuilder()
                .setContentText(fileName)
                .setProgress((int) total, (int) current, false)
                .build();
            // Posts under the foreground notification's id, so that same notification is updated
            // in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.calbelix.band.pharis.FileDownloader.broadcast.CANCELLED".equals(action)) {
        source = intent.getStringExtra("com.calbelix.band.pharis.extra.FROM_URI");
        if (source != null && source.length() > 0) {
          if (isCurrent || cacheMap.hasItem(source)) {
            // Only the current map's item is marked CANCELLED.
            cacheMap.setItemStatus(source, CacheItem.CacheState.CANCELLED);
          }
          // A download for another cache file also gives back its slot.
          boolean wasDownloading = (isCurrent || isPendingDownload(source));
          if (wasDownloading) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(source);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      } else if ("com.calbelix.band.pharis.FileDownloader.broadcast.ERROR".equals(action)) {
        source = intent.getStringExtra("com.calbelix.band.pharis.extra.FROM_URI");
        if (source != null && source.length() > 0) {
          if (isCurrent || cacheMap.hasItem(source)) {
            // A message from the downloader is sent in the FILE extra of the ERROR broadcast;
            // without one the generic error goes out.
            cacheMap.setItemStatus(source, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.calbelix.band.pharis.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              Intent errorNotice = new Intent();
              errorNotice.setAction("com.calbelix.band.pharis.AudioCache.broadcast.ERROR");
              errorNotice.addCategory(Intent.CATEGORY_DEFAULT);
              errorNotice.putExtra("com.calbelix.band.pharis.extra.FILE", message);
              broadcastManager.sendBroadcast(errorNotice);
            } else {
              broadcastError();
            }
          }
          // As with cancellation, a pending download for another file gives back its slot even
          // though no map item is updated.
          boolean wasDownloading = (isCurrent || isPendingDownload(source));
          if (wasDownloading) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(source);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
