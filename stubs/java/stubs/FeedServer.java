package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast hosts: an HTTP server on localhost that serves the files of a folder
 * (feeds, cover images, episode files), read afresh at each request, so an edited feed shows up
 * at once. GET and HEAD, with Content-Length, Content-Type and an ETag taken from the content.
 * The app's podcast_url array points at it.
 *
 * Start: java stubs/java/stubs/FeedServer.java [folder], from the project's root; the folder
 * defaults to stubs/.
 */
public class FeedServer {
    public static final int PORT = 8069;

    public static HttpServer start(Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        // A thread per exchange, as a host serves clients side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (!file.startsWith(root) || !Files.isRegularFile(file)
                || !(head || exchange.getRequestMethod().equals("GET"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
        exchange.getResponseHeaders().set("ETag", "\"" + sha1(content) + "\"");
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
        // -1 sends no body; for HEAD the Content-Length above still tells the size.
        exchange.sendResponseHeaders(200, head ? -1 : content.length);
        if (!head) {
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    private static String sha1(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args.length > 0 ? args[0] : "stubs").toAbsolutePath().normalize();
        start(root);
        System.out.println("Serving " + root + " on http://localhost:" + PORT + "/");
    }
}
