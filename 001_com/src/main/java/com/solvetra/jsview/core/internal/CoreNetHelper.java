/*
 * Tracks whether the device has an active network and of which kind, and runs queued callbacks
 * when it connects. init creates the single instance, which reads the state once; a
 * ConnectivityReceiver is registered only after enableNetworkMonitoring clears the initial flag,
 * or in the constructor if the flag was already cleared. Each refresh updates netState and
 * netType, then drains the queued ConnectedCallbacks that the current type allows, then runs every
 * listener added through addNetworkCallback. The static accessors other than the register and
 * unregister pair use instance without a null check, so init must run first.
 */
package com.solvetra.jsview.core.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

/**
 * 提供网络状态和网络回调的功能
 */
public class CoreNetHelper {

    private static CoreNetHelper instance;

    /**
     * Starts true, so an instance built by init does not listen for broadcasts;
     * enableNetworkMonitoring sets it false and registers on the existing instance, and any
     * instance created afterwards registers in its constructor.
     */
    private static boolean initial = true;
    /**
     * Left at the default 0, which differs from NET_CONNECTED's 1; isConnectedNow compares
     * netState against it.
     */
    private static int NO_NET;
    private static int NET_CONNECTED = 1;
    private Context context = null;
    private ConnectivityReceiver receiver = null;

    private int netState = NO_NET;
    /**
     * Holds "none", "ethernet", "mobile" or "wifi", as set by refreshNetStatus.
     */
    private String netType = "none";

    /**
     * One-shot callbacks waiting for a suitable connection; a given Runnable appears at most once
     * because addConnectedCallback removes any earlier entry before adding.
     */
    private ArrayList<ConnectedCallback> connectedCallbacks = new ArrayList<>();
    /**
     * Listeners run on every refresh, whether connected or not; updateNetworkCallback keeps them
     * unique by reference.
     */
    private ArrayList<Runnable> networkCallbacks = new ArrayList<>();

    private CoreNetHelper(Context context) {
        this.context = context;
        refreshNetStatus();
        if (!initial) {
            registerReceiver();
        }
    }

    public static boolean isConnected() {
        return instance.isConnectedNow();
    }

    public static String getNetType() {
        return instance.netType;
    }

    private boolean isConnectedNow() {
        return (netState != NO_NET);
    }

    public static void addNetworkCallback(Runnable callback) {
        instance.updateNetworkCallback(callback, true);
    }

    public static void removeNetworkCallback(Runnable callback) {
        instance.updateNetworkCallback(callback, false);
    }

    /**
     * With set true it adds the callback only if no identical reference is present; with set false
     * it removes the first identical entry. Adding a duplicate or removing an absent callback does
     * nothing.
     */
    private void updateNetworkCallback(Runnable callback, boolean set) {
        for (int i = 0; i < networkCallbacks.size(); ++i) {
            if (networkCallbacks.get(i) == callback) {
                if (!set)
                    networkCallbacks.remove(i);
                return;
            }
        }
        if (set)
            networkCallbacks.add(callback);
    }

    /**
     * Pairs a queued Runnable with whether a mobile connection is good enough to run it.
     */
    private class ConnectedCallback {
        public Runnable runnable = null;
        public boolean runOnMobile = false;

        public ConnectedCallback(Runnable runnable, boolean runOnMobile) {
            this.runnable = runnable;
            this.runOnMobile = runOnMobile;
        }
    }

    /**
     * 当网络连接时执行指定代码段
     */
    public static void callWhenNetworkConnected(Runnable runnable) {
        callWhenNetworkConnectedOrMobile(runnable, false);
    }

    /**
     * 当网络连接时执行指定代码段
     */
    public static void callWhenNetworkConnectedOrMobile(Runnable runnable, boolean runOnMobile) {
        if (runnable == null) {
            Log.e("CoreNetHelper", "callWhenNetworkConnected(): callback is NULL");
            return;
        }

        registerConnectedCallback(runnable, runOnMobile);
    }

    public static void registerConnectedCallback(Runnable runnable, boolean runOnMobile) {
        if (instance == null) {
            Log.e("CoreNetHelper", "NOT inited on register");
            return;
        }

        if (runnable == null) {
            Log.e("CoreNetHelper", "registerConnectedCallback(): callback is NULL");
            return;
        }

        instance.addConnectedCallback(runnable, runOnMobile);
    }

