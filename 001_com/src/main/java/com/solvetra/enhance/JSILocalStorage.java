/*
 * Connects JavaScript localStorage-style calls to per-domain DomainPreferences stores. Every
 * storage call first runs loadDomain, which waits for any pending snapshot and then reopens the
 * store if nativeSetDomain changed the domain. Reads run synchronously on the calling thread. Set,
 * remove and clear are posted to a private HandlerThread, so writes run one at a time in call
 * order. Bulk reads take two calls: nativeTriggerSync takes a snapshot of all items on a
 * background thread, and nativeReadSync returns it once as a JSON object string. onPlatformCreate
 * must run before any write, because it creates the handler.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsview.core.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import jsv.layout.DomainPreferences;
import jsv.layout.ItemMissingException;
import jsv.layout.PreferenceItem;

import org.json.JSONException;
import org.json.JSONObject;

public class JSILocalStorage extends JSIExtraAdvance {
    private JSIEnhanceContext context;

    /**
     * Shared by all instances. Provider detection runs only while this is 0, and every later
     * openStorage call reuses the result; openStorage also locks on it.
     */
    private static Integer providerMode = 0; // 0:unknown 1:using provider mode 2: single process mode
    private DomainPreferences storage;
    private HashMap<String, DomainPreferences> otherDomains;
    private String domain = "_Default_";
    private String currentDomain = null;
    private Object lock = new Object();
    /**
     * Snapshot counters: nativeTriggerSync raises syncRequest and its worker copies the same value
     * into syncDone, so the two are equal only when no snapshot is outstanding. Both start at 1:
     * one trigger makes the request 2, and loadDomain then waits until syncDone is 2.
     */
    private int syncRequest = 1;
    private int syncDone = 1;
    /**
     * Result of the last finished snapshot; nativeReadSync hands it out once and resets it to
     * null.
     */
    private Collection<PreferenceItem> pendingSync = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    /**
     * Spins until the latest requested snapshot has been published, so a read that follows a
     * trigger sees the finished snapshot.
     */
    private void loadDomain() {
        int loop = 0;
        //busy loop to waiting sync
        while (loop != syncRequest) {
            synchronized (lock) {
                loop = syncDone;
            }
        }
        // The store is reopened only when the domain changed; a null domain keeps the current
        // store.
        if (domain != null && !domain.equals(currentDomain)) {
            currentDomain = domain;
            Log.d("JSILocalStorage", "Load with domain[" + currentDomain + "]");
            if (currentDomain.equals("_Default_")) {
                storage = openStorage(context.getAppContext(), null);
            } else {
                storage = openStorage(context.getAppContext(), currentDomain);
            }
        }
    }

    @JavascriptInterface
    public void nativeClear() {
        loadDomain();
        // The store is captured now, so a later domain switch cannot redirect this queued clear to
        // another store.
        final DomainPreferences cur = storage;
        handler.post(() -> cur.clear());
    }

    @JavascriptInterface
    public String nativeGetItem(String key) {
        // A missing key returns this marker string instead of null.
        String ret = "---NO-FOUND---";
        Log.w("JSILocalStorage", "nativeGetItem read key=" + key);
        loadDomain();
        try {
            ret = storage.getString(key);
        } catch (ItemMissingException e) {
            // missing key keeps the not-found marker
        }

        return ret;
    }

    @JavascriptInterface
    public String nativeReadOtherDomainItem(String domain, String key) {
        String ret = "---NO-FOUND---";
        // Reads another domain without switching the current one or waiting for a snapshot; each
        // domain's store is opened once and cached here.
        if (otherDomains == null) {
            otherDomains = new HashMap<>();
        }
        DomainPreferences other = otherDomains.get(domain);
        if (other == null) {
            other = openStorage(context.getAppContext(), domain);
            otherDomains.put(domain, other);
        }
        try {
            ret = other.getString(key);
        } catch (ItemMissingException e) {
            // missing key keeps the not-found marker
        }
        return ret;
    }

    @JavascriptInterface
    public String nativeReadSync() {
        loadDomain();
        Collection<PreferenceItem> synced = pendingSync;
        if (synced == null) {
            Log.e("JSILocalStorage", "nativeReadSync: not data synced");
            return "{}";
        }
        try {
            Iterator<PreferenceItem> it = synced.iterator();
            JSONObject syncMap = new JSONObject();
            while (it.hasNext()) {
                PreferenceItem item = it.next();
                syncMap.put(item.getKey(), item.getValue());
            }
            // The snapshot is consumed: a second read returns "{}" until another trigger.
            pendingSync = null;
            return syncMap.toString();
        } catch (JSONException e) {
            Log.e("JSILocalStorage", "nativeReadSync: json error ", e);
            return "{}";
        }
    }

    @JavascriptInterface
    public boolean nativeRemoveItem(String key) {
        loadDomain();
        final DomainPreferences cur = storage;
        // Returns true before the removal runs on the handler thread.
        handler.post(() -> cur.remove(key));
        return true;
    }

    @JavascriptInterface
    public void nativeSetDomain(String domain) {
        // Only recorded here; the store switches on the next call that runs loadDomain.
        this.domain = domain;
    }

    @JavascriptInterface
    public boolean nativeSetItem(String key, String value) {
        loadDomain();
        final DomainPreferences cur = storage;
        handler.post(()->cur.put(key, value));
        return true;
    }

    @JavascriptInterface
    public void nativeTriggerSync() {
        loadDomain();
        // Each trigger gets its own number, and a worker publishes only if no newer trigger came
        // after it. With requests 2 and 3 in quick succession, worker 2 finds syncRequest is 3 and
        // skips, so loadDomain keeps waiting for worker 3.
        final int request = ++syncRequest;
        new Thread(() -> {
            synchronized (lock) {
                if (syncRequest == request) {
                    // The snapshot comes from whatever store is current when the worker runs.
                    pendingSync = storage.getAll();
                    syncDone = request;
                }
            }
        }).start();

    }

    @JavascriptInterface
    @Override
    public void onPlatformCreate(Object... argv) {
        super.onPlatformCreate(argv);
        this.context = (JSIEnhanceContext)argv[0];
        // Each instance owns one HandlerThread, named after the creating thread's id, that
        // serializes its writes.
        handlerThread = new HandlerThread("localStorage_" + Thread.currentThread().getId());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @JavascriptInterface
    @Override
    public void onPlatformDestroy() {
        if (handlerThread != null) {
            // From API 18, quitSafely lets writes already queued run before the thread stops;
            // older versions use quit, which discards them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
            handler = null;
        }
        super.onPlatformDestroy();
    }

    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    /**
     * Looks for the TrayContentProvider class among this app's declared providers, storing 1 if it
     * is found and 2 if not. After an exception providerMode stays 0, so detection is tried again
     * on the next call.
     */
    private static boolean detectContentProvider(Context context) {
        if (providerMode == 0) {
            long timeStart = SystemClock.elapsedRealtimeNanos();
            PackageManager sPackageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = sPackageManager.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_PROVIDERS);

                providerMode = 2; //no provider mode
                if (packageInfo.providers != null) {
                    for (ProviderInfo providerInfo : packageInfo.providers) {
                        if (providerInfo.name != null && providerInfo.name.equals("net.grandcentrix.tray.provider.TrayContentProvider")) {
                            providerMode = 1; // provider mode
                            Log.d("JSILocalStorage", "found provider...");
                        }
                    }
                }
                long costTime = SystemClock.elapsedRealtimeNanos() - timeStart;
                Log.d("JSILocalStorage", "time cost(nano)=" + costTime);

            } catch (Exception e) {
                Log.e("JSILocalStorage", "e=", e);
            }
        }
        return providerMode == 1;
    }

    /**
     * Opens a DomainPreferences for the domain (null for the default one) and puts it in
     * single-process mode unless the provider was detected.
     */
    private static DomainPreferences openStorage(Context context, String domain) {
        synchronized (providerMode) {
            DomainPreferences result = new DomainPreferences(context, domain);

            // without the tray content provider, storage runs in single-process mode
            if (!detectContentProvider(context)) {
                result.setSingleProcess(true);
                Log.d("JSILocalStorage", "use singleProcess mode");
            } else {
                Log.d("JSILocalStorage", "use contentProvider mode");
            }
            return result;
        }
    }
}
