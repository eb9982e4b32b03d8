/*
 * Produces bitmaps, text layouts and decoded images on request from a canvas handle, for a
 * renderer that polls for them by integer id. Async requests take an id from nextId, register a
 * placeholder in asyncTextures or asyncTextInfos, and post the work to one HandlerThread; the
 * caller then polls readiness, fetches the result, and releases the id. Each placeholder's lock
 * guards its removed, loaded and result fields, and the worker checks removed before and after the
 * slow work so a release in between discards the result. Text layouts live in textInfos under
 * their own layout id until releaseTextInfo, and renderMultiLineText reads them from there. Image
 * decoding tries a predecoded resource, then the native JPEG path, then BitmapFactory.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;

import com.seldanix.forge.Base.BitmapPool;
import com.seldanix.forge.Base.ColorUtils;
import com.seldanix.forge.Base.TileGrid;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.BitmapProxy;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.HandleBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProvider {

    // region Fields

    private static long decodeCounter;
    /**
     * Source of the canvas attach, download manager, predecode manager and GL limits, and target
     * of requestRender once async work finishes.
     */
    private ForgeCanvas forgeCanvas;
    /**
     * Shared by the synchronous drawing helpers, each of which rebinds it with setBitmap before
     * drawing.
     */
    private Canvas mainCanvas = new Canvas();
    /**
     * Used instead of mainCanvas by renderString and drawPatternBitmap when they run on the worker
     * thread, so the worker never rebinds mainCanvas.
     */
    private Canvas bufferCanvas = new Canvas();
    /**
     * One worker thread, so posted tasks run one at a time in posting order.
     */
    private HandlerThread renderThread;
    private Handler handler;
    /**
     * One counter feeds both async maps, so an id is unique across textures and text infos; it
     * starts at 1, so 0 is never issued and can stand for "not ready" in the polling methods.
     */
    private int nextId = 1;
    private Map<Integer, AsyncTexture> asyncTextures = new ConcurrentHashMap<>();
    private Map<Integer, AsyncTextInfo> asyncTextInfos = new ConcurrentHashMap<>();
    /**
     * Keyed by TextLayout.getLayoutId, not by nextId; filled by loadAttachedTextInfo and
     * getAsyncTextLayout, emptied by releaseTextInfo.
     */
    private Map<Integer, jsv.layout.TextLayout> textInfos = new ConcurrentHashMap<>();
    private jsv.layout.TextResource textResource;
    private TextStyleMap textStyleMap;
    private VideoTextureManager videoManager;
    private BitmapPool bitmapPool;
    /**
     * Passed unchanged to the predecode lookup, the native decoder and every BitmapResource built
     * here.
     */
    private int decodeMode;

    // endregion

    // region Inner Types

    class AsyncTexture {
        /**
         * Written by the worker under lock; recycled and set to null by releaseAsyncTexture.
         */
        public Bitmap bitmap;
        /**
         * Once true, a worker that finishes later drops its result instead of storing it.
         */
        public boolean removed = false;
        public boolean loaded = false;
        /**
         * Guards bitmap, removed and loaded together between the worker thread and callers.
         */
        public java.lang.Object lock = new java.lang.Object();

        /**
         * The id is not stored; the entry is found only through its map key.
         */
        AsyncTexture(int id) {}
    }

    /**
     * Follows the same removed/loaded protocol as AsyncTexture, but holds a text layout instead of
     * a bitmap.
     */
    class AsyncTextInfo {
        public jsv.layout.TextLayout textInfo;
        public boolean removed = false;
        public boolean loaded = false;
        public java.lang.Object lock = new java.lang.Object();

        AsyncTextInfo(int id) {}
    }

    // endregion

    private ResProvider(long canvasHandle, int mode) {
        new jsv.layout.CacheRegistry();
        decodeMode = mode;
        forgeCanvas = HandleBridge.getObject(canvasHandle, ForgeCanvas.class);
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // bound before the constructor returns.
        renderThread = new HandlerThread("ResProviderThread");
        renderThread.start();
        Looper looper = renderThread.getLooper();
        handler = new Handler(looper);
        bitmapPool = new BitmapPool();
        videoManager = new VideoTextureManager();
        textStyleMap = new TextStyleMap();
        // The same text resource is used for measuring, layout and drawing text.
        textResource = forgeCanvas.getCanvasAttach().getImeBridge();
    }

    /* ================= Texture Methods ================= */

    public int isTextureReady(int id) {
        AsyncTexture t = asyncTextures.get(id);
        Log.d("ResProvider", "GetResTextureInfo, id:" + id);
        if (t != null) {
            synchronized (t.lock) {
                return t.loaded ? 1 : 0;
            }
        }
        return 0;
    }

    /**
     * The returned bitmap stays owned by the entry: releaseAsyncTexture recycles it, so the caller
     * must finish with it first. If the stored result is null, as getPluginResource gives for an
     * unknown type, the size log throws, the catch logs it, and null is returned.
     */
    public Bitmap getAsyncTexture(int id) {
        AsyncTexture t = asyncTextures.get(id);
        Log.d("ResProvider", "UploadToResTexture, id:" + id);
        Bitmap b = null;
        if (t != null) {
            synchronized (t.lock) {
                if (!t.removed && t.loaded) {
                    b = t.bitmap;
                    try {
                        Log.d("ResProvider", "UploadToResTexture, , id:" + id + ",width:" + b.getWidth() + ", height:" + b.getHeight());
                    } catch (Exception e) {
                        Log.e("ResProvider", "UploadToResTexture error:", e);
                    }
                }
            }
        }
        return b;

    }

    /**
     * removed is set under the lock before recycling, so a worker still rendering sees it and
     * drops its bitmap rather than storing into a released entry.
     */
    public void releaseAsyncTexture(int id) {
        AsyncTexture t = asyncTextures.get(id);
        Log.d("ResProvider", "RemoveAsyncResTexture, id:" + id);
        if (t != null) {
            synchronized (t.lock) {
                t.removed = true;
                if (t.bitmap != null) {
                    t.bitmap.recycle();
                    t.bitmap = null;
                }
            }
            asyncTextures.remove(id);
        }
    }

    /* ================= Async Text Methods ================= */

    public int requestAsyncTextTexture(final int textId, final int scrollY, final int height, final int offsetX, final int offsetY, final double ratio) {
        // The entry is registered before the task is posted so the caller can poll the returned id
        // at once.
        final int id = nextId++;
        final AsyncTexture texture = new AsyncTexture(id);
        asyncTextures.put(id, texture);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (texture != null) {
                    synchronized (texture.lock) {
                        // Skips the rendering entirely if the id was released before the task got
                        // to run.
                        if (texture.removed) return;
                    }
                    // Rendering runs outside the lock so polling and release are not blocked
                    // meanwhile; isSync false makes a fresh bitmap instead of a pooled one.
                    Bitmap bitmap = renderMultiLineText(textId, scrollY, height, offsetX, offsetY, false, ratio);
                    synchronized (texture.lock) {
                        Log.d("ResProvider", "RequestAsyncTextTexture, id:" + id);
                        // Checked again because release may have happened during rendering; the
                        // new bitmap is then left unstored.
                        if (texture.removed) return;
                        texture.bitmap = bitmap;
                        texture.loaded = true;
                        // Prompts the renderer to draw again, which is when it polls
                        // isTextureReady.
                        forgeCanvas.requestRender();
                    }
                }
            }
        });
        return id;
    }

    /**
     * Same protocol as requestAsyncTextTexture, with content from getPluginResource; an
     * unsupported type still marks the entry loaded, with a null bitmap.
     */
    public int requestAsyncPluginTexture(final int type, final int[] keys, final double[] vals, final String[] names, final byte[] message) {
        final int id = nextId++;
        final AsyncTexture texture = new AsyncTexture(id);
        asyncTextures.put(id, texture);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (texture != null) {
                    synchronized (texture.lock) {
                        if (texture.removed) return;
                    }
                    Bitmap bitmap = getPluginResource(type, keys, vals, names, message);
                    synchronized (texture.lock) {
                        Log.d("ResProvider", "RequestAsyncTextTexture, id:" + id);
                        if (texture.removed) return;
                        texture.bitmap = bitmap;
                        texture.loaded = true;
                        forgeCanvas.requestRender();
                    }
                }
            }
        });
        return id;
    }

    // region Async

    public int requestAsyncRender(final String renderInstruction) {
        final int id = nextId++;
        final AsyncTexture texture = new AsyncTexture(id);
        asyncTextures.put(id, texture);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (texture.lock) {
                    if (texture.removed) return;
                }
                Bitmap bitmap = renderString(renderInstruction, true);
                synchronized (texture.lock) {
                    if (texture.removed) return;
                    texture.bitmap = bitmap;
                    texture.loaded = true;
                    forgeCanvas.requestRender();
                }
            }
        });
        return id;
    }

    /**
     * drawPatternBitmap runs with async true, so it draws through bufferCanvas.
     */
    public int requestAsyncDraw(final String drawInstruction) {
        final int id = nextId++;
        final AsyncTexture texture = new AsyncTexture(id);
        asyncTextures.put(id, texture);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (texture.lock) {
                    if (texture.removed) return;
                }
                Bitmap bitmap = drawPatternBitmap(drawInstruction, true);
                synchronized (texture.lock) {
                    if (texture.removed) return;
                    texture.bitmap = bitmap;
                    texture.loaded = true;
                    forgeCanvas.requestRender();
                }
            }
        });
        return id;
    }

    // endregion

    public int startNativeTextLoad(String desc, String[] keys, int[] values) {
        // Only keys[0] and values[0] are read; empty arrays throw ArrayIndexOutOfBoundsException.
        // The result is whatever getTextWidth returns for desc.
        jsv.layout.TextMeasureUtils.MeasureOptions options = new jsv.layout.TextMeasureUtils.MeasureOptions(keys[0], values[0], false, false, false, false);
        return jsv.layout.TextMeasureUtils.getTextWidth(desc, options, textResource);
    }

    /**
     * The layout is built on the worker; getAsyncTextLayout later moves it into textInfos once
     * isAsyncTextLoaded reports 1.
     */
    public int requestAsyncTextInfo(final byte[] message, final String[] keys, final int[] values, final double[] dims) {
        final int id = nextId++;
        final AsyncTextInfo texture = new AsyncTextInfo(id);
        asyncTextInfos.put(id, texture);
        handler.post(()->{
            if (texture != null) {
                synchronized (texture.lock) {
                    if (texture.removed) return;
                }
                // new String(byte[]) decodes the message with the platform default charset.
                jsv.layout.TextLayout textInfo = new jsv.layout.TextLayout(textStyleMap, textResource, new String(message), keys, values, dims);
                synchronized (texture.lock) {
                    Log.d("ResProvider", "RequestAsyncTextInfo2, load done id:" + id + " removed: " + texture.removed);
                    if (texture.removed) return;
                    texture.textInfo = textInfo;
                    texture.loaded = true;
                    forgeCanvas.requestRender();
                }
            }
        });
        return id;
    }

    /**
     * removed is not checked here; a released id already has no map entry, so it gives 0.
     */
    public int isAsyncTextLoaded(int id) {
        AsyncTextInfo texture = asyncTextInfos.get(id);
        Log.d("ResProvider", "getAsyncTextLoadInfo, id:" + id + " " + texture + " loaded: " + (texture != null && texture.loaded));
        if (texture != null) {
            synchronized (texture.lock) {
                if (texture.loaded) return 1;
            }
        }
        return 0;
    }

    /**
     * Returns null for unknown, pending or removed ids. Each successful call puts the layout into
     * textInfos, so later text textures can find it by layout id; the async entry itself stays
     * until removeAsyncTextInfo.
     */
    public int[] getAsyncTextLayout(int id) {
        AsyncTextInfo texture = asyncTextInfos.get(id);
        int[] layout = null;
        if (texture != null) {
            synchronized (texture.lock) {
                if (texture.removed || !texture.loaded) return layout;
                textInfos.put(texture.textInfo.getLayoutId(), texture.textInfo);
                layout = buildTextLayout(texture.textInfo);
            }
        }
        return layout;
    }

    /**
     * Only drops the async entry; a layout already copied into textInfos remains until
     * releaseTextInfo.
     */
    public void removeAsyncTextInfo(int nativeTextId) {
        AsyncTextInfo texture = asyncTextInfos.get(nativeTextId);
        Log.d("ResProvider", "RemoveAsyncResTexture, id:" + nativeTextId);
        if (texture != null) {
            synchronized (texture.lock) {
                texture.removed = true;
            }
            asyncTextInfos.remove(nativeTextId);
        }
    }

    public void preloadFont(String path) {
        textStyleMap.addStyles(path);
    }

    public Bitmap renderTexture(String patternDesc) {
        return drawPatternBitmap(patternDesc, false);
    }

    /**
     * An unknown id only logs; nothing else changes.
     */
    public void releaseTextInfo(int nativeLayoutId) {
        jsv.layout.TextLayout temp = textInfos.remove(nativeLayoutId);
        if (temp == null) {
           Log.e("ResProvider", "releaseTextInfo with obj is null(id=" + nativeLayoutId + ")");
        }
    }

    public Bitmap renderBitmap(String patternDesc) {
        return renderString(patternDesc, false);
    }

    /**
     * The pool is trimmed before the sync render draws into a pooled bitmap.
     */
    public Bitmap renderTextSync(int textId, int scrollY, int height, int offsetX, int offsetY, double ratio) {
        bitmapPool.trim();
        return renderMultiLineText(textId, scrollY, height, offsetX, offsetY, true, ratio);
    }

    public Bitmap loadAttachedBitmap(String id, String debugInfo) {
        return forgeCanvas.getCanvasAttach().loadBitmap(forgeCanvas.getContext(), id, debugInfo);
    }

    public boolean isDownloaded(String url) {
        return forgeCanvas.getDownloadManager().lookup(url) != null;
    }

    /**
     * For ARGB_8888, a predecoded resource is used only if it has a positive native handle.
     * Otherwise the file comes from the download manager; a null file means not downloaded and
     * gives null, as does a failed decode.
     */
    public BitmapProxy decodeImage(String url, int pixelFormat, int targetWidth) {
        if(AsyncResource.toBitmapConfig(pixelFormat) == Bitmap.Config.ARGB_8888){
            BitmapResource res = forgeCanvas.getPreDecodeManager().loadPredecoded(url, decodeMode);
            if (res != null && res.nativeHandle > 0) {
                return new BitmapProxy(res);
            }
        }
        File file = forgeCanvas.getDownloadManager().fetch(url, null, null, false).getFile();
        if (file != null) {
            BitmapResource res = decodeFile(file, AsyncResource.toBitmapConfig(pixelFormat), targetWidth, forgeCanvas.getGLInfo().maxTextureSize, decodeMode);
            if (res != null) {
                return new BitmapProxy(res);
            } else {
                Log.e("ResProvider", "DecodeImage failed.");
                return null;
            }
        } else {
            Log.e("ResProvider", "DecodeImage while image not downloaded");
            return null;
        }
    }

    /**
     * trackId, process id plus a running count, only tags log lines. The native path runs only for
     * ARGB_8888 and fills result as handle, width, height, extra.
     */
    public static BitmapResource decodeFile(File file, Bitmap.Config config, int targetWidth, int maxSize, int mode) {
        String trackId = android.os.Process.myPid() + ":" + decodeCounter++;
        boolean scaled = true;
        int srcWidth;
        int srcHeight;
        if (config == Bitmap.Config.ARGB_8888) {
            // result: native handle, width, height, extra info
            int[] result = new int[4];
            int ret;
            try {
                ret = NativeBridge.NativeTryTurboJpeg(file.getCanonicalPath(), trackId, targetWidth, maxSize, true, mode, result);
            } catch (Exception e) {
                Log.e("ResProvider", "NativeTryTurboJpeg error", e);
                ret = -1;
            }
            // result starts zeroed, so a thrown exception leaves sizes 0 and forces the
            // BitmapFactory bounds pass below.
            srcWidth = result[1];
            srcHeight = result[2];
            // If the native decode fails but reported a size, that size is reused and the bounds
            // pass is skipped.
            if (ret >= 0) {
                BitmapResource res = new BitmapResource(mode);
                res.setNativeHandle(result[0], srcWidth, srcHeight, result[3]);
                Log.d("ResProvider", "ResProvider Decode success(use tj): trackId=" + trackId);
                return res;
            }
        } else {
            srcWidth = 0;
            srcHeight = 0;
        }
        if (srcWidth == 0 || srcHeight == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: only outWidth and outHeight are filled, and no pixels are
            // allocated.
            options.inJustDecodeBounds = true;
            try {
                FileInputStream stream = new FileInputStream(file);
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();
            } catch (IOException e) {
                Log.e("ResProvider", "BitmapFactory.decodeStream failed", e);
            }
            srcWidth = options.outWidth;
            srcHeight = options.outHeight;
        }
        float scale;
        int dstHeight;
        // Downscales only if the target is positive, below both source width and maxSize, and the
        // ratio is under 0.9. Source 4000x3000 with target 1000 gives scale 0.25 and 1000x750;
        // source 1000 wide with target 950 gives 0.95, so it decodes at full size.
        if (targetWidth > 0 && targetWidth < srcWidth && targetWidth < maxSize && (scale = (float) targetWidth / srcWidth) < 0.9F) {
            dstHeight = (int) (scale * srcHeight);
        } else {
            targetWidth = srcWidth;
            dstHeight = srcHeight;
            scaled = false;
        }
        // Either side over maxSize gives null; for example 5000x3000 at full size with maxSize
        // 4096 is refused.
        if (targetWidth <= maxSize && dstHeight <= maxSize) {
            Bitmap bitmap = ImageAsyncHolder.decodeSampled(file, file.getAbsolutePath(), maxSize, srcWidth, srcHeight, targetWidth, dstHeight, config, scaled);
            if (bitmap == null) {
                Log.e("ResProvider", "ResProvider Decode failed(bitmap null): trackId=" + trackId + " path=" + file.getAbsolutePath());
                return null;
            }
            Log.d("ResProvider", "Decode success: trackId=" + trackId);
            BitmapResource res = new BitmapResource(mode);
            res.setBitmap(bitmap);
            return res;
        }
        return null;
    }

    public boolean hasCachedResource(long handle) {
        return videoManager.isFrameAvailable(handle);
    }

    /**
     * forgeCanvas is copied to a final local for the lambda, and textureId is narrowed to int for
     * the video manager.
     */
    public void scheduleCacheLoad(long handle, long textureId) {
        final ForgeCanvas forgeCanvas = this.forgeCanvas;
        videoManager.createSurface(handle, (int) textureId, () -> {
            if (forgeCanvas != null) {
                forgeCanvas.requestRender();
            }
        });
    }

    public void evictCache(long textureId) {
        videoManager.releaseSurface((int) textureId);
    }

    /**
     * A zero in either dimension trims the pool with (true, -1L); otherwise the pool is asked for
     * a width x height bitmap, which is not kept here.
     */
    public void resizePool(int width, int height) {
        if(width == 0 || height == 0)
            bitmapPool.trim(true, -1L);
        else
            bitmapPool.obtain(width, height);
    }

    /* ================= TextInfo Methods ================= */

    public int[] loadAttachedTextInfo(byte[] message, String[] keys, int[] values, double[] dims) {
        jsv.layout.TextLayout textInfo = new jsv.layout.TextLayout(textStyleMap, textResource, new String(message), keys, values, dims);
        textInfos.put(textInfo.getLayoutId(), textInfo);
        return buildTextLayout(textInfo);
    }

    /* ================= Helper Methods ================= */

    public static ResProvider create(long canvasHandle, int mode) {
        return new ResProvider(canvasHandle, mode);
    }

    public Bitmap getResource(int type, int[] keys, double[] vals, String[] names, byte[] message) {
        return getPluginResource(type, keys, vals, names, message);
    }

    /**
     * state 1 adds a 1 px border and the highlight corner color. radius 0 with state 1 gives a
     * 10x10 square (radius 9 plus border); otherwise any radius of 4 or less becomes 4. Colors are
     * fixed ARGB ints.
     */
    public Bitmap createMarkerBitmap(int radius, int state) {
        int border = state == 1 ? 1 : 0;
        boolean highlighted = state == 1;
        boolean square;
        if (radius == 0 && state == 1) {
            radius = 9;
            square = true;
        } else {
            if (radius - 2 <= 2) {
                radius = 4;
            }
            square = false;
        }
        int size = radius + border;
        Bitmap bitmap = bitmapPool.obtain(size, size);
        Canvas canvas = mainCanvas;
        canvas.setBitmap(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (square) {
            bitmap.eraseColor(-16756481);
            paint.setColor(-11781889);
            float start = border;
            // The rectangle end is pushed 5 px past the bitmap edge, so the fill runs off the
            // edge: for a size-10 marker, rects span 1..15 and 2..15, clipped to 10x10.
            size += 5;
            float end = size;
            canvas.drawRect(start, start, end, end, paint);
            paint.setColor(-65281);
            float innerStart = border + 1;
            canvas.drawRect(innerStart, innerStart, end, end, paint);
        } else {
            bitmap.eraseColor(-16756481);
            paint.setColor(-65281);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // The circle is centered on the bottom-right corner, so only its upper-left quarter
            // falls inside the bitmap.
            float center = size;
            canvas.drawCircle(center, center, radius, paint);
            int cornerColor = highlighted ? -11781889 : -65281;
            // Two pixels each at the top-right and bottom-left corners are overwritten with
            // cornerColor.
            bitmap.setPixel(size - 1, 0, cornerColor);
            bitmap.setPixel(size - 2, 0, cornerColor);
            bitmap.setPixel(0, size - 1, cornerColor);
            bitmap.setPixel(0, size - 2, cornerColor);
        }
        return bitmap;
    }

    public Bitmap createSolidBitmap(int width, int height, String colorHex) {
        Canvas canvas = mainCanvas;
        Bitmap bitmap = bitmapPool.obtain(width, height);
        canvas.setBitmap(bitmap);
        // Clearing first wipes any old pixels in the pooled bitmap, so a translucent color is not
        // blended over them.
        clearCanvas(canvas, new Paint());
        canvas.drawColor(ColorUtils.parseColor(colorHex));
        return bitmap;
    }

    /* ================= Internal Rendering Logic ================= */

    private Bitmap drawBorderBitmap(Paint paint, int radius, int gradientType, int stop, int totalWidth, int[] colors, int[] widths) {
        Canvas canvas = mainCanvas;
        Bitmap bitmap = bitmapPool.obtain(radius * 2 + totalWidth, radius * 2 + totalWidth);
        canvas.setBitmap(bitmap);
        clearCanvas(canvas, paint);
        Log.d("ResProvider", "drawCircleBorder gradient_type :" + gradientType);
        int baseRadius = radius;

        final int center = (radius * 2 + totalWidth) / 2;
        switch (gradientType) {
            case 0:
                int current = baseRadius;
                for (int i = 0; i < stop; i++) {
                    int color = colors[i];
                    int width = widths[i];
                    paint.setStrokeWidth(width);
                    paint.setColor(color);
                    // Each ring's centerline sits half its width past the previous edge. Radius 10
                    // with widths {4,6} gives side 40 and center 20: rings at 12 (covering 10..14)
                    // and 17 (covering 14..20). Integer halves lose a pixel for odd widths.
                    current += width / 2;
                    canvas.drawCircle(center, center, current, paint);
                    current += width / 2;
                }
                break;
            case 1:
                float[] stops = new float[stop];
                // Stops are ring-edge radii divided by center: with the same example,
                // (10+2)/20=0.6 and then 18/20=0.9. The single stroke of width 10 at radius 15
                // covers 10..20. stop must be at least 1.
                stops[0] = ((float) (baseRadius + widths[0] / 2)) / center;
                int offset = baseRadius + widths[0] / 2;
                for (int i = 1; i < stop; i++) {
                    offset += widths[i];
                    stops[i] = ((float) offset) / center;
                }
                int strokeW = totalWidth / 2;
                paint.setShader(new RadialGradient(center, center, center, colors, stops, Shader.TileMode.CLAMP));
                paint.setStrokeWidth(strokeW);
                canvas.drawCircle(center, center, center - strokeW / 2, paint);
                break;
        }

        return bitmap;
    }

    /**
     * The square side is width + totalWidth. Rings are drawn from the last entry inward, so the
     * last entry is outermost. Width 20 with widths {2,4} gives side 32: the 4 px ring covers 0..4
     * and 28..32, then the 2 px ring covers 4..6 and 26..28.
     */
    private Bitmap drawRectBorder(Paint paint,int width, int steps, int totalWidth, int[] colors, int[] widths) {
        Canvas canvas = mainCanvas;
        Bitmap bitmap = bitmapPool.obtain(width + totalWidth, width + totalWidth);
        canvas.setBitmap(bitmap);
        clearCanvas(canvas, paint);

        int currentWidth = width + totalWidth;
        int offset = 0;
        for (int i = steps - 1; i >= 0; i--) {
            int color = colors[i];
            int step = widths[i];
            paint.setStrokeWidth(step);
            paint.setColor(color);

            offset += step / 2;
            currentWidth -= step / 2;
            canvas.drawRect((float)offset, (float)offset, (float)currentWidth, (float)currentWidth ,paint);
            currentWidth -= step / 2;
            offset += step / 2;
        }
        return bitmap;
    }

    public Bitmap renderString(String text, boolean isAsync) {
        Canvas currentCanvas = isAsync ? bufferCanvas : mainCanvas;
        Bitmap bmp = CanvasResProvider.render(currentCanvas, text);
        return bmp;
    }

    /**
     * Reads W, H, L, TN, URL, BG and FG; any missing key or JSON error returns a blank 1x1 bitmap.
     * The result is newly allocated, not pooled.
     */
    public Bitmap drawPatternBitmap(String json, boolean async) {
        Bitmap bitmap;
        try {
            JSONObject obj = new JSONObject(json);
            int width = obj.getInt("W");
            int height = obj.getInt("H");
            int brushSize = obj.getInt("L");
            int texNum = obj.getInt("TN");
            String url = obj.getString("URL");
            String bgColorStr = obj.getString("BG");
            String fgColorStr = obj.getString("FG");

            int backgroundColor = ColorUtils.parseColor(bgColorStr);
            int foregroundColor = ColorUtils.parseColor(fgColorStr);

            TileGrid tileGrid = new TileGrid(texNum, brushSize);
            tileGrid.setSource(url);
            tileGrid.load();

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas currentCanvas = async ? bufferCanvas : mainCanvas;

            currentCanvas.setBitmap(bitmap);
            Paint p = new Paint();
            clearCanvas(currentCanvas, p);
            // The grid is the tile grid size plus a 2-cell background margin on each side, so an
            // n-cell tile grid draws (n+4)x(n+4) cells.
            float tileGapWidth = (float) width / (tileGrid.getSize() + 4);
            float tileGapHeight = (float) height / (tileGrid.getSize() + 4);
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < tileGrid.getSize() + 4; i++) {
                for (int j = 0; j < tileGrid.getSize() + 4; j++) {
                    // Only inner cells map to the tile grid, at row i-2 and column j-2; margin
                    // cells always take the background color.
                    if (i >= 2 && i <= tileGrid.getSize() + 1 && j >= 2 && j <= tileGrid.getSize() + 1) {
                        p.setColor(tileGrid.isFilled(i - 2, j - 2) ? foregroundColor : backgroundColor);
                    } else {
                        p.setColor(backgroundColor);
                    }
                    // Cells start at a rounded position and span ceil(end) minus floor(start), so
                    // neighbours overlap rather than leave gaps. Width 100 with 30 cells (3.33
                    // px): cell 1 covers 3..7 and cell 2 covers 7..11.
                    float gapWidth = (float) (Math.ceil((j + 1) * tileGapWidth) - Math.floor(j * tileGapWidth));
                    float gapHeight = (float) (Math.ceil((i + 1) * tileGapHeight) - Math.floor(i * tileGapHeight));
                    float x = Math.round(j * tileGapWidth);
                    float y = Math.round(i * tileGapHeight);
                    currentCanvas.drawRect(x, y, x + gapWidth, y + gapHeight, p);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    /**
     * Expects a borders array of {color, width} entries, summed into alloc as twice each width.
     * type 0 needs radius and gradient_type; type 1 needs width. Any other type or a JSON error
     * returns null.
     */
    public Bitmap drawBorderBitmap(String json) {
        Bitmap bitmap = null;
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray items = obj.getJSONArray("borders");
            int fillType = obj.getInt("type");
            int stop = items.length();
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            int alloc = 0;
            int[] colors = new int[items.length()];
            int[] widths = new int[items.length()];
            for (int i = 0; i < stop; i++) {
                JSONObject item = items.getJSONObject(i);
                int color = ColorUtils.parseColor(item.getString("color"));
                int width = item.getInt("width");
                colors[i] = color;
                alloc += width * 2;
                widths[i] = width;
            }
            switch (fillType) {
                case 0:
                    int radius = obj.getInt("radius");
                    int gradientType = obj.getInt("gradient_type");
                    bitmap = drawBorderBitmap(paint, radius, gradientType, stop, alloc, colors, widths);
                    break;
                case 1:
                    int width = obj.getInt("width");
                    bitmap = drawRectBorder(paint, width, stop, alloc, colors, widths);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // region Private Helpers

    private Bitmap getPluginResource(int type, int[] keys, double[] vals, String[] names, byte[] message) {
        // Types 1 and 2 both load the same attached text icon.
        switch (type){
            case 0x01:
            case 0x02:
                return GetGlobalTextIcon(names, message);
            default:
                Log.e("ResProvider", "undefined resource type.");
                return null;
        }
    }

    private Bitmap GetGlobalTextIcon(String[] name, byte[] message){
        // Exactly one name is required; the message is passed along as debug text.
        if(name.length != 1){
            Log.e("ResProvider", "GetResource error: PLUGIN_RESOURCE invalid params");
            return null;
        }
        return loadAttachedBitmap(name[0], new String(message));
    }

    /**
     * Returns {0} when the layout is not ready. Otherwise it returns layoutId, sectionCount, the
     * constant 4 and the full height with offset, followed by four ints per section: top, height,
     * first line and last line.
     */
    private int[] buildTextLayout(jsv.layout.TextLayout layout){
        if(!layout.isReady()) return new int[]{0};
        List<Integer> rawData = new ArrayList<>();
        rawData.add(layout.getLayoutId());

        List<jsv.layout.TextLine> lines = layout.getLines();
        int lineHeight = layout.getLineHeight();
        boolean hasOverflow = layout.isOverflow();
        int maxLines = layout.getMaxLines();
        int topOffset = layout.getTopOffset();
        int totalHeight = layout.getTextHeight();
        // maxLines is compared with and divided by pixel heights here. Index 1 holds a placeholder
        // 0 until the section count is known.
        if(hasOverflow && totalHeight >= maxLines) {
            rawData.add(0);
            rawData.add(4);
            rawData.add(totalHeight + topOffset);

            // A page shorter than one line still holds one line.
            int linesPerSec = Math.max(1, maxLines / lineHeight);
            int perSecHeight = linesPerSec * lineHeight;
            // Example: lineHeight 20, maxLines 100, 12 lines give 5 lines per section and count 2,
            // so sections (off,100,0,4) and (100+off,100,5,9) are written; the remaining 2 lines
            // become (200+off,40,10,11), and the count becomes 3.
            int count = (lines.size()/ linesPerSec);
            for(int i = 0; i < count; ++i) {
                rawData.add(i * linesPerSec * lineHeight + topOffset);
                rawData.add(perSecHeight);
                rawData.add(i * linesPerSec);
                rawData.add(i * linesPerSec + linesPerSec - 1);
            }

            if (lines.size() - linesPerSec * count > 0) {
                rawData.add(linesPerSec * count * lineHeight + topOffset);
                rawData.add((lines.size() - linesPerSec * count) * lineHeight);
                rawData.add(linesPerSec * count);
                rawData.add(lines.size() - 1);
                rawData.set(1, count + 1);
            } else {
                rawData.set(1, count);
            }
        } else {
            // Without overflow, one section covers every line; an empty layout gives a last line
            // of -1.
            rawData.add(1);
            rawData.add(4);
            rawData.add(totalHeight + topOffset);
            rawData.add(topOffset);
            rawData.add(totalHeight);
            rawData.add(0);
            rawData.add(lines.size() - 1);
        }
        int[] temp = new int[rawData.size()];
        for(int i = 0; i < rawData.size(); i++){
            temp[i] = rawData.get(i);
        }
        return temp;
    }

    // endregion

    private Bitmap renderMultiLineText(int id, int scrollOffset, int height, int offsetX, int offsetY, boolean isSync, double ratio){

        // An unknown layout id still yields a 1x1 bitmap, never null. The sync path draws into
        // pool bitmaps, and the async path allocates new ones because async entries recycle their
        // bitmap on release.
        // Read once, so a concurrent releaseTextInfo can't remove it between a check and a get.
        jsv.layout.TextLayout textInfo = textInfos.get(id);
        if(textInfo == null){
            Log.d("ResProvider", "GetMultLineTextTexture failed. text info cache doesn't exist.");
            Bitmap bitmap = null;
            if(isSync){
                bitmap = bitmapPool.obtain(1,1);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            return bitmap;
        }

        // Width rounds up and height rounds to nearest: layout width 101 at ratio 1.5 gives 152,
        // height 40 gives 60.
        TextPaint paint = textInfo.createPaint(ratio);
        int scaledWidth = (int)Math.ceil(textInfo.getWidth() * ratio);
        int scaledHeight = (int)Math.round(height * ratio);
        if(scaledWidth > 0 && scaledHeight > 0){
            Bitmap bitmap = null;
            if(isSync){
                bitmap = bitmapPool.obtain(scaledWidth, scaledHeight);
            } else {
                bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            }
            // A new Canvas per call, so neither shared canvas is touched from either thread.
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            clearCanvas(canvas, paint);
            canvas.drawColor(textInfo.getTextColorAlpha());
            // The scroll offset applies only to overflowing layouts; others always draw from the
            // top.
            int scrollY = textInfo.isOverflow() ? -scrollOffset : 0;
            jsv.layout.TextRenderer.drawWrappedText(canvas, textResource, textInfo, offsetX, offsetY, scrollY, (float) ratio);
            return bitmap;
        } else {
            Log.d("ResProvider", "GetMultLineTextTexture size failed, text=" + textInfo.getText() + " w=" + textInfo.getWidth() + " h=" + height + " scale=" + ratio);
            Bitmap bitmap = null;
            if(isSync){
                bitmap = bitmapPool.obtain(1,1);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            return bitmap;
        }
    }

    /* ================= Bitmap Utils ================= */

    void clearCanvas(Canvas canvas, Paint paint){
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /* ================= Gradient Methods ================= */

    public Bitmap drawLinearGradient(String params, String colorJson) {
        Bitmap bitmap = null;
        try {
            JSONObject obj = new JSONObject(params);
            int x0 = obj.getInt("x0");
            int y0 = obj.getInt("y0");
            int x1 = obj.getInt("x1");
            int y1 = obj.getInt("y1");
            int width = Math.abs(x0 - x1) + 1, height = Math.abs(y0 - y1) + 1;
            int dstW = width + 2, dstH = height + 2;
            JSONArray colorStop = new JSONArray(colorJson);
            int stop = colorStop.length();
            int[] colors = new int[stop];
            float[] stops = new float[stop];
            for (int i = 0; i < stop; i++) {
                JSONObject item = (JSONObject) colorStop.get(i);
                stops[i] = (float) item.getDouble("stop");
                colors[i] = ColorUtils.parseColor(item.getString("color"));
            }
            bitmap = bitmapPool.obtain(dstW, dstH);
            Canvas canvas = mainCanvas;
            canvas.setBitmap(bitmap);
            Paint paint = new Paint();
            clearCanvas(canvas, paint);
            // The larger coordinate gains one so the gradient spans the last pixel too; equal
            // coordinates are left as they are.
            if (x0 != x1) if (x0 > x1) x0++; else x1++;
            if (y0 != y1) if (y0 > y1) y0++; else y1++;
            x0 += 1;
            x1 += 1;
            y0 += 1;
            y1 += 1;
            LinearGradient shader = new LinearGradient(x0, y0, x1, y1, colors, stops, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawRect(0, 0, dstW, dstH, paint);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
