/*
 * Forwards view commands to a core through ProxyCall slots. Most methods claim a fixed slot
 * through getCall, store the remote method name and usually the parameter types on first use, then
 * hand their arguments to the slot's invoke. The slots live in a list that grows in blocks of ten,
 * so this setup runs once per method for each proxy. Thread routing goes through postOrRun: off
 * the main thread work is posted to the handler, and on the main thread it runs at once after
 * attachView has stored a layout, or goes to the dispatcher before that. Screenshot and
 * remote-config requests resolve a callback method reflectively once, cache it, and send the
 * callback together with that Method.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Proxy to JsViewCore, calls are forwarded by method name.
 */
public class ViewProxy {

    /**
     * Set by attachView; a non-null value is what isViewAttached reports and what lets postOrRun
     * run main-thread tasks immediately.
     */
    private FrameLayout frameLayout;
    /**
     * Indexed by fixed slot numbers from getCall. Each public method owns one slot, so its ProxyCall,
     * method name and parameter types are set up once and reused on later calls.
     */
    private ArrayList<ProxyCall> calls = new ArrayList<ProxyCall>();
    /**
     * Receives tasks that postOrRun is given off the main thread; its looper decides where they
     * run.
     */
    private Handler handler;
    /**
     * Takes main-thread tasks while no layout is attached, so work issued before attachView is
     * handed over instead of run at once.
     */
    private TaskDispatcher dispatcher;
    /**
     * Cached reflected callback methods.
     */
    Method screenShotMethod = null;
    /**
     * Filled on the first fetchAppConfig with RemoteAppConfigCallback.onResult(Bundle);
     * screenShotMethod likewise holds onScreenShotDone after the first screenShot. Both stay null
     * when the lookup throws, so the next request retries it.
     */
    Method appConfigMethod = null;


    public ViewProxy(TaskDispatcher dispatcher, Handler handler){
        this.dispatcher = dispatcher;
        this.handler = handler;
    }

    public boolean isViewAttached(){
        // Becomes true once attachView stores a non-null layout; nothing in this class clears the
        // field, so closeView leaves it unchanged.
        return frameLayout != null;
    }

    /**
     * Static forms such as this one, takeScreenShotProxy, proxyRunOnMain, fetchAppConfigProxy and
     * getFrameLayout route a caller holding a proxy to private members.
     */
    public static void runOnMainThread(ViewProxy self, Runnable task){
        self.postOrRun(task);
    }

    /**
     * Returns the cached call for the given slot, growing the list in steps of ten.
     */
    private ProxyCall getCall(int key) {
        // Example: with an empty list, key 34 gives newSize (34/10 + 1) * 10 = 40, so slots 0 to
        // 39 are added as nulls. The highest slot used in this class is 35, so the list stops at
        // 40 entries.
        if (key > (calls.size()-1)) {
            int oldSize = calls.size();
            int newSize = ((key/10) + 1) * 10;
            calls.ensureCapacity(newSize);
            for (int i = oldSize; i<newSize; i++) {
                calls.add(null);
            }
        }

        ProxyCall call = calls.get(key);
        // An empty slot gets a new ProxyCall bound to this proxy, which is kept for every later
        // call with the same key.
        if (call == null) {
            call = new ProxyCall(this);
            calls.set(key, call);
        }

        return call;
    }

    public void loadAppConfigAsync(String appUrl, JsView.RemoteAppConfigCallback callback){
        // The url and callback are wrapped in a DispatchRunnable and sent through postOrRun, so
        // the request follows the same thread rules as other queued work.
        this.postOrRun(new DispatchRunnable(this, appUrl, callback, 1));
    }

    public void setAppUrl(String url){
        // Single-argument methods like this one set only the method name and leave paramTypes
        // unset.
        ProxyCall pc = getCall(4);
        if(! pc.isPrepared()){
            pc.methodName = "setAppUrl";
        }
        pc.invoke(url);
    }

    public void setCanvasViewMode(String mode){
        ProxyCall pc = getCall(12);
        if(! pc.isPrepared()){
            pc.methodName = "setCanvasViewMode";
        }
        pc.invoke(mode);
    }

