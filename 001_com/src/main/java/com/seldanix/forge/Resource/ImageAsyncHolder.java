package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.ResampleMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jsv.layout.BitmapResampler;

public class ImageAsyncHolder extends DecoderHolder {
    /**
     * Shared by all instances, it numbers decode attempts for the track ID that decodeLocal writes
     * into its log lines.
     */
    private static int sTrackCounter = 1;
    private String cacheKey = null;
    private boolean isBase64 = false;
    private File localFile = null;
    private boolean localReady = false;
    private BitmapResource bitmapResource = null;
    private int decodedWidth = 0;
    private int decodedHeight = 0;
    private Bitmap.Config config;
    private boolean hasPreDecode = false;
    private boolean hasNativeBitmap = false;
    /**
     * Width requested by setTargetSize; 0 disables resizing in decodeLocal. The height argument of
     * setTargetSize is not stored, so the output height follows the source aspect ratio.
     */
    private int targetWidth = 0;
    /**
     * Set once applyResult receives a tiled result, and from then on needsSwap returns false.
     */
    private boolean tiled = false;
    private LoadState loadState;

    /**
     * Carries a Bitmap slot that decodeTile passes through to TileRegionDecoder.decodeRegion.
     */
    public static class BitmapBox {
        Bitmap bitmap = null;
    }

    public ImageAsyncHolder(AsyncResourceManager manager, int id, int priority, String url, String cacheKey, int bitmapConfigCode, AsyncResourceManager.WaterLineController wl, boolean reportErrors) {
        super(manager, id, priority, wl, reportErrors);
        this.url = url;
        this.cacheKey = cacheKey;
        this.config = AsyncResource.toBitmapConfig(bitmapConfigCode);
    }

