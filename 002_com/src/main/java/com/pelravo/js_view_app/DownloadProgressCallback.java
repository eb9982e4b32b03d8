/*
 * Receives callbacks for a queue download started by DownloadLoopRunnable and writes the results
 * into that entry's info map. Progress stores downloaded and length, and completion verifies the
 * md5 when one is given. Every outcome (success, checksum mismatch or network failure) clears the
 * manager's handler and increments currentIndex. That makes currentIndex differ from
 * download_index, so the loop's next pass scans for the following idle entry.
 */
package com.pelravo.js_view_app;

import android.util.Log;

import cn.seldanix.process_utils.MD5Util;

import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import java.io.File;
import java.util.Map;

public final class DownloadProgressCallback implements JSViewHttpRequester.HttpProgressDownloadCallback {
    public final Map fileInfo;
    public final DownloadLoopRunnable owner;

    public DownloadProgressCallback(DownloadLoopRunnable owner, Map map) {
        this.owner = owner;
        this.fileInfo = map;
    }

    @Override
    public final void onResponse(Object result) {
        File file = (File)result;
        DownloadLoopRunnable loop = this.owner;
        jDownloadManager manager = loop.manager;
        manager.handler = null;
        Map info = this.fileInfo;
        String md5 = (String)info.get("md5");
        boolean md5Matched;
        // An empty md5 skips the check and counts as matched; otherwise MD5Util compares the file
        // at path against it.
        if (!md5.isEmpty()) {
            String path = (String)info.get("path");
            md5 = (String)info.get("md5");
            md5Matched = MD5Util.checkMd5sum(path, md5);
        } else {
            md5Matched = true;
        }

        manager = loop.manager;
        if (!md5Matched) {
            Log.d("jDownloadManager", "Download apk failed, md5 check error");
            info.put("status", manager.STATUS_ERROR);
            manager = loop.manager;
            // currentIndex advances even on error, moving the queue past this entry. Its status is
            // now STATUS_ERROR rather than STATUS_IDLE, so the scan will not pick it again.
            ++manager.currentIndex;
        } else {
            Log.d("jDownloadManager", "Download apk success");
            // downloaded is set to the last reported length so the entry reads as fully complete.
            info.put("downloaded", info.get("length"));
            info.put("status", manager.STATUS_FINISHED);
            manager = loop.manager;
            ++manager.currentIndex;
        }

    }

    @Override
    public final void onProgress(long total, long current) {
        Log.d("jDownloadManager", "total:" + total + ", current:" + current);
        Long downloaded = current;
        Map info = this.fileInfo;
        info.put("downloaded", downloaded);
        info.put("length", total);
    }

    @Override
    public final void onFail(Exception e) {
        DownloadLoopRunnable loop = this.owner;
        jDownloadManager manager = loop.manager;
        manager.handler = null;
        Log.d("jDownloadManager", "Download apk failed, net error");
        Map info = this.fileInfo;
        String status = loop.manager.STATUS_ERROR;
        info.put("status", status);
        manager = loop.manager;
        // A network failure also advances the queue, and leaves the entry in STATUS_ERROR.
        ++manager.currentIndex;
    }
}
