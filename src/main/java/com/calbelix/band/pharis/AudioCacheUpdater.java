package com.calbelix.band.pharis;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that is not the current one:
 * the file's registered map, or else the file itself, marks the item DOWNLOADED and is saved. It
 * broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = "com.calbelix.band.pharis.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /**
   * Started with startForegroundService, so each start goes to the foreground at once.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Same foreground rule as AudioCacheSaver.
    startForeground(R.id.audio_cache_updater_notification,
        AudioCacheSaver.buildNotification(this, R.string.status_updating_cache));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String path = intent.getStringExtra(EXTRA + "PATH");
    // ERROR covers both a failed read and a failed write; KEY and PATH are echoed either way.
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      // With no registered map, the file is read, changed and written back; a missing file starts
      // empty.
      if (map == null) {
        map = new AudioCacheMap(null);
        try {
          map.readFrom(this, filename);
        } catch (FileNotFoundException e) {
          // a new file
        }
      }
      // Only the file name is kept, e.g. ".../cache/abc.mp3" becomes "abc.mp3"; getFilePath
      // rebuilds the path. A different file the item named before is deleted.
      map.setItemPath(key, new File(path).getName());
      map.setItemFlag(key, true);
      map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.writeTo(this, filename);
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent reply = new Intent("com.calbelix.band.pharis.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA + "KEY", key);
    reply.putExtra(EXTRA + "PATH", path);
    reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    // The cast picks the Parcelable overload of putExtra; an absent extra passes on as null.
    reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
