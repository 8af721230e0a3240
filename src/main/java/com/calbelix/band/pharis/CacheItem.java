package com.calbelix.band.pharis;

/**
 * One track's entry in an AudioCacheMap: its status, the name of its file in the cache folder,
 * whether that file is a kept download, and the saved play progress.
 */
public class CacheItem {
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
  }

  public CacheState state = CacheState.NONE;
  public String cacheFilename = "";
  /**
   * Set when the file is a finished download that is kept.
   */
  public boolean persistent;
  public int progress;

  /**
   * Each call gives a new item: state NONE, no file name, not persistent, progress 0.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
