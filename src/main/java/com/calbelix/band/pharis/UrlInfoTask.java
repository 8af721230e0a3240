package com.calbelix.band.pharis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, http://host:port/7.html on the stream url's scheme,
 * host and port, into a TrackMetadata. Its body, which servers wrap in HTML, is the comma list
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle;
 * the song title may itself hold commas. A page not of that form, or no answer, is an error.
 */
public class UrlInfoTask extends InfoTask<String> {
    /** SHOUTCAST servers answer 7.html only to a browser; others get the stream itself. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * Connecting and reading each time out after 10 seconds, so a silent server ends as an error.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * A cap of 16 KiB on the page; readPage may pass it by up to one 4096-byte buffer.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    public UrlInfoTask(Listener listener, AudioItem item) {
        super(listener, item);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(urls[0]);
            // getPort is -1 when the url names no port, and the new URL then uses the scheme's
            // default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            // Any status other than 200 is reported as an error, as null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readPage(connection.getInputStream()));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Also runs after a timeout or a parse failure.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads at most MAX_PAGE_BYTES, so a server that sends its stream instead of the page does
     * not keep the task reading.
     */
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;

        try {
            // Size is checked before each read, so the page reaches at most 16383 + 4096 bytes.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // A multi-byte character cut off at the cap decodes as a replacement character.
        return page.toString("UTF-8");
    }

    /**
     * The body's text without its tags, split into seven fields: six numbers and the song title.
     * Null when the page is not of that form.
     */
    private static TrackMetadata parse(String page) {
        // Keeps what lies between the body tags, ignoring case and across lines. A page with no
        // body tag is left whole.
        String body = page.replaceAll("(?is)^.*<body[^>]*>|</body>.*$", "");
        // The limit of 7 keeps commas in the title: "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length != 7) {
            return null;
        }

        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());

            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
