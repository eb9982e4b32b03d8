/*
 * Base class for asynchronous resources that first obtain a file and then decode it. load runs the
 * fetch stage: it tags the URL on the decode pool executor, calls onAttach, then calls the
 * subclass's downloadFile. If the download fails, it sets status 2 and asks the manager for a
 * swap. runDecode runs the decode stage: it tags the URL on the single-decode or download
 * executor, depending on sync, and builds the result with createResult. Then, under the state
 * lock, it either applies the result or recycles it if the request was cancelled.
 */
package com.seldanix.forge.Resource;

import android.util.Log;

import java.io.File;

import jsv.layout.DownloadManagerProxy;
import jsv.layout.FileDownloader;

public abstract class DecoderHolder extends AsyncResource {

    protected boolean sync = false;
    protected boolean reportErrors = false;

    protected DownloadManagerProxy downloader;
    protected String url;
    private FileDownloader downloadTask;

    DecoderHolder(AsyncResourceManager manager, int bitmapConfig, int priority, AsyncResourceManager.WaterLineController waterline, boolean reportErr) {
        super(manager, bitmapConfig, priority, waterline);
        this.reportErrors = reportErr;
        // createState is a subclass override called from this constructor. It runs before the
        // subclass's own field initializers and constructor body.
        state = createState();
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    @Override
    public void setBudgetCount(int budgetCount) {
        super.setBudgetCount(budgetCount);
        // Passes the new budget to a download that is in progress. The task exists only after
        // fetchToFile has been called.
        if (downloadTask != null) {
            downloadTask.setBudget(budgetCount);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    protected abstract boolean downloadFile();

    protected abstract AsyncResource.RecycleHandle createResult();

    /**
     * The tag is added before the decode and removed after it, on the executor chosen by sync.
     */
    public void runDecode() {
        if (this.sync) {
            synchronized (manager.singleDecodeLock) {
                if (manager.singleDecodeExecutor != null) {
                    manager.singleDecodeExecutor.addTag(url);
                }
            }
        } else {
            synchronized (manager.downloadLock) {
                if (manager.downloadExecutor != null) {
                    manager.downloadExecutor.addTag(url);
                }
            }
        }
        Log.d("DecoderHolder", "decode task start token=" + bitmapConfig);
        final AsyncResource.RecycleHandle rh = createResult();
        // The cancel check and the status change happen together under the state monitor. An
        // instant result is applied and gets status 1 with a swap request. A result that is not
        // instant gets status 2 and is not applied.
        synchronized (state) {
            if (!state.cancelled) {
                if (rh.instant) {
                    applyResult(rh);
                    state.status = 1;
                    manager.requestSwap();
                } else {
                    state.status = 2;
                }
            } else {
                // A cancelled request never gets the decoded result, so the result is recycled
                // here instead.
                rh.recycle();
            }
        }
        if (this.sync) {
            synchronized (manager.singleDecodeLock) {
                if (manager.singleDecodeExecutor != null) {
                    manager.singleDecodeExecutor.removeTag(url);
                }
            }
        } else {
            synchronized (manager.downloadLock) {
                if (manager.downloadExecutor != null) {
                    manager.downloadExecutor.removeTag(url);
                }
            }
        }
    }

    /**
     * Returns true only when a download ran and succeeded. A failed or cancelled load returns
     * false but still removes the tag.
     */
    public boolean load() {
        boolean ret = false;
        synchronized (manager.decodePoolLock) {
            if (manager.decodePoolExecutor != null) {
                manager.decodePoolExecutor.addTag(url);
            }
        }
        // onAttach is called even when the request is already cancelled. Only the download is
        // skipped in that case.
        onAttach();

        if (!isCancelled()) {
            if (downloadFile()) {
                ret = true;
            } else {
                synchronized (state) {
                    // A failed download gets the same status 2 as a failed decode, and a swap is
                    // requested so the failure is noticed.
                    state.status = 2;
                }
                manager.requestSwap();
            }
        }
        synchronized (manager.decodePoolLock) {
            if (manager.decodePoolExecutor != null) {
                manager.decodePoolExecutor.removeTag(url);
            }
        }
        return ret;
    }

    public void setDownloader(DownloadManagerProxy downloader) {
        this.downloader = downloader;
    }

    /**
     * Output holder filled by fetchToFile. success is set to true only when the downloader
     * returned a file.
     */
    class FetchResult {
        boolean success = false;
        File file = null;
        FetchResult() {
        }
    }

    protected void fetchToFile(String url, String cacheKey, FetchResult rst)
    {
        // The task is created before the cancel check so that cancel() and setBudgetCount can
        // reach it. The download itself uses the budget from getLimit and a timeout argument of
        // 10000.
        downloadTask = new FileDownloader(downloader);
        if (isCancelled()) {
            return;
        }
        int priority = getLimit();
        downloadTask.download(url, null, cacheKey, false, priority, 10000);
        File f = downloadTask.getFile();
        if (f != null) {
            rst.file = f;
            rst.success = true;
        } else {
            int status = downloadTask.getErrorCode();
            // A failure is reported to the manager only when reportErrors is on and the error code
            // is positive and not 5.
            if (reportErrors && status != 5 && status > 0) {
                manager.sendEvent(url, 1, status);
                Log.d("DecoderHolder", "download failed: " + url + " " + status);
            }
        }
    }

    protected abstract void applyResult(AsyncResource.RecycleHandle recycleHandle);
}