    public void setTargetSize(int w, int h) {
        targetWidth = w;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    protected boolean prepareSource() {
        localFile = null;

        // base64 data is recognised by its prefix
        String dataString = this.url;
        String base64Prefix = "data:image/png;base64,";

        if (dataString.startsWith(base64Prefix)) {
            Log.d("ImageAsyncHolder", "found base64 data_length=" + dataString.length());
            isBase64 = true;
            return false;
        }

        // check local file
        this.url = resolveUrl(this.url);

        if (url.indexOf("file://") == 0) {
            localFile = new File(AsyncResource.stripFilePrefix(url));
        } else {
            // A cache hit counts as ready, so decodeLocal may delete it on error; a miss leaves
            // localFile null and the request goes on to downloadFile.
            localFile = this.downloader.getCachedFile(url);
            if (localFile != null) {
                localReady = true;
            }
        }

        return localFile == null;
    }

    @Override
    protected void resume() {
        super.resume();
        int byteCount;
        // A bitmap still in loadState was never handed over by setState, so it is released here
        // instead of bitmapResource.
        BitmapResource pendingBitmap = loadState.bitmap;
        if (pendingBitmap != null) {
            byteCount = pendingBitmap.byteCount;
            pendingBitmap.release();
            loadState.bitmap = null;
        } else if (bitmapResource != null) {
            byteCount = bitmapResource.byteCount;
            bitmapResource.release();
            bitmapResource = null;
        } else {
            byteCount = 0;
        }
        // Matches the acquire in applyResult. Tiled results added no usage and remove 0 here.
        callback.release(byteCount, 0);
        TileRegionDecoder tiles = loadState.tiles;
        if (tiles != null) {
            tiles.release();
        }
    }

    @Override
    protected LoadResult createResult() {
        // use a pre-decoded bitmap if one is available
        if (config == Bitmap.Config.ARGB_8888) {
            BitmapResource preDecoded = manager.getPreDecodeManager().loadPredecoded(url, manager.getBitmapStoreId());
            if (preDecoded != null && preDecoded.nativeHandle > 0) {
                return new LoadResult(true, preDecoded);
            }
        }

        if (isBase64) {
            return decodeBase64(url);
        } else if (localFile == null) {
            Log.e("ImageAsyncHolder", "Error: local file not prepared");
            return new LoadResult(false, null);
        } else {  // decode local file
            return decodeLocal(localFile, localReady);
        }
    }

    @Override
    protected boolean downloadFile() {
        FetchResult fetchResult = new FetchResult();
        // fetchResult is filled in by fetchToFile; a successful fetch makes the file one that
        // decodeLocal may delete if it later fails to decode.
        fetchToFile(url, cacheKey, fetchResult);

        if (fetchResult.success) {
            localFile = fetchResult.file;
            localReady = true;
            return true;
        } else {
            return false;
        }
    }

    public BitmapResource getBitmapResource() {
        return bitmapResource;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int queryInto(int offset, int[] out) {
        offset = super.queryInto(offset, out);

        // image specific
        if (out.length >= offset + 4) {
            out[offset++] = decodedWidth;
            out[offset++] = decodedHeight;
            out[offset++] = hasPreDecode ? 1 : 0;
            out[offset++] = hasNativeBitmap ? 1 : 0;
        }

        return offset;
    }

    @Override
    public boolean needsSwap() {
        // A tiled result never requests a swap; any other result requests one unless the holder is
        // paused.
        if (tiled) {
            return false;
        }
        return !paused;
    }

    LoadResult decodeBase64(String data) {
        Bitmap bitmap;
        try {
            // Offset 22 skips exactly the prefix checked in prepareSource; a decode exception and
            // a null from BitmapFactory both end in a failed LoadResult.
            byte[] bytes = Base64.decode(data.substring(22), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.e("ImageAsyncHolder", "Bitmap decode failed,", e);
            bitmap = null;
        }
        if (bitmap != null) {
            BitmapResource resource = new BitmapResource(manager.getBitmapStoreId());
            resource.setBitmap(bitmap);
            return new LoadResult(true, resource);
        }
        return new LoadResult(false, null);
    }

    public Bitmap decodeTile(double r, double b, int w, int h, int step, BitmapBox reuse, Bitmap.Config config) {
        // Requires a tiled result already applied by applyResult, since loadState.tiles is null
        // otherwise.
        return loadState.tiles.decodeRegion(r, b, w, h, step, reuse, config);
    }

    @Override
    protected LoadState createState() {
        // Kept in a field so applyResult, resume and decodeTile all work on the same state object.
        loadState = new LoadState();
        return loadState;
    }

    @Override
    protected void applyResult(AsyncResource.RecycleHandle result) {
        LoadResult loadResult = (LoadResult) result;

        loadState.bitmap = loadResult.bitmap;
        loadState.width = loadResult.width;
        loadState.height = loadResult.height;
        loadState.tiles = loadResult.tiles;
        // Only a plain bitmap's byteCount is charged; a tiled result charges nothing and sets
        // tiled so needsSwap turns false.
        if (loadState.tiles != null) {
            tiled = true;
        } else if (loadState.bitmap != null) {
            callback.acquire(loadState.bitmap.byteCount, 0);
        }
    }

    @Override
    protected void setState(AsyncResource.RequestState state) {
        LoadState requestState = (LoadState) state;
        // Moves bitmap ownership from the state to the holder. Clearing requestState.bitmap keeps
        // onRelease from releasing it twice.
        bitmapResource = requestState.bitmap;
        requestState.bitmap = null;
        decodedHeight = requestState.height;
        decodedWidth = requestState.width;
        // hasPreDecode records whether the result was tiled, not whether a pre-decoded bitmap was
        // used.
        hasPreDecode = requestState.tiles != null;
        hasNativeBitmap = bitmapResource != null ? bitmapResource.storedNatively : false;
    }



    /**
     * Result of createResult. The first constructor takes a whole bitmap and copies its size; the
     * second describes a tiled image by its full source size. recycle frees only the bitmap and
     * leaves any tile decoder alone.
     */
    class LoadResult extends AsyncResource.RecycleHandle {
        public BitmapResource bitmap = null;
        public int width = 0;
        public int height = 0;
        public TileRegionDecoder tiles = null;

        LoadResult(boolean a, BitmapResource bitmap) {
            super(a);
            this.bitmap = bitmap;
            if (this.bitmap != null) {
                this.width = bitmap.width;
                this.height = bitmap.height;
            }
        }

        LoadResult(boolean a, int width, int height, TileRegionDecoder tiles) {
            super(a);
            this.tiles = tiles;
            this.width = width;
            this.height = height;
        }

        @Override
        public void recycle() {
            if (bitmap != null) {
                bitmap.release();
            }
        }
    }

    /**
     * Per-request copy of a LoadResult's fields, created by createState and filled by applyResult.
     */
    class LoadState extends AsyncResource.RequestState {
        public BitmapResource bitmap = null;
        public int width;
        public int height;
        public TileRegionDecoder tiles = null;
    }

    /**
     * Decodes file at full or subsampled resolution and returns a bitmap in config, or null on any
     * failure. argb means targetWidth x targetHeight differs from the source size: the image is
     * then decoded as ARGB_8888, area-resampled to that size and converted back to config if
     * needed.
     */
    public static Bitmap decodeSampled(File file, String key, int textureMaxSize, int origWidth, int origHeight, int targetWidth, int targetHeight, Bitmap.Config config, boolean argb) {
        FileInputStream fis;
        Bitmap bitmap = null;

        try {
            fis = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            if (!argb) {
                options.inPreferredConfig = config;
            } else {
                // decode as argb_8888
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            // inSampleSize is the ceiling of the longest side over textureMaxSize; for example
            // 8000x3000 with a limit of 4096 gives ratio 1.95 and sample size 2, so a resize from
            // 8000 wide to 1000 decodes about 4000 wide before resampling.
            if (origWidth > textureMaxSize || origHeight > textureMaxSize) {
                // subsample images larger than the texture limit
                double ratio = Math.max(origWidth, origHeight) / (double) textureMaxSize;
                options.inSampleSize = (int) Math.ceil(ratio);
                Log.d("ImageAsyncHolder", "Found oversize image url=" + key + " w=" + origWidth + " h=" + origHeight + " samplesSize=" + options.inSampleSize);
            }
            bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            if (bitmap != null) {
                // check bitmap byteCount info
                int pix_size = bitmap.getByteCount() / (bitmap.getWidth() * bitmap.getHeight());
                if (bitmap.getRowBytes() != (bitmap.getWidth() * pix_size)) {
                    Log.d("ImageAsyncHolder", "bitmap decode warning: rowBytes is not equal to width * pixelBytes. rowBytes:" + bitmap.getRowBytes() + ", width: " + bitmap.getWidth() + ", pixelBytes: " + pix_size);
                }

                if (argb) {
                    // If the decoder did not honour the ARGB_8888 request, a mutable ARGB_8888
                    // copy is made so the resampler gets an ARGB_8888 source.
                    if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                        Log.d("ImageAsyncHolder", "bitmap decode error, try to fix by copying.");
                        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        bitmap.recycle();
                        bitmap = copy;
                        if (bitmap.getConfig() == null) {
                            throw new Exception("ImageAsyncHolder: Decode image failed, path=" + file.getAbsolutePath());
                        }
                    }
                    Bitmap resampled = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                    BitmapResampler.resample(ResampleMode.AREA, bitmap, resampled);
                    bitmap.recycle();
                    bitmap = resampled;
                }
                // A final copy converts to the requested config whenever decoding or resampling
                // produced another one, for instance ARGB_8888 resampled output for an RGB_565
                // request.
                if (bitmap.getConfig() != config) {
                    Bitmap copy = bitmap.copy(config, true);
                    bitmap.recycle();
                    bitmap = copy;
                }
            }
        } catch (Exception e) {
            Log.e("ImageAsyncHolder", "decode image error", e);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Decodes file into a LoadResult; removeOnError allows deleting the file when it is missing,
     * empty or hit an IOException, but never when BitmapFactory merely returned null.
     */
    LoadResult decodeLocal(File file, boolean removeOnError) {
        boolean needRemove = false;


        if (file.exists() && file.length() > 0) {
            int width = 0;
            int height = 0;
            // track ID to correlate the log lines of one decode
            String trackID = "" + android.os.Process.myPid() + ":" + (sTrackCounter++);
            Log.d("ImageAsyncHolder", "start image decode url=" + url + " trackId=" + trackID);
            try {
                // Special case! Try TurboJpeg first if this is ARGB_8888. If it fails, completely fallback to default path
                if (config == Bitmap.Config.ARGB_8888) {
                    // Slots 0 to 3 are read as handle, width, height and byte count, in the order
                    // setNativeHandle takes them. Width and height are kept even when the native
                    // decode fails, so the bounds pass below can be skipped.
                    int[] os_decodeInfo = new int[4];
                    int os_result = NativeBridge.NativeTryTurboJpeg(file.getCanonicalPath(), trackID, targetWidth, manager.getTextureMaxSize(), true, manager.getBitmapStoreId(), os_decodeInfo);
                    width = os_decodeInfo[1];
                    height = os_decodeInfo[2];
                    if (os_result >= 0) {
                        BitmapResource bitmap = new BitmapResource(manager.getBitmapStoreId());
                        bitmap.setNativeHandle(os_decodeInfo[0], os_decodeInfo[1], os_decodeInfo[2], os_decodeInfo[3]);
                        Log.d("ImageAsyncHolder", "Decode success(use tj): trackId=" + trackID);
                        return new LoadResult(true, bitmap);
                    }
                }

                // Bounds-only decode, run when TurboJpeg was not tried or reported no size.
                if (width == 0 || height == 0) {
                    // decode bitmap size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    FileInputStream fis = new FileInputStream(file);
                    BitmapFactory.decodeStream(fis, null, options);
                    fis.close();
                    width = options.outWidth;
                    height = options.outHeight;
                }

                // resize when targetWidth is set and clearly smaller than the source image
                boolean isResized = false;
                int textureMaxSize = manager.getTextureMaxSize();
                int outWidth = width;
                int outHeight = height;
                // Resizing needs a positive target narrower than both the source and the texture
                // limit, and a shrink below 90%: 2000x1500 with target 1800 (ratio 0.9) stays full
                // size, while target 1000 gives 1000x750.
                if (targetWidth > 0 && targetWidth < width && targetWidth < textureMaxSize) {
                    if (targetWidth / (float) width < 0.9f) {
                        outWidth = targetWidth;
                        outHeight = (int) (targetWidth / (float) width * height);
                        isResized = true;
                    }
                }

                // Output still beyond the texture limit on either side goes to a TileRegionDecoder
                // over the full source size instead of a single bitmap.
                if (outWidth > textureMaxSize || outHeight > textureMaxSize) {
                    TileRegionDecoder tiles = new TileRegionDecoder(file, width, height);
                    return new LoadResult(true, width, height, tiles);
                } else {

                    if (isResized) {
                        Log.d("ImageAsyncHolder", "image resize. from:" + width + "x" + height + " to:" + outWidth + "x" + outHeight + " trackId:" + trackID);
                    }

                    Bitmap bitmap = decodeSampled(file, url, textureMaxSize,  width, height, outWidth, outHeight, config, isResized);
                    if (bitmap == null) {
                        Log.e("ImageAsyncHolder", "Decode failed(bitmap null): trackId=" + trackID + " path=" + file.getAbsolutePath());
                    } else {
                        Log.d("ImageAsyncHolder", "Decode success: trackId=" + trackID);
                        BitmapResource bitmapResource = new BitmapResource(manager.getBitmapStoreId());
                        bitmapResource.setBitmap(bitmap);
                        return new LoadResult(true, bitmapResource);
                    }
                }
            } catch (Exception e) {
                Log.e("ImageAsyncHolder", "Decode failed: trackId=" + trackID + " error:", e);
                // Failures are reported to the manager only when reportErrors was set at
                // construction.
                if (this.reportErrors) {
                    manager.sendEvent(url, 2, 0);
                }
                // Only an IOException marks the file for deletion; other exceptions leave it on
                // disk.
                needRemove = (e instanceof IOException);
            }
        } else {
            needRemove = true;
        }

        if (removeOnError && needRemove) {
            file.delete();
        }

        return new LoadResult(false, null);
    }
};
