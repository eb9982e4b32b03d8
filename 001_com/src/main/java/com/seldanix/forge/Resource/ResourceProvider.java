/*
 * Builds Android bitmaps and text layouts for a ForgeCanvas found through a native handle.
 * Synchronous builders draw module grids from QrCode, filled rectangles, circles, linear
 * gradients, borders and multi-line text. The asynchronous request methods take an id from nextId,
 * store a request object and post the work to one HandlerThread. The caller then polls
 * isTextureReady or isAsyncTextLoaded, fetches the result with getTextureBitmap or
 * getAsyncTextLayout, and ends with removeAsyncTexture or removeAsyncText. Each request's lock
 * guards its flags, so a removal that races the worker makes the worker drop its result. Finished
 * text layouts stay in textInfos under their own ids until releaseTextInfo, and
 * renderMultiLineText reads them from there.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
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
import com.seldanix.forge.Base.ColorUtil;
import com.seldanix.forge.Base.QrCode;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.NativeObjectRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import richtext.layout.TextInfo;
import richtext.layout.TextLine;
import richtext.layout.TextMeasurer;
import richtext.layout.TextPainter;
import richtext.layout.TypefaceProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceProvider {
    /**
     * The pooled builders (circle, filled, gradient and border) all draw through this one canvas.
     * Each call rebinds it with setBitmap before drawing, so afterwards it points at the last
     * bitmap built.
     */
    private final Canvas scratchCanvas = new Canvas();
    private final Canvas drawCanvas = new Canvas();

    /**
     * Texture and text requests both take their ids from this one counter, so an id appears in at
     * most one of the two request maps. It starts at 1, so 0 is never issued.
     */
    private int nextId = 1;
    /**
     * Keyed by request id. An entry stays until removeAsyncTexture, even after its bitmap has been
     * fetched.
     */
    private Map<Integer, TextureRequest> textureRequests = new ConcurrentHashMap<Integer, TextureRequest>();
    private Map<Integer, TextRequest> textRequests = new ConcurrentHashMap<Integer, TextRequest>();
    /**
     * Keyed by TextInfo.getId(), not by request id. layoutText, layoutTextWithStyles and
     * getAsyncTextLayout fill it, and releaseTextInfo empties it.
     */
    private Map<Integer, TextInfo> textInfos = new ConcurrentHashMap<Integer, TextInfo>();
    /**
     * Hands a result from the render thread to the caller. The worker sets bitmap and ready under
     * lock, and removeAsyncTexture sets removed under the same lock.
     */
    class TextureRequest {
        public Bitmap bitmap;
        public boolean removed = false;
        public boolean ready = false;
        public Object lock = new Object();
    }

    /**
     * Text counterpart of TextureRequest. The worker sets textInfo and loaded under lock, and
     * removeAsyncText sets removed.
     */
    class TextRequest {
        public TextInfo textInfo;
        public boolean removed = false;
        public boolean loaded = false;
        public Object lock = new Object();
    }

    private ForgeCanvas forgeCanvas;
    private HandlerThread renderThread;
    private Handler renderHandler;
    private NativeRenderer nativeRenderer;
    private BitmapPool bitmapPool;
    private TextStyleMap styleMap;
    private TextMeasurer textMeasurer = new TextMeasurer();
    private TypefaceProvider textContext;

    /**
     * The Handler is bound to the render thread's looper, so posted jobs run one at a time, in
     * post order, on that thread. The typeface provider comes from the canvas attach and is shared
     * by every layout and draw.
     */
    private ResourceProvider(long nativeHandle) {
        forgeCanvas = NativeObjectRegistry.get(nativeHandle, ForgeCanvas.class);
        renderThread = new HandlerThread("ResProviderThread");
        renderThread.start();
        Looper loop = renderThread.getLooper();
        renderHandler = new Handler(loop);
        bitmapPool = new BitmapPool();
        nativeRenderer = new NativeRenderer();
        styleMap = new TextStyleMap();
        textContext = forgeCanvas.getCanvasAttach().getTypefaceProvider();
    }

    /**
     * The only way to build an instance. The constructor is private.
     */
    public static ResourceProvider create(long nativeHandle) {
        return new ResourceProvider(nativeHandle);
    }

    /**
     * Reads W, H, L, TN, URL, BG and FG, feeds URL into a QrCode built from TN and L, and paints
     * its modules as a count×count grid of FG and BG cells. The bitmap comes from createBitmap,
     * not the pool. On a JSON error the result is a 1×1 bitmap instead of null.
     */
    public Bitmap buildTiledBitmap(String jsonConfig) {
        Bitmap bitmap;
        try {
            JSONObject conf = new JSONObject(jsonConfig);
            int w = conf.getInt("W");
            int h = conf.getInt("H");
            int level = conf.getInt("L");
            int tileNum = conf.getInt("TN");
            String resUrl = conf.getString("URL");
            String bgColor = conf.getString("BG");
            String defColor = conf.getString("FG");
            int bgColorInt = ColorUtil.parseColor(bgColor);
            int defColorInt = ColorUtil.parseColor(defColor);
            QrCode tiledImg = new QrCode(tileNum, level);
            tiledImg.addData(resUrl);
            tiledImg.make();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Its own canvas, since this public call can run beside a queued request on the
            // render thread.
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            Paint paint = new Paint();
            clearCanvas(canvas, paint);
            // two background cells of margin on every side
            int count = tiledImg.getModuleCount() + 2 * 2;
            // Cell size in pixels. For example, 21 modules give count 25, so W = 100 gives rectW =
            // 4.0.
            float rectW = w / (float) count;
            float rectH = h / (float) count;
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < count; j++) {
                    // Margin cells and light modules get BG and dark modules get FG. The shift by
                    // 2 maps a grid cell back to its module index.
                    boolean shouldUseDef = i < 2 || i > tiledImg.getModuleCount() + 1 || j < 2
                            || j > tiledImg.getModuleCount() + 1 || !tiledImg.isDark(i - 2, j - 2);
                    paint.setColor(shouldUseDef ? bgColorInt : defColorInt);
                    // The cell extent is the ceiling of its right edge minus the floor of its left
                    // edge, so fractional cells overlap instead of leaving seams. With rectW = 3.5
                    // and j = 1, x = ceil(7) − floor(3.5) = 4 and the cell starts at round(3.5) =
                    // 4, reaching 8, while cell 2 starts at 7.
                    float x = (float) Math.ceil((j + 1) * rectW) - (float) Math.floor(j * rectW);
                    float y = (float) Math.ceil((i + 1) * rectH) - (float) Math.floor(i * rectH);
                    canvas.drawRect(Math.round(j * rectW), Math.round(i * rectH), Math.round(j * rectW) + x,
                            Math.round(i * rectH) + y, paint);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    /**
     * Synchronous path that draws into a pooled bitmap. requestAsyncTextTexture uses a fresh
     * bitmap instead.
     */
    public Bitmap getMultiLineTextTexture(int id, int gravity, int heightLimit, int verticalAlign, int padding,
            double scale) {
        return renderMultiLineText(id, gravity, heightLimit, verticalAlign, padding, true, scale);
    }

    /**
     * The side is radius, with a floor of 4: radius 3 gives 4 and radius 5 gives 5. The disc is
     * centred on the bottom-right corner (size, size) with radius size − 1, so the bitmap holds
     * its top-left quarter in red.
     */
    public Bitmap createCircleBitmap(int radius) {
        int size = 4;
        if (radius - 2 > 2) {
            size = radius;
        }
        Bitmap bitmap = bitmapPool.obtain(size, size);
        Canvas canvas = scratchCanvas;
        canvas.setBitmap(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearCanvas(canvas, paint);
        paint.setColor(0xffff0000);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawCircle(size, size, size - 1, paint);
        return bitmap;
    }

    /**
     * CLEAR wipes every pixel to transparent, which matters because pooled bitmaps can hold old
     * content. The paint is then left in SRC mode, so later draws with that same paint replace
     * pixels, alpha included, instead of blending.
     */
    void clearCanvas(Canvas canvas, Paint paint) {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void releaseNativeCanvas(long nativeCanvas) {
        nativeRenderer.release((int) nativeCanvas);
    }

    /**
     * Only the throwaway Paint is cleared. drawColor then uses its default blending, so a
     * translucent colour ends up translucent over the cleared pixels.
     */
    public Bitmap createFilledBitmap(int width, int height, String colorStr) {
        final Canvas canvas = scratchCanvas;
        Bitmap bitmap = bitmapPool.obtain(width, height);
        canvas.setBitmap(bitmap);
        clearCanvas(canvas, new Paint());
        int color = ColorUtil.parseColor(colorStr);
        canvas.drawColor(color);
        return bitmap;

    }

    /**
     * The bitmap covers the inclusive box between the two points: x0 = 0 and x1 = 9 give w = 10.
     * The result is null when the JSON fails or LinearGradient rejects the stops, for example with
     * fewer than two colours.
     */
    public Bitmap createLinearGradientBitmap(String gradientConfig, String colorSiteConfig) {
        Bitmap bitmap = null;
        try {
            JSONObject conf = new JSONObject(gradientConfig);
            int x0 = conf.getInt("x0");
            int y0 = conf.getInt("y0");
            int x1 = conf.getInt("x1");
            int y1 = conf.getInt("y1");
            int w = Math.abs(x0 - x1) + 1;
            int h = Math.abs(y0 - y1) + 1;
            JSONArray keyFrames = new JSONArray(colorSiteConfig);
            int count = keyFrames.length();
            int[] colors = new int[count];
            float[] sites = new float[count];
            for (int i = 0; i < count; i++) {
                // Each key frame needs a numeric "stop" and a "color" string. Stops become the
                // gradient's positions, in the order given.
                final JSONObject page = (JSONObject) keyFrames.get(i);
                sites[i] = (float) page.getDouble("stop");
                String colorString = page.getString("color");
                colors[i] = ColorUtil.parseColor(colorString);
            }
            bitmap = bitmapPool.obtain(w, h);
            Canvas canvas = scratchCanvas;
            canvas.setBitmap(bitmap);
            Paint paint = new Paint();
            clearCanvas(canvas, paint);
            // The end point is pushed one pixel past (x1, y1) to match the inclusive size. REPEAT
            // tiles the gradient beyond it.
            paint.setShader(new LinearGradient(x0, y0, x1 + 1, y1 + 1, colors, sites, Shader.TileMode.REPEAT));
            canvas.drawRect(0, 0, w, h, paint);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A zero in either dimension clears the pool. Otherwise obtain is called with the size, and
     * the bitmap it returns is not kept here.
     */
    public void trimBitmapPool(int width, int height) {
        if (width != 0 && height != 0) {
            bitmapPool.obtain(width, height);
        } else {
            bitmapPool.clear(true);
        }
    }

    /**
     * Expects "borders" as an array of {color, width}. Type 0 draws rings around "radius" and type
     * 1 draws nested squares around "width". Any other type, or a JSON error, returns null.
     */
    public Bitmap createBorderBitmap(String configString) {
        Bitmap bitmap = null;
        try {
            JSONObject conf = new JSONObject(configString);
            JSONArray colorConfigs = conf.getJSONArray("borders");
            int type = conf.getInt("type");
            int count = colorConfigs.length();
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            int[] colorArr = new int[colorConfigs.length()];
            int[] widthArr = new int[colorConfigs.length()];
            int totalWidth = 0;
            for (int i = 0; i < count; i++) {
                JSONObject colorConf = colorConfigs.getJSONObject(i);
                String colorStr = colorConf.getString("color");
                int width = colorConf.getInt("width");
                int color = ColorUtil.parseColor(colorStr);
                colorArr[i] = color;
                // Each border appears on both sides, so widths 2 and 3 give totalWidth 10.
                totalWidth += 2 * width;
                widthArr[i] = width;
            }
            switch (type) {
            case 0:
                int radius = conf.getInt("radius");
                int gradientType = conf.getInt("gradient_type");
                bitmap = drawCircleBorder(paint, radius, gradientType, count, totalWidth, colorArr, widthArr);
                break;

            case 1:
                int width = conf.getInt("width");
                bitmap = drawRectBorder(paint, width, count, totalWidth, colorArr, widthArr);
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The bitmap side is 2·radius + totalWidth and the centre is size/2.
     */
    private Bitmap drawCircleBorder(Paint paint, int radius, int gradientType, int count, int totalWidth,
            int[] colorArr, int[] widthArr) {
        Canvas canvas = scratchCanvas;
        int size = 2 * radius + totalWidth;
        Bitmap bitmap = bitmapPool.obtain(size, size);
        canvas.setBitmap(bitmap);
        clearCanvas(canvas, paint);
        Log.d("ResProvider", "drawCircleBorder gradient_type :" + gradientType);
        switch (gradientType) {
        case 0:
            // Rings grow outward from radius, each stroke centred half its width beyond the
            // previous outer edge. With radius 10 and widths 4 and 6, the rings sit at 12
            // (covering 10–14) and 17 (covering 14–20) on a 40-pixel bitmap. An odd width loses a
            // pixel to integer halving.
            int radiusCurrent = radius;
            for (int i = 0; i < count; i++) {
                int color = colorArr[i];
                int width = widthArr[i];
                paint.setStrokeWidth(width);
                paint.setColor(color);
                int currentCircleRadius = radiusCurrent + width / 2;
                radiusCurrent = currentCircleRadius + width / 2;
                canvas.drawCircle(size / 2, size / 2, currentCircleRadius, paint);
            }
            break;

        case 1:
            // Each colour stop lies at a ring centre as a fraction of the half-size. With radius
            // 10 and widths 4 and 6 (half-size 20), the stops are 12/20 = 0.6 and 18/20 = 0.9.
            float[] stopPosition = new float[count];
            int radiusStop = radius + widthArr[0] / 2;
            stopPosition[0] = (float) (radiusStop) / (size / 2);
            for (int i = 1; i < count; i++) {
                radiusStop += widthArr[i];
                stopPosition[i] = (float) (radiusStop) / (size / 2);
            }
            paint.setShader(new RadialGradient(size / 2, size / 2, size / 2,
                    colorArr, stopPosition, Shader.TileMode.CLAMP));
            // A single stroke carries the gradient. With totalWidth 10 it is 5 wide, drawn at
            // radius 20 − 10/2/2 = 18 under integer division.
            paint.setStrokeWidth(totalWidth / 2);
            canvas.drawCircle(size / 2, size / 2, size / 2 - totalWidth / 2 / 2,
                    paint);
            break;
        }

        return bitmap;
    }

    /**
     * Walks the borders from last to first, so the last entry is outermost. With width 20 and
     * widths [2, 4], the bitmap is 32; border 1 spans 0–4 and 28–32, and border 0 spans 4–6 and
     * 26–28.
     */
    private Bitmap drawRectBorder(Paint paint, int sizeOrigin, int count, int totalWidth, int[] colorArr,
            int[] widthArr) {
        Canvas canvas = scratchCanvas;
        Bitmap bitmap = bitmapPool.obtain(sizeOrigin + totalWidth, sizeOrigin + totalWidth);
        canvas.setBitmap(bitmap);
        clearCanvas(canvas, paint);
        int startX = 0;
        int stopY = sizeOrigin + totalWidth;
        for (int index = count - 1; index >= 0; index--) {
            int currentColor = colorArr[index];
            int currentWidth = widthArr[index];
            paint.setStrokeWidth(currentWidth);
            paint.setColor(currentColor);
            canvas.drawRect(startX + currentWidth / 2, startX + currentWidth / 2, stopY - currentWidth / 2,
                    stopY - currentWidth / 2, paint);
            // The inset advances by the width rounded down to even, so an odd width leaves a
            // one-pixel gap.
            startX += currentWidth / 2 * 2;
            stopY -= currentWidth / 2 * 2;
        }
        return bitmap;
    }

    /**
     * Returns the id at once and builds on the render thread. The request is put in the map before
     * posting, so isTextureReady finds it even before the job runs.
     */
    public int requestTiledBitmap(final String jsonConfig) {
        int id = nextId++;
        TextureRequest request = new TextureRequest();
        textureRequests.put(id, request);
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (request.lock) {
                    if (request.removed) {
                        return;
                    }
                }
                // Built outside the lock, so removeAsyncTexture never waits for drawing. The
                // second check then drops a bitmap whose request was removed meanwhile.
                Bitmap bitmap = buildTiledBitmap(jsonConfig);
                synchronized (request.lock) {
                    if (request.removed) {
                        return;
                    }
                    request.bitmap = bitmap;
                    request.ready = true;

                    // Asks the canvas to redraw, which gives the consumer a frame in which to poll
                    // isTextureReady.
                    forgeCanvas.requestRender();
                }
            }
        });

        return id;
    }

    public void addTextStyles(String jsonString) {
        styleMap.addStyles(jsonString);
    }

    /**
     * Lays out with styleMap, so styles registered through addTextStyles apply.
     * requestAsyncTextInfo uses textMeasurer instead. The bytes are decoded with the platform
     * default charset, which is UTF-8 on Android.
     */
    public int requestAsyncTextLayout(byte[] text, String[] ranges, int[] defaults, double[] baseMetrics) {
        int id = nextId++;
        TextRequest request = new TextRequest();
        textRequests.put(id, request);
        renderHandler.post(() -> {
            if (request != null) {
                synchronized (request.lock) {
                    if (request.removed) {
                        return;
                    }
                }

                // The layout runs outside the lock, so a removal can land during it and is caught
                // by the check below.
                TextInfo textLayout = new TextInfo(styleMap, textContext,
                        new String(text), ranges, defaults, baseMetrics);
                synchronized (request.lock) {
                    Log.d("ResProvider", "RequestAsyncTextInfo2, load done id:" + id + " removed: " + request.removed);
                    if (request.removed) {
                        return;
                    }
                    request.textInfo = textLayout;
                    request.loaded = true;

                    forgeCanvas.requestRender();
                }
            }
        });

        return id;

    }

    /**
     * Same flow as requestAsyncTextLayout, but the TextInfo is built from textMeasurer.
     */
    public int requestAsyncTextInfo(byte[] text, String[] ranges, int[] defaults, double[] baseMetrics) {
        int id = nextId++;
        TextRequest request = new TextRequest();
        textRequests.put(id, request);
        renderHandler.post(() -> {
            if (request != null) {
                synchronized (request.lock) {
                    if (request.removed) {
                        return;
                    }
                }

                TextInfo textLayout = new TextInfo(textMeasurer, textContext,
                        new String(text), ranges, defaults, baseMetrics);
                synchronized (request.lock) {
                    Log.d("ResProvider", "RequestAsyncTextInfo, load done id:" + id + " removed: " + request.removed);
                    if (request.removed) {
                        return;
                    }
                    request.textInfo = textLayout;
                    request.loaded = true;

                    forgeCanvas.requestRender();
                }
            }
        });

        return id;

    }

    /**
     * Returns 1 or 0 rather than a boolean. An id that was never issued, or was removed, gives 0
     * because removeAsyncText deletes the map entry.
     */
    public int isAsyncTextLoaded(int id) {
        int result = 0;
        TextRequest req = textRequests.get(id);
        Log.d("ResProvider", "getAsyncTextLoadInfo, id:" + id + " " + req + " loaded: " + (req != null && req.loaded));
        if (req != null) {
            synchronized (req.lock) {
                if (req.loaded) {
                    result = 1;
                }
            }
        }

        return result;
    }

    /**
     * Moves a finished layout into textInfos under its own id. Element 0 of the result is that id,
     * which getMultiLineTextTexture, requestAsyncTextTexture and releaseTextInfo expect. The
     * result is null until the layout has loaded. A second call puts the same object again and
     * rebuilds the array.
     */
    public int[] getAsyncTextLayout(int id) {
        int[] result = null;
        TextRequest req = textRequests.get(id);

        if (req != null) {
            synchronized (req.lock) {
                if (!req.removed && req.loaded) {
                    textInfos.put(req.textInfo.getId(), req.textInfo);
                    result = buildLayoutArray(req.textInfo);
                }
            }
        }

        return result;
    }

    /**
     * Setting removed under the lock makes a worker in mid-layout discard its result. textInfos is
     * left alone, so a layout already fetched lives on until releaseTextInfo.
     */
    public void removeAsyncText(int id) {
        TextRequest req = textRequests.get(id);
        Log.d("ResProvider", "RemoveAsyncResTexture, id:" + id);
        if (req != null) {
            synchronized (req.lock) {
                req.removed = true;
            }
            textRequests.remove(id);
        }
    }

    /**
     * An unknown id is only logged.
     */
    public void releaseTextInfo(int id) {
        TextInfo obj = textInfos.remove(id);
        if (obj == null) {
            Log.e("ResProvider", "releaseTextInfo with obj is null(id=" + id + ")");
        }
    }

    /**
     * Runs on the caller's thread with textMeasurer and stores the layout right away.
     */
    public int[] layoutText(byte[] text, String[] ranges, int[] defaults, double[] baseMetrics) {
        TextInfo textLayout = new TextInfo(textMeasurer, textContext, new String(text), ranges,
                defaults, baseMetrics);
        textInfos.put(textLayout.getId(), textLayout);
        return buildLayoutArray(textLayout);
    }

    public boolean isNativeRendererReady(long ctx) {
        return nativeRenderer.isReady(ctx);

    }

    /**
     * The callback captures the canvas as it is now and asks it to redraw. The id is narrowed to
     * int.
     */
    public void attachNativeRedraw(long ctx, long id) {
        final ForgeCanvas view = forgeCanvas;
        nativeRenderer.attach(ctx, (int) id, () -> {
            if (view != null) {
                view.requestRender();
            }
        });
    }

    /**
     * Synchronous counterpart of requestAsyncTextLayout, using styleMap.
     */
    public int[] layoutTextWithStyles(byte[] text, String[] ranges, int[] defaults, double[] baseMetrics) {
        TextInfo textLayout = new TextInfo(styleMap, textContext,
                new String(text), ranges, defaults, baseMetrics);
        textInfos.put(textLayout.getId(), textLayout);
        return buildLayoutArray(textLayout);
    }

    // id, page count, 4, total height, then per page: top, height, first line, last line
    private int[] buildLayoutArray(TextInfo textLayout) {
        List<Integer> result = new ArrayList<Integer>();
        result.add(textLayout.getId());
        List<TextLine> lines = textLayout.getLines();
        // Despite the names, alignment holds the line height and widthOrigin holds the page
        // height.
        int alignment = textLayout.getLineHeight();
        boolean allowOverflow = textLayout.isScrollable();
        int widthOrigin = textLayout.getPageHeight();
        int startY = textLayout.getTop();
        int resultHeight = textLayout.getTextHeight();

        // Scrollable text at least one page tall is split into pages of whole lines. With line
        // height 20, page height 90, 10 lines, top 5 and text height 200: perHeight = 4, scHeight
        // = 80, and the pages are (5, 80, 0, 3), (85, 80, 4, 7) and then the remainder (165, 40,
        // 8, 9), giving 3 pages.
        if (allowOverflow && resultHeight >= widthOrigin) {
            int pages = 0;
            // Placeholder for the page count, which result.set(1, pages) fills in once the
            // remainder is known.
            result.add(0);
            result.add(4);
            result.add(resultHeight + startY);
            // A page shorter than one line still holds one line.
            int perHeight = Math.max(1, widthOrigin / alignment);
            int scHeight = perHeight * alignment;
            pages = lines.size() / perHeight;
            for (int i = 0; i < pages; i++) {
                int currentIndexStart = i * perHeight;
                result.add(startY + currentIndexStart * alignment);
                result.add(scHeight);
                result.add(currentIndexStart);
                result.add(currentIndexStart + perHeight - 1);
            }
            
            if (lines.size() - perHeight * pages > 0) {
                int scHeightResident = (lines.size() - perHeight * pages) * alignment;
                result.add(startY + perHeight * pages * alignment);
                result.add(scHeightResident);
                result.add(perHeight * pages);
                result.add(lines.size() - 1);
                pages++;
            }
            result.set(1, pages);
        } else {
            // A single page spans the whole text. With zero lines, the last-line index is −1.
            result.add(1);
            result.add(4);
            result.add(resultHeight + startY);
            result.add(startY);
            result.add(resultHeight);
            result.add(0);
            result.add(lines.size() - 1);
        }
        int[] arr = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            arr[i] = result.get(i);
        }

        return arr;
    }

    /**
     * The bitmap is ceil(width·scale) by round(heightLimit·scale), so width 101 and heightLimit 33
     * at scale 1.5 give 152 × 50. A missing layout or an empty size yields a 1×1 bitmap, so
     * callers always get one. A fresh Canvas is used because this also runs on the render thread.
     */
    private Bitmap renderMultiLineText(int id, int gravity, int heightLimit, int verticalAlign, int padding,
            boolean useCache, double scale) {
        Bitmap bitmap = null;
        // Read once, so a concurrent releaseTextInfo can't remove it between a check and a get.
        TextInfo textLayout = textInfos.get(id);
        if (textLayout != null) {
            TextPaint paint = textLayout.getPaint(scale);
            int w = (int) Math.ceil(textLayout.getWidth() * scale);
            int h = (int) Math.round(heightLimit * scale);
            if (w > 0 && h > 0) {
                if (useCache) {
                    bitmap = bitmapPool.obtain(w, h);
                } else {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                clearCanvas(canvas, paint);
                // The background colour is laid down after clearing and before the text.
                canvas.drawColor(textLayout.getBackgroundColor());
                int offset = 0;
                if (textLayout.isScrollable()) {
                    // Only scrollable layouts use gravity, and they use it as a negated scroll
                    // offset.
                    offset = -gravity;
                }

                TextPainter.draw(canvas, textContext, textLayout, verticalAlign, padding, offset, (float) scale);
            } else {
                Log.d("ResProvider", "GetMultLineTextTexture size failed, text=" + textLayout.getText() + " w="
                        + textLayout.getWidth() + " h=" + heightLimit + " scale=" + scale);
                if (useCache) {
                    bitmap = bitmapPool.obtain(1, 1);
                } else {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            }

        } else {
            Log.d("ResProvider", "GetMultLineTextTexture failed. text info cache doesn't exist.");
            if (useCache) {
                bitmap = bitmapPool.obtain(1, 1);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }
        return bitmap;
    }

    /**
     * The id here is a textInfos id. The return value is a new request id from nextId. The bitmap
     * is made fresh rather than pooled, and removeAsyncTexture recycles it.
     */
    public int requestAsyncTextTexture(final int id, final int gravity, final int heightLimit, final int verticalAlign,
            final int padding, final double scale) {
        final int r = nextId++;
        final TextureRequest request = new TextureRequest();
        textureRequests.put(r, request);
        renderHandler.post(new Runnable() {

            @Override
            public void run() {
                if (request != null) {
                    synchronized (request.lock) {
                        if (request.removed) {
                            return;
                        }
                    }

                    // Reads textInfos on the render thread, so a layout released beforehand yields
                    // a 1×1 bitmap.
                    Bitmap bitmap = renderMultiLineText(id, gravity, heightLimit, verticalAlign, padding, false, scale);
                    synchronized (request.lock) {
                        Log.d("ResProvider", "RequestAsyncTextTexture, id:" + r);
                        if (request.removed) {
                            return;
                        }
                        request.bitmap = bitmap;
                        request.ready = true;

                        forgeCanvas.requestRender();
                    }
                }
            }
        });

        return r;

    }

    /**
     * Returns 1 once a bitmap is stored, and 0 for pending, removed or unknown ids.
     */
    public int isTextureReady(int id) {
        int result = 0;
        TextureRequest req = textureRequests.get(id);
        Log.d("ResProvider", "GetResTextureInfo, id:" + id);

        if (req != null) {
            synchronized (req.lock) {
                if (req.ready) {
                    result = 1;
                }
            }
        }

        return result;
    }

    /**
     * Returns the request's own bitmap rather than a copy. removeAsyncTexture recycles it, so the
     * caller must be done with it before removing the id.
     */
    public Bitmap getTextureBitmap(int id) {
        Bitmap result = null;
        TextureRequest request = textureRequests.get(id);
        Log.d("ResProvider", "UploadToResTexture, id:" + id);

        if (request != null) {
            synchronized (request.lock) {
                if (!request.removed && request.ready) {
                    result = request.bitmap;

                    // Only the size logging is guarded here. The bitmap is returned either way.
                    try {
                        Log.d("ResProvider",
                                "UploadToResTexture, , id:" + id + ",width:" + result.getWidth() + ", height:" + result.getHeight());
                    } catch (Exception e) {
                        Log.e("ResProvider", "UploadToResTexture error:", e);
                    }

                }
            }
        }

        return result;
    }

    /**
     * Recycling happens under the lock, and removed is set first. A worker that finishes later
     * sees the flag and never stores its bitmap.
     */
    public void removeAsyncTexture(int id) {
        TextureRequest req = textureRequests.get(id);
        Log.d("ResProvider", "RemoveAsyncResTexture, id:" + id);
        if (req != null) {
            synchronized (req.lock) {
                req.removed = true;

                if (req.bitmap != null) {
                    req.bitmap.recycle();
                    req.bitmap = null;
                }
            }
            textureRequests.remove(id);
        }
    }
}
