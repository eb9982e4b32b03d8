/*
 * Tracks which core versions are ready and runs doLoadCore calls one at a time on a single worker
 * thread. loadCore queues the caller's callback in mReadyToWorks and schedules a load only when
 * mCoreLoadingStatus shows no load of that version yet, while preDownloadCore schedules a load for
 * its own listener on every call. doLoadCore announces the start to one of two listener lists and
 * asks JsView for the version, passing a CoreReadyCallback built from the manager, application,
 * version and silent flag. retry issues that same request again with such a callback.
 * mReadyCoreList is the fast path: a version found there is answered at once without using the
 * worker.
 */
package com.pelravo.js_view_app;

import android.app.Application;
import android.content.Context;

import com.pelravo.js_view_app.util.Common;
import com.solvetra.jsview.JsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes core versions ready, one at a time off the main thread, and tells its listeners how that
 * goes. A failed version is tried once more before the failure is told.
 */
public final class JSViewCoreManager {
    private static final JSViewCoreManager sInstance = new JSViewCoreManager();
    /**
     * With MAX_RETRY at 1, a version gets its first request plus one retry, and the second call to
     * retry returns false.
     */
    private static final int MAX_RETRY = 1;

    /**
     * mListeners hear normal loads; mInternalListeners holds a silent load's listener only while
     * its doLoadCore call runs.
     */
    final List<CoreLoadingStateListener> mListeners = new ArrayList<>();
    final List<CoreLoadingStateListener> mInternalListeners = new ArrayList<>();
    /**
     * Callbacks waiting for a version; every access synchronizes on the list itself.
     */
    final List<ReadyToWork> mReadyToWorks = new ArrayList<>();
    final List<String> mReadyCoreList = new CopyOnWriteArrayList<>();
    /**
     * Maps a version to its loading flag; put returning TRUE means a load of that version was
     * already started.
     */
    final Map<String, Boolean> mCoreLoadingStatus = new ConcurrentHashMap<>();
    volatile String mLastCoreVersion;
    private final Map<String, Integer> mRetries = new ConcurrentHashMap<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Sent to JsView.requestCoreVersion with each request, so setDebugPort affects only requests
     * made after it.
     */
    private volatile int mDebugPort = 9226;

    public static JSViewCoreManager getInstance() {
        return sInstance;
    }

    public void registerCoreLoadingStateListener(CoreLoadingStateListener listener) {
        synchronized (mListeners) {
            // A listener registered twice is kept only once.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterCoreLoadingStateListener(CoreLoadingStateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void setDebugPort(int port) {
        mDebugPort = port;
    }

    /**
     * Makes a version ready for an app: the registered listeners see it load, and the callback
     * hears (0, true) once it is ready or (-1, false). A ready version answers at once.
     */
    public void loadCore(Context context, String version, Common.CommonResultCallback callback) {
        // A version that is already ready skips the queue, and the callback runs synchronously on
        // the caller's thread.
        if (mReadyCoreList.contains(version)) {
            callback.onResult(0, true);
            return;
        }
        synchronized (mReadyToWorks) {
            mReadyToWorks.add(new ReadyToWork(version, callback));
        }
        // put marks the version as loading and returns the old flag, so when two callers ask, only
        // the first, which sees null, schedules doLoadCore; both callbacks are already queued
        // above.
        if (!Boolean.TRUE.equals(mCoreLoadingStatus.put(version, true))) {
            mExecutor.execute(() -> doLoadCore(this, context, version, null));
        }
    }

    /**
     * Makes a version ready ahead of use, unseen: only the given listener is told.
     */
    public void preDownloadCore(Context context, String version, CoreLoadingStateListener listener) {
        if (mReadyCoreList.contains(version)) {
            listener.onCoreReady(version, 3, 1);
            return;
        }
        // Unlike loadCore, this does not check whether a load is already under way: each call
        // schedules a load of its own.
        mExecutor.execute(() -> doLoadCore(this, context, version, listener));
    }

    /**
     * Loads one version. With a listener the load is silent and only that listener hears it;
     * without, the registered listeners do.
     */
    static void doLoadCore(JSViewCoreManager manager, Context context, String version, CoreLoadingStateListener listener) {
        boolean silent = listener != null;
        // The chosen list stays locked while it is changed and walked; iterating over an array
        // copy means a listener that removes itself on the same thread cannot break the loop.
        List<CoreLoadingStateListener> told = silent ? manager.mInternalListeners : manager.mListeners;
        synchronized (told) {
            if (silent) {
                told.add(listener);
            }
            for (CoreLoadingStateListener each : told.toArray(new CoreLoadingStateListener[0])) {
                each.onCoreStartLoad(version);
            }
        }
        // The cast requires the context's application context to be an Application; any other type
        // throws ClassCastException.
        Application application = (Application) context.getApplicationContext();
        JsView.requestCoreVersion(application, version, manager.mDebugPort, new CoreReadyCallback(manager, application, version, silent));
        // The silent listener is removed again as soon as the request call returns.
        if (silent) {
            synchronized (told) {
                told.remove(listener);
            }
        }
    }

    /**
     * Tries a failed version again, up to MAX_RETRY times; false once the tries are used up.
     */
    boolean retry(Application application, String version, CoreReadyCallback callback) {
        // Counts retries per version. After a first failure the entry is null, so 1 is stored and
        // the request is repeated; on the next failure 1 >= MAX_RETRY, the entry is cleared and
        // false is returned, so a later load of that version starts counting afresh.
        Integer tried = mRetries.get(version);
        if (tried != null && tried >= MAX_RETRY) {
            mRetries.remove(version);
            return false;
        }
        mRetries.put(version, tried == null ? 1 : tried + 1);
        JsView.requestCoreVersion(application, version, mDebugPort, callback);
        return true;
    }

    /**
     * Load callbacks whose code and update values come from the caller; preDownloadCore, for
     * example, passes 3 and 1 for a version that is already ready.
     */
    public interface CoreLoadingStateListener {
        void onCoreStartLoad(String version);

        void onProgress(String version, int downloadedBytes, int totalBytes, int percent, int speed, String message);

        void onCoreFail(String version, String msg);

        void onCoreReady(String version, int code, int update);
    }
}