    public void setUrlParameter(String keyValue){
        ProxyCall pc = getCall(14);
        if(! pc.isPrepared()){
            pc.methodName = "setUrlParameter";
        }
        pc.invoke(keyValue);
    }


    /**
     * attach an view to proxy.
     * @param frameLayout
     */
    public void attachView(FrameLayout frameLayout, Activity activity){
        // The layout is stored before attachToActivity, so later postOrRun calls on the main
        // thread run at once; with a null activity only the layout is stored.
        this.frameLayout = frameLayout;
        if(activity != null){
            attachToActivity(activity);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Dereferences frameLayout directly, so it must follow attachView; the layout's own
        // dispatch gives the result.
        return this.frameLayout.dispatchKeyEvent(keyEvent);
    }

    public void evaluateJavascript(String script){
        ProxyCall pc = getCall(1);
        if(! pc.isPrepared()){
            pc.methodName = "evaluateJavascript";
        }
        pc.invoke(script);
    }

    public void addAckEventListener(int type, int jsViewEvent, String customEventName, Object jsonAdapter, Method method){
        ProxyCall pc = getCall(18);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{int.class, int.class, String.class, Object.class, Method.class};
            pc.methodName = "addAckEventListener";
        }
        pc.invoke(type, jsViewEvent, customEventName, jsonAdapter, method);
    }

