/*
 * These Robolectric tests exercise JsViewCore against the JsHarness and JsWorld fakes, which
 * record the scripts run and the JS calls made. setUp writes a placeholder core bundle, preloads
 * with the runOnMain method as the main-thread hook, and builds an Activity. The tests cover
 * loading and reloading a URL, timers paused during warm-up, key mapping and back-key events,
 * cached script names that must carry an MD5, licence refusal, and authority rules that stop
 * drawing.
 */
package com.solvetra.jsview.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;
import com.solvetra.jsview.core.internal.JsViewSession;
import com.solvetra.jsview.core.internal.Md5Util;
import com.solvetra.jsview.core.internal.RuntimeUtils;
import com.sun.net.httpserver.HttpServer;

import host.JsWorld;
import host.LicenseServer;

import jsv.layout.AckEventKind;
import jsv.layout.JsHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsViewCoreTest {
    private static final String URL = "http://127.0.0.1:8000/app/index.html";
    private JsHarness js;
    private Activity activity;

    /** The host's "run on the main thread when ready" hook that preload takes. */
    public static void runOnMain(Runnable task) {
        // The task is posted rather than run inline, so it runs only when the test idles the main
        // looper.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Receives the events a core posts to host listeners. */
    public static class Events {
        /**
         * A synchronized list lets events be added while the test reads them.
         */
        final List<Bundle> got = Collections.synchronizedList(new ArrayList<>());

        public void onEvent(Bundle event) {
            got.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        js = new JsHarness();
        File bundleDir = new File(js.app.getFilesDir(), "bundle");
        bundleDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(bundleDir, "jsview.index.bundle.js"))) {
            // Only the file's name and place matter: the load test checks that the second script
            // ends with this file name.
            out.write("/* core bundle */".getBytes());
        }
        String natives = js.app.getApplicationInfo().nativeLibraryDir;
        // Preload receives runOnMain as a reflected Method, and it must report success for any
        // test to run.
        assertTrue(JsViewCore.preloadWithAnt(js.app, JsViewCoreTest.class.getMethod("runOnMain", Runnable.class), null,
                js.app.getCacheDir().getPath(), natives, natives, bundleDir.getPath(), 9226, null));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static boolean ran(String prefix) {
        synchronized (JsWorld.scripts) {
            // Streams while holding the list's lock, and skips null entries.
            return JsWorld.scripts.stream().anyMatch(s -> s != null && s.startsWith(prefix));
        }
    }

    @Test
    public void loadUrlRunsTheBundleInAContextAndASecondLoadResetsIt() throws Exception {
        JsViewCore core = new JsViewCore(activity);
        Bundle config = new Bundle();
        core.getAppConfig(config);
        // A fresh core reports an empty Signature list.
        assertTrue(config.getStringArrayList("Signature").isEmpty());
        core.loadUrl(URL, null);
        // The script is queued before the load has run. It must still run, and the first two
        // scripts must be the id-token setup and then the bundle.
        core.evaluateJavascript("queued()");
        JsWorld.idleUntil(() -> ran("queued()"));
        assertTrue(JsWorld.scripts.get(0), JsWorld.scripts.get(0).contains("__JsViewIdToken=" + core.getJsViewId()));
        assertTrue(JsWorld.scripts.get(1).endsWith("jsview.index.bundle.js"));
        JsViewSession session = JsViewSession.find(core.getJsViewId());
        assertEquals(URL, session.waitForHomepage());

        String second = "http://127.0.0.1:8000/other/index.html";
        core.loadUrl(second, null);
        // A second load resets the context, so the CommonUtils token script has to appear once per
        // load, making two in total.
        JsWorld.idleUntil(() -> JsWorld.scripts.stream().filter(s -> s.startsWith("global.__CommonUtilsIdToken")).count() == 2);
        core.evaluateJavascript("again()");
        JsWorld.idleUntil(() -> ran("again()"));
        assertEquals(second, session.waitForHomepage());
        core.closeView();
        // Closing the view must remove the session registered under the core's id.
        JsWorld.idleUntil(() -> JsViewSession.find(core.getJsViewId()) == null);
    }

    @Test
    public void aWarmedUpPageKeepsItsTimersPausedUntilWarmLoad() throws Exception {
        JsViewCore core = new JsViewCore(activity);
        core.warmUp(URL);
        core.evaluateJavascript("warming()");
        JsWorld.idleUntil(() -> ran("warming()"));
        js.linkAsTheBundleDoes(core, js.enhanceContext());
        Object timer = Extra.PlatformGetJSIExtraByHandle(js.context, js.creating);
        // Sets a one-shot 50 ms timer. The clock moves 100 ms and real time 200 ms, yet no call to
        // function 3 may happen while the page is only warmed.
        js.call(timer, "onPlatformSetTimer", 50, false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        Thread.sleep(200);
        assertTrue(JsWorld.calls.stream().noneMatch(c -> c.function == 3));

        core.warmLoad(null);
        // After warmLoad, the timer fires exactly once.
        assertEquals(1, JsWorld.await(3, 1).size());
    }

    @Test
    public void keysMapToJsCodesAndABackJsDeclinesReachesTheBackListeners() throws Exception {
        JsViewCore core = new JsViewCore(activity);
        core.loadUrl(URL, null);
        js.linkAsTheBundleDoes(core, js.enhanceContext());
        core.changeKeyEventSyncAction(true);
        Events back = new Events();
        core.addAckEventListener(AckEventKind.KIND_C, AckEventKind.KIND_G, "*", back,
                Events.class.getMethod("onEvent", Bundle.class));
        // JS declines only onForgeKeyUp by answering false, and accepts everything else.
        JsWorld.responder = call -> call.function == 2 && "onForgeKeyUp".equals(call.params[0]) ? Boolean.FALSE : Boolean.TRUE;

        assertTrue(core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        // onForgeKeyDown passes an id, and getJsValueById turns it into the event JSON. DPAD_LEFT
        // must map to keyCode 37 "ArrowLeft", and ESCAPE below to 27.
        String id = (String) JsWorld.await(c -> c.function == 2 && "onForgeKeyDown".equals(c.params[0]), 1).get(0).params[1];
        JSONObject key = new JSONObject(core.getJsValueById(Integer.parseInt(id), true));
        assertEquals(37, key.getInt("keyCode"));
        assertEquals("ArrowLeft", key.getString("key"));
        assertTrue(core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        id = (String) JsWorld.await(c -> c.function == 2 && "onForgeKeyDown".equals(c.params[0]), 2).get(1).params[1];
        assertEquals(27, new JSONObject(core.getJsValueById(Integer.parseInt(id), true)).getInt("keyCode"));

        // The back key's down event is consumed without notifying listeners. Its up event is
        // declined by JS, so dispatch returns false and the listener gets "keyUp".
        assertTrue(core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(back.got.isEmpty());
        assertFalse(core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("keyUp", back.got.get(0).getString("comment"));
    }

    @Test
    public void cachedScriptsMustCarryTheirMd5InTheirName() throws Exception {
        byte[] script = "console.log(1)".getBytes(StandardCharsets.UTF_8);
        // The expected name segment is the first 8 characters of the script's MD5.
        String md5 = Md5Util.md5Bytes(script).substring(0, 8);
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", e -> {
            e.sendResponseHeaders(200, script.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(script);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            JsViewCore core = new JsViewCore(activity);
            core.loadUrl(URL, null);
            RuntimeUtils runtime = js.linkAsTheBundleDoes(core, js.enhanceContext());
            // A main script with a zero hash fails the format check, and a rule script with a zero
            // hash gives null. A rule script with the matching hash is cached to a file, and a
            // name without ".jsv." is sent back to URL loading.
            assertEquals("RET:FORMAT_FAILED", runtime.getJsvCachedPath(base + "main.jsv.00000000.js", true));
            assertEquals(null, runtime.getJsvCachedPath(base + "rule.jsv.00000000.js", false));
            assertTrue(new File(runtime.getJsvCachedPath(base + "rule.jsv." + md5 + ".js", false)).isFile());
            assertEquals("RET:USE_URL_LOAD", runtime.getJsvCachedPath(base + "debug.js", false));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void licenceRefusedByItsServerEndsInTheGracePathAndPostsTheAuthEvent() throws Exception {
        try (LicenseServer refusing = new LicenseServer()) {
            // The auth server URL is static, so it is reset in finally to keep other tests
            // unaffected.
            JsViewCore.setAuthServerUrl(refusing.url());
            JsViewCore core = new JsViewCore(activity);
            Events auth = new Events();
            core.addAckEventListener(AckEventKind.KIND_A, AckEventKind.KIND_E, "*", auth,
                    Events.class.getMethod("onEvent", Bundle.class));
            core.setAppConfigList(new ArrayList<>(List.of("app-key")), new Bundle());
            core.reportAppConfig();
            JsWorld.idleUntil(() -> {
                // Each poll moves the clock 5 s, so waits inside the auth flow can elapse.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
                return auth.got.stream().anyMatch(b -> b.getInt("authDone") == 1);
            });
            Bundle result = auth.got.stream().filter(b -> b.getInt("authDone") == 1).findFirst().get();
            assertFalse(result.getBoolean("success"));
            assertEquals(-105, result.getInt("errorCode"));
        } finally {
            JsViewCore.setAuthServerUrl(null);
        }
    }

    @Test
    public void authorityRuleMatchingTheAppStopsRendering() throws Exception {
        JsViewCore core = new JsViewCore(activity);
        core.loadUrl(URL, null);
        // The app URL's path contains Video/Play, which the two-part rule below refers to.
        core.setAppUrl("http://127.0.0.1:8000/Video/Play/index.html");
        ForgeCanvas canvas = core.getCanvas();
        List<String> drawn = new ArrayList<>();
        canvas.setListener(() -> drawn.add("frame"));
        core.saveAuthorityData("failed", new JSONArray("[[\"video\",\"play\"]]"));
        canvas.onDrawFrame(null);
        // After the "failed" data the frame is still drawn.
        assertEquals(1, drawn.size());

        core.saveAuthorityData("success", new JSONArray("[[\"music\"],[\"video\",\"play\"]]"));
        canvas.onDrawFrame(null);
        // After the "success" data, whose rules include ["video","play"], no further frame is
        // drawn.
        assertEquals(1, drawn.size());
    }
}
