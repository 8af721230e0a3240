package com.calbelix.band.pharis;

/**
 * Requests made of the download cache, and the listener told of each item's status change.
 */
public interface CacheRequest {
  boolean queueDownload(String url);

  interface Listener {
    /**
     * Reports the item by its url, with its new state.
     */
    void onStatusChanged(String url, CacheItem.CacheState state);
  }
}
