package com.calbelix.band.pharis;

import android.content.res.AssetFileDescriptor;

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
        // Only the first descriptor is read; the task is run with exactly one.
        final AssetFileDescriptor descriptor = descriptors[0];

        try {
            // The start offset and length limit reading to this asset within the file the
            // descriptor opens.
            return readTags(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength()));
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
        }
    }
}
