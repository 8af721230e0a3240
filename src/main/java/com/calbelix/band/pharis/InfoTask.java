package com.calbelix.band.pharis;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's information in the background and reports it for the item that was asked
 * about. doInBackground returns null when the lookup fails, and the listener then gets onError.
 * A cancelled task reports nothing.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    public interface Listener {
        void onError(AudioItem item);

        void onResult(AudioItem item, TrackMetadata metadata);
    }

    private final Listener listener;
    private final AudioItem item;

    /**
     * The item is kept so that the result is always reported for the item that was asked about.
     */
    InfoTask(Listener listener, AudioItem item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onResult(item, metadata);
        } else {
            listener.onError(item);
        }
    }

    /** Sets the file a retriever reads. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Opens the file through the source and copies its tags into the item. Returns
     * TrackMetadata.empty(), or null when the file can't be read.
     */
    TrackMetadata readTags(Source source) {
        // A new retriever for each call, released in finally even when reading fails.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            source.setOn(retriever);
            copyTags(retriever);
            // The tags go into the item; the returned value only marks success.
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // can't read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
        }
    }

    /**
     * Copies the file's album, artist and year tags into those of the item that are still empty.
     * A missing tag leaves the item's value as it is.
     */
    private void copyTags(MediaMetadataRetriever retriever) {
        if (item.album.length() == 0) {
            item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        }
        if (item.artist.length() == 0) {
            item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        }
        if (item.year.length() == 0) {
            item.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag gives "", so the field stays empty and a later read can still fill it.
        return value != null ? value : "";
    }
}
