package com.pelravo.js_view_app.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * The service the main page binds with its process id ("pid").
 */
public class DataService extends Service {
    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("DataService", "bound by pid " + intent.getIntExtra("pid", -1));
        return mBinder;
    }
}
