/*
 * Runs the manager's sequential download queue. While downloadRun is true it wakes once a second,
 * purges entries flagged delete, and starts the next idle, unpaused entry when none is in flight.
 * currentIndex is the scan position and download_index is the entry being downloaded.
 * DownloadProgressCallback advances currentIndex when a download ends, which makes the two differ
 * so the next pass starts another download.
 */
package com.pelravo.js_view_app;

import android.util.Log;

import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import java.io.File;
import java.util.Map;

public final class DownloadLoopRunnable implements Runnable {
    public final jDownloadManager manager;

    public DownloadLoopRunnable(jDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {

        // Starting with currentIndex 0 and download_index -1 makes the first pass find them
        // unequal and scan from the head.
        manager.currentIndex = 0;
        manager.download_index = -1;

        manager.handler = null;

        while(manager.downloadRun) {
            // Remove entries marked for deletion, keeping both indexes aligned.
            for(int index = manager.downloadInfo.size() - 1; index >= 0; --index) {
                Map info = (Map)manager.downloadInfo.get(index);
                if ((Boolean)info.get("delete")) {
                    if (info.get("status").equals(manager.STATUS_RUNNING)) {
                        manager.handler.cancel();
                        manager.handler = null;
                    }

                    File file = new File((String)info.get("path"));
                    if (file.exists()) {
                        file.delete();
                    }

                    manager.downloadInfo.remove(index);
                    // Shifting the indexes down after a removal keeps them on the same entries;
                    // e.g. deleting index 1 while downloading index 3 moves download_index to 2.
                    if (manager.download_index >= index) {
                        --manager.download_index;
                    }

                    if (manager.currentIndex > index) {
                        --manager.currentIndex;
                    }
                }
            }

            Log.d("jDownloadManager", "current index:" + manager.currentIndex + ", download index:" + manager.download_index);
            // Equal indexes mean the entry at currentIndex is still downloading, so no new
            // download starts.
            if (manager.currentIndex != manager.download_index) {
                for(manager.currentIndex = manager.currentIndex; manager.currentIndex < manager.downloadInfo.size(); ++manager.currentIndex) {
                    Map info = (Map)manager.downloadInfo.get(manager.currentIndex);
                    if (info.get("status").equals(manager.STATUS_IDLE) && !(Boolean)info.get("pause")) {
                        manager.download_index = manager.currentIndex;
                        break;
                    }
                }

                // The two become equal only when the scan found a match; if it ran to the end,
                // currentIndex equals the list size and nothing starts.
                if (manager.download_index == manager.currentIndex) {
                    Map info = (Map)manager.downloadInfo.get(manager.download_index);
                    File file = new File((String)info.get("path"));
                    info.put("status", manager.STATUS_RUNNING);
                    // The returned handler is kept on the manager, and the delete branch above
                    // cancels it when the running entry is removed.
                    manager.handler = JSViewHttpRequester.downloadFile((String)info.get("url"), file, new DownloadProgressCallback(this, info));
                }
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
