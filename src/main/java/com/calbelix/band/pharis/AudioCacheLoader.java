/*
 * Handles each load request on the IntentService worker thread, one at a time. The file name comes
 * from the FILENAME extra, and the outcome word becomes the last part of the reply's broadcast
 * action.
 */
package com.calbelix.band.pharis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService.putCacheMap under the
 * file's name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA_FILENAME = "com.calbelix.band.pharis.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.calbelix.band.pharis.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent gets no reply at all, while a missing or empty name still gets an ERROR
    // broadcast.
    if (intent == null) return;
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    String result = "ERROR";
    if (filename != null && filename.length() > 0) {
      AudioCacheMap map = new AudioCacheMap(null);
      try {
        map.readFrom(this, filename);
        // The map is registered only after a full read, so a failed read leaves any map already
        // registered under that name in place.
        AudioCacheService.putCacheMap(filename, map);
        result = "LOADED";
      } catch (FileNotFoundException e) {
        result = "FILE_NOT_FOUND";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.calbelix.band.pharis.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA_FILENAME, filename);
    // The flag is only carried over into the reply, as false when the request lacks it.
    reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
