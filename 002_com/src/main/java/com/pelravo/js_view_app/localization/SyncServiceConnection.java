/*
 * Receives the bound localization service and flushes work queued while binding. On connect it
 * stores the AIDL proxy, clears mIsBinding, runs each queued Runnable in order and then empties
 * the queue. On disconnect it only drops the proxy.
 */
package com.pelravo.js_view_app.localization;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class SyncServiceConnection implements ServiceConnection {
    public final SyncJSLocalizationUtil owner;

    public SyncServiceConnection(SyncJSLocalizationUtil owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ISyncJSLocalization loader = ISyncJSLocalization.Stub.asInterface(service);
        owner.mLocalizationUtil = loader;
        owner.mIsBinding = false;
        for (Runnable run : owner.mRunnableWhenConnect) {
            run.run();
        }
        owner.mRunnableWhenConnect.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.mLocalizationUtil = null;
    }
}
