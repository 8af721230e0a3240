package com.calbelix.band.pharis;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist, the current track, and the modes that choose the next one. A
 * PlaylistBuilder makes one from the app's track arrays, and a PlaylistFile saves and loads it.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL: the user asked for another track. COMPLETED: the playing track ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum RefreshPolicy { AUTOMATIC }

    /**
     * The application context, kept from the calls that take a Context, so that a builder made
     * without one (as the playlist manager makes it) can still read the assets.
     */
    private static Context appContext;

    public String playlistId;
    public String name;
    public String category;
    public String message;
    public String description;
    public String extras;
    /** Asset tracks are relative to this folder when it is not null or "". */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes: the play order while shuffling. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not saved by PlaylistFile, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track; this is saved and loaded with the playlist.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist a PlaylistFile has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        keepContext(context);

        // The file must have loaded; otherwise its playlist is null.
        Playlist saved = file.playlist;

        playlistId = saved.playlistId;
        name = saved.name;
        category = saved.category;
        message = saved.message;
        description = saved.description;
        extras = saved.extras;
        folder = saved.folder;
        // The loaded lists are taken over, not copied.
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        repeatMode = saved.repeatMode;
        shuffleMode = saved.shuffleMode;
        currentIndex = saved.currentIndex;
    }

    private static void keepContext(Context context) {
        // The application context, not the one passed, so no activity is held by this static
        // field; the latest call replaces it.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the other playlist has the same id; false for null.
     */
    public boolean matches(Playlist other) {
        // Two playlists with null ids also match.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getSize();
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);

        return item != null ? item.url : null;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * A track the player can play: an entry of the list that is no unexpanded .m3u list.
     */
    public boolean canPlay(int index) {
        return isValidIndex(index) && !AudioItem.TYPE_PLAYLIST.equals(items.get(index).type);
    }

    /**
     * Makes a new random play order. The list is replaced, not changed, so a copy being saved
     * on another thread stays whole.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < getSize(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the track before the current one in the play order.
     *
     * @return false when there is none: repeat OFF at the first track, or an empty playlist.
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Moves to the next track in the play order. Repeat ONE_TRACK keeps the current track unless
     * the user asked for another (MANUAL).
     *
     * @return false when there is nothing more to play: repeat OFF past the last track, or an
     * empty playlist. The current index is then unchanged.
     */
    public boolean advance(AdvanceReason reason) {
        // With no current track, ONE_TRACK still moves, to the first track of the order.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }

        return move(1);
    }

    /**
     * Steps through the play order, the shuffle order while shuffling. Past either end it wraps,
     * unless repeat is OFF. With no current track it goes to the first track of the order.
     */
    private boolean move(int step) {
        int size = getSize();

        if (size == 0) {
            return false;
        }

        boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        int position = -1;

        if (isValidIndex(currentIndex)) {
            // indexOf gives -1 when the shuffle order lacks the index; the move then starts at the
            // order's first entry.
            position = shuffling ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        }

        // With no position the step is ignored, so previous() also goes to the first track.
        if (position == -1) {
            position = 0;
        } else {
            position += step;

            if (position < 0 || position >= size) {
                if (repeatMode == RepeatMode.OFF) {
                    return false;
                }
                // Adding size wraps both ends: with size 5, -1 becomes 4 and 5 becomes 0.
                position = (position + size) % size;
            }
        }

        // While shuffling, position counts in shuffleOrder, and the item index is read from that
        // list.
        currentIndex = shuffling ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * True when the app's track types hold a "playlist" entry, which expanding turns into tracks.
     */
    public static boolean isExpandable(Context context) {
        keepContext(context);

        return Arrays.asList(context.getResources().getStringArray(R.array.Audio520445_track_types))
                .contains(AudioItem.TYPE_PLAYLIST);
    }

    /**
     * Nothing to prepare: the only shared state, the application context, is kept by the calls
     * that take a Context.
     */
    public static void prepare() {
    }

    /**
     * Makes a playlist from the app's track arrays: setTracks takes them as given, addTracks with
     * each "playlist" entry replaced by the tracks of its .m3u list.
     */
    public static class PlaylistBuilder {
        /**
         * Where the tracks come from (RESOURCES), and the states of an expansion.
         */
        public enum BuilderSource { RESOURCES, PENDING, RUNNING, FINISHED }

        /**
         * Used for both the connect and the read timeout of each remote open.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        public String playlistId;
        public BuilderSource source;
        /**
         * Volatile so another thread sees RUNNING and FINISHED as addTracks sets them.
         */
        public volatile BuilderSource state = BuilderSource.PENDING;
        public RefreshPolicy refreshPolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String category;
        public String message;
        public String description;
        public String extras;

        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loops in addTracks and
         * addListTracks.
         */
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            keepContext(context);
        }

        /**
         * Keeps no context; assets are read through the one kept by an earlier call that took a
         * Context.
         */
        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Takes the tracks as given, "playlist" entries too.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks already held. The four arrays are read at the same index, so
            // each must be at least as long as files.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
        }

        /**
         * Adds the tracks, each "playlist" entry replaced by the entries of its .m3u list. A
         * cancel stops it between tracks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = BuilderSource.RUNNING;

            // A cancel stops before the next entry; tracks already added stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (AudioItem.TYPE_PLAYLIST.equals(types[i])) {
                    addListTracks(files[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }

            // Set after a cancel too, so FINISHED alone does not mean every entry was added.
            state = BuilderSource.FINISHED;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();

            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.category = category;
            playlist.message = message;
            playlist.description = description;
            playlist.extras = extras;
            // A copy, so later changes to the builder do not reach the playlist. The shuffle order
            // is always made, even for SEQUENTIAL; folder stays null and there is no current
            // track.
            playlist.items = new ArrayList<>(items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.shuffle();

            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Reads an .m3u list, in the assets or at an http url, and adds its entries: an #EXTINF
         * title becomes the entry's title, and an #EXTINF length of -1 marks a live stream. A list
         * that can't be read adds nothing, and an entry that can't be read is left out.
         */
        private void addListTracks(String listUrl, String description) {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(open(listUrl), "UTF-8"));

                String title = null;
                boolean live = false;
                String line;

                while (!cancelled && (line = reader.readLine()) != null) {
                    // Drops byte order marks anywhere in the line, then the surrounding spaces.
                    line = line.replace("\uFEFF", "").trim();

                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');

                        // "#EXTINF:-1,Radio" gives the title "Radio" and live set; a line without
                        // a comma gives no title.
                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                        live = line.startsWith("#EXTINF:-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        try {
                            // Without a title, the entry's own text is its title.
                            items.add(readEntry(listUrl, line, TextUtils.isEmpty(title) ? line : title,
                                    description, live));
                        } catch (IOException e) {
                            // The entry can't be read; the others stay.
                        }
                        // An #EXTINF applies only to the entry right after it.
                        title = null;
                        live = false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // Nothing more to read.
                    }
                }
            }
        }

        /**
         * An entry is remote when it or its list is at an http url; otherwise it is an asset beside
         * the list. It is opened once, to see that it can be read.
         */
        private AudioItem readEntry(String listUrl, String entry, String title, String description, boolean live)
                throws IOException {
            // Resolved against the list's folder: list "lists/a.m3u" and entry "b.mp3" give
            // "lists/b.mp3"; a list name without '/' gives the entry as it is.
            String url = listUrl.substring(0, listUrl.lastIndexOf('/') + 1) + entry;
            String type = AudioItem.TYPE_ASSET;

            if (isRemote(entry) || isRemote(listUrl)) {
                // A remote list resolves relative entries against its own url; a remote entry in
                // an asset list keeps its own url.
                url = new URL(isRemote(listUrl) ? new URL(listUrl) : null, entry).toString();
                type = live ? AudioItem.TYPE_STREAM : AudioItem.TYPE_URL;
            }

            // Opened and closed at once, so an entry that can't be opened throws and addListTracks
            // leaves it out.
            open(url).close();
            return new AudioItem(url, title, description, type);
        }

        private static boolean isRemote(String url) {
            return url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8);
        }

        private static InputStream open(String url) throws IOException {
            if (isRemote(url)) {
                HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                return connection.getInputStream();
            }
            // Without a kept context no asset can be opened, so the list or entry counts as
            // missing.
            if (appContext == null) {
                throw new FileNotFoundException(url);
            }

            return appContext.getAssets().open(url);
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, and the state of its load or save.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set on another thread is seen by load.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file was written, in milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the playlist saved under the filename. A cancel while loading leaves it unread.
         *
         * @throws FileNotFoundException when none is saved.
         * @throws IOException when it can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;

            try {
                // Throws FileNotFoundException when nothing is saved under the filename.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                try {
                    byte[] buffer = new byte[8192];
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }

                // Checked after reading, so a cancel during the read leaves playlist and timestamp
                // as they were.
                if (isCancelled()) {
                    return;
                }

                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();

                // write leaves out null fields, since put with a null value removes the key; the
                // null fallback brings them back as null.
                loaded.playlistId = json.optString("playlistId", null);
                loaded.name = json.optString("name", null);
                loaded.category = json.optString("category", null);
                loaded.message = json.optString("message", null);
                loaded.description = json.optString("description", null);
                loaded.extras = json.optString("extras", null);
                loaded.folder = json.optString("folder", null);
                // valueOf throws IllegalArgumentException for an unknown name; it is caught below
                // and the load fails.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.getInt("currentIndex");

                JSONArray order = json.getJSONArray("shuffleOrder");

                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }

                JSONArray items = json.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.getJSONObject(i);
                    AudioItem item = new AudioItem(object.optString("url", null), object.optString("title", null),
                            object.optString("description", null), object.optString("type", null));

                    // optString without a fallback gives "" for a missing key, so these are never
                    // null.
                    item.album = object.optString("album");
                    item.artist = object.optString("artist");
                    item.year = object.optString("year");
                    loaded.items.add(item);
                }

                timestamp = json.getLong("timestamp");
                // Set even when a cancel came in meanwhile; only the LOADED state is then
                // withheld, and the state stays CANCELLED.
                playlist = loaded;

                if (!isCancelled()) {
                    state = FileState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the time of writing.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                JSONArray items = new JSONArray();

                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();

                    object.put("url", item.url);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("type", item.type);
                    object.put("album", item.album);
                    object.put("artist", item.artist);
                    object.put("year", item.year);
                    items.put(object);
                }

                // The stamp is taken at writing and also kept in this object.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlistId", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("category", playlist.category);
                json.put("message", playlist.message);
                json.put("description", playlist.description);
                json.put("extras", playlist.extras);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("items", items);

                // Only writes the bytes; the stream is neither flushed nor closed here.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
