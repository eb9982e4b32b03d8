/*
 * Creates a MainPageProxy in onCreate and passes every lifecycle step and key event on to it. On
 * the way up (create, new intent, start, resume) super runs first; on the way down (pause, stop,
 * destroy) the proxy runs before super.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The host activity: it forwards its lifecycle and key events to MainPageProxy.
 */
public class MainPageActivity extends Activity {
    private MainPageProxy mMainPageProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainPageProxy = new MainPageProxy(this);
        mMainPageProxy.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mMainPageProxy.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMainPageProxy.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMainPageProxy.onResume();
    }

    @Override
    protected void onPause() {
        mMainPageProxy.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mMainPageProxy.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mMainPageProxy.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the proxy returns true, the || short-circuits and the activity's default key
        // handling never sees the event.
        return mMainPageProxy.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}
