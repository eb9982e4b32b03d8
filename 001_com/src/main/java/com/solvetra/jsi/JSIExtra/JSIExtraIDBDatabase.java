/*
 * Exposes an IndexedDb store to script. Creation opens the database named by the first argument at
 * the given version and reports the open results to the third argument, a script function. Each
 * later data call wraps its script callback in a RequestCallback. On success that callback calls
 * script with 'success' prepended to the reply; on error it makes an async call carrying 'error',
 * the error type name and the message. Schema calls return 0 or a negative code at once, while
 * object and cursor calls answer through callbacks.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsview.core.CalledByReflect;

import java.util.ArrayList;

import jsv.layout.IndexedDb;
import jsv.layout.StorageVolumes;

@SuppressWarnings("unused")
public class JSIExtraIDBDatabase extends JSIExtraAdvance {
    /**
     * Null before creation and after destroy. The transaction, object and cursor methods use it
     * without a null check, so they must run between those two points.
     */
    private IndexedDb database = null;

    public JSIExtraIDBDatabase(){
        Log.d("JSI", StorageVolumes.getCallSite());
    }

    private enum VersionChangeEvent { blocked, upgradeneeded }

    private enum ResultStatus{ success, error }

    @Override
    public void onPlatformCreate(Object...args){
        super.onPlatformCreate(args);
        // Creation arguments are positional: name, version (may be null) and the callback
        // function; a wrong type fails its cast.
        String name = (String) args[0];
        Integer version = (Integer)args[1];
        AbstractLayer.Extra.Function callback = (AbstractLayer.Extra.Function)args[2];

        Log.v("JSI", StorageVolumes.getCallSite() + " name="+name);
        final RequestCallback rqCallback = new RequestCallback(callback);
        IndexedDb.OpenListener iEvent = new IndexedDb.OpenListener() {
            @Override
            public void onSuccess(ArrayList<Object> reply) {
                rqCallback.onSuccess(reply);
            }

            @Override
            public void onError(IndexedDb.ErrorType errType, String errMsg) {
                rqCallback.onError(errType, errMsg);
            }

            @Override
            public void onUpgradeNeeded(String[] versions) {
                // Puts the event name in front of the version strings, e.g. {"1","2"} becomes
                // {"upgradeneeded","1","2"}. This is sent to the open callback directly with
                // behavior 11, not through RequestCallback.
                String[] ary = new String[versions.length+1];
                ary[0] = VersionChangeEvent.upgradeneeded.name();
                System.arraycopy(versions, 0, ary, 1, versions.length);
                callNative(callback, ary, 11);
            }
        };
        database = new IndexedDb(name);
        // A null version is passed on as -1.
        database.open(name, version != null ? version : -1, iEvent);
    }

    @Override
    public void onPlatformDestroy(){
        Log.v("JSI", StorageVolumes.getCallSite());
        // The field is cleared after closing, so a second destroy finds null and does not close
        // again.
        if(database != null)
            database.close();
        database = null;
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public int onPlatformDeleteDatabase(String name) {
        // -1001 means no database is held; -1003 means deleteDatabase reported a negative result.
        if(database == null)
        {
            Log.w("JSI", StorageVolumes.getCallSite() + " Failed to delete database." +
                    " name=" + name +
                    " errcode=" + -1001);
            return -1001;
        }

        if(database.deleteDatabase(name) < 0)
        {
            Log.w("JSI", StorageVolumes.getCallSite() + " Failed to create stroe." +
                    " name=" + name +
                    " errcode=" + -1003);
            return -1003;
        }
        return 0;
    }

    @JavascriptInterface
    public void beginTransaction() {
        Log.d("JSI", StorageVolumes.getCallSite());
        database.beginTransaction();
    }

    @JavascriptInterface
    public void endTransaction() {
        Log.d("JSI", StorageVolumes.getCallSite());
        database.endTransaction();
    }

    @JavascriptInterface
    public int createObjectStore(String name, String keyPath, boolean autoIncrement) {
        if(database == null) {
            Log.w("JSI", StorageVolumes.getCallSite() + " Failed to create stroe." +
                    " name=" + name +
                    " errcode=" + -1001);
            return -1001;
        }

        // Returns 0 on success, -1001 when no database is held and -1002 when IndexedDb reports a
        // negative result.
        if(database.createObjectStore(name, keyPath, autoIncrement) < 0) {
            Log.w("JSI", StorageVolumes.getCallSite() + " Failed to create stroe." +
                    " name=" + name +
                    " errcode=" + -1002);
            return -1002;
        }

        return 0;
    }

    @JavascriptInterface
    public int deleteObjectStore(String name) {
        if(database == null) {
            Log.w("JSI", StorageVolumes.getCallSite() + " Failed to delete stroe." +
                    " name=" + name +
                    " errcode=" + -1001);
            return -1001;
        }

        // Uses the same return codes as createObjectStore.
        if(database.deleteObjectStore(name) < 0) {
            Log.w("JSI", StorageVolumes.getCallSite() + " Failed to delete stroe." +
                    " name=" + name +
                    " errcode=" + -1002);
            return -1002;
        }

        return 0;
    }

    @JavascriptInterface
    public void setObject(AbstractLayer.Extra.Function callback,
                          boolean autoIncrement,
                          String uri,
                          String key,
                          String continueMode,
                          Object... objectset)
    {
        Log.d("JSI", StorageVolumes.getCallSite());
        // A fresh RequestCallback for each request ties the reply to this call's script function.
        final RequestCallback rqCallback = new RequestCallback(callback);
        database.setObject(rqCallback, autoIncrement, uri, key, continueMode, objectset);
    }

    @JavascriptInterface
    public void delObject(AbstractLayer.Extra.Function callback,
                          String uri,
                          String key,
                          String continueMode)
    {
        Log.d("JSI", StorageVolumes.getCallSite());
        final RequestCallback rqCallback = new RequestCallback(callback);
        database.deleteObject(rqCallback, uri, key, continueMode);
    }

    @JavascriptInterface
    public void clearObject(AbstractLayer.Extra.Function callback, String uri)
    {
        Log.d("JSI", StorageVolumes.getCallSite());
        final RequestCallback rqCallback = new RequestCallback(callback);
        database.clearObject(rqCallback, uri);
    }

    @JavascriptInterface
    public int openCursor(AbstractLayer.Extra.Function callback, String uri, String range, String continueMode)
    {
        Log.d("JSI", StorageVolumes.getCallSite());
        final RequestCallback rqCallback = new RequestCallback(callback);
        // Returns the cursor handle from IndexedDb; script passes it back to moveCursor and
        // closeCursor.
        return database.openCursor(rqCallback, uri, range, continueMode);
    }

    @JavascriptInterface
    public void closeCursor(int cursor)
    {
        Log.d("JSI", StorageVolumes.getCallSite());
        database.closeCursor(cursor);
    }

    @JavascriptInterface
    public void getObject(AbstractLayer.Extra.Function callback, String uri, String range, String automode)
    {
        Log.d("JSI", StorageVolumes.getCallSite());
        final RequestCallback rqCallback = new RequestCallback(callback);
        database.getObject(rqCallback, uri, range, automode);
    }

    @JavascriptInterface
    public void moveCursor(int cursor, AbstractLayer.Extra.Function callback, int step)
    {
        Log.d("JSI", StorageVolumes.getCallSite());
        final RequestCallback rqCallback = new RequestCallback(callback);
        // The step is passed through unchanged, and the result comes back through the new
        // callback.
        database.moveCursor(cursor, rqCallback, step);
    }

    /**
     * Adapts IndexedDb result events to calls on one script function. It reaches the outer
     * object's native id and tag through JSIExtraIDBDatabase.this.
     */
    class RequestCallback implements IndexedDb.ResultListener {

        private AbstractLayer.Extra.Function function;

        public RequestCallback(AbstractLayer.Extra.Function function){
            this.function = function;
        }

        @Override
        public void onSuccess(ArrayList<Object> callPayload) {

            // Changes the reply list in place, so a reply [k, v] becomes ["success", k, v] before
            // it is turned into the payload array.
            callPayload.add(0, ResultStatus.success.name());

            // Behavior 1 is the same value that invokeFunction uses for async calls.
            int invokeBehavior = 1;

            JSIExtraIDBDatabase.this.callNative(this.function, callPayload.toArray(), invokeBehavior);
        }

        @Override
        public void onError(IndexedDb.ErrorType errType, String errMsg) {
            // Errors go through invokeFunction with async true, so they also use behavior 1, with
            // the payload ["error", type name, message].
            JSIExtraIDBDatabase.this.invokeFunction(true, this.function, ResultStatus.error.name(), errType.name(), errMsg);
        }
    };

    @CalledByReflect
    public static boolean DeclareInMain(){return true;}

}
