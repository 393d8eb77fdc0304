package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Internet servers the app reads, on localhost (port 8000 unless the system
 * property or environment variable STUB_PORT says otherwise):
 * - files of stubs/files, by name: audio files, playlists, an HTML page; after setSlowFiles(true)
 *   sent in small pieces with pauses, as over a slow line;
 * - /live: a Shoutcast-like live stream that repeats a stream file for as long as a listener stays;
 * - /7.html: that server's state page, "current,status,peak,max,unique,bitrate,song title",
 *   computed from its listeners and the song set with setSong, after the delay set with
 *   setStatsDelay; with the stats turned off it answers a plain page, as a server that does
 *   not share them.
 */
public final class StubServer {
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64;

    private final HttpServer server;
    private final File folder;
    private final Set<String> everListened = new HashSet<>();
    private int listeners;
    private int peak;
    private String song = "";
    private boolean statsEnabled = true;
    private int statsRequests;
    private long statsDelayMillis;
    private boolean slowFiles;

    public StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** The server on the configured port, serving stubs/files. */
    public static StubServer start() throws IOException {
        String port = System.getProperty("STUB_PORT", System.getenv("STUB_PORT"));
        return new StubServer(new File("stubs/files"), port != null ? Integer.parseInt(port) : 8000);
    }

    public synchronized void setSong(String song) {
        this.song = song;
    }

    public synchronized void setStatsEnabled(boolean enabled) {
        statsEnabled = enabled;
    }

    /** Makes /7.html answer only after this delay, as a slow server does. */
    public synchronized void setStatsDelay(long millis) {
        statsDelayMillis = millis;
    }

    public synchronized void setSlowFiles(boolean slow) {
        slowFiles = slow;
    }

    private synchronized boolean slowFiles() {
        return slowFiles;
    }

    /** How often /7.html was asked for. */
    public synchronized int statsRequests() {
        return statsRequests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                Thread.sleep(statsDelay());
                send(exchange, 200, "text/html", statsPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                stream(exchange);
            } else {
                File file = new File(folder, path.substring(1));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else if (slowFiles()) {
                    sendSlowly(exchange, Files.readAllBytes(file.toPath()), typeOf(file.getName()));
                } else {
                    send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private synchronized long statsDelay() {
        return statsDelayMillis;
    }

    private synchronized String statsPage() {
        statsRequests++;
        if (!statsEnabled) {
            return "<html><body>Statistics are not available</body></html>";
        }
        return "<html><body>" + listeners + "," + (listeners > 0 || !song.isEmpty() ? 1 : 0) + "," + peak + ","
                + MAX_LISTENERS + "," + everListened.size() + "," + BITRATE + "," + song + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, "evening.wav").toPath());
        synchronized (this) {
            listeners++;
            peak = Math.max(peak, listeners);
            everListened.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":"
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int k = 0; k < 600; ++k) {
                out.write(audio);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the listener hung up
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void sendSlowly(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 64) {
                out.write(body, at, Math.min(64, body.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String typeOf(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "text/html";
    }
}
