package com.calbelix.band.pharis;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks of one cache file, by url. Each item names its file in the cache folder. The
 * map is shared between the main thread and the worker threads, so every access locks it.
 */
public class AudioCacheMap {
  public interface Listener {
    void onDeleteResult(String url, String path, boolean success);
  }

  public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

  /**
   * readFrom rejects any file whose first int differs; a change to the record layout in writeTo
   * needs a new value.
   */
  private static final int VERSION = 1;

  /**
   * Told of every status change.
   */
  public CacheRequest.Listener itemStatusListener;
  /**
   * Told when the map deletes a file it stops pointing at.
   */
  public Listener cacheMapListener;

  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(Listener listener) {
    cacheMapListener = listener;
  }

  public String getDirectory() {
    return Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache";
  }

  /**
   * A new name at each call, with the extension of the url's file, if any.
   */
  public String generateFileName(String url) {
    String extension = "";
    String segment = Uri.parse(url).getLastPathSegment();
    int dot = segment == null ? -1 : segment.lastIndexOf('.');
    // Only 1 to 5 letters or digits after the last dot count: "song.mp3" gives ".mp3", "a.b.flac"
    // gives ".flac", "x.webarchive" or no dot gives none.
    if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
      extension = segment.substring(dot);
    }
    return UUID.randomUUID().toString() + extension;
  }

  /**
   * Points the item at a file name in the cache folder. A file the item named before is deleted.
   */
  public void setItemPath(String url, String filename) {
    String oldPath;
    synchronized (items) {
      // The old path is read under the same lock as the change, so no other thread can slip in
      // between.
      oldPath = getFilePath(url);
      obtain(url).cacheFilename = filename;
    }
    // The file is deleted outside the lock. Setting the same name again keeps the file; an empty
    // old path means there was none.
    if (!oldPath.isEmpty() && !oldPath.equals(getFilePath(url))) {
      deleteFile(url, oldPath);
    }
  }

  public String getFilePath(String url) {
    synchronized (items) {
      CacheItem item = items.get(url);
      // A null or empty name counts as no file and gives "".
      if (item == null || item.cacheFilename == null || item.cacheFilename.isEmpty()) return "";
      return getDirectory() + "/" + item.cacheFilename;
    }
  }

  /**
   * True when the item's file is a kept download.
   */
  public boolean containsFile(String url) {
    synchronized (items) {
      CacheItem item = items.get(url);
      // getFilePath takes the same lock again; Java monitors are reentrant, so this does not
      // block.
      return item != null && item.persistent && !getFilePath(url).isEmpty();
    }
  }

  public boolean hasItem(String url) {
    synchronized (items) {
      return items.containsKey(url);
    }
  }

  public CacheItem getItem(String url) {
    synchronized (items) {
      CacheItem item = items.get(url);
      // An unknown url adds nothing to the map.
      return item != null ? item : CacheItem.empty();
    }
  }

  public CacheItem.CacheState getState(String url) {
    return getItem(url).state;
  }

  public void setItemStatus(String url, CacheItem.CacheState state) {
    synchronized (items) {
      CacheItem item = obtain(url);
      // No listener call when the state does not change.
      if (item.state == state) return;
      item.state = state;
    }
    // Read once, so a change of the field between the check and the call cannot matter; the
    // listener runs after the lock is released.
    CacheRequest.Listener listener = itemStatusListener;
    if (listener != null) {
      listener.onStatusChanged(url, state);
    }
  }

  public void setItemProgress(String url, int progress) {
    synchronized (items) {
      obtain(url).progress = progress;
    }
  }

  public void setItemFlag(String url, boolean flag) {
    synchronized (items) {
      obtain(url).persistent = flag;
    }
  }

  /**
   * Takes in the other map's items. An item of the other map replaces this map's one, unless only
   * this one holds a kept download; a kept file that is replaced by another file is deleted.
   */
  public void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> others;
    // Only the other map's lock is held while copying, and only this map's lock afterwards, so the
    // two locks are never held together. The copies keep later changes to the other map out of
    // this one.
    synchronized (other.items) {
      others = new HashMap<>();
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        others.put(entry.getKey(), copy(entry.getValue()));
      }
    }
    for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
      String url = entry.getKey();
      CacheItem item = entry.getValue();
      String oldPath = "";
      synchronized (items) {
        CacheItem old = items.get(url);
        // A kept download is never replaced by an item that is not kept.
        if (old != null && old.persistent && !item.persistent) continue;
        // When both are kept but name different files, the old file is deleted once the new item
        // is in place.
        if (old != null && old.persistent && !old.cacheFilename.equals(item.cacheFilename)) {
          oldPath = getFilePath(url);
        }
        items.put(url, item);
      }
      if (!oldPath.isEmpty()) {
        deleteFile(url, oldPath);
      }
    }
  }

  /**
   * Writes the map to the app's file of that name.
   */
  public void writeTo(Context context, String filename) throws IOException {
    DataOutputStream out = new DataOutputStream(
        new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
    try {
      // Record layout: version, count, then per item url, file name, state name, kept flag,
      // progress. readFrom reads in this order.
      synchronized (items) {
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
          CacheItem item = entry.getValue();
          out.writeUTF(entry.getKey());
          // writeUTF cannot take null, so a missing name is written as "", which getFilePath reads
          // as no file.
          out.writeUTF(item.cacheFilename == null ? "" : item.cacheFilename);
          out.writeUTF(item.state.name());
          out.writeBoolean(item.persistent);
          out.writeInt(item.progress);
        }
      }
    } finally {
      out.close();
    }
  }

  /**
   * Adds the items of the app's file of that name; a missing file throws FileNotFoundException.
   */
  public void readFrom(Context context, String filename) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
    try {
      if (in.readInt() != VERSION) throw new IOException("Unknown cache file version");
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        String url = in.readUTF();
        CacheItem item = new CacheItem();
        item.cacheFilename = in.readUTF();
        try {
          // An unknown state name becomes an IOException, so callers handle one kind of failure.
          item.state = CacheItem.CacheState.valueOf(in.readUTF());
        } catch (IllegalArgumentException e) {
          throw new IOException(e);
        }
        item.persistent = in.readBoolean();
        item.progress = in.readInt();
        // Items already read stay in the map when a later record fails; a url already present is
        // overwritten.
        synchronized (items) {
          items.put(url, item);
        }
      }
    } finally {
      in.close();
    }
  }

  /**
   * Callers must hold the lock on items.
   */
  private CacheItem obtain(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  private static CacheItem copy(CacheItem item) {
    CacheItem result = new CacheItem();
    result.state = item.state;
    result.cacheFilename = item.cacheFilename;
    result.persistent = item.persistent;
    result.progress = item.progress;
    return result;
  }

  private void deleteFile(String url, String path) {
    File file = new File(path);
    // A missing file gives no listener call.
    if (!file.exists()) return;
    boolean success = file.delete();
    Listener listener = cacheMapListener;
    if (listener != null) {
      listener.onDeleteResult(url, path, success);
    }
  }
}
