/*
 * Drives one download entry on its own thread, polling that entry's shared info map each second
 * while the manager's downloadRun stays true. It reacts to flags set elsewhere: delete cancels the
 * transfer and removes both the file and the entry, and pause or unpause becomes pause or resume
 * on the control. A STATUS_ERROR or STATUS_FINISHED written by ApkDownloadCallback ends the loop.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import java.io.File;
import java.util.Map;

public final class DownloadTaskRunnable implements Runnable {
    public final Map info;
    public final jDownloadManager manager;

    public DownloadTaskRunnable(jDownloadManager manager, Map map) {
        this.manager = manager;
        this.info = map;
    }

    @Override
    public final void run() {
        // control stays null until the first unpaused pass starts the download, so pause and
        // resume are skipped before then.
        JSViewHttpRequester.DownloadControl control = null;

        while(manager.downloadRun) {
            if ((Boolean)info.get("delete")) {
                if (control != null) {
                    control.cancel();
                }

                File file = new File((String)info.get("path"));
                if (file.exists()) {
                    file.delete();
                }

                synchronized(manager.downloadInfo) {
                    manager.downloadInfo.remove(info);
                    // The loop ends right after the entry is removed, so the map is not read
                    // again.
                    break;
                }
            }

            if (manager.STATUS_ERROR.equals(info.get("status")) || manager.STATUS_FINISHED.equals(info.get("status"))) {
                break;
            }

            if ((Boolean)info.get("pause")) {
                if (control != null) {
                    control.pause();
                }
            } else if (control != null) {
                control.resume();
            }

            File file = new File((String)info.get("path"));
            if (!(Boolean)info.get("pause")) {
                // Any unpaused pass sets status to RUNNING, including the pass just before the
                // transfer starts.
                info.put("status", manager.STATUS_RUNNING);
            }

            // The transfer starts only once, and later passes only pause or resume the same
            // control.
            if (control == null && !(Boolean)info.get("pause")) {
                control = JSViewHttpRequester.downloadFile((String)info.get("url"), file, new ApkDownloadCallback(this));
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
