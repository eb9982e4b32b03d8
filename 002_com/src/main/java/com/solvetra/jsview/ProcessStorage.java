/*
 * Holds process-wide state in one eagerly created instance: the application context, a main-looper
 * Handler, the ServiceHub, EventBus, authority data, app name and url, a task list, an attribute
 * map and a ConfigHolder. init must run first, because it fixes the context, builds the handler,
 * gives that handler to the event bus and hub, and starts the network and time helpers.
 * createAuthority then uses that context, handler and hub, and loads a token stored earlier
 * through setLocalAuthorityData.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeOfWorld;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 进程相关参数的位置
 */
public class ProcessStorage {

    public static ProcessStorage INSTANCE = new ProcessStorage();

    private Handler handler = null;

    private Context context = null;

    private ServiceHub hub = null;

    private EventBus eventBus;

    private AuthorityData authority = null;

    /**
     * Token kept only until createAuthority loads it, after which it is set back to null.
     */
    private String localAuthorityData = null;

    private String appName = null;

    private String appUrl = null;

    private LinkedList<Runnable> pendingTasks = new LinkedList<>();

    private HashMap<String, Object> attributes = new HashMap<>();

    private ConfigHolder configHolder = new ConfigHolder();

    private ProcessStorage(){
        // The hub and event bus exist before init but get the main handler only when init runs.
        this.hub = new ServiceHub();
        this.eventBus = new EventBus();
    }

    public void setAppUrl(String appUrl){
        this.appUrl = appUrl;
    }

    public Context getContext() {
        return context;
    }

    public AuthorityData getAuthority() {
        return authority;
    }

    public String getAppUrl(){
        return this.appUrl;
    }

    public String getAppName(){
        return this.appName;
    }

    public HashMap<String, Object> getAttributes() {
        return attributes;
    }

    public ServiceHub getHub() {
        return hub;
    }

    public EventBus getEventBus() {
        return this.eventBus;
    }

    public LinkedList<Runnable> getPendingTasks() {
        return pendingTasks;
    }

    public ConfigHolder getConfigHolder(){
        return this.configHolder;
    }
    /**
     * 初始化进程级的参数，只有第一次调用生效
     * @param context
     */
    public synchronized void init(Context context) {
        // Only the first context is kept; synchronized so two threads cannot both see null and
        // initialise twice.
        if(this.context == null){
            // The exception is only passed to the log to record the caller's stack; it is not
            // thrown.
            Log.d("ProcessStorage", "Init context=" + context + " origin source:", new RuntimeException("no error"));
            if(context instanceof Activity){
                // Activity and Service contexts are swapped for the application context so the
                // stored reference outlives them; other contexts are kept as given.
                context = ((Activity) context).getApplicationContext();
            } else if(context instanceof Service){
                context = ((Service) context).getApplicationContext();
            }
            this.context = context;
            Log.d("ProcessStorage", "Init context(converted)=" + context);
            Log.d("ProcessStorage", "Init with JsView.AAR version=2362 context=" + context);
            // Bound to the main looper whichever thread calls init.
            this.handler = new Handler(Looper.getMainLooper());
            this.eventBus.setHandler(this.handler);
            NetConnectionHelper.doInit(context);
            NetConnectionHelper.onResume();
            TimeOfWorld.init(context);
            TimeGapControl.init(context);
            AuthorityData.setContext(context);
            this.hub.init(this.context, this.handler);
        } else {
            Log.d("ProcessStorage", "ignore resetContext in second time");
        }
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLocalAuthorityData(String localAuthorityData) {
        this.localAuthorityData = localAuthorityData;
    }

    public void createAuthority(){
        // Runs once; after authority exists, further calls do nothing, even if a new token was
        // set.
        if(this.authority == null){
            // Needs init first, otherwise context and handler are still null here.
            this.authority = new AuthorityData(this.context, this.handler, this.hub);
            String token = this.localAuthorityData;
            if(token == null){
                Log.e("ProcessStorage", "Error: setLocalAuthorityData not called!");
            } else {
                this.authority.load(token, false);
                this.localAuthorityData = null;
            }
        }
    }


    public void runOnMainThread(Runnable task){
        // Off the main thread the task is posted to the handler from init, so init must have run;
        // on the main thread it runs synchronously before this returns.
        if(Looper.myLooper() != Looper.getMainLooper()){
            handler.post(task);
        } else {
            task.run();
        }
    }



}
