package com.calbelix.band.pharis;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to that file, and
 * broadcasts SAVED, CANCELLED (no map is registered under the name any more) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  private static final String EXTRA_FILENAME = "com.calbelix.band.pharis.extra.FILENAME";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Started with startForegroundService, so each start goes to the foreground at once.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // After startForegroundService the system expects startForeground soon; this runs on each
    // start, before the intent is queued for the worker.
    startForeground(R.id.audio_cache_saver_notification, buildNotification(this, R.string.status_saving_cache));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // The map is looked up when the write runs, so one removed since the request gives CANCELLED
    // and the file stays as it was.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result = "CANCELLED";
    if (map != null) {
      try {
        map.writeTo(this, filename);
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.calbelix.band.pharis.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  /**
   * The silent notification of a cache worker in the foreground, on AudioCacheService's channel.
   */
  static Notification buildNotification(Service service, int textId) {
    // Notification channels exist only from Android O; creating the same channel again on each
    // call is allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          service.getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    // Must be the same id as the channel created above.
    return new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(service.getString(textId))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }
}
