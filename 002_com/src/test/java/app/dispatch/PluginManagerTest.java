package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import entity.PluginEntity;
import host.HostInstaller;
import host.PluginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    private final List<Integer> states = new ArrayList<>();

    /** Records what a host is told about one plugin. */
    private static class Result extends PluginLoadListener {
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
        PluginManager.pluginMap.clear();
        PluginManager.prePluginMap.clear();
        PluginConstants.rootDir = new File(context.getFilesDir(), "root").getPath() + File.separator;
        serverDir = new File(context.getCacheDir(), "server");
        server = new PluginServer(serverDir);
        PluginConstants.serverUrl = server.url();
        manager = new PluginManager(context, null, null);
        manager.listener = (state, entity) -> states.add(state);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void publish(int versionCode, int size) throws Exception {
        File zip = new File(serverDir, PKG + "/" + versionCode + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            byte[] content = new byte[size];
            new Random(size).nextBytes(content);
            out.write(content);
            out.putNextEntry(new ZipEntry("classes.odex"));
            out.write(1);
        }
    }

    private static PluginEntity entity(int versionCode) {
        PluginEntity entity = new PluginEntity();
        entity.packageName = PKG;
        entity.minVersionCode = versionCode;
        entity.maxVersionCode = versionCode;
        entity.versionName = "1.0";
        entity.platform = "android";
        return entity;
    }

    private File versionDir(int versionCode) {
        return new File(PluginConstants.rootDir + context.getPackageName() + "/plugins_dir/" + PKG + "/" + versionCode);
    }

    private Result load(PluginEntity entity) throws Exception {
        Result result = new Result();
        assertEquals(0, manager.loadPlugin(entity, result));
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void requestedPluginIsDownloadedCheckedUnpackedAndLoaded() throws Exception {
        publish(3, 4096);
        PluginEntity entity = entity(3);
        Result result = load(entity);
        assertTrue(result.loader != null);
        assertEquals(5, entity.state);
        assertTrue(new File(versionDir(3), "classes.dex").isFile());
        assertTrue(states.contains(1));
        assertEquals(5, (int) states.get(states.size() - 1));
    }

    @Test
    public void badMd5FailsAndRemovesTheDownload() throws Exception {
        publish(3, 100);
        PluginEntity entity = entity(3);
        entity.downloadUrl = server.url() + "/plugins/" + PKG + "/3/00000000000000000000000000000000.zip";
        Result result = load(entity);
        assertEquals(-5, result.failCode);
        assertEquals(-5, entity.state);
        assertTrue(!versionDir(3).exists());
    }

    @Test
    public void unknownVersionFailsTheRequest() throws Exception {
        Result result = load(entity(9));
        assertEquals(-3, result.failCode);
    }

    @Test
    public void versionOnDiskLoadsWithoutDownload() throws Exception {
        File dir = versionDir(4);
        dir.mkdirs();
        new FileOutputStream(new File(dir, "classes.dex")).write(1);
        new FileOutputStream(new File(dir, "classes.odex")).write(1);
        server.close();
        PluginEntity entity = entity(4);
        entity.maxVersionCode = 5;
        Result result = load(entity);
        assertTrue(result.loader != null);
        assertEquals(0, entity.downloadSize);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        publish(3, 64 * 1024);
        server.chunkDelayMs = 20;
        PluginEntity entity = entity(3);
        Result result = new Result();
        manager.loadPlugin(entity, result);
        long until = System.currentTimeMillis() + 10000;
        while (entity.downloadSize == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        PluginManager.cancelDownload(PKG, false);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        assertEquals(6, result.failCode);
        assertTrue(entity.downloadSize < entity.totalSize);
    }
}
