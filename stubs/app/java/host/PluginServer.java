package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the plugin server, on 127.0.0.1: answers GET /plugin/version?packageName=&versionCode=
 * with the download URL of dir/packageName/versionCode.zip (its MD5 in the file name), and serves
 * that zip, chunkDelayMs apart per 1 KiB so that a download can be caught in flight.
 */
public final class PluginServer implements AutoCloseable {
    private final HttpServer server;
    private final File dir;
    public volatile long chunkDelayMs;

    public PluginServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plugin/version", this::version);
        server.createContext("/plugins/", this::zip);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void version(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String pkg = query.get("packageName");
        File zip = new File(dir, pkg + "/" + query.get("versionCode") + ".zip");
        String body = zip.isFile()
                ? "{\"code\":0,\"data\":{\"url\":\"" + url() + "/plugins/" + pkg + "/" + query.get("versionCode")
                        + "/" + md5(zip) + ".zip\"}}"
                : "{\"code\":1,\"data\":{}}";
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    private void zip(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File zip = new File(dir, parts[2] + "/" + parts[3] + ".zip");
        if (!zip.isFile()) {
            send(exchange, 404, new byte[0], 0);
            return;
        }
        send(exchange, 200, Files.readAllBytes(zip.toPath()), chunkDelayMs);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, long delayMs) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int off = 0; off < body.length; off += 1024) {
                out.write(body, off, Math.min(1024, body.length - off));
                out.flush();
                // A real server sends without pausing, but here each 1 KiB chunk is followed by a
                // pause of chunkDelayMs when it is above zero, so a download stays in flight long
                // enough for a test to act on it.
                if (delayMs > 0) {
                    Thread.sleep(delayMs);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
