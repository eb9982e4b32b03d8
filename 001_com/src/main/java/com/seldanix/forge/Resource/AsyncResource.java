package com.seldanix.forge.Resource;

import android.graphics.Bitmap;

import com.seldanix.forge.Resource.AsyncResourceManager.WaterLineController;

import java.util.concurrent.ThreadFactory;

/**
 * 异步资源基类。
 *
 * 持有请求状态与限流预算，并提供把任务投递到后台 handler / 线程池的辅助方法。
 */
public abstract class AsyncResource {
    protected AsyncResourceManager manager;
    WaterLineController callback;
    DecodeBudget budget;
    public int bitmapConfig = 0;
    protected int resourceId;

    protected RequestState state = null;
    private boolean swapped = false;
    boolean paused = false;

    public AsyncResource(AsyncResourceManager mgr, int config, int concurrent, WaterLineController callback) {
        this.manager = mgr;
        mgr.getContext();
        this.bitmapConfig = config;
        this.callback = callback;
        // Width and height start unlimited, and only the count limit comes from the caller.
        this.budget = new DecodeBudget(concurrent, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * 从 Java ImageType 整数转换为 Android Bitmap.Config。
     * imageType: 0=ARGB8888, 1=RGB565，其他=ARGB8888
     */
    public static Bitmap.Config toBitmapConfig(final int imageType) {
        // Any value other than 1 gives ARGB_8888.
        switch (imageType) {
            case 0:
                return Bitmap.Config.ARGB_8888;
            case 1:
                return Bitmap.Config.RGB_565;
            default:
                return Bitmap.Config.ARGB_8888;
        }
    }

    public void setResourceId(int id) {
        this.resourceId = id;
    }

    public void setBudgetCount(int maxCount) {
        // Keeps the current width and height limits and replaces only the count.
        this.budget = new DecodeBudget(maxCount, this.budget.maxWidth, this.budget.maxHeight);
    }

    public int getResourceId() {
        return this.resourceId;
    }

    public DecodeBudget getBudget() {
        return this.budget;
    }

    /**
     * 尝试 swap：状态为 1 时调用 setState 并标记已 swap。
     * 返回调用时的状态值。
     */
    public int trySwap() {
        int curState;
        // state is the monitor, so it must be set before this runs. Every call while status is 1
        // calls setState again, and swapped then makes needsSwap false.
        synchronized (this.state) {
            curState = this.state.status;
            if (curState == 1) {
                setState(this.state);
                this.swapped = true;
            }
        }
        return curState;
    }

    public int getLimit() {
        return this.budget.maxCount;
    }

    protected boolean isCancelled() {
        boolean result;
        synchronized (this.state) {
            result = this.state.cancelled;
        }
        return result;
    }

    public void pause() {
        this.paused = true;
    }

    protected void resume() {
        this.paused = false;
    }

    public void setBudget(int maxCount, double maxWidth, double maxHeight) {
        this.budget = new DecodeBudget(maxCount, maxWidth, maxHeight);
    }

    public int queryInto(int what, int[] output) {
        synchronized (this.state) {
            // Status is written only when output has at least two entries, and 1 is returned
            // either way.
            if (output.length > 1) {
                output[0] = this.state.status;
            }
        }
        return 1;
    }

    public boolean needsSwap() {
        return !this.swapped;
    }

    /**
     * 标记取消，并把状态置为 3。
     */
    public void cancel() {
        this.paused = false;
        synchronized (this.state) {
            this.state.cancelled = true;
            // resume() is virtual, so a subclass override, such as the one that frees slot
            // bitmaps, runs here while the state lock is held.
            resume();
            this.state.status = 3;
        }
    }

    public static String stripFilePrefix(String fileUrl) {
        if (fileUrl.startsWith("file://")) {
            int startIdx = 7;
            int endIdx = -1;
            int firstPos = fileUrl.indexOf("#");
            int secondPos = fileUrl.indexOf("?");
            if (firstPos == -1 || secondPos == -1) {
                if (firstPos != -1) {
                    endIdx = firstPos;
                } else if (secondPos != -1) {
                    endIdx = secondPos;
                }
            } else {
                endIdx = Math.min(firstPos, secondPos);
            }
            return endIdx != -1 ? fileUrl.substring(startIdx, endIdx) : fileUrl.substring(startIdx);
        }
        return null;
    }

    /**
     * 经 holder handler 投递到下载线程池执行。
     */
    public void runInBackground(final Runnable work) {
        // The work reaches the download pool in two hops, and each hop is dropped if its handler
        // or pool is null at that moment.
        synchronized (this.manager.holderLock) {
            if (this.manager.holderHandler != null) {
                this.manager.holderHandler.post(() -> {
                    synchronized (this.manager.downloadPoolLock) {
                        if (this.manager.downloadThreadPool != null) {
                            this.manager.downloadThreadPool.execute(work);
                        }
                    }
                });
            }
        }
    }

    /**
     * 投递解码工作。
     * @param usePoster true=直接投递到 poster 解码 handler，false=经 holder handler 投递到解码线程池。
     */
    public void runOnThread(final Runnable work, boolean usePoster) {
        if (usePoster) {
            synchronized (this.manager.posterDecodeLock) {
                if (this.manager.posterDecodeHandler != null) {
                    this.manager.posterDecodeHandler.post(work);
                }
            }
        } else {
            synchronized (this.manager.holderLock) {
                if (this.manager.holderHandler != null) {
                    this.manager.holderHandler.post(() -> {
                        synchronized (AsyncResource.this.manager.decodeLock) {
                            if (manager.decodeThreadPool != null) {
                                manager.decodeThreadPool.execute(work);
                            }
                        }
                    });
                }
            }
        }
    }

    protected String resolveUrl(String rawUrl) {
        if (!rawUrl.contains("://")) {
            if (rawUrl.indexOf("./") == 0) {
                rawUrl = this.manager.getRelativePath() + "/" + rawUrl.substring(2);
            } else {
                rawUrl = this.manager.getRelativePath() + "/" + rawUrl;
            }
            if (this.manager.IsBaseUrlLocal()) {
                rawUrl = "file://" + rawUrl;
            }
        }
        return rawUrl;
    }

    public int query(int what, int aux) {
        return -1;
    }

    public String getKey() {
        return "";
    }

    public String getSource() {
        return null;
    }

    public abstract int getDuration();

    protected abstract RequestState createState();

    protected abstract void setState(RequestState reqState);

    /**
     * 准备资源的本地来源。
     */
    protected abstract boolean prepareSource();

    protected void onAttach() {
    }

    // ==================== 内部类：状态 ====================

    /**
     * 请求状态。
     */
    class RequestState {
        public boolean cancelled = false;
        /** 1=可 swap，3=已取消 */
        public int status = 0;
    }

    /**
     * 回收句柄。instant=true 表示创建成功，instant=false 表示失败。
     */
    protected abstract class RecycleHandle {
        boolean instant;

        RecycleHandle(boolean instantOnly) {
            this.instant = instantOnly;
        }

        public abstract void recycle();
    }

    // ==================== 内部类：优先级线程工厂 ====================

    /**
     * 自定义优先级的线程工厂。
     */
    public static class PriorityThreadFactory implements ThreadFactory {
        private int priority;

        public PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Every thread gets the given priority; Thread.setPriority rejects values outside 1 to
            // 10.
            Thread t = new Thread(r);
            t.setPriority(this.priority);
            return t;
        }
    }

    // ==================== 内部类：限流预算 ====================

    /**
     * 限流预算：数量上限与宽高上限。
     */
    public static class DecodeBudget {
        /** 数量上限 */
        int maxCount;
        /** 最大宽度 */
        double maxWidth;
        /** 最大高度 */
        double maxHeight;

        public DecodeBudget(int maxCount, double maxWidth, double maxHeight) {
            this.maxCount = maxCount;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }
    }
}
