/*
 * Downloads runtime files away from the caller's thread. Requests queue on a dedicated
 * HandlerThread, which hands each one to a two-thread pool. There a FileDownloader fetches the
 * file, and the callback gets the local path or the error code. Callbacks run on a pool thread.
 */
package com.solvetra.jsview.core.internal;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jsv.layout.DownloadManagerProxy;
import jsv.layout.FileDownloader;

public class RuntimeDownloader {

    private JsViewSession session;
    ExecutorService executor;

    public RuntimeDownloader(JsViewSession session) {
        this.session = session;

        downloadThread = new HandlerThread("runtimeDownload");
        downloadThread.start();
        downloadHandler = new Handler(downloadThread.getLooper());
        // The pool is created on the download thread; every download posts there as well, so queue
        // order makes the pool exist before any request checks it.
        downloadHandler.post(() -> {
            executor = Executors.newFixedThreadPool(2);
        });
    }

    public void download(String uri, String md5hint, DownloadCallback callback) {
        downloadHandler.post(() -> {
            if (executor != null) {
                executor.execute(() -> {
                    DownloadManagerProxy downloadManagerProxy = session.getCore().getDownloadManagerProxy();
                    FileDownloader runtimeDownloader = new FileDownloader(downloadManagerProxy);
                    // The file and error code are read as soon as this call returns.
                    runtimeDownloader.download(uri, null, md5hint, false, 0);

                    File result = runtimeDownloader.getFile();
                    if (result != null) {
                        callback.onSuccess(result.getAbsolutePath());
                    } else {
                        callback.onFailure(runtimeDownloader.getErrorCode(), "download failed.");
                    }
                });
            }
        });
    }

    public static interface DownloadCallback {
        void onFailure(int code, String desc);
        void onSuccess(String localPath);
    }

    HandlerThread downloadThread;
    Handler downloadHandler;
}
