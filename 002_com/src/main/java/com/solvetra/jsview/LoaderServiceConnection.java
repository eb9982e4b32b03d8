/*
 * Binds to the loader service and keeps one LoaderClient pointed at whichever binder is current.
 * On each connect, the client gets the new binder and the sync listener is told. On a disconnect
 * before sync completes, the binder is cleared and a reconnect task is scheduled again on the main
 * thread.
 */
package com.solvetra.jsview;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import dispatch.TaskDispatcher;

import com.solvetra.jsview.loader.client.LoaderClient;

public final class LoaderServiceConnection implements ServiceConnection {
    public final Handler handler;
    public final CoreSyncManager owner;
    public boolean syncedFlag;
    public final ServiceConnectedListener syncListener;
    public CoreSyncManager.SyncCallback callback;
    public LoaderClient loader;
    public final TaskDispatcher reconnectTask;

    public LoaderServiceConnection(CoreSyncManager owner, Intent intent, CoreSyncManager.SyncCallback callback, ServiceConnectedListener syncListener) {
        this.owner = owner;
        this.syncedFlag = false;
        this.callback = null;
        this.syncListener = syncListener;
        this.callback = callback;
        // Bound to the main looper, so the delayed reconnect runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.reconnectTask = new TaskDispatcher(this, intent, 10);
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.v("SdkSync", "JsView.JsViewAcServiceConnection.onServiceConnected() timestamp=" + System.currentTimeMillis());
        // The client and its event listener are created once and reused across reconnects; later
        // connects only swap the binder.
        if (this.loader == null) {
            this.loader = new LoaderClient(CoreSyncManager.getContext(this.owner));
            this.loader.setGlobalEventListener(new LoaderEventListener(this));
        }
        this.loader.setIBinder(iBinder);
        this.syncListener.onConnected(this);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        StringBuilder stringBuilder = new StringBuilder("JsView.JsViewAcServiceConnection.onServiceDisconnected() mJsViewCoreSynced=");
        Log.v("SdkSync", stringBuilder.append(this.syncedFlag).toString());
        // Once syncedFlag is true, a disconnect is only logged and no retry is made.
        if (!this.syncedFlag) {
            try {
                this.loader.setIBinder(null);
                // Retry the connection after a delay
                this.handler.removeCallbacks(this.reconnectTask);
                this.handler.postDelayed(this.reconnectTask, 3000L);
                return;
            }
            catch (Exception exception) {
                // If clearing the binder or scheduling fails, the error is logged and no retry is
                // queued.
                Log.e("SdkSync", "Failed to disconnect to service.", exception);
            }
        }
    }
}
