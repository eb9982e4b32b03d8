/*
 * Only logs connection and disconnection under the MainPageProxy tag; it keeps no reference to the
 * binder, so nothing here calls the service.
 */
package com.pelravo.js_view_app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * MainPageProxy's connection to DataService.
 */
final class DataServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("MainPageProxy", "DataService connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("MainPageProxy", "DataService disconnected");
    }
}
