/*
 * Robolectric tests of JSLocalizationUtil, which keeps app scripts in version folders under
 * cache/localizationJs/<app>/<version>. They check reading the newest good version (the bundled
 * 1.0.0 when nothing else exists), downloading a new one, refusing a file list entry that leads
 * outside the app's folder, dropping a version whose files no longer match their stored MD5, and
 * getting the same result from another process through JSLocalizationService. setUp builds an
 * encrypted dist.dat zip and a jsv-info.json describing version 2.0.0, and serves both under
 * /sample/ from a local server. Results turns the callbacks into strings, so tests wait on the
 * first one with JsWorld.idleUntil.
 */
package com.pelravo.js_view_app.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.services.JSLocalizationService;
import com.pelravo.js_view_app.util.MD5Util;
import com.sun.net.httpserver.HttpServer;

import host.HostInstaller;
import host.JsWorld;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    /** What a LocalizationCallback hears, as text. */
    private static final class Results implements JSLocalizationUtil.LocalizationCallback {
        /**
         * One entry per callback, in arrival order; tests read it only once idleUntil has seen it
         * non-empty.
         */
        final List<String> got = new ArrayList<>();

        public void onResult(MiniAppParams params) {
            got.add("result " + params.getUrl());
        }

        public void onException(int code, Exception e) {
            got.add("exception " + code);
        }

        public void onJSDownloaded(MiniAppParams params) {
            got.add("downloaded " + params.getUrl());
        }

        public void onJSNothingToUpdate() {
            got.add("nothing");
        }
    }

    @Before
    public void setUp() throws Exception {
        HostInstaller.install(app);
        JSLocalizationUtil.INSTANCE.init();
        // As on a fresh install: each test gets new app files, with no core version unpacked or ready.
        ((List<?>) ReflectionHelpers.getField(JSViewCoreManager.getInstance(), "mReadyCoreList")).clear();

        // The package is built in a temp folder outside the app's files so it only reaches the app
        // through the server.
        File work = Files.createTempDirectory("served").toFile();
        File index = new File(work, "main/index.js");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "/* sample 2.0.0 */".getBytes(StandardCharsets.UTF_8));
        // jsv-list.json names the files the package holds, here only main/index.js.
        Files.write(new File(work, "jsv-list.json").toPath(), "[\"main/index.js\"]".getBytes(StandardCharsets.UTF_8));
        // Both the main folder and the list go into dist.dat with standard zip encryption.
        ZipParameters encrypted = new ZipParameters();
        encrypted.setEncryptFiles(true);
        encrypted.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File dat = new File(work, "dist.dat");
        // The zip password is the same value set as localizationKey in the app config, which the
        // util must use to open dist.dat.
        JSViewApp.getInstance().setConfig("localizationKey", "host-key");
        try (ZipFile zip = new ZipFile(dat, "host-key".toCharArray())) {
            zip.addFolder(index.getParentFile(), encrypted);
            zip.addFile(new File(work, "jsv-list.json"), encrypted);
        }
        // Describes version 2.0.0 of sample.
        byte[] info = "{\"version\":{\"AppName\":\"sample\",\"AppVersion\":\"2.0.0\",\"EngineJsUrl\":\"embedded\",\"Core\":\"1022296\"}}"
                .getBytes(StandardCharsets.UTF_8);
        byte[] datBytes = Files.readAllBytes(dat.toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sample/", e -> {
            // Only jsv-info.json and dist.dat are served; any other path under /sample/ gets 404
            // with length -1, which sends no body.
            byte[] body = e.getRequestURI().getPath().endsWith("jsv-info.json") ? info
                    : e.getRequestURI().getPath().endsWith("dist.dat") ? datBytes : null;
            e.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = e.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sample/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * One version's folder, e.g. sample and 2.0.0 give <cache>/localizationJs/sample/2.0.0.
     */
    private File versionDir(String appName, String version) {
        return new File(app.getCacheDir(), "localizationJs/" + appName + "/" + version);
    }

    private static String fileOf(String got) {
        return Uri.parse(got.substring(got.indexOf(' ') + 1)).getPath();
    }

    @Test
    public void bundledPackageFirstThenADownloadedUpdateThenCleared() throws Exception {
        // No core version has been unpacked at this point.
        assertFalse(new File(app.getFilesDir(), "jsview_core").exists());
        Results cached = new Results();
        // With nothing downloaded the result is the bundled 1.0.0 package, unpacked into its own
        // version folder in the cache.
        JSLocalizationUtil.INSTANCE.getLastLocalizationParams(app, "sample", cached);
        JsWorld.idleUntil(() -> !cached.got.isEmpty());
        assertTrue(cached.got.get(0), cached.got.get(0).startsWith("result file://" + versionDir("sample", "1.0.0") + "/dist/"));
        assertEquals("/* sample 1.0.0, bundled */\n", new String(Files.readAllBytes(new File(fileOf(cached.got.get(0))).toPath())));

        MiniAppParams params = new MiniAppParams();
        params.setAppName("sample");
        params.setUrl(base + "main/index.js");
        Results update = new Results();
        // Fetches 2.0.0 from the server and unpacks it into a new version folder beside 1.0.0.
        JSLocalizationUtil.INSTANCE.doDownloadJS(app, params, update);
        JsWorld.idleUntil(() -> !update.got.isEmpty());
        assertEquals("downloaded file://" + versionDir("sample", "2.0.0") + "/dist/main/index.js", update.got.get(0));
        assertEquals("/* sample 2.0.0 */", new String(Files.readAllBytes(new File(fileOf(update.got.get(0))).toPath())));
        // endFlag2 holds the MD5 of the whole dist folder once the files are in place; later
        // lookups compare against it.
        assertEquals(MD5Util.getMD5ForFolderV2(versionDir("sample", "2.0.0") + "/dist"),
                new String(Files.readAllBytes(new File(versionDir("sample", "2.0.0"), "endFlag2").toPath())));

        // Clearing empties the app's folder but keeps the folder itself, so list() returns an
        // empty array rather than null.
        JSLocalizationUtil.INSTANCE.clearLocalVersion(app, "sample");
        assertEquals(0, new File(app.getCacheDir(), "localizationJs/sample").list().length);
    }

    @Test
    public void aFileListBesideThePageIsDownloadedAndOneThatClimbsOutIsRefused() throws Exception {
        // list.json names one file; bad.json also names a path that climbs three levels; any other
        // path answers with a comment holding its own path.
        server.createContext("/net/", e -> {
            String path = e.getRequestURI().getPath();
            byte[] body = (path.endsWith("list.json") ? "[\"index.js\"]" : path.endsWith("bad.json")
                    ? "[\"index.js\", \"./../../../escaped.js\"]" : "/* " + path + " */").getBytes(StandardCharsets.UTF_8);
            e.sendResponseHeaders(200, body.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(body);
            }
        });
        String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/net/main/index.js";
        // The same steps run for a well-formed list and one that climbs out.
        for (String[] entry : new String[][] {{"listed", "list.json"}, {"climbing", "bad.json"}}) {
            MiniAppParams params = new MiniAppParams();
            // DIST_URL is relative and is resolved beside the page, e.g. /net/main/index.js gives
            // /net/main/list.json and then /net/main/index.js for its entry.
            MiniAppParams.parseJsvConfig(params, new org.json.JSONObject().put("APP_NAME", entry[0]).put("URL", page)
                    .put("DIST_URL", entry[1]).put("DIST_VERSION", "3.0.0").put("COREVERSIONRANGE", "1022296").put("ENGINE", "embedded"));
            Results update = new Results();
            JSLocalizationUtil.INSTANCE.doDownloadJS(app, params, update);
            // The cached lookup starts while the download is still running.
            Results cached = new Results();
            JSLocalizationUtil.INSTANCE.getLastLocalizationParams(app, entry[0], cached);
            JsWorld.idleUntil(() -> !update.got.isEmpty() && !cached.got.isEmpty());
            if (entry[0].equals("listed")) {
                assertTrue(update.got.get(0), update.got.get(0).startsWith("downloaded"));
                // The listed file lands in the new version's dist folder with the body the server
                // gave it.
                assertEquals("/* /net/main/index.js */", new String(Files.readAllBytes(
                        new File(versionDir("listed", "3.0.0"), "dist/index.js").toPath())));
            } else {
                // A single entry leading outside fails the whole download with -1.
                assertEquals("exception -1", update.got.get(0));
                // Asked while the download ran, the cache has nothing to give once it fails.
                assertTrue(cached.got.get(0), cached.got.get(0).startsWith("exception"));
                // Nothing is written outside the app's own folders.
                assertFalse(new File(app.getCacheDir(), "localizationJs/escaped.js").exists());
            }
        }
    }

    @Test
    public void aVersionWhoseFilesNoLongerMatchTheirMd5IsDroppedForTheLastGoodOne() throws Exception {
        // Two version folders built by hand with everything a download leaves: files, list,
        // app.cfg and the endFlag2 MD5.
        for (String version : new String[] {"1.0.0", "2.0.0"}) {
            File dist = new File(versionDir("checked", version), "dist");
            new File(dist, "main").mkdirs();
            Files.write(new File(dist, "jsv-list.json").toPath(), "[\"main/index.js\"]".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dist, "main/index.js").toPath(), version.getBytes(StandardCharsets.UTF_8));
            try (FileWriter cfg = new FileWriter(new File(versionDir("checked", version), "app.cfg"))) {
                cfg.write("{\"APP_NAME\":\"checked\",\"URL\":\"http://127.0.0.1/checked/main/index.js\","
                        + "\"DIST_BASE\":\"http://127.0.0.1/checked/\",\"COREVERSIONRANGE\":\"1022296\"}");
            }
            Files.write(new File(versionDir("checked", version), "endFlag2").toPath(),
                    MD5Util.getMD5ForFolderV2(dist.getPath()).getBytes(StandardCharsets.UTF_8));
            // 2.0.0 gets the later modified time, so it is the newest version.
            versionDir("checked", version).setLastModified(version.equals("1.0.0") ? 1000000L : 2000000L);
        }
        // Changing a file after its MD5 was written makes 2.0.0 fail the check.
        Files.write(new File(versionDir("checked", "2.0.0"), "dist/main/index.js").toPath(), "changed".getBytes(StandardCharsets.UTF_8));

        Results cached = new Results();
        JSLocalizationUtil.INSTANCE.getLastLocalizationParams(app, "checked", cached);
        JsWorld.idleUntil(() -> !cached.got.isEmpty());
        // The lookup falls back to 1.0.0 and removes 2.0.0's endFlag2, so that version no longer
        // counts as complete.
        assertEquals("result file://" + versionDir("checked", "1.0.0") + "/dist/main/index.js", cached.got.get(0));
        assertFalse(new File(versionDir("checked", "2.0.0"), "endFlag2").exists());
    }

    @Test
    public void anotherProcessGetsTheSameThroughTheService() throws Exception {
        // Creates the service and registers its binder, so a bindService call from the app reaches
        // it inside this process.
        Robolectric.buildService(JSLocalizationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JSLocalizationService.class),
                JSLocalizationService.sBinder.asBinder());
        List<String> got = new ArrayList<>();
        // The sync util binds to the service and gets answers through the AIDL callback stub,
        // where errors arrive as a code and a message string.
        SyncJSLocalizationUtil.INSTANCE.getLastLocalizationParams(app, "sample", new ILocalizationCallback.Stub() {
            @Override
            public void onResult(MiniAppParams params) {
                got.add(params.getUrl());
            }

            @Override
            public void onException(int code, String error) {
                got.add("exception " + code + " " + error);
            }

            @Override
            public void onJSDownloaded(MiniAppParams params) {
            }

            @Override
            public void onJSNothingToUpdate() {
            }
        });
        JsWorld.idleUntil(() -> !got.isEmpty());
        // The same bundled 1.0.0 result that the direct call gives.
        assertEquals("file://" + versionDir("sample", "1.0.0") + "/dist/main/index.js", got.get(0));
    }
}
