package jsv.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import host.JsWorld;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private JsHarness js;
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counts requests to /file, which shows that the second download came from the cache.
     */
    private final AtomicInteger fileHits = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        js = new JsHarness();
        app = js.app;
        // Port 0 asks for any free port, and base is built from the port actually bound after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", e -> reply(e, 200, "text/plain", "hello".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/echo", e -> reply(e, 200, "text/plain", e.getRequestBody().readAllBytes()));
        server.createContext("/redirect", e -> {
            e.getResponseHeaders().add("Location", base + "/hello");
            reply(e, 302, "text/plain", new byte[0]);
        });
        server.createContext("/relative", e -> {
            e.getResponseHeaders().add("Location", "/hello");
            reply(e, 302, "text/plain", new byte[0]);
        });
        server.createContext("/elsewhere", e -> {
            // Points to the same server under the name localhost, so the redirect lands on a
            // different host from the one the cookie was set for.
            e.getResponseHeaders().add("Location", base.replace("127.0.0.1", "localhost") + "/cookie");
            reply(e, 302, "text/plain", new byte[0]);
        });
        // String.valueOf turns a missing Cookie header into the text null, which the redirected
        // cookie check expects.
        server.createContext("/cookie", e -> reply(e, 200, "text/plain",
                String.valueOf(e.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/gone", e -> reply(e, 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/broken", e -> {
            // Claims gzip but sends plain text, so decoding the body fails.
            e.getResponseHeaders().add("Content-Encoding", "gzip");
            reply(e, 200, "text/plain", "not gzip".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/file", e -> {
            fileHits.incrementAndGet();
            reply(e, 200, "application/octet-stream", new byte[2048]);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange e, int status, String type, byte[] body) throws IOException {
        e.getResponseHeaders().add("Content-Type", type);
        // Every reply carries X-Test so that header passing can be checked.
        e.getResponseHeaders().add("X-Test", "yes");
        // For HttpServer, a length of -1 means no body while 0 would mean chunked, so empty
        // redirect replies need -1.
        e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    private static final String XHR = "com.solvetra.jsi.JSIExtra.JSIExtraXMLHttpRequest";

    /** Sends with JS functions done = fn, progress = fn + 1; returns the final reply. */
    private Object[] send(Object xhr, String url, String method, String body, long fn) {
        // Request headers go as JSON text, and sendString returns 0 when the request is accepted.
        // The done callback's first argument is the status and its third is the response headers
        // as JSON.
        assertEquals(0, js.call(xhr, "sendString", url, method, "{\"X-Req\":\"1\"}", body, 3000, true, 0,
                new Extra.Function(fn), new Extra.Function(fn + 1)));
        return JsWorld.await(fn, 1).get(0).params;
    }

    private static String bodyOf(long progressFn) {
        List<JsWorld.Call> progress = JsWorld.await(progressFn, 1);
        // The body arrives in the fifth argument of the last progress call, as UTF-8 bytes.
        Extra.U8String body = (Extra.U8String) progress.get(progress.size() - 1).params[4];
        return new String(body.data, StandardCharsets.UTF_8);
    }

    @Test
    public void xmlHttpRequestGetsPostsFollowsRedirectsAndReportsRefusal() throws Exception {
        JSIEngineContext engine = new JSIEngineContext();
        Object xhr = js.create(XHR, engine, false);

        Object[] get = send(xhr, base + "/hello", "get", "", 10);
        assertEquals(200, get[0]);
        // Header names come back lower-cased, so X-Test is read as x-test.
        assertEquals("yes", new JSONObject((String) get[2]).getString("x-test"));
        assertEquals("hello", bodyOf(11));

        Object[] post = send(xhr, base + "/echo", "POST", "a=1&b=2", 20);
        assertEquals(200, post[0]);
        assertEquals("a=1&b=2", bodyOf(21));

        // Both an absolute and a path-only Location are followed to /hello.
        assertEquals(200, send(xhr, base + "/redirect", "GET", "", 30)[0]);
        assertEquals("hello", bodyOf(31));
        assertEquals(200, send(xhr, base + "/relative", "GET", "", 32)[0]);
        assertEquals("hello", bodyOf(33));

        assertEquals(404, send(xhr, base + "/gone", "GET", "", 34)[0]);
        assertEquals("gone", bodyOf(35));
        // A 404 still delivers its body, while an undecodable body gives status 1002 instead of an
        // HTTP code.
        assertEquals(1002, send(xhr, base + "/broken", "GET", "", 36)[0]);

        // With cookies shared, a page's cookie goes to its own host only, not to where it redirects.
        android.webkit.CookieManager.getInstance().setCookie(base, "session=1");
        JSIEngineContext sharing = new JSIEngineContext();
        sharing.setReady(true);
        Object cookieXhr = js.create(XHR, sharing, false);
        assertEquals(200, send(cookieXhr, base + "/cookie", "GET", "", 38)[0]);
        assertEquals("session=1", bodyOf(39));
        assertEquals(200, send(cookieXhr, base + "/elsewhere", "GET", "", 40)[0]);
        assertEquals("null", bodyOf(41));

        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with no listener, so the
        // connection is refused and 1007 is expected.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(1007, send(xhr, "http://127.0.0.1:" + closedPort + "/", "GET", "", 42)[0]);
    }

    @Test
    public void webSocketOpensEchoesTextAndBinaryAndCloses() throws Exception {
        WebSocketServer echo = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                conn.send(message);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                conn.send(message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        echo.start();
        try {
            String ws = "com.solvetra.jsi.JSIExtra.JSIExtraWebSocket";
            Object socket = js.create(ws, new Extra.Function(50));
            long until = System.currentTimeMillis() + 5000;
            // The echo server binds on its own thread, so getPort is polled for up to 5 s until it
            // shows the bound port.
            while (echo.getPort() <= 0 && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
            assertEquals(0, js.call(socket, "open", "ws://127.0.0.1:" + echo.getPort() + "/", null));
            // Function 50 receives every socket event in order, so the nth event is read as entry
            // n-1 of the first n calls: open, the echoed text, the echoed bytes, then close with
            // code 1000.
            assertEquals("open", JsWorld.await(50, 1).get(0).params[0]);

            assertEquals(0, js.call(socket, "sendString", "hi"));
            assertEquals("hi", JsWorld.await(50, 2).get(1).params[1]);
            assertEquals(0, js.call(socket, "sendBinary", new byte[]{1, 2, 3}));
            assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) JsWorld.await(50, 3).get(2).params[1]);

            js.call(socket, "close", 1000, "bye");
            Object[] closed = JsWorld.await(50, 4).get(3).params;
            assertEquals("close", closed[0]);
            assertEquals(1000, closed[1]);
            // After close, sending is refused with -1.
            assertEquals(-1, js.call(socket, "sendString", "late"));
        } finally {
            echo.stop();
        }
    }

    @Test
    public void downloadLandsInTheCacheAndIsServedFromIt() {
        DownloadManagerProxy manager = new DownloadManagerProxy(app, null, 1, true);
        FileDownloader first = new FileDownloader(manager);
        // The first download sends a JSON header option and fetches 2048 bytes over HTTP, and the
        // file it yields is the one the manager caches under that URL.
        first.download(base + "/file", null, "{\"header\":{\"X-Req\":\"1\"}}", true, 0);
        File file = first.getFile();
        assertNotNull(file);
        assertEquals(2048, file.length());
        assertEquals(file, manager.getCachedFile(base + "/file"));

        FileDownloader second = new FileDownloader(manager);
        // The same URL again is answered from the cache: the file is the same, and fileHits stays
        // at 1.
        second.download(base + "/file", null, null, false, 0, 1000);
        assertEquals(file, second.getFile());
        assertEquals(1, fileHits.get());

        FileDownloader missing = new FileDownloader(manager);
        // No route serves /nothing, so HttpServer answers 404 and the downloader gives no file and
        // ERROR_STATUS.
        missing.download(base + "/nothing", null, null, false, 0);
        assertNull(missing.getFile());
        assertEquals(DownloadEntry.ERROR_STATUS, missing.getErrorCode());
    }

    @Test
    public void lruCacheEvictsTheOldestPastItsSize() throws Exception {
        // Three 40-byte entries make 120 bytes against a 100-byte limit, so the oldest, a, must go
        // to leave 80; the short sleeps keep their times apart.
        FileLruCache cache = FileLruCache.open(new File(app.getCacheDir(), "lru-test"), 100);
        for (String key : new String[]{"a", "b", "c"}) {
            FileLruCache.Editor editor = cache.edit(key);
            try (FileOutputStream out = new FileOutputStream(editor.getFile())) {
                out.write(new byte[40]);
            }
            editor.commit();
            Thread.sleep(5);
        }
        long until = System.currentTimeMillis() + 5000;
        // Eviction may happen after commit returns, so a is polled for up to 5 s.
        while (cache.get("a") != null && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        assertNull(cache.get("a"));
        assertTrue(cache.get("c").file.isFile());
    }
}
