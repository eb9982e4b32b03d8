package com.pelravo.js_view_app;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes core versions ready and tells its listeners how that goes.
 */
public final class JSViewCoreManager {
    private static final JSViewCoreManager sInstance = new JSViewCoreManager();

    final List<CoreLoadingStateListener> mListeners = new ArrayList<>();
    private int mDebugPort;

    public static JSViewCoreManager getInstance() {
        return sInstance;
    }

    public void registerCoreLoadingStateListener(CoreLoadingStateListener listener) {
        synchronized (mListeners) {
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

    public interface CoreLoadingStateListener {
        void onCoreStartLoad(String version);

        void onProgress(String version, int downloadedBytes, int totalBytes, int percent, int speed, String message);

        void onCoreFail(String version, String msg);

        void onCoreReady(String version, int code, int update);
    }
}
