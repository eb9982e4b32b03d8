/*
 * These Robolectric tests drive the Forge renderer through its native-bridge entry points. setUp
 * loads the library, attaches a canvas with download and pre-decode managers, reads the canvas's
 * native handle out of its handlers JSON, and creates a resource provider from that handle. The
 * tests then cover image decoding through AsyncResourceManager, text layout and drawing, posting
 * to a released task runner, command, gradient and QR bitmaps, the bitmap pool, dropping
 * pre-decoded cache entries, and an IME round trip through the canvas.
 */
package com.seldanix.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.seldanix.forge.Compontents.CanvasAttach;
import com.seldanix.forge.Compontents.EditViewControl;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.ImeView;
import com.seldanix.forge.Base.SequencedTaskRunner;
import com.seldanix.forge.Base.TextPaintUtils;
import com.seldanix.forge.NativeBridge.HandleBridge;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.NativeBridge_TaskRunner;
import com.seldanix.forge.Resource.AsyncResourceManager;
import com.seldanix.forge.Resource.ResProvider;
import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;

import host.JsWorld;

import jsv.layout.CacheKeys;
import jsv.layout.DownloadManagerProxy;
import jsv.layout.FileLruCache;
import jsv.layout.JsHarness;
import jsv.layout.PreDecodeManager;
import jsv.layout.ScriptCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    private JsHarness js;
    private ForgeCanvas canvas;
    private long canvasHandle;
    private ResProvider resources;

    @Before
    public void setUp() {
        js = new JsHarness();
        NativeBridge.loadForgeLibrary(js.app, null, "1659.0a51", 0);
        // The handler is static canvas state and is set before the canvas below is built.
        ForgeCanvas.setMainThreadHandler(new Handler(Looper.getMainLooper()));
        ForgeCanvas.CanvasConfig config = new ForgeCanvas.CanvasConfig();
        config.viewMode = 1;
        config.canvasAttach = new CanvasAttach();
        // This attach listener reports handle 0 and never ready.
        config.canvasAttach.setListener(new CanvasAttach.AttachInfo() {
            @Override
            public long getHandle() {
                return 0;
            }

            @Override
            public boolean isReady() {
                return false;
            }
        });
        config.downloadManager = new DownloadManagerProxy(js.app, null, 1, true);
        config.preDecodeManager = new PreDecodeManager(js.app, 1 << 20);
        canvas = new ForgeCanvas(js.app);
        canvas.attach(1, config);
        // Keeps only the digits after "canvasNativeHandle":. For example,
        // {..."canvasNativeHandle":42,...} gives "42" and then 42. If the key is absent the whole
        // string stays and parseLong throws.
        canvasHandle = Long.parseLong(canvas.getHandlersJson().replaceAll(".*\"canvasNativeHandle\":(\\d+).*", "$1"));
        resources = (ResProvider) NativeBridge.PlatformCreateResProvider(canvasHandle, 0);
    }

    private static Bitmap png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** What native code does for an image: request it and wait for its status (1 decoded, 2 failed). */
    private int requestImage(AsyncResourceManager manager, int poid, String source) {
        // The poid comes first in the int array and the source URL first in the strings. The
        // helper then polls for the status.
        manager.RequestResource(new int[]{poid, 0, 0, 0, 1, 0, 0, 0}, new String[]{source, ""}, new int[0]);
        int[] status = new int[2];
        // Polls for up to 10 s while status[0] is still 0. Each pass idles the main looper so
        // posted decode results are delivered. A timeout returns 0, which fails every assertion
        // that uses this helper.
        long until = System.currentTimeMillis() + 10000;
        while (status[0] == 0 && System.currentTimeMillis() < until) {
            manager.GetDetailInfo(poid, 0, status);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return status[0];
    }

    /** Swaps the decoded image in, as the next frame does, and uploads it. */
    private static Bitmap upload(AsyncResourceManager manager, int poid) {
        // The info query must return 1 before the texture upload is read.
        assertEquals(1, manager.GetResourceInfo(poid, 1, 0));
        return manager.UploadToTexture(poid);
    }

    @Test
    public void imageFileAndDataUrlAreDecodedAndAMissingImageFails() throws Exception {
        AsyncResourceManager manager = new AsyncResourceManager();
        manager.Init(canvasHandle, 1, 0);
        File file = new File(js.app.getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png(40, 30).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(1, requestImage(manager, 1, "file://" + file.getAbsolutePath()));
        Bitmap fromFile = upload(manager, 1);
        assertEquals(40, fromFile.getWidth());
        assertEquals(30, fromFile.getHeight());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png(12, 8).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // NO_WRAP keeps the base64 free of line breaks, so the data URL stays on one line.
        assertEquals(1, requestImage(manager, 2, "data:image/png;base64,"
                + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
        Bitmap fromData = upload(manager, 2);
        assertEquals(12, fromData.getWidth());
        assertEquals(8, fromData.getHeight());

        // A path that does not exist must end in status 2, not time out at 0.
        assertEquals(2, requestImage(manager, 3, "file:///nowhere/missing.png"));
        manager.Destroyed();
    }

    @Test
    public void longTextBreaksIntoLinesWithinItsWidth() throws Exception {
        String text = "the quick brown fox jumps over the lazy dog again and again";
        // The test treats 120 as the wrap width and 24 as the line height.
        int[] layout = NativeBridge.PlatformGetTextInfo2(resources, text.getBytes(),
                new String[]{"NativeDefault", "NativeDefault", "NativeDefault", "DISABLE"},
                new int[]{20, 120, 0, 0, 0, 24, 0, 0, 0, 0, 0, 0, 0}, new double[0]);
        // One section: [id, 1, 4, bottom, top, height, first line, last line].
        int lines = layout[7] + 1;
        // layout[7] is the zero-based index of the last line, so 4 lines show as 3. The height
        // check then expects lines × 24, for example 4 → 96.
        assertTrue("lines " + lines, lines >= 3);
        assertEquals(lines * 24, layout[5]);
        Bitmap drawn = NativeBridge.PlatformGetMultiLineTextTexture(resources, layout[0], 0, layout[5], 0, layout[7], 1.0);
        assertEquals(layout[5], drawn.getHeight());
        assertTrue(drawn.getWidth() <= 120);

        // Characters wider than the whole line still take a line each.
        int[][] narrow = new int[1][];
        // With a width of 4, each W is wider than the line. Running this on a daemon thread with a
        // 10 s join turns a layout that never finishes into a failed assertNotNull instead of a
        // hung test.
        Thread layoutThread = new Thread(() -> narrow[0] = NativeBridge.PlatformGetTextInfo2(resources, "WW".getBytes(),
                new String[]{"NativeDefault", "NativeDefault", "NativeDefault", "DISABLE"},
                new int[]{20, 4, 0, 0, 0, 24, 0, 0, 0, 0, 0, 0, 0}, new double[0]));
        layoutThread.setDaemon(true);
        layoutThread.start();
        layoutThread.join(10000);
        assertNotNull(narrow[0]);
        // Two characters with one per line give a last line index of 1.
        assertEquals(1, narrow[0][7]);

        // A font entry whose "F" is null must yield a width of -1.
        assertEquals(-1, TextPaintUtils.getTextWidth("{\"ST\":\"100%\",\"FT\":{\"S\":16,\"F\":null}}",
                canvas.getCanvasAttach().getImeBridge()));
    }

    @Test
    public void aBlockingPostToAReleasedRunnerReturns() throws Exception {
        long handle = NativeBridge_TaskRunner.PlatformCreate(0, 1, 0, null);
        // Native code that took the runner just before releasing it posts once more.
        SequencedTaskRunner runner = HandleBridge.getObject(handle, SequencedTaskRunner.class);
        // Idling after the release lets the release's posted work finish before the late post
        // below.
        NativeBridge_TaskRunner.PlatformRelease(handle);
        shadowOf(Looper.getMainLooper()).idle();
        // The blocking post runs on a daemon thread joined for 10 s. The test passes only if the
        // post returned, rather than waiting forever on the released runner.
        Thread poster = new Thread(() -> runner.postTask(0, 0, true));
        poster.setDaemon(true);
        poster.start();
        poster.join(10000);
        assertFalse(poster.isAlive());
    }

    @Test
    public void canvasCommandsGradientAndQrCodeMakeBitmaps() throws Exception {
        // The command list sets a 20×10 size, a green fill style, and a fill over the full
        // rectangle, so the centre pixel must be green.
        Bitmap drawn = NativeBridge.PlatformRequestSyncCanvasTexture(resources,
                "[{\"cmd\":1,\"w\":20,\"h\":10},{\"cmd\":2,\"type\":\"fill\",\"clr\":\"#00ff00\"},"
                        + "{\"cmd\":13,\"left\":0,\"top\":0,\"right\":20,\"bottom\":10}]");
        assertEquals(20, drawn.getWidth());
        assertEquals(Color.GREEN, drawn.getPixel(10, 5));

        Bitmap gradient = NativeBridge.PlatformGetLinearGradientTexture(resources, "{\"x0\":0,\"y0\":0,\"x1\":9,\"y1\":0}",
                "[{\"stop\":0,\"color\":\"#000000\"},{\"stop\":1,\"color\":\"#ffffff\"}]");
        assertEquals(12, gradient.getWidth());
        // The gradient runs from black at x0 = 0 to white at x1 = 9, so the red channel must rise
        // from x = 2 to x = 9.
        assertTrue(Color.red(gradient.getPixel(2, 1)) < Color.red(gradient.getPixel(9, 1)));

        Bitmap qr = NativeBridge.PlatformRequestSyncQRCodeTexture(resources, new JSONObject()
                .put("W", 100).put("H", 100).put("L", 1).put("TN", 0).put("URL", "http://127.0.0.1/")
                .put("BG", "#ffffff").put("FG", "#000000").toString());
        assertEquals(100, qr.getWidth());
        // The corner pixel must be the white background.
        assertEquals(Color.WHITE, qr.getPixel(1, 1));
        int dark = 0;
        // Samples every other pixel, which is 50 × 50 = 2500 samples, and needs more than 200
        // black ones.
        for (int x = 0; x < 100; x += 2) {
            for (int y = 0; y < 100; y += 2) {
                dark += qr.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        assertTrue("dark modules " + dark, dark > 200);
    }

    @Test
    public void nativeCodeEmptiesTheBitmapPoolWithAZeroSize() {
        // Two identical requests with zero sizes return the same object, which shows the bitmap
        // came from the pool. PlatformCreateBitmap with 0×0 empties the pool, so the third request
        // gets a new bitmap.
        Bitmap pooled = NativeBridge.PlatformGetMultiLineTextTexture(resources, -1, 0, 0, 0, 0, 1.0);
        assertSame(pooled, NativeBridge.PlatformGetMultiLineTextTexture(resources, -1, 0, 0, 0, 0, 1.0));
        NativeBridge.PlatformCreateBitmap(resources, 0, 0);
        assertNotSame(pooled, NativeBridge.PlatformGetMultiLineTextTexture(resources, -1, 0, 0, 0, 0, 1.0));
    }

    @Test
    public void preloadingAFileImageDropsItsPreDecodedBitmap() throws Exception {
        String url = "http://127.0.0.1:1/poster.png";
        // The private cache is read by reflection. A one-byte entry committed under the URL's key
        // stands in for a pre-decoded bitmap.
        FileLruCache cache = ReflectionHelpers.getField(canvas.getPreDecodeManager(), "cache");
        FileLruCache.Editor editor = cache.edit(CacheKeys.keyFor(url));
        try (FileOutputStream out = new FileOutputStream(editor.getFile())) {
            out.write(1);
        }
        editor.commit();
        AsyncResourceManager manager = new AsyncResourceManager();
        manager.Init(canvasHandle, 1, 0);
        manager.RequestResource(new int[]{1, 5, 0, 0, 1, 0, 0, 1}, new String[]{url, ""}, new int[0]);
        // The command sent after the request must remove that cache entry, which the null check
        // below confirms.
        manager.ExecuteCommand(1, 4, null);
        assertNull(cache.get(CacheKeys.keyFor(url)));
        manager.Destroyed();
    }

    /**
     * Returns the first ImeView child, or null when the canvas has none.
     */
    private static ImeView imeViewOf(ForgeCanvas canvas) {
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (canvas.getChildAt(i) instanceof ImeView) {
                return (ImeView) canvas.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void imeStateFromNativeShowsTheImeViewAndTypedTextComesBack() {
        // The class is registered with the script cache before the harness creates an instance by
        // name.
        ScriptCache.getInstance().register(JSIMessageSubject.class);
        // Typed text later shows up as a call to function 2, the second function handle given
        // here.
        JSIMessageSubject subject = (JSIMessageSubject) js.create("JSIMessageSubject", js.enhanceContext(),
                new Extra.Function(1), new Extra.Function(2));
        canvas.setJSIMessageSubject(subject);
        canvas.runWhenReady(() -> { });

        // Sends inputType 1 with text "ab" and the caret at 2. Idling the main looper lets the
        // canvas add the ImeView.
        EditViewControl.UpdateImeState(canvasHandle, 5, "{\"inputType\":1,\"text\":\"ab\",\"selectionStart\":2,\"selectionEnd\":2}", "tag");
        shadowOf(Looper.getMainLooper()).idle();
        ImeView ime = imeViewOf(canvas);
        assertNotNull(ime);
        assertTrue(ime.onCheckIsTextEditor());
        EditorInfo info = new EditorInfo();
        InputConnection connection = ime.onCreateInputConnection(info);
        assertEquals(2, info.initialSelStart);
        // Committing "c" at the caret should make the text "abc".
        connection.commitText("c", 1);

        // Waits for the first call to function 2 addressed to "_JscIme_5", where 5 is the id
        // passed to UpdateImeState, that carries a "text" field.
        JsWorld.Call typed = JsWorld.await(c -> c.function == 2 && "_JscIme_5".equals(c.params[0])
                && ((String) c.params[1]).contains("\"text\""), 1).get(0);
        assertTrue((String) typed.params[1], ((String) typed.params[1]).contains("\"text\":\"abc\""));

        // inputType 0 is TextInputType.NONE, so the ImeView must be removed.
        EditViewControl.UpdateImeState(canvasHandle, 5, "{\"inputType\":0}", "tag");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, imeViewOf(canvas));
    }
}
