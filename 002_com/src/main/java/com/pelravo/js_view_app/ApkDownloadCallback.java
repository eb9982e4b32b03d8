/*
 * Receives the HTTP requester's callbacks for one download driven by DownloadTaskRunnable and
 * records the outcome in that task's shared info map. Progress updates downloaded and length, and
 * completion sets status to STATUS_FINISHED or STATUS_ERROR. The task's polling loop reads that
 * status and stops.
 */
package com.pelravo.js_view_app;

import android.util.Log;

import cn.seldanix.process_utils.MD5Util;

import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import java.io.File;
import java.util.Map;

public final class ApkDownloadCallback implements JSViewHttpRequester.HttpProgressDownloadCallback {
    public final DownloadTaskRunnable task;

    public ApkDownloadCallback(DownloadTaskRunnable task) {
        this.task = task;
    }

    @Override
    public final void onResponse(Object result) {
        File file = (File)result;
        DownloadTaskRunnable owner = this.task;
        jDownloadManager manager = owner.manager;
        // The transfer has ended, so the manager's handler is cleared before the result is
        // checked, as onFail also does.
        manager.handler = null;
        Map info = owner.info;
        String md5 = (String)info.get("md5");
        boolean md5Matched;
        // An empty md5 entry skips verification and counts as a match; otherwise MD5Util checks
        // the file at info's path against the expected sum.
        if (!md5.isEmpty()) {
            String path = (String)info.get("path");
            md5 = (String)info.get("md5");
            md5Matched = MD5Util.checkMd5sum(path, md5);
        } else {
            md5Matched = true;
        }

        manager = owner.manager;
        if (!md5Matched) {
            Log.d("jDownloadManager", "Download apk failed, md5 check error");
            info.put("status", manager.STATUS_ERROR);
        } else {
            Log.d("jDownloadManager", "Download apk success");
            // Copying length into downloaded makes the entry read as complete, e.g. length 5000
            // gives downloaded 5000 even if the last onProgress reported less.
            info.put("downloaded", info.get("length"));
            info.put("status", manager.STATUS_FINISHED);
        }

    }

    @Override
    public final void onProgress(long total, long current) {
        Log.d("jDownloadManager", "total:" + total + ", current:" + current);
        DownloadTaskRunnable owner = this.task;
        Long downloaded = current;
        Map info = owner.info;
        info.put("downloaded", downloaded);
        info.put("length", total);
    }

    @Override
    public final void onFail(Exception e) {
        DownloadTaskRunnable owner = this.task;
        jDownloadManager manager = owner.manager;
        manager.handler = null;
        Log.d("jDownloadManager", "Download apk failed, net error");
        Map info = owner.info;
        String status = owner.manager.STATUS_ERROR;
        info.put("status", status);
    }
}
