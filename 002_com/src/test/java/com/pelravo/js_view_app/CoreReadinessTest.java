/*
 * Robolectric tests that start MainPageActivity against a local HTTP server serving a tiny script,
 * and check how a JS view core is readied and used. They cover the startup screen closing after
 * the first frame, keys and back reaching the JS side, exception reporting, the debug port and the
 * debug reload, fetch and version-range failures, off-main proxy calls, fonts being passed on, and
 * which unpacked core versions are listed. setUp installs the host, empties JSViewCoreManager's
 * ready list and starts the server on a free port; tearDown stops it. The core prepares and loads
 * on other threads, so most steps wait with JsWorld.idleUntil, and several read private fields
 * through ReflectionHelpers.
 */
package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.core.internal.JsViewSession;
import com.sun.net.httpserver.HttpServer;

import host.HostInstaller;
import host.JsWorld;

import jsv.layout.JsHarness;
import jsv.layout.TextResource;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class CoreReadinessTest {
    /**
     * Robolectric's application; its files and cache folders are where core versions and the test
     * folders below are created.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created and started in setUp and stopped in tearDown, so every test gets its own server and
     * port.
     */
    private HttpServer server;
    private String appUrl;

    @Before
    public void setUp() throws Exception {
        // Installed first, before the core manager's list is reset and before any activity is
        // built.
        HostInstaller.install(app);
        // Each test gets new app files, so no core version is unpacked yet.
        JSViewCoreManager.getInstance().mReadyCoreList.clear();
        // Every path under /app/ answers status 200 with this same short body, so appUrl and any
        // other file the core asks for there succeed, while paths outside /app/ get the server's
        // default 404.
        byte[] main = "/* mini app */".getBytes();
        // Port 0 lets the system pick a free port, which is read back into appUrl once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/", e -> {
            // The exact length goes in the headers, so the body written must be exactly these
            // bytes; closing the stream ends the exchange.
            e.sendResponseHeaders(200, main.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(main);
            }
        });
        server.start();
        appUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/main.js";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * setup() drives the activity through create, start, resume and visible, so its views and the
     * load of the URL extra have begun when this returns.
     */
    private static MainPageActivity start(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("URL", url);
        return Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
    }

    /**
     * The JSViewItem on top of the activity's jsViewParent, whose MiniApp most tests inspect.
     */
    private static JSViewItem topOf(MainPageActivity activity) {
        return ((JSViewParent) activity.findViewById(R.id.jsViewParent)).getTopJSView();
    }

    @Test
    public void readyCoreRunsTheAppUntilItsFirstFrameEndsTheStartup() throws Exception {
        MainPageActivity activity = start(appUrl);
        MiniApp miniApp = topOf(activity).getMiniApp();
        // The JS view is attached off the test thread, so the test idles until getJsView stops
        // returning null.
        JsWorld.idleUntil(() -> miniApp.getJsView() != null);
        // A view exists but no frame has been drawn, so the app is still loading.
        assertEquals(MiniApp.STATE_LOADING, miniApp.getState());
        JsViewCore core = (JsViewCore) miniApp.getJsView().getChildAt(0);
        // The session found by the core's id must have been handed appUrl as its homepage.
        assertEquals(appUrl, JsViewSession.find(core.getJsViewId()).waitForHomepage());
        // Waits until the recorded scripts include the bundle from core version 1022296's folder;
        // that version must then be the only valid revision.
        JsWorld.idleUntil(() -> {
            synchronized (JsWorld.scripts) {
                return JsWorld.scripts.stream().anyMatch(s -> s.endsWith("/jsview_core/1022296/js/jsview.index.bundle.js"));
            }
        });
        assertEquals(List.of("1022296"), JsView.listValidRevisions(app));

        // The startup screen is gone only after the first frame has finished the load.
        drawFirstFrame(core, miniApp);
        assertEquals(View.GONE, activity.findViewById(R.id.startupContain).getVisibility());
    }

    /** Under Robolectric no frame is drawn by itself: draws the first one, which loads the app. */
    private static void drawFirstFrame(JsViewCore core, MiniApp miniApp) throws InterruptedException {
        // The frame is driven by hand only once the canvas has its private mDrawListener set.
        ForgeCanvas canvas = core.getCanvas();
        JsWorld.idleUntil(() -> ReflectionHelpers.getField(canvas, "mDrawListener") != null);
        canvas.onDrawFrame(null);
        // Loading ends asynchronously after the frame, so the state is polled until LOADED.
        JsWorld.idleUntil(() -> miniApp.getState() == MiniApp.STATE_LOADED);
    }

    @Test
    public void aLoadedAppGetsTheKeysAndBackIsOfferedToItsJsFirst() throws Exception {
        // JsHarness links to the core the way the bundle does, which lets the test see calls from
        // Java into JS and make calls back.
        JsHarness js = new JsHarness();
        MainPageActivity activity = start(appUrl);
        MiniApp miniApp = topOf(activity).getMiniApp();
        JsWorld.idleUntil(() -> miniApp.getJsView() != null);
        JsViewCore core = (JsViewCore) miniApp.getJsView().getChildAt(0);
        // Linked before the first frame is drawn.
        js.linkAsTheBundleDoes(core, js.enhanceContext());
        drawFirstFrame(core, miniApp);

        // A handled key returns true; the down event goes to JS as a function-2 call named
        // onForgeKeyDown.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // The second parameter of the first matching call is an id, turned into an int so the core
        // can resolve it to the event as JSON.
        String id = (String) JsWorld.await(c -> c.function == 2 && "onForgeKeyDown".equals(c.params[0]), 1).get(0).params[1];
        // DPAD_RIGHT must arrive in JS as key code 39, the web code for the right arrow.
        assertEquals(39, new JSONObject(core.getJsValueById(Integer.parseInt(id), true)).getInt("keyCode"));

        // Back is consumed on both down and up.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // The up reaches JS as exactly one onForgeKeyUp call, and because JS is offered it first
        // the activity does not finish.
        assertEquals(1, JsWorld.await(c -> c.function == 2 && "onForgeKeyUp".equals(c.params[0]), 1).size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aJsExceptionReachesTheReporterTheHostSetsAfterTheStart() throws Exception {
        JsHarness js = new JsHarness();
        MainPageActivity activity = start(appUrl);
        // Each report is kept as a pair: the MiniApp, then the exception Bundle.
        List<Object[]> reported = new ArrayList<>();
        MainPageProxy proxy = ReflectionHelpers.getField(activity, "mMainPageProxy");
        // Set on the private proxy only after the activity has started, to show a reporter set
        // later still receives reports.
        proxy.setJSViewExceptionReporter((miniApp, exception) -> reported.add(new Object[]{miniApp, exception}));
        MiniApp miniApp = topOf(activity).getMiniApp();
        JsWorld.idleUntil(() -> miniApp.getJsView() != null);
        JSIEnhanceContext enhance = js.enhanceContext();
        js.linkAsTheBundleDoes((JsViewCore) miniApp.getJsView().getChildAt(0), enhance);

        // Raises a platform exception from the JS side with a name, a message and an empty third
        // argument.
        js.call(enhance, "onPlatformThrowException", "JsThreadBlocked", "blocked over 21s", "");
        JsWorld.idleUntil(() -> !reported.isEmpty());
        assertEquals(miniApp, reported.get(0)[0]);
        // The reporter gets the MiniApp that raised it and a Bundle whose name entry is the first
        // argument.
        assertEquals("JsThreadBlocked", ((Bundle) reported.get(0)[1]).getString("name"));
    }

    @Test
    public void theDebugPortOfTheIntentIsTheCoresFirstContextId() throws Exception {
        // A DEVPORT of 9400 must end up as the core's private contextIdValue.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("URL", appUrl).putExtra("DEVPORT", 9400);
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
        MiniApp miniApp = topOf(activity).getMiniApp();
        JsWorld.idleUntil(() -> miniApp.getJsView() != null);
        assertEquals(9400, (int) ReflectionHelpers.getField(miniApp.getJsView().getChildAt(0), "contextIdValue"));
    }

    @Test
    public void menuInDebugModeReloadsTheTopAppInPlaceOfIt() throws Exception {
        // DEBUG=1 enables the menu-key reload checked below.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("URL", appUrl).putExtra("DEBUG", "1");
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
        JSViewParent parent = activity.findViewById(R.id.jsViewParent);
        MiniApp first = parent.getTopJSView().getMiniApp();
        JsWorld.idleUntil(() -> first.getJsView() != null);

        // Menu key up in debug mode replaces the top app with a new MiniApp.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        MiniApp second = parent.getTopJSView().getMiniApp();
        assertNotEquals(first, second);
        JsWorld.idleUntil(() -> second.getJsView() != null);
        // The parent holds only the new view afterwards, so the old one was removed rather than
        // left below it.
        assertEquals(1, parent.getChildCount());
        assertEquals(second.getJsView(), parent.getChildAt(0));
    }

    @Test
    public void anAppUrlThatCannotBeFetchedFailsTheApp() throws Exception {
        // No context is made for /missing/, so the server answers 404 and the fetch fails.
        MainPageActivity activity = start("http://127.0.0.1:" + server.getAddress().getPort() + "/missing/main.js");
        MiniApp miniApp = topOf(activity).getMiniApp();
        JsWorld.idleUntil(() -> miniApp.getState() == MiniApp.STATE_FAIL);
        // A failed app gets no view, and the startup screen stays up with the error code in its
        // first child TextView.
        assertEquals(null, miniApp.getJsView());
        View startup = activity.findViewById(R.id.startupContain);
        assertEquals(View.VISIBLE, startup.getVisibility());
        String shown = ((TextView) ((android.view.ViewGroup) startup).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains(String.valueOf(MiniAppObserver.ERROR_CODE_GET_URL_ERROR)));
    }

    @Test
    public void aMissingBundledCoreIsTriedAgainThenReportedAsFailed() throws Exception {
        // The native library folder is pointed at an empty directory, so no bundled core can be
        // found for any version.
        File empty = new File(app.getCacheDir(), "no-libs");
        empty.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = empty.getPath();
        List<String> told = new ArrayList<>();
        JSViewCoreManager.CoreLoadingStateListener listener = new JSViewCoreManager.CoreLoadingStateListener() {
            public void onCoreStartLoad(String version) {
                told.add("start " + version);
            }

            public void onProgress(String version, int downloadedBytes, int totalBytes, int percent, int speed, String message) {
            }

            public void onCoreFail(String version, String msg) {
                told.add("fail " + version + ": " + msg);
            }

            public void onCoreReady(String version, int code, int update) {
                told.add("ready " + version);
            }
        };
        // The manager is a singleton shared by all tests, which is why the listener is removed in
        // finally even if the wait fails.
        JSViewCoreManager manager = JSViewCoreManager.getInstance();
        manager.registerCoreLoadingStateListener(listener);
        List<Object> results = new ArrayList<>();
        try {
            // Asks for version 2-3; the callback receives a code and a ready flag, recorded as one
            // string.
            manager.loadCore(app, "2-3", (code, ready) -> results.add(code + " " + ready));
            JsWorld.idleUntil(() -> results.size() == 1);
        } finally {
            manager.unregisterCoreLoadingStateListener(listener);
        }
        // The result is code -1 with ready false, the listener hears one start and one fail with
        // the message, and 2-3 never becomes a valid revision.
        assertEquals("-1 false", results.get(0));
        assertEquals(List.of("start 2-3", "fail 2-3: no bundled core"), told);
        assertFalse(JsView.listValidRevisions(app).contains("2-3"));
    }

    @Test
    public void viewProxyRunsAnOffMainCallOnTheCoreAndWaitsForItsBundleResult() throws Exception {
        MainPageActivity activity = start(appUrl);
        MiniApp miniApp = topOf(activity).getMiniApp();
        JsWorld.idleUntil(() -> miniApp.getJsView() != null);
        // Starts at -1 so a call that never returns leaves a value the check below rejects.
        AtomicLong handle = new AtomicLong(-1);
        // getV8ContextHandle is called from a plain thread, not the main one.
        Thread caller = new Thread(() -> handle.set(miniApp.getJsView().getProxy().getV8ContextHandle()));
        caller.start();
        // The test idles until that thread ends instead of joining it, so work the call posts to
        // the main looper can still run.
        JsWorld.idleUntil(() -> !caller.isAlive());
        // Neither -1 nor 0 is accepted, so a real handle must have come back.
        assertNotEquals(-1, handle.get());
        assertNotEquals(0, handle.get());
    }

    @Test
    public void fontsSetBeforeAndAfterACoreVersionIsReadyReachTheCore() throws Exception {
        // As in a new process: no core version made ready yet.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(JsView.class, "sStaticSettings"), "settingsClass", null);
        Typeface early = Typeface.create("serif", Typeface.ITALIC);
        // Before any core version is ready the font is held back and has not reached TextResource.
        JsView.applyTypeface("early", early);
        java.util.Map<?, ?> fonts = ReflectionHelpers.getStaticField(TextResource.class, "globalTypefaces");
        assertFalse(fonts.containsKey("early"));

        MainPageActivity activity = start(appUrl);
        JsWorld.idleUntil(() -> topOf(activity).getMiniApp().getJsView() != null);
        // Once a core is ready the held font has been passed on; a font applied after that reaches
        // TextResource at once.
        assertEquals(early, fonts.get("early"));
        Typeface font = Typeface.create("serif", Typeface.BOLD);
        JsView.applyTypeface("title", font);
        assertEquals(font, fonts.get("title"));
    }

    @Test
    public void anAppRunsOnlyOnACoreInItsVersionRange() throws Exception {
        // Started without a URL so nothing loads until params are handed to the proxy.
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        MainPageProxy proxy = ReflectionHelpers.getField(activity, "mMainPageProxy");
        MiniAppParams params = new MiniAppParams();
        // The range 2-3 does not include 1022296, the version unpacked in these tests, so the app
        // fails with the version-mismatch code.
        MiniAppParams.parseJsvConfig(params, new JSONObject().put("URL", appUrl).put("COREVERSIONRANGE", "2-3"));
        proxy.loadParams(params);
        MiniApp outside = topOf(activity).getMiniApp();
        JsWorld.idleUntil(() -> outside.getState() == MiniApp.STATE_FAIL);
        String shown = ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.startupContain)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains(String.valueOf(MiniAppObserver.ERROR_CODE_CORE_VERSION_MISMATCH)));

        // The same params object is parsed again with only a new range, now around 1022296, and
        // this load does get a view.
        MiniAppParams.parseJsvConfig(params, new JSONObject().put("COREVERSIONRANGE", "1022000-1022999"));
        proxy.loadParams(params);
        MiniApp inside = topOf(activity).getMiniApp();
        JsWorld.idleUntil(() -> inside.getJsView() != null);
    }

    @Test
    public void coreVersionsUnpackedWholeInTheFilesCountWithoutBeingReadiedHere() throws Exception {
        // A version folder holding a .done marker counts as unpacked; 1022301 has no marker and is
        // left out, and neither was readied by the manager.
        File unpacked = new File(app.getFilesDir(), "jsview_core/1022300");
        unpacked.mkdirs();
        new File(unpacked, ".done").createNewFile();
        new File(app.getFilesDir(), "jsview_core/1022301").mkdirs();
        List<String> versions = JsView.listValidRevisions(app);
        assertTrue(versions.contains("1022300"));
        assertFalse(versions.contains("1022301"));
    }
}
