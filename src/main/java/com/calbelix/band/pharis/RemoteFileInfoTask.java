package com.calbelix.band.pharis;

import java.util.HashMap;

/**
 * Reads the tags of a remote file track, given its url, into the item's empty album, artist and
 * year. The item is reported with TrackMetadata.empty(), or as an error when the file can't be
 * read.
 */
public class RemoteFileInfoTask extends InfoTask<String> {
    public RemoteFileInfoTask(Listener listener, AudioItem item) {
        super(listener, item);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only urls[0] is read, and an empty header map is sent with the request.
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }
}
