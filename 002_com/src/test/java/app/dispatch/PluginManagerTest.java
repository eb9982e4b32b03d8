/*
 * Robolectric tests of PluginManager against a local PluginServer that serves zips written into
 * the cache. Each test starts with the static plugin maps emptied and the plugin root moved into
 * the app's files. It then either calls loadPlugin directly with a Result listener, or goes
 * through a mini app's JS bridge and reads what reached JsWorld. Result's latch counts down on
 * either outcome, so one wait covers success and failure alike.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelravo.js_view_app.MainPageActivity;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.view.JSViewParent;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsview.core.JsViewCore;

import entity.PluginEntity;
import host.HostInstaller;
import host.JsWorld;
import host.PluginServer;

import jsv.layout.JsHarness;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private static final String PKG = "com.example.plugin";
    private Context context;
    private File serverDir;
    private PluginServer server;
    private PluginManager manager;

    /** Records what a host is told about one plugin. */
    private static class Result extends PluginLoadListener {
        /**
         * Counted down by both onLoaded and onLoadFailed, so waiting on it ends for either
         * outcome.
         */
        final CountDownLatch done = new CountDownLatch(1);
        ClassLoader loader;
        int failCode;

        Result() {
            host = new PluginHost();
        }

        @Override
        public void onLoaded(String packageName, boolean preLoad, ClassLoader classLoader) {
            loader = classLoader;
            done.countDown();
        }

        @Override
        public void onLoadFailed(String packageName, boolean preLoad, int code) {
            failCode = code;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostInstaller.install(context);
        // The maps are static and outlive a test, so a load from one test would otherwise be found
        // by the next.
        PluginManager.pluginMap.clear();
        PluginManager.prePluginMap.clear();
        // Ends in a separator because versionDir joins strings onto it directly.
        PluginConstants.rootDir = new File(context.getFilesDir(), "root").getPath() + File.separator;
        serverDir = new File(context.getCacheDir(), "server");
        server = new PluginServer(serverDir);
        // Requests without a downloadUrl then reach the local server, as the bridge test relies
        // on.
        PluginConstants.serverUrl = server.url();
        manager = new PluginManager(context, null, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void publish(int versionCode, int size) throws Exception {
        // Served as <PKG>/<versionCode>.zip under the server folder.
        File zip = new File(serverDir, PKG + "/" + versionCode + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            byte[] content = new byte[size];
            // Seeded with size, so the same size always gives the same bytes; the size mainly sets
            // how long the download takes.
            new Random(size).nextBytes(content);
            out.write(content);
            out.putNextEntry(new ZipEntry("classes.odex"));
            out.write(1);
        }
    }

    private static PluginEntity entity(int versionCode) {
        PluginEntity entity = new PluginEntity();
        entity.packageName = PKG;
        // Equal min and max ask for exactly this version.
        entity.minVersionCode = versionCode;
        entity.maxVersionCode = versionCode;
        entity.versionName = "1.0";
        entity.platform = "android";
        return entity;
    }

    private File versionDir(int versionCode) {
        // Where the unpacked files of a version are expected: <root><app
        // package>/plugins_dir/<PKG>/<versionCode>.
        return new File(PluginConstants.rootDir + context.getPackageName() + "/plugins_dir/" + PKG + "/" + versionCode);
    }

    private Result load(PluginEntity entity) throws Exception {
        Result result = new Result();
        // 0 means the request was accepted; the outcome arrives later on the listener.
        assertEquals(0, manager.loadPlugin(entity, result));
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        // Runs what was posted to the main looper, so work queued around the callback has finished
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Opens a mini app from the activity and links its core as the bundle JS does: its Java APIs. */
    private Object miniAppApis(JsHarness js) throws Exception {
        // An empty main.js exists only so that the page URL names a real file.
        File main = new File(context.getCacheDir(), "app/main.js");
        main.getParentFile().mkdirs();
        new FileOutputStream(main).close();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("URL", "file://" + main);
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
        MiniApp app = ((JSViewParent) activity.findViewById(R.id.jsViewParent)).getTopJSView().getMiniApp();
        // Idles until the mini app's JS view exists, since its child is needed below.
        JsWorld.idleUntil(() -> app.getJsView() != null);
        JSIEnhanceContext enhance = js.enhanceContext();
        // Child 0 of the JS view is the core that gets linked.
        js.linkAsTheBundleDoes((JsViewCore) app.getJsView().getChildAt(0), enhance);
        return enhance.getInterfaceManager();
    }

    @Test
    public void aMiniAppsPageLoadsAPluginThroughItsBridgeAndHearsEachStatus() throws Exception {
        publish(3, 4096);
        JsHarness js = new JsHarness();
        Object apis = miniAppApis(js);
        // Since eventName is set, status reports arrive as pluginState events.
        Object[] reply = (Object[]) js.call(apis, "nativeCallSyncApi", PluginHost.BRIDGE_NAME + "_loadPlugin",
                "{\"packageName\":\"" + PKG + "\",\"minVersionCode\":3,\"maxVersionCode\":3,\"versionName\":\"1.0\","
                        + "\"platform\":\"android\",\"eventName\":\"pluginState\"}");
        // reply[1] is 0 when the bridge accepted the load.
        assertEquals(0, reply[1]);
        // Status 5 comes last among the four heard, so waiting for it first means the whole
        // sequence has arrived.
        JsWorld.await(c -> c.function == 1 && "{\"status\":5}".equals(c.params[1]), 1);
        List<Integer> heard = new ArrayList<>();
        for (JsWorld.Call event : JsWorld.await(c -> c.function == 1 && "pluginState".equals(c.params[0]), 4)) {
            heard.add(new JSONObject((String) event.params[1]).getInt("status"));
        }
        // Exactly these statuses, in this order, reach the page.
        assertEquals(List.of(1, 2, 4, 5), heard);
        assertTrue(PluginManager.getEntry(PKG, false).classLoader != null);
        assertTrue(new File(versionDir(3), "classes.dex").isFile());
    }

    @Test
    public void aWrongMd5ReachesThePageAsAFailure() throws Exception {
        publish(3, 100);
        JsHarness js = new JsHarness();
        Object apis = miniAppApis(js);
        // With callback set instead of eventName, outcomes reach the page as scripts calling
        // onPlugin.
        js.call(apis, "nativeCallSyncApi", PluginHost.BRIDGE_NAME + "_loadPlugin", "{\"packageName\":\"" + PKG + "\",\"minVersionCode\":3,"
                + "\"maxVersionCode\":3,\"downloadUrl\":\"" + server.url() + "/plugins/" + PKG + "/3/00000000000000000000000000000000.zip\","
                + "\"callback\":\"onPlugin\"}");
        // The page hears -5 and also first_load, and no version folder is kept.
        JsWorld.idleUntil(() -> JsWorld.scripts.contains("onPlugin({\"status\":-5})"));
        assertTrue(JsWorld.scripts.contains("onPlugin({\"first_load\":true})"));
        assertTrue(!versionDir(3).exists());
    }

    @Test
    public void unknownVersionFailsTheRequest() throws Exception {
        // Version 9 is never published, so the request fails with -3.
        Result result = load(entity(9));
        assertEquals(-3, result.failCode);
    }

    @Test
    public void versionOnDiskLoadsWithoutDownload() throws Exception {
        // A version laid out by hand with both dex files, with the server closed, so success can
        // only come from disk.
        File dir = versionDir(4);
        dir.mkdirs();
        new FileOutputStream(new File(dir, "classes.dex")).write(1);
        new FileOutputStream(new File(dir, "classes.odex")).write(1);
        server.close();
        PluginEntity entity = entity(4);
        // A range of 4 to 5 still settles on the version already present.
        entity.maxVersionCode = 5;
        Result result = load(entity);
        assertTrue(result.loader != null);
        // No bytes were downloaded.
        assertEquals(0, entity.downloadSize);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        publish(3, 64 * 1024);
        // 20 ms between chunks keeps the 64 KB download running long enough to cancel.
        server.chunkDelayMs = 20;
        PluginEntity entity = entity(3);
        Result result = new Result();
        manager.loadPlugin(entity, result);
        long until = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the first bytes arrive, so the cancel hits a running
        // download.
        while (entity.downloadSize == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        // A second request while it downloads hears the same outcome.
        Result second = new Result();
        assertEquals(0, manager.loadPlugin(entity(3), second));
        // Both listeners then fail with 6, the code DownloadTask reports when interrupted.
        PluginManager.cancelDownload(PKG, false);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        assertEquals(6, result.failCode);
        assertTrue(second.done.await(10, TimeUnit.SECONDS));
        assertEquals(6, second.failCode);
        // The copy stopped before the whole zip arrived.
        assertTrue(entity.downloadSize < entity.totalSize);
    }
}
