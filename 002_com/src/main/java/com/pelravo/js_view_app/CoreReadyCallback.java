/*
 * Relays a JsView core's load events into JSViewCoreManager's shared state and listeners. Each
 * event updates the manager's ready list and loading-status map. It then notifies public listeners
 * (skipped when silent), then internal listeners, and finally completes any queued ReadyToWork
 * entries whose version matches. A failure is first offered to the manager's retry, and is
 * recorded and broadcast only when retry returns false. Each listener list is copied to an array
 * while its lock is held, and the callbacks run over that copy.
 */
package com.pelravo.js_view_app;

import android.app.Application;
import android.util.Log;

import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.util.Common;

public final class CoreReadyCallback extends JsView.JsViewReadyCallback {
    public final Application application;
    public final JSViewCoreManager manager;
    public final String coreVersion;
    // When set, only the internal listeners are notified.
    public final boolean silent;

    public CoreReadyCallback(JSViewCoreManager manager, Application application, String coreVersion, boolean silent) {
        this.manager = manager;
        this.coreVersion = coreVersion;
        this.silent = silent;
        this.application = application;
    }

    @Override
    public void onVersionReady(String coreVersion, int coreStatus, int readyState) {
        Log.d("JSViewCoreManager", "onVersionReady:" + coreVersion + " coreStatus:" + coreStatus);
        // Only core status 3 adds the reported version to mReadyCoreList; any other status still
        // clears the loading flag and notifies everyone.
        if (coreStatus == 3) {
            this.manager.mReadyCoreList.add(coreVersion);
            // mLastCoreVersion takes the version this callback was built for, while the list above
            // takes the version the event reports.
            this.manager.mLastCoreVersion = this.coreVersion;
        }

        // The loading flag is cleared for every status, keyed by the constructor's version rather
        // than the event's.
        this.manager.mCoreLoadingStatus.put(this.coreVersion, false);
        if (!this.silent) {
            synchronized(this.manager.mListeners) {
                // Listeners are called from this array copy while the lock on the list is still
                // held, so the calls walk a fixed snapshot.
                Object[] listeners = this.manager.mListeners.toArray();
                Object[] array = listeners;
                int m = listeners.length;

                for(int n = 0; n < m; ++n) {
                    Object listener = array[n];
                    ((JSViewCoreManager.CoreLoadingStateListener)listener).onCoreReady(coreVersion, coreStatus, readyState);
                }
            }
        }

        synchronized(this.manager.mInternalListeners) {
            Object[] listeners = this.manager.mInternalListeners.toArray();
            Object[] array = listeners;
            int k = listeners.length;

            for(int l = 0; l < k; ++l) {
                Object listener = array[l];
                ((JSViewCoreManager.CoreLoadingStateListener)listener).onCoreReady(coreVersion, coreStatus, readyState);
            }
        }

        // Queued ReadyToWork entries wait for one particular version, and each matching entry is
        // removed and called back exactly once.
        synchronized(this.manager.mReadyToWorks) {
            Object[] listeners = this.manager.mReadyToWorks.toArray();
            Object[] array = listeners;
            int i = listeners.length;

            for(int j = 0; j < i; ++j) {
                Object item = array[j];
                ReadyToWork row = (ReadyToWork)item;
                if (row.version.equals(coreVersion)) {
                    // The loop walks the array copy, so removing the row from the list does not
                    // skip or repeat entries.
                    this.manager.mReadyToWorks.remove(row);
                    Common.CommonResultCallback callback = row.callback;
                    // The result code is 0 whatever the state, and success is true only when
                    // readyState is 1; e.g. readyState 2 gives onResult(0, false).
                    boolean success = readyState == 1;
                    callback.onResult(0, success);
                }
            }
        }
    }

    @Override
    public void onDownloadProgress(String coreVersion, int downloadedBytes, int totalBytes, int percent, int speed, String message) {
        // Progress reaches public listeners only when not silent, while internal listeners always
        // receive it.
        if (!silent) {
            synchronized(manager.mListeners) {
                Object[] listeners = manager.mListeners.toArray();
                Object[] array = listeners;
                int count = listeners.length;

                for(int index = 0; index < count; ++index) {
                    Object listener = array[index];
                    ((JSViewCoreManager.CoreLoadingStateListener)listener).onProgress(coreVersion, downloadedBytes, totalBytes, percent, speed, message);
                }
            }
        }

        synchronized(manager.mInternalListeners) {
            Object[] listeners = manager.mInternalListeners.toArray();
            Object[] array = listeners;
            int count = listeners.length;

            for(int index = 0; index < count; ++index) {
                Object listener = array[index];
                ((JSViewCoreManager.CoreLoadingStateListener)listener).onProgress(coreVersion, downloadedBytes, totalBytes, percent, speed, message);
            }
        }
    }

    @Override
    public void onVersionFailed(String coreVersion, String message) {
        // When retry returns true, nothing is recorded or reported yet; retry is given this same
        // callback, so the retried load can report through it.
        if (manager.retry(application, coreVersion, this)) {
            return;
        }

        // This is reached only when no retry was taken, so the version is marked as no longer
        // loading and the failure is broadcast.
        manager.mCoreLoadingStatus.put(this.coreVersion, false);
        if (!silent) {
            synchronized(manager.mListeners) {
                Object[] listeners = manager.mListeners.toArray();
                Object[] array = listeners;
                int count = listeners.length;

                for(int index = 0; index < count; ++index) {
                    Object listener = array[index];
                    ((JSViewCoreManager.CoreLoadingStateListener)listener).onCoreFail(coreVersion, message);
                }
            }
        }

        synchronized(manager.mInternalListeners) {
            Object[] listeners = manager.mInternalListeners.toArray();
            Object[] array = listeners;
            int count = listeners.length;

            for(int index = 0; index < count; ++index) {
                Object listener = array[index];
                ((JSViewCoreManager.CoreLoadingStateListener)listener).onCoreFail(coreVersion, message);
            }
        }

        synchronized(manager.mReadyToWorks) {
            Object[] listeners = manager.mReadyToWorks.toArray();
            Object[] array = listeners;
            int count = listeners.length;

            for(int index = 0; index < count; ++index) {
                Object item = array[index];
                ReadyToWork row = (ReadyToWork)item;
                if (row.version.equals(coreVersion)) {
                    manager.mReadyToWorks.remove(row);
                    // Waiting callers get code -1 and false, unlike the code 0 used on the ready
                    // path.
                    row.callback.onResult(-1, false);
                }
            }
        }
    }
}
