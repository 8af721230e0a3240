/*
 * Stand-in for the band's SHOUTCAST radio server, which can't be had here. It is no part of the
 * app: plain Java with only the JDK, run from the project root with
 *
 *     java stubs/stream/StreamServer.java [port] [assets folder]
 *
 * (port 8000 and src/main/assets by default). It listens on localhost only and serves
 *   /stream   an endless radio stream: one WAV header, then the sound of the shipped .wav files
 *             in turn, over and over, at their own pace; every listener hears the same moment;
 *   /7.html   the SHOUTCAST status page, computed from the server's own state:
 *             <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,
 *             uniquelisteners,bitrate,songtitle</body></html>, where the current listeners are the
 *             clients on /stream now, the unique ones their distinct addresses, the song title the
 *             file being streamed (its INAM tag, else its name) and the bitrate that file's;
 *   /<path>   each shipped .wav file as a plain download, by its path under the assets folder
 *             (e.g. /audio/pharis_5.wav), for the app's remote-file tracks.
 * Only files of the first file's sample format go into the stream. Stop it with Ctrl-C.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class StreamServer {
    private static final int MAX_LISTENERS = 32;
    /** Each step of the stream is a quarter of a second of sound. */
    private static final int STEPS_PER_SECOND = 4;
    /** A listener that falls this many steps behind loses the steps it can't take. */
    private static final int LISTENER_BACKLOG = 40;

    /** A shipped .wav file: its download path, bytes, format chunk, sound data and title. */
    private static class Track {
        String path;
        byte[] file;
        byte[] format;
        byte[] sound;
        int byteRate;
        String title;
    }

    /** A client on /stream: its address and the steps waiting to be sent to it. */
    private static class Listener {
        InetAddress address;
        BlockingQueue<byte[]> steps = new ArrayBlockingQueue<>(LISTENER_BACKLOG);
    }

    private final Map<String, Track> downloads = new TreeMap<>();
    private final List<Track> playlist = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile Track current;
    private volatile int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path assets = Path.of(args.length > 1 ? args[1] : "src/main/assets");
        StreamServer server = new StreamServer(assets);
        ServerSocket serverSocket = new ServerSocket();

        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("Stream: http://localhost:" + port + "/stream, status: http://localhost:" + port
                + "/7.html, downloads: " + server.downloads.keySet());
        server.serve(serverSocket);
    }

    StreamServer(Path assets) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(assets)) {
            files = walk.filter(p -> p.toString().toLowerCase().endsWith(".wav")).sorted().toList();
        }
        for (Path file : files) {
            Track track = readWav(file);
            track.path = "/" + assets.relativize(file).toString().replace(File.separatorChar, '/');
            downloads.put(track.path, track);
            if (playlist.isEmpty() || java.util.Arrays.equals(playlist.get(0).format, track.format)) {
                playlist.add(track);
            } else {
                System.out.println("Left out of the stream (another sample format): " + track.path);
            }
        }
        if (playlist.isEmpty()) {
            throw new IOException("No .wav file under " + assets);
        }
        current = playlist.get(0);
    }

    /**
     * Reads the chunks of a RIFF WAVE file: "fmt " (the byte rate is at offset 8), "data", and the
     * title from a LIST INFO "INAM" chunk.
     */
    private static Track readWav(Path file) throws IOException {
        Track track = new Track();
        track.file = Files.readAllBytes(file);
        track.title = file.getFileName().toString();
        ByteBuffer buffer = ByteBuffer.wrap(track.file).order(ByteOrder.LITTLE_ENDIAN);

        if (track.file.length < 12 || !"RIFF".equals(fourCc(buffer, 0)) || !"WAVE".equals(fourCc(buffer, 8))) {
            throw new IOException("Not a WAV file: " + file);
        }
        for (int offset = 12; offset + 8 <= track.file.length; ) {
            String id = fourCc(buffer, offset);
            int size = Math.min(buffer.getInt(offset + 4), track.file.length - offset - 8);
            int start = offset + 8;

            if ("fmt ".equals(id)) {
                track.format = java.util.Arrays.copyOfRange(track.file, start, start + size);
                track.byteRate = buffer.getInt(start + 8);
            } else if ("data".equals(id)) {
                track.sound = java.util.Arrays.copyOfRange(track.file, start, start + size);
            } else if ("LIST".equals(id) && size >= 4 && "INFO".equals(fourCc(buffer, start))) {
                for (int tag = start + 4; tag + 8 <= start + size; ) {
                    int tagSize = buffer.getInt(tag + 4);
                    if ("INAM".equals(fourCc(buffer, tag))) {
                        track.title = new String(track.file, tag + 8, tagSize, StandardCharsets.UTF_8)
                                .replace("\0", "").trim();
                    }
                    tag += 8 + tagSize + (tagSize & 1);
                }
            }
            offset = start + size + (size & 1);
        }
        if (track.format == null || track.sound == null || track.byteRate <= 0) {
            throw new IOException("No format or data chunk in " + file);
        }
        return track;
    }

    private static String fourCc(ByteBuffer buffer, int offset) {
        return new String(buffer.array(), offset, 4, StandardCharsets.US_ASCII);
    }

    private void serve(ServerSocket serverSocket) throws IOException {
        Thread broadcaster = new Thread(this::broadcast, "broadcaster");
        broadcaster.setDaemon(true);
        broadcaster.start();

        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> answer(socket)).start();
        }
    }

    /**
     * Plays the files in turn, forever, at their byte rate: every quarter second each listener is
     * handed the next step of sound.
     */
    private void broadcast() {
        long next = System.nanoTime();

        while (true) {
            for (Track track : playlist) {
                current = track;
                int stepSize = Math.max(1, track.byteRate / STEPS_PER_SECOND);

                for (int offset = 0; offset < track.sound.length; offset += stepSize) {
                    byte[] step = java.util.Arrays.copyOfRange(track.sound, offset,
                            Math.min(offset + stepSize, track.sound.length));
                    for (Listener listener : listeners) {
                        listener.steps.offer(step);
                    }
                    next += 1_000_000_000L * step.length / track.byteRate;
                    long wait = (next - System.nanoTime()) / 1_000_000L;
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void answer(Socket socket) {
        try (socket) {
            String path = readRequestPath(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            if (path == null) {
                respond(out, "405 Method Not Allowed", "text/plain", "GET only\n".getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(socket, out);
            } else if (downloads.containsKey(path)) {
                respond(out, "200 OK", "audio/wav", downloads.get(path).file);
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    /** The path of a GET request, without its query; null for another method. */
    private static String readRequestPath(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && head.size() < 16384) {
            head.write(c);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n") || text.endsWith("\n\n")) {
                break;
            }
        }
        String[] requestLine = head.toString(StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0].split(" ");
        if (requestLine.length < 2 || !requestLine[0].equals("GET")) {
            return null;
        }
        return requestLine[1].split("\\?", 2)[0];
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private String statusPage() {
        Set<InetAddress> unique = new HashSet<>();
        for (Listener listener : listeners) {
            unique.add(listener.address);
        }
        Track track = current;
        // The stream status is always 1 here. A real SHOUTCAST server reports 0 while no source is
        // connected, but this server is its own source.
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + unique.size() + "," + (track.byteRate * 8 / 1000) + "," + track.title + "</body></html>";
    }

    /**
     * Sends a WAV header whose sizes say "as long as it lasts", then the broadcaster's steps until
     * the client goes away. A full server answers 503.
     */
    private void stream(Socket socket, OutputStream out) throws IOException {
        Listener listener = new Listener();
        listener.address = socket.getInetAddress();

        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                respond(out, "503 Service Unavailable", "text/plain", "Server full\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            Track first = playlist.get(0);
            // This sends raw PCM in a WAV container, unlike a SHOUTCAST server, which relays an
            // encoded stream such as MP3 or AAC. So icy-br is the PCM rate in kbit/s: 176400 bytes
            // a second gives 176400 * 8 / 1000 = 1411.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: Pharis Radio\r\nicy-br: "
                    + (first.byteRate * 8 / 1000) + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            ByteBuffer header = ByteBuffer.allocate(20 + first.format.length).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII));
            header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(first.format.length).put(first.format);
            out.write(header.array());
            out.write("data".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[]{-1, -1, -1, -1});
            out.flush();

            while (true) {
                out.write(listener.steps.take());
                out.flush();
            }
        } catch (InterruptedException e) {
            // Stopping.
        } finally {
            listeners.remove(listener);
        }
    }
}