    public void removeAckEventListenerType(int type, int jsViewEvent, String customEventName, Object jsonAdapter){
        ProxyCall pc = getCall(19);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{int.class, int.class, String.class, Object.class};
            // Forwarded as removeAckEventListener, a name that differs from this Java method; the
            // types match addAckEventListener without the trailing Method.
            pc.methodName = "removeAckEventListener";
        }
        pc.invoke(type, jsViewEvent, customEventName, jsonAdapter);
    }

    public void addJavascriptInterface(Object obj, String interfaceName){
        Log.v("JsViewCoreProxy", "JsView.addJavascriptInterface()");
        ProxyCall pc = getCall(0);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{Object.class, String.class};
            pc.methodName = "addJavascriptInterface";
        }
        pc.invoke(obj, interfaceName);
    }

    public void addDynamicJavascriptInterface(Object jsInterface, String interfaceName){
        Log.v("JsViewCoreProxy", "JsView.addDynamicJavascriptInterface()");
        ProxyCall pc = getCall(16);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{Object.class, String.class};
            pc.methodName = "addDynamicJavascriptInterface";
        }
        pc.invoke(jsInterface, interfaceName);

    }

    public void registerPluginInstance(String objName, Object plugin){
        ProxyCall pc = getCall(34);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class, Object.class};
            pc.methodName = "registerPluginInstance";
        }

        pc.invoke(objName, plugin);
    }

    public void confirmRegisterApi(){
        ProxyCall pc = getCall(8);
        if(! pc.isPrepared()){
            pc.methodName = "confirmRegisterApi";
        }
        pc.invoke();
    }

    public void emitEvent(String eventName, EventPack pack){

        ProxyCall pc = getCall(9);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class, JSONObject.class, String.class};
            pc.methodName = "emitEvent";
        }
        // A null pack is sent as a null JSONObject instead of being converted, and
        // EventPack.eventTag goes along as the third argument for every event.
        pc.invoke(eventName, (pack==null)?null : pack.toJsonObject(), EventPack.eventTag);
    }

    public void updateNetStatus(Bundle bundle){
        ProxyCall pc = getCall(25);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{Bundle.class};
            pc.methodName = "updateNetStatus";
        }
        pc.invoke(bundle);
    }

    public void saveAuthorityData(int code, JSONArray modelArray){
        // Only code 1 maps to "success"; any other value, such as 0 or -1, is sent as "failed".
        String str = (code == 1) ? "success" : "failed";
        ProxyCall pc = getCall(17);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class, JSONArray.class};
            pc.methodName = "saveAuthorityData";
        }
        pc.invoke(str, modelArray);
    }

    public void loadUrl(String url, Runnable loadedCallback) {
        long t1 = System.currentTimeMillis();
        Log.v("JsViewCoreProxy", "JsView.loadUrl() url=[" + url + "]");
        Log.v("JsViewCoreProxy", "JsView.loadUrl() start timestamp=" + t1);

        ProxyCall pc = getCall(5);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class, Runnable.class};
            pc.methodName = "loadUrl";
        }
        // The start time is only logged; url and the Runnable are passed on unchanged.
        pc.invoke(url, loadedCallback);
    }


    public void focusView() {
        ProxyCall pc = getCall(23);
        if(! pc.isPrepared()){
            pc.methodName = "focusView";
        }
        pc.invoke();
    }

    public void toggleViewVisible(int visible){
        ProxyCall pc = getCall(24);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{int.class};
            pc.methodName = "toggleViewVisible";
        }
        pc.invoke(visible);
    }

    public void prepareAppConfig(Runnable callback){
        ProxyCall pc = getCall(20);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{Runnable.class};
            pc.methodName = "prepareAppConfig";
        }
        pc.invoke(callback);
    }


    public void getAppConfig(Bundle bundle){
        ProxyCall pc = getCall(21);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{Bundle.class};
            pc.methodName = "getAppConfig";
            // returnResult marks this slot as producing a result; the caller reads it from the
            // Bundle it passed in, as getV8ContextHandle does.
            pc.returnResult = true;

        }
        pc.invoke(bundle);
    }

    public void enableFpsDisplay(boolean enable){
        ProxyCall pc = getCall(13);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{boolean.class};
            pc.methodName = "enableFpsDisplay";
        }
        pc.invoke(enable);
    }

    public void reload() {
        ProxyCall pc = getCall(6);
        if(! pc.isPrepared()){
            pc.methodName = "reload";
        }
        pc.invoke();
    }

    public void closeView(){
        ProxyCall pc = getCall(29);
        if(! pc.isPrepared()){
            pc.methodName = "closeView";
        }
        pc.invoke();
    }

    public void changeKeyEventSyncAction(boolean sync) {

        ProxyCall pc = getCall(15);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{boolean.class};
            pc.methodName = "changeKeyEventSyncAction";
        }
        pc.invoke(sync);
    }

    public long getV8ContextHandle() {
        // A fresh Bundle is handed to the forwarded call; if "Handle" is never written into it,
        // Bundle.getLong yields 0.
        Bundle bundle = new Bundle();
        ProxyCall pc = getCall(33);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{Bundle.class};
            pc.methodName = "getV8ContextHandle";
            pc.returnResult = true;
        }
        pc.invoke(bundle);
        return bundle.getLong("Handle");
    }

    public void addKeysMapping(String theKeys){
        ProxyCall pc = getCall(35);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class};
            pc.methodName = "addKeysMapping";
        }
        pc.invoke(theKeys);
    }

    public void enableAntiAliasing(boolean enable){
        ProxyCall pc = getCall(22);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{boolean.class};
            pc.methodName = "enableAntiAliasing";
        }
        pc.invoke(enable);
    }

    public void takeScreenShot(JsView.ScreenShotCallback screenShotCallback){
        // Queued through postOrRun with a TaskDispatcher rather than forwarded directly to the core.
        this.postOrRun(new dispatch.TaskDispatcher(this, screenShotCallback, 5));
    }

    public static void takeScreenShotProxy(ViewProxy proxy, JsView.ScreenShotCallback screenShotCallback){
        proxy.screenShot(screenShotCallback);
    }

    public void setUiFixedSize(int w, int h){
        ProxyCall pc = getCall(30);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{int.class, int.class};
            pc.methodName = "setUiFixedSize";
        }
        pc.invoke(w, h);
    }

    public void setJsExceptionListener(JsView.JsViewOnJsException listener, Class<?> exceptionClazz){
        ProxyCall pc = getCall(31);
        if(! pc.isPrepared()){
            // The listener is declared as Object for the lookup, so the core's signature is
            // matched by Object and Class rather than by the listener interface.
            pc.paramTypes = new Class[]{Object.class, Class.class};
            pc.methodName = "setJsExceptionListener";
        }
        pc.invoke(listener, exceptionClazz);
    }

    public void fulfillUrl(String appUrl, Runnable loadedCallback){
        ProxyCall pc = getCall(3);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class, Runnable.class};
            pc.methodName = "fulfillUrl";
        }
        pc.invoke(appUrl, loadedCallback);
    }

    public void warmUp(String url){
        ProxyCall pc = getCall(26);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class};
            pc.methodName = "warmUp";
        }
        pc.invoke(url);
    }

    public void warmLoad(String url){
        ProxyCall pc = getCall(27);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class};
            pc.methodName = "warmLoad";
        }
        pc.invoke(url);
    }

    public void loadBasicJs() {
        ProxyCall pc = getCall(2);
        if(! pc.isPrepared()){
            pc.methodName = "loadBasicJs";
        }
        pc.invoke();
    }

    private void attachToActivity(Activity activity) {
        ProxyCall pc = getCall(11);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{Activity.class};
            // Forwarded as attachToActivityStatus, a name that differs from this method's own.
            pc.methodName = "attachToActivityStatus";
        }
        pc.invoke(activity);
    }

    private void runOnMain(Runnable runnable){
        this.postOrRun(runnable);
    }

    public void testProxyException() {
        ProxyCall pc = getCall(32);
        if(! pc.isPrepared()){
            pc.methodName = "testProxyException";
        }
        pc.invoke();
    }

    private void screenShot(final JsView.ScreenShotCallback callback){
        // onScreenShotDone(int, int, IntBuffer) is looked up once and kept in screenShotMethod; if
        // the lookup throws, the error is logged and no screenshot is requested.
        if(this.screenShotMethod == null){
            try {
                this.screenShotMethod = JsView.ScreenShotCallback.class.getDeclaredMethod("onScreenShotDone", int.class, int.class, IntBuffer.class);
                screenShotMethod.setAccessible(true);
            } catch (Exception e) {
                Log.e("JsViewCoreProxy", "", e);
                return;
            }
        }
        ProxyCall pc = getCall(7);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{Object.class, Method.class};
            pc.methodName = "screenShot";
        }
        // The callback goes as a plain Object together with its resolved Method, matching the
        // Object and Method types declared for this slot.
        pc.invoke(callback, this.screenShotMethod);
    }


    private void fetchAppConfig(String url, final JsView.RemoteAppConfigCallback callback){

        if(this.appConfigMethod == null){
            try {
                this.appConfigMethod = JsView.RemoteAppConfigCallback.class.getDeclaredMethod("onResult", Bundle.class);
                appConfigMethod.setAccessible(true);
            } catch (Exception e) {
                Log.e("JsViewCoreProxy", "", e);
                return;
            }
        }

        ProxyCall pc = getCall(28);
        if(! pc.isPrepared()){
            pc.paramTypes = new Class[]{String.class, Object.class, Method.class};
            // Forwarded as loadAppConfigFromUrl; as in screenShot, the callback travels as an
            // Object plus its cached onResult Method.
            pc.methodName = "loadAppConfigFromUrl";
        }
        pc.invoke(url, callback, this.appConfigMethod);

    }

    public static FrameLayout getFrameLayout(ViewProxy proxy) {
        return proxy.frameLayout;
    }

    /**
     * Runs the task on the main thread once a view is attached, otherwise hands it to the dispatcher.
     */
    private void postOrRun(final Runnable runnable) {
        // Off the main thread the task is always posted to the handler inside a TaskDispatcher, whether
        // or not a view is attached. On the main thread it runs at once only after attachView has
        // stored a layout.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.handler.post(new dispatch.TaskDispatcher(this, runnable, 6));
        } else {
            if (this.frameLayout != null) {
                runnable.run();
            } else {
                this.dispatcher.dispatch(runnable);
            }
        }
    }

    public static void proxyRunOnMain(ViewProxy proxy, Runnable runnable){
        proxy.runOnMain(runnable);
    }

    public static void fetchAppConfigProxy(ViewProxy proxy, String url, JsView.RemoteAppConfigCallback callback){
        proxy.fetchAppConfig(url, callback);
    }



}
