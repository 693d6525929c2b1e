package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's network hosts (podcast feeds, remote audio files, a live radio station):
 * a small HTTP server on 127.0.0.1, JDK only. It serves the files of a folder with Content-Type,
 * Content-Length and byte ranges, answers 404 for what it lacks, and serves a live stream that
 * loops an audio file to each listener, with a SHOUTcast-v1 style {@code /7.html} status page
 * computed from its own counters. Started by the tests and tries:
 * {@code java -cp target/classes localserver.LocalServer [folder [port]]}.
 */
public final class LocalServer implements Closeable {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File root;
    private final Object lock = new Object();
    private final Set<String> uniqueListeners = new HashSet<>();
    private String liveMount;
    private File liveFile;
    private String liveTitle = "";
    private int bitrate;
    private int maxListeners;
    private int currentListeners;
    private int peakListeners;

    private LocalServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server for the files under {@code root} on a free port of 127.0.0.1. */
    public static LocalServer start(File root) throws IOException {
        return new LocalServer(root, 0);
    }

    /**
     * Starts a server for the files under {@code root} on {@code port} of 127.0.0.1, the port the
     * app's track arrays name (8000), with the live stream at {@code /live} looping
     * {@code tracks/station_loop.ogg} of that folder.
     */
    public static LocalServer start(File root, int port) throws IOException {
        LocalServer server = new LocalServer(root, port);
        server.setLiveStream("/live", new File(root, "tracks/station_loop.ogg"), "Station Live", 64, 100);
        return server;
    }

    /** For tries: {@code LocalServer [folder [port]]}, by default stubs/localserver/www on 8000. */
    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/localserver/www");
        LocalServer server = start(root, args.length > 1 ? Integer.parseInt(args[1]) : 8000);
        System.out.println("Serving " + root + " at " + server.url("/"));
    }

    /** The address of {@code path} on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Serves {@code audio} in a loop at {@code mount} to each listener, at about {@code bitrateKbps},
     * reporting {@code title} on the status page.
     */
    public void setLiveStream(String mount, File audio, String title, int bitrateKbps, int max) {
        synchronized (lock) {
            liveMount = mount;
            liveFile = audio;
            liveTitle = title;
            bitrate = bitrateKbps;
            maxListeners = max;
        }
    }

    /** The listeners connected to the live stream now. */
    public int currentListeners() {
        synchronized (lock) {
            return currentListeners;
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                sendStatusPage(exchange);
            } else if (path.equals(liveMount)) {
                sendLiveStream(exchange);
            } else {
                sendFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatusPage(HttpExchange exchange) throws IOException {
        String body;
        synchronized (lock) {
            body = "<html><body>" + currentListeners + "," + (liveFile != null ? 1 : 0) + ","
                    + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + ","
                    + bitrate + "," + liveTitle + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void sendLiveStream(HttpExchange exchange) throws IOException {
        File file;
        int rate;
        synchronized (lock) {
            file = liveFile;
            rate = Math.max(bitrate, 8);
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(rate));
            exchange.sendResponseHeaders(200, 0);
            byte[] audio = Files.readAllBytes(file.toPath());
            int chunk = Math.max(rate * 1000 / 8 / 10, 1);
            OutputStream out = exchange.getResponseBody();
            for (int offset = 0; !Thread.currentThread().isInterrupted(); offset = (offset + chunk) % audio.length) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stopped.
        } finally {
            synchronized (lock) {
                currentListeners--;
            }
        }
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            if (matcher.group(1).isEmpty()) {
                start = Math.max(length - Long.parseLong(matcher.group(2)), 0);
            } else {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(Long.parseLong(matcher.group(2)), length - 1);
                }
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : count);
        if (head) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            OutputStream out = exchange.getResponseBody();
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".xml") || lower.endsWith(".rss")) {
            return "application/rss+xml";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        }
        return "application/octet-stream";
    }
}
