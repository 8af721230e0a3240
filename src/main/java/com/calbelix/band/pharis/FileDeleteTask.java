package com.calbelix.band.pharis;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the callback, on the main
 * thread, whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface Callback {
    void onResult(boolean success);
  }

  private final Callback callback;

  public FileDeleteTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A failed delete counts only when the file is still there, so a path that never existed
      // succeeds; no paths give true.
      if (!file.delete() && file.exists()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onResult(success);
  }
}
