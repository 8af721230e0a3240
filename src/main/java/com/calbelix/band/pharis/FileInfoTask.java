package com.calbelix.band.pharis;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given its AssetFileDescriptor, into the item's empty album,
 * artist and year. The item is reported with TrackMetadata.empty(), or as an error when the file
 * can't be read. The descriptor is closed when done.
 */
public class FileInfoTask extends InfoTask<AssetFileDescriptor> {
    public FileInfoTask(Listener listener, AudioItem item) {
        super(listener, item);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            readTags(retriever);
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
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
        }
    }
}
