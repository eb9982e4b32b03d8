/*
 * Keeps a table of asynchronous resource holders keyed by the integer id that native code passes
 * in, and answers the native callbacks that create, query, upload, swap and remove them. Init must
 * run first: it resolves the canvas from the handle and builds a download scheduler and a decode
 * scheduler, and a download step passes a DecoderHolder on to the decode scheduler only when its
 * load succeeds. RequestResource starts the thread pools on first use, then createHolder builds a
 * holder by type and queues it for download or straight for decode. A swap counter, overwritten by
 * the hint most native calls carry, and a WaterLineController tracking non-purgeable usage decide
 * when stale holders are cancelled and dropped.
 */
package com.seldanix.forge.Resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.seldanix.forge.Base.CalledByNative;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.HandleBridge;
import com.solvetra.enhance.SynchronizedInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jsv.layout.DownloadManagerProxy;
import jsv.layout.PreDecodeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncResourceManager {
    public static final String TAG = "AsyncResourceManager";

    /**
     * Holders keyed by the id native code uses in every callback; an id with no entry makes the
     * lookup callbacks return their not-found value or return early.
     */
    private Map<Integer, AsyncResource> holders = new HashMap<>();
    /**
     * Id of the most recent RequestResource, set even when no holder was built; several callbacks
     * treat a larger id as not yet requested.
     */
    private int lastHolderId = 0;
    private long canvasHandle;
    /**
     * Counts video-poster requests while waterLineSwapCount is -1; the 11th such request snapshots
     * the swap counter.
     */
    private int highPriorityCount = 0;
    /**
     * -1 means no snapshot; otherwise it is the swap count taken by createHolder, and
     * onSwapCountChanged purges once the counter runs more than 3 past it.
     */
    private int waterLineSwapCount = -1;
    /**
     * Holds the last totalBucket value given to onSwapCountChanged, starting at -1, so a repeated
     * value skips the purge check.
     */
    private int lastDrawThreadPriority = -1;
    /**
     * Current swap count, replaced by each hint in releaseTextures; isOverBudget measures holder
     * budgets against it.
     */
    private SynchronizedInt swapCounter = new SynchronizedInt(0);

    //download thread
    private DownloadManagerProxy downloadManager;
    ExecutorService downloadThreadPool;
    /**
     * Each executor and pool below is created in startThreadPools and torn down in
     * destroyDecodeThreadPool under its own lock object.
     */
    final Object downloadPoolLock = new Object();

    //decode image thread pool
    ExecutorService decodeThreadPool;
    ThreadExecutionChecker downloadExecutor;
    ThreadExecutionChecker singleDecodeExecutor;
    ThreadExecutionChecker decodePoolExecutor = null;
    final Object decodePoolLock = new Object();
    final Object decodeLock = new Object();
    final Object downloadLock = new Object();
    //for poster
    HandlerThread posterDecodeThread;
    Handler posterDecodeHandler;
    final Object posterDecodeLock = new Object();
    final Object singleDecodeLock = new Object();
    // for holders control thread
    HandlerThread holderThread = null;
    Handler holderHandler = null;
    final Object holderLock = new Object();
    final Object swapLock = new Object();

    private ResourceScheduler decodeTaskManager;
    private ResourceScheduler downloadTaskManager;
    private ForgeCanvas canvas;
    private Context context;
    private int bitmapStoreId;
    /**
     * Set true only at the end of startThreadPools; RequestResource uses it to start the pools
     * lazily and destroyDecodeThreadPool to do nothing before that.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private WaterLineController waterLine = new WaterLineController(this);

    /**
     * Sums the amounts of non-purgeable resources against a threshold: a purgeable value of 0 is
     * counted, and any other value leaves usedCount unchanged.
     */
    public static class WaterLineController {
        /**
         * A threshold of 0 or below turns the over-threshold check off.
         */
        private int threshold = 40000;
        private int usedCount = 0;
        private Object lock = new Object();
        private AsyncResourceManager owner = null;

        public WaterLineController(AsyncResourceManager owner) {
            this.owner = owner;
        }

        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        public void acquire(int amount, int purgeable) {
            if (0 == purgeable) {
                synchronized (lock) {
                    usedCount += amount;
                }
            }
        }

        public void release(int amount, int purgeable) {
            // Read before the decrement, so waiters are woken whenever usage was over the
            // threshold before this release; with threshold 40000, used 40500 and a release of
            // 1000, needNotify is true and used ends at 39500.
            boolean needNotify = isOverThreshold();
            if (0 == purgeable) {
                synchronized (lock) {
                    usedCount -= amount;
                    // Clamps at zero so a release larger than what was counted cannot make usage
                    // negative.
                    if (usedCount < 0) {
                        usedCount = 0;
                    }
                }
            }
            if (needNotify) {
                owner.notifySwapWaiters();
            }
        }

        public boolean isOverThreshold() {
            synchronized (lock) {
                // Strictly greater: with threshold 40000, a usedCount of 40000 is not over, 40001
                // is.
                return (threshold > 0 && usedCount > threshold);
            }
        }
    }

    /**
     * Called at the start of GetResourceInfo, RemoveResource, RemoveResourcesBySwapCount and
     * RequestResource, so the counter and the download manager's expiry both follow the latest
     * hint.
     */
    private void releaseTextures(int waterLineHint) {
        swapCounter.setValue(waterLineHint);
        downloadManager.releaseExpired(waterLineHint);
    }

    /**
     * Wakes every thread waiting on swapLock; WaterLineController.release calls it after usage
     * drops from above the threshold.
     */
    private void notifySwapWaiters() {
        synchronized (swapLock) {
            swapLock.notifyAll();
        }
    }

    @CalledByNative
    public void Destroyed() {
        releaseAll();
    }

    @CalledByNative
    public void ExecuteCommand(int poid, int command, String params) {
        // An id above the last requested one cannot have a holder yet, so the map lookup is
        // skipped.
        if (poid > lastHolderId) {
            return;
        }
        AsyncResource holder = holders.get(poid);
        if (null == holder) {
            return;
        }
        // An exact class match, so a subclass of AnimatedPicHolder does not take this branch.
        if (holder.getClass() == AnimatedPicHolder.class) {
            AnimatedPicHolder apicHolder = (AnimatedPicHolder) holder;
            switch (command) {
                // Command 0 parses params as a JSON loop configuration; empty or unparsable params
                // are only logged.
                case 0: {
                    if (null == params || params.isEmpty()) {
                        Log.e(TAG, "apic params is empty");
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(params);
                            apicHolder.applyLoopConfig(jsonObject, true);
                        } catch (Exception e) {
                            Log.e(TAG, "apic play params error", e);
                        }
                    }
                    break;
                }
                case 2: {
                    if (null != params && !params.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(params);
                            // getInt throws when "V" is missing, which lands in the catch and
                            // skips the visibility change.
                            int visibility = jsonObject.getInt("V");
                            apicHolder.onVisibilityChange(visibility);
                        } catch (Exception e) {
                            Log.e(TAG, "apic stop params is empty:" + params);
                        }
                    }
                    break;
                }
                // Command 1 always seeks; the frame stays -1 when params are empty, unparsable or
                // lack "TF".
                case 1: {
                    int frameIndex = -1;
                    if (null != params && !params.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(params);
                            frameIndex = jsonObject.optInt("TF", -1);
                        } catch (Exception e) {
                            Log.e(TAG, "apic stop params is empty:" + params);
                        }
                    }
                    apicHolder.seekTo(frameIndex);
                    break;
                }
                default:
                    Log.e(TAG, "ExecuteCommand: undefined apic command " + command);
            }
        } else if (holder instanceof FileImageHolder) {
            FileImageHolder downloadHolder = (FileImageHolder) holder;
            switch (command) {
                // Command 4 is the only one file holders accept; any other command is logged.
                case 4: {
                    downloadHolder.preload();
                    break;
                }
                default:
                    Log.e(TAG, "ExecuteCommand: undefined downloader command " + command);
            }
        }
    }

    @CalledByNative
    public String GetCacheFilePath(int poid) {
        FileImageHolder _holder = (FileImageHolder) holders.get(poid);
        return _holder.getPath();
    }

    @CalledByNative
    public int GetDetailInfo(int poid, int queryType, int[] values) {
        if (poid > lastHolderId) {
            return 0;
        }
        AsyncResource holder = holders.get(poid);
        if (null == holder) {
            return 0;
        }
        return holder.queryInto(queryType, values);
    }

    @CalledByNative
    public int GetHolderInfo(int poid, int queryType, int param) {
        AsyncResource holder = holders.get(poid);
        if (null == holder) {
            return -1;
        } else {
            return holder.query(queryType, param);
        }
    }

    @CalledByNative
    public int GetResourceInfo(int id, int params, int action) {
        onSwapCountChanged(params);
        releaseTextures(params);
        if (id > lastHolderId) {
            return 0;
        }

        AsyncResource holder = holders.get(id);
        if (holder != null) {
            if (action == 1) {
                holder.setBudgetCount(params);
            } else if (action == 2) {
                holder.setResourceId(params);
            }
            return holder.trySwap();
        }
        return 4;
    }

    @CalledByNative
    public String GetResourceInfoJson(int id) {
        AsyncResource holder = holders.get(id);
        if (holder != null) {
            return holder.getSource();
        }
        return null;
    }

    public void Init(long handle, int bitmapStoreId, int handleType) {
        canvasHandle = handle;
        this.bitmapStoreId = bitmapStoreId;
        canvas = HandleBridge.getObject(handle, ForgeCanvas.class);
        context = canvas.getContext();
        downloadManager = canvas.getDownloadManager();
        // Only DecoderHolder items are handled: load runs on the holder's background runner,
        // success passes the holder to the decode queue, and onItemDone is reported whether or not
        // the load succeeded.
        downloadTaskManager = new ResourceScheduler(
                this,
                canvas.getCanvasAttach(),
                3,
                holder -> {
                    if (holder instanceof DecoderHolder) {
                        DecoderHolder _holder = (DecoderHolder) holder;
                        _holder.runInBackground(() -> {
                            if(_holder.load()) {
                                decodeTaskManager.enqueue(holder);
                            }else {
                                Log.d(TAG,"download task failed.");
                            }
                            downloadTaskManager.onItemDone();
                        });
                    }
                },
                "download"
        );
        // Tile holders decode their tile; every other item is cast to DecoderHolder and runs its
        // decode, with onItemDone reported after either path finishes.
        decodeTaskManager = new ResourceScheduler(
                this,
                canvas.getCanvasAttach(),
                3,
                holder -> {
                    if (holder instanceof ImageTileAsyncHolder) {
                        ImageTileAsyncHolder _holder = (ImageTileAsyncHolder)holder;
                        _holder.runOnThread(()->{
                            _holder.decodeTile();
                            decodeTaskManager.onItemDone();
                        },false);
                    } else {
                        DecoderHolder _holder = (DecoderHolder) holder;
                        _holder.runOnThread(() -> {
                            _holder.runDecode();
                            decodeTaskManager.onItemDone();
                        }, false);
                    }
                },
                "decode"
        );
        initPlaceholder();
    }

    @CalledByNative
    public boolean IsBaseUrlLocal() {
        return canvas.isAbsoluteRelativePath();
    }

    @CalledByNative
    public void PrintResourcesUsage() {
        synchronized (holders) {
            JSONObject message = new JSONObject();
            try {
                JSONArray data = new JSONArray();
                JSONArray holders_info = new JSONArray();
                int totalSize = 0;
                for (AsyncResource holder: holders.values()) {
                    if (holder.trySwap()!= 0) {
                        JSONObject holder_info = new JSONObject();
                        holder_info.put("Info", holder.getKey());
                        int size = holder.getDuration();
                        totalSize += size;
                        if (size > 999999) {
                            holder_info.put("Color", "color:#ff0000");
                        } else if (size > 99999) {
                            holder_info.put("Color", "color:#0000ff");
                        } else {
                            holder_info.put("Color", "color:#000000");
                        }
                        holders_info.put(holder_info);
                    }
                }
                if (holders_info.length() > 0) {
                    message.put("TmId", "所有暂时未用资源");
                    message.put("TextInfoList", holders_info);
                    message.put("TotalSize", totalSize);
                    data.put(message);
                    NativeBridge.PlatformSendRenderEvent(canvasHandle, 3, data.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @CalledByNative
    public void RemoveResource(int id, int hint) {
        releaseTextures(hint);
        removeHolder(id);
    }

    @CalledByNative
    public void RemoveResourcesBySwapCount(int swapCount) {
        releaseTextures(swapCount);
        removeExpiredHolders();
    }

    @CalledByNative
    public void RequestResource(int[] params, String[] strArr, int[] resourceExt) {
        if (! initialized.get()) {
            startThreadPools(); // 延迟
        }
        int id = params[0];
        int waterLine = params[4];
        releaseTextures(waterLine);

        createHolder(params, strArr, resourceExt);

    }

    @CalledByNative
    public void SetHolderCacheWaterLine(int count) {
        waterLine.setThreshold(count);
    }

    @CalledByNative
    public void SetSimulDecodeNum(int max) {
        decodeTaskManager.setLimit(max);
    }

    @CalledByNative
    public int SyncLoadApicFrame(int poid, int frameIndex) {
        // The id is expected to map to an AnimatedPicHolder.
        return ((AnimatedPicHolder) holders.get(poid)).decodeFrameSync(frameIndex);
    }

    @CalledByNative
    public void UpdateHolderPosition(int poid, double x,double y) {
        AsyncResource holder = holders.get(poid);
        if (null == holder) {
            return;
        }
        // Records the position together with the current swap count as the holder's budget.
        holder.setBudget(getCurrentSwapCount(), x, y);
    }

    @CalledByNative
    public int UpdateToTextureByStore(int textureID) {
       // Each upload callback casts the holder to the type native code asked for and pauses it
       // before returning its bitmap, handle or bytes.
       ImageAsyncHolder holder = (ImageAsyncHolder) holders.get(textureID);
       holder.pause();
       return holder.getBitmapResource().nativeHandle;
    }

    @CalledByNative
    public int UploadToAPicTexture(int poid, int purpose, int borderType) {
        AnimatedPicHolder holder = (AnimatedPicHolder) holders.get(poid);
        holder.pause();
        return holder.getCurrentBitmap();
    }

    @CalledByNative
    public byte[] UploadToEtcTexture(int poid) {
        Etc1AsyncHolder holder = (Etc1AsyncHolder) holders.get(poid);
        holder.pause();
        return holder.getBytes();
    }

    @CalledByNative
    public Bitmap UploadToTexture(int poid) {
        ImageAsyncHolder _holder = (ImageAsyncHolder) holders.get(poid);

        _holder.pause();
        return _holder.getBitmapResource().bitmap;
    }

    @CalledByNative
    public Bitmap UploadToTileTexture(int poid, int index, int tileSize) {
        ImageTileAsyncHolder holder = (ImageTileAsyncHolder) holders.get(poid);
        holder.pause();
        return holder.decodeRegion(index);
    }

    @CalledByNative
    public void clearAllHolder() {
        for (AsyncResource resource : holders.values()) {
            resource.cancel();
        }
        holders.clear();
    }

    /**
     * Pools get 5 seconds to finish queued work before shutdownNow, and an interrupted wait forces
     * shutdownNow at once; every field is nulled in finally so a later startThreadPools builds
     * fresh ones.
     */
    public void destroyDecodeThreadPool() {
        if (! initialized.get()) {
            return;
        }
        synchronized (decodePoolLock) {
            decodePoolExecutor.stop();
            decodePoolExecutor = null;
        }
        synchronized (downloadPoolLock) {
            downloadThreadPool.shutdown();
            try {
                if (!downloadThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                    downloadThreadPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "destroy wait for mDownloadThreadPool error", e);
                downloadThreadPool.shutdownNow();
            } finally {
                downloadThreadPool = null;
            }
        }
        synchronized (downloadLock) {
            downloadExecutor.stop();
            downloadExecutor = null;
        }
        synchronized (decodeLock) {
            decodeThreadPool.shutdown();
            try {
                if (!decodeThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                    decodeThreadPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "destroy wait for mDecodeThreadPool error", e);
                decodeThreadPool.shutdownNow();
            } finally {
                decodeThreadPool = null;
            }
        }
        synchronized (singleDecodeLock) {
            singleDecodeExecutor.stop();
            singleDecodeExecutor = null;
        }
        synchronized (posterDecodeLock) {
            // quitSafely, available from API 18, lets messages already due run before the looper
            // ends; quit discards pending ones. The join waits at most 2 seconds.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                posterDecodeThread.quitSafely();
            } else {
                posterDecodeThread.quit();
            }
            try {
                posterDecodeThread.join(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "destroy wait for mPosterDecodeThread error", e);
            } finally {
                posterDecodeThread = null;
                posterDecodeHandler = null;
            }
        }
        synchronized (holderLock) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                holderThread.quitSafely();
            } else {
                holderThread.quit();
            }
            try {
                holderThread.join(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "destroy wait for mPosterDecodeThread error", e);
            } finally {
                holderThread = null;
                holderHandler = null;
            }
        }
    }

    public boolean enableDebugLog() {
        return canvas.getEnableDebugLog();
    }


    public int getBitmapStoreId() {
        return bitmapStoreId;
    }

    public Context getContext() {
        return context;
    }

    public int getCurrentSwapCount() {
        return swapCounter.getValue();
    }

    public ResourceScheduler getDecodeTaskManager() {
        return decodeTaskManager;
    }

    public int getDrawThreadPriority() {
        return canvas.getDrawThreadPriority();
    }

    public PreDecodeManager getPreDecodeManager() {
        return canvas.getPreDecodeManager();
    }

    public String getRelativePath() {
        return canvas.getRelativePath();
    }

    public int getTextureMaxSize() {
        return canvas.getGLInfo().maxTextureSize;
    }

    public void requestSwap() {
        canvas.requestRender();
    }

    private void startThreadPools() {
        // Worker priorities sit above the draw thread's value and are capped at 10: a draw
        // priority of 5 gives decode 7 and download 8, while 8 gives 10 for both.
        int prio = canvas.getDrawThreadPriority();
        int decodePrio = Math.min(prio + 2, 10);
        int downloadPrio = Math.min(prio + 3, 10);

        // The holder thread is started first because the checkers built below take its handler.
        holderThread = new HandlerThread("HolderThreadPool");
        holderThread.start();
        holderHandler = new Handler(holderThread.getLooper());

        decodeThreadPool = Executors.newFixedThreadPool(3, new AsyncResource.PriorityThreadFactory(decodePrio));
        downloadExecutor = new ThreadExecutionChecker("DownloadPool", holderHandler, decodeThreadPool);
        downloadThreadPool = Executors.newFixedThreadPool(3, new AsyncResource.PriorityThreadFactory(downloadPrio));
        decodePoolExecutor = new ThreadExecutionChecker("DecodePool", holderHandler, downloadThreadPool);

        posterDecodeThread = new HandlerThread("PosterImageDecoder", decodePrio);
        posterDecodeThread.start();
        posterDecodeHandler = new Handler(posterDecodeThread.getLooper());
        // The single-decode checker runs only on the poster thread's handler and has no pool.
        singleDecodeExecutor = new ThreadExecutionChecker("SingleDecode", posterDecodeHandler, null);
        // Set last, so initialized is true only once every executor exists.
        initialized.set(true);
    }

    private void removeExpiredHolders() {
        // Victims are collected first and removed in a second pass because removing from a HashMap
        // while iterating its values would throw ConcurrentModificationException.
        ArrayList<AsyncResource> victims = new ArrayList<>();
        for (AsyncResource holder : holders.values()) {
            if (null == holder) {
                continue;
            }
            // A holder is a candidate only when both its resource id and its limit are more than 5
            // swaps behind the counter; it is then removed only if needsSwap agrees.
            if (isOverBudget(holder.getResourceId(), 5) && isOverBudget(holder.getLimit(), 5)) {
                victims.add(holder);
            }
        }
        for (AsyncResource ressource : victims) {
            if (ressource.needsSwap()) {
                ressource.cancel();
                holders.remove(ressource.bitmapConfig);
            }
        }
    }

    private void createHolder(final int[] resourceParam, final String[] strArr, final int[] resourceExt) {
        // resourceParam layout: [0] id, [1] type, [2] and [3] viewport width and height, [4]
        // resource id, [5] bit 0 for useLimit, [6] video poster flag, [7] preload flag read only
        // for types 5 and 6; strArr holds the source then a JSON string.
        int poid = resourceParam[0];
        int resType = resourceParam[1];
        int vp_width = resourceParam[2];
        int vp_height = resourceParam[3];
        int resource_id = resourceParam[4];
        boolean useLimit = (resourceParam[5] & 1) == 1;
        boolean isVideoPoster = (resourceParam[6] == 1);
        String source = strArr[0];
        String jsonString = strArr[1];

        AsyncResource newHolder = null;
        switch (resType) {
            case 0:
            case 2: {
                ImageAsyncHolder imageHolder = new ImageAsyncHolder(
                        this, poid, resource_id, source, jsonString, vp_width, waterLine, useLimit);
                // A two-element resourceExt overrides the decode target width and height.
                if (2 == resourceExt.length) {// override size
                    imageHolder.setTargetSize(resourceExt[0], resourceExt[1]);
                }
                imageHolder.setDownloader(downloadManager);
                imageHolder.setSync(isVideoPoster);
                newHolder = imageHolder;
                break;
            }
            case 3: {
                AnimatedPicHolder apicHolder = new AnimatedPicHolder(
                        this, source, poid, (resourceParam[6] == 1), resource_id, waterLine, useLimit);
                apicHolder.setDownloader(downloadManager);
                newHolder = apicHolder;
                break;
            }
            case 1: {
                Etc1AsyncHolder etcHolder = new Etc1AsyncHolder(this, poid, resource_id, source, waterLine, useLimit);
                etcHolder.setDownloader(downloadManager);
                newHolder = etcHolder;
                break;
            }
            case 4: {
                // A tile takes its parent image holder's id from resourceExt[0], so the parent
                // must be requested first and still be present.
                ImageAsyncHolder parent = (ImageAsyncHolder) holders.get(resourceExt[0]);
                if (null == parent) {
                    Log.e(TAG, "FATAL: Decoder Holder Expired");
                } else {
                    ImageTileAsyncHolder tileHolder = new ImageTileAsyncHolder(
                            this, poid, resource_id, parent, resourceExt, vp_width, waterLine);
                    newHolder = tileHolder;
                }
                break;
            }
            case 5: {
                boolean isPreload = resourceParam[7] == 1;
                FileImageHolder linkHolder = new FileImageHolder(this, poid, resource_id, source, jsonString, waterLine, useLimit);
                linkHolder.setDownloader(downloadManager);
                linkHolder.setPreload(isPreload);
                newHolder = linkHolder;
                break;
            }
            case 6: {
                boolean isPreload = resourceParam[7] == 1;
                ImageDownloadHolder downloadHolder = new  ImageDownloadHolder(this, poid, resource_id, source, jsonString, waterLine, useLimit);
                downloadHolder.setDownloader(downloadManager);
                downloadHolder.setPreload(isPreload);
                newHolder = downloadHolder;
                break;
            }
            default: {
                Log.e(TAG, "type is error, type:" + resType);
                break;
            }
        }
        // Unknown types and tiles without their parent leave no holder, so lookups for this poid
        // find none.
        if (newHolder != null) {
            holders.put(poid, newHolder);
        }
        lastHolderId = poid;
        // Only while no snapshot exists: the 11th video-poster request records the current swap
        // count for onSwapCountChanged.
        if (-1 == waterLineSwapCount && isVideoPoster) {
            highPriorityCount ++;
            if (highPriorityCount > 10) {
                waterLineSwapCount = swapCounter.getValue();
            }
        }

        if (null == newHolder) {
            return;
        }
        // prepareSource decides the route: true means the holder needs the download queue first,
        // false sends it directly to decode.
        if (newHolder.prepareSource()) {
            downloadTaskManager.enqueue(newHolder);
        } else {
            decodeTaskManager.enqueue(newHolder);
        }
    }

    /**
     * Returns true when the counter is more than compensation swaps past the budget. With counter
     * 20 and compensation 5, a budget of 10 is over (15 > 10) and 16 is not. A budget above the
     * counter is treated as wrap-around: counter 100 and budget 65450 become 65600 - 5 = 65595,
     * which is over.
     */
    private boolean isOverBudget(int budget, int compensation) {
        int current_count = swapCounter.getValue();
        if (budget > current_count){
            // swap counter wrapped around
            current_count += 65500;
        }
        return ((current_count - compensation) > budget);
    }

    private void initPlaceholder() {
    }

    private void removeHolder(int key) {
        if (holders.containsKey(key)) {
            holders.get(key).cancel();
            holders.remove(key);
        }
    }

    /**
     * Runs the purge check once per distinct value; the purge happens when the poster snapshot is
     * more than 3 swaps old or the water line is over its threshold, and the snapshot is cleared
     * so counting starts again.
     */
    private void onSwapCountChanged(int totalBucket) {
        if (lastDrawThreadPriority == totalBucket) {
            return;
        }
        lastDrawThreadPriority = totalBucket;
        boolean needRemove = false;
        needRemove = (waterLineSwapCount >= 0 && isOverBudget(waterLineSwapCount, 3));
        needRemove = needRemove || waterLine.isOverThreshold();
        if (needRemove) {
            waterLineSwapCount = -1;
            removeExpiredHolders();
        }
    }

    protected void sendEvent(String imageUrl, int errorCode, int errorType)
    {
        canvas.reportImageLoadError(imageUrl, errorCode, errorType);
    }

    /**
     * Animated pictures are destroyed synchronously and the rest cancelled before the map is
     * cleared and the pools are torn down; Destroyed calls this.
     */
    private void releaseAll() {
        for (AsyncResource holder: holders.values()) {
            if ( holder instanceof  AnimatedPicHolder) {
                ((AnimatedPicHolder)holder).destroySync();
            } else {
                holder.cancel();
            }
        }
        holders.clear();
        destroyDecodeThreadPool();
    }
}