    public static void unregisterConnectedCallbacks(Runnable runnable) {
        if (instance == null) {
            Log.e("CoreNetHelper", "NOT inited on unregister");
            return;
        }

        if (runnable == null) {
            Log.e("CoreNetHelper", "unregisterConnectedCallbacks(): callback is NULL");
            return;
        }

        instance.unregisterConnectedCallback(runnable);
    }

    private void addConnectedCallback(Runnable runnable, boolean runOnMobile) {
        // Runs at once on the caller's thread when connected and the type is acceptable. For
        // example, with netType "mobile" and runOnMobile false, the runnable is queued instead and
        // waits for a non-mobile connection.
        if (isConnectedNow() && (runOnMobile || !netType.equals("mobile"))) {
            runnable.run();
            return;
        }

        // Replaces an earlier registration of the same Runnable, so its runOnMobile flag is
        // updated instead of the callback being queued twice.
        removeConnectedCallback(runnable);
        connectedCallbacks.add(new ConnectedCallback(runnable, runOnMobile));
    }

    private void removeConnectedCallback(Runnable runnable) {
        int index = 0;
        for (index = 0; index < connectedCallbacks.size(); ++index) {
            if (connectedCallbacks.get(index).runnable == runnable) {
                connectedCallbacks.remove(index);
                return;
            }
        }
    }

    private void unregisterConnectedCallback(Runnable runnable) {
        removeConnectedCallback(runnable);
    }

    public static void init(Context context) {

        // Later calls keep the first instance and ignore their Context.
        if(instance == null) {
            instance = new CoreNetHelper(context);
        }

    }

    public static void enableNetworkMonitoring() {
        // Set before the null check so that an instance created later by init registers its
        // receiver in the constructor.
        initial = false;
        if (instance != null) {
            // Refreshes first because the state read at construction may be stale; this also
            // drains callbacks that were already queued.
            instance.refreshNetStatus();
            instance.registerReceiver();

        }
    }


    /**
     * 注册网络连接广播接收器
     */
    private void registerReceiver() {
        // Guards against a second registration, since both the constructor and
        // enableNetworkMonitoring can reach here.
        if (receiver != null) {
            Log.i("CoreNetHelper", "registerReceiver(): already registered");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        receiver = new ConnectivityReceiver();
        context.registerReceiver(receiver, filter);
    }


    /**
     * 广播接收器，在网络变化时会收到通知
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNetStatus();
        }
    }

    /**
     * Queries the active network through ConnectivityManager; any type name other than ethernet or
     * mobile, compared without case, is reported as "wifi".
     */
    private void refreshNetStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            netState = NET_CONNECTED;

            if (activeNetInfo.getTypeName().equalsIgnoreCase("ethernet")) {
                netType = "ethernet";
            } else if (activeNetInfo.getTypeName().equalsIgnoreCase("mobile")) {
                netType = "mobile";
            } else {
                netType = "wifi";
            }

        } else {
            netState = NO_NET;
            netType = "none";
        }

        Log.i("CoreNetHelper", "current net status: connected=" + isConnectedNow() + " type_name=" + netType + " ConnectedCallbackSize=" +  connectedCallbacks.size());

        // Collects the eligible callbacks walking backwards, so removing by index does not shift
        // entries still to be visited. It then runs them in reverse of that collection order,
        // which is the order they were queued in. Running only after the list is updated keeps the
        // loop unaffected if a callback changes the queue.
        if (isConnectedNow() && connectedCallbacks.size() > 0) {
            ArrayList<Runnable> runners = new ArrayList<Runnable>();
            for (int i = connectedCallbacks.size() - 1; i >= 0; --i) {
                ConnectedCallback callback = connectedCallbacks.get(i);
                if (callback.runOnMobile || !netType.equals("mobile")) {
                    Log.i("CoreNetHelper", "Connect callback invoke index=" + i + " Runner=" + callback.runnable);
                    runners.add(callback.runnable);
                    connectedCallbacks.remove(i);
                }
            }

            for (int i = runners.size() - 1; i >= 0; --i) {
                Runnable runner = runners.get(i);
                Log.i("CoreNetHelper", "Run runner=" + runner);
                runner.run();
            }
        }

        // Runs on every refresh, including disconnects; it indexes the live list, so a listener
        // that adds or removes listeners changes which ones run in this pass.
        for (int i = 0; i < networkCallbacks.size(); ++i) {
            networkCallbacks.get(i).run();
        }

    }
}
