package com.calbelix.band.pharis;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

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

    /**
     * Copies the file's album, artist and year tags into those of the item that are still empty.
     * A missing tag leaves the item's value as it is.
     */
    void readTags(MediaMetadataRetriever retriever) {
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
        return value != null ? value : "";
    }
}
