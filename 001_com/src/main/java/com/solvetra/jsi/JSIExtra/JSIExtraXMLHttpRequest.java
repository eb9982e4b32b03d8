/*
 * Sends script HTTP requests through a URLClient. Creation reads the engine context and a network
 * flag, then creates a DevTools network tracer and one URLClient that every send on this object
 * reuses. Each send packs its arguments into a URLClient.Request and registers a callback with
 * three jobs. It streams progress to the second script function, sends the final status and
 * headers to the first, and signals completion to the first with behavior 20 and no payload.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsview.core.CalledByReflect;
import com.solvetra.jsi.JSIDevTools.JSIDevToolsProxy;

import jsv.layout.NetTraceHeaders;
import jsv.layout.URLClient;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSIExtraXMLHttpRequest extends JSIExtraAdvance {
    private URLClient request;
    /**
     * The second creation argument, kept for sends, where it becomes the request's encodeUrl flag.
     */
    private boolean networkEnabled;

    public JSIExtraXMLHttpRequest(){}

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... args) {
        super.onPlatformCreate();

        // Arguments are positional: the engine context (may be null), then a Boolean; a null
        // Boolean fails on unboxing.
        JSIEngineContext engineContext = (JSIEngineContext) args[0];
        networkEnabled = (Boolean) args[1];

        boolean networkEnabledClone = (Boolean) args[1];

        NetTraceHeaders engine = null;

        if(engineContext != null)
            engine = engineContext.getEngine();

        JSIDevToolsProxy.Network network = JSIDevToolsProxy.Network.Create(this.getObjectId(), networkEnabledClone);

        // The client gets a true flag only when a context exists and reports ready; with no
        // context the engine is null.
        request = new URLClient(engineContext != null && engineContext.isReady(), engine, network);
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {
        request.abort(false);
        request = null;
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public int abort() {
        // Script aborts pass true, while destroy passes false; the result goes straight back to
        // script.
        return request.abort(true);
    }

    @JavascriptInterface
    public int sendString(final String aUrl, final String aMethod, final String aJSonRequestHeader, final String aStringPayload, final int aTimeOut, final boolean aIsAsynchronous, final int aAttireMode, AbstractLayer.Extra.Function callback01, final AbstractLayer.Extra.Function callback02){
        // String bodies are turned into bytes and sent through the binary path, so both kinds of
        // send share one callback setup.
        return this.sendBinary(aUrl, aMethod, aJSonRequestHeader, aStringPayload.getBytes(), aTimeOut, aIsAsynchronous, aAttireMode, callback01, callback02);
    }

    @JavascriptInterface
    public int sendBinary(final String anUrl, final String aMethod, final String aJSonRequestHeader, final byte[] aBinaryPayload, final int aTimeOut, final boolean aIsAsynchronous, final int aAttireMode, AbstractLayer.Extra.Function callback01, final AbstractLayer.Extra.Function callback02)
    {
        URLClient.Request incomingRequest = new URLClient.Request();
        try {

            incomingRequest.url = anUrl;
            // The method is upper-cased, e.g. "get" becomes "GET", and null headers become an
            // empty JSON object.
            incomingRequest.method = aMethod.toUpperCase();
            incomingRequest.jsonHeaders = new JSONObject(aJSonRequestHeader != null ? aJSonRequestHeader : "{}");
            incomingRequest.body = aBinaryPayload;
            incomingRequest.timeoutMs = aTimeOut;
            incomingRequest.async = aIsAsynchronous;
            incomingRequest.binary = aAttireMode;
            incomingRequest.encodeUrl = this.networkEnabled;

        } catch (JSONException e) {
            Log.e("JSI", "JSIExtraXMLHttpRequest.sendBinary() Failed to set request info", e);
        }

        // Copied into final locals so the anonymous callback can capture them.
        final boolean async = aIsAsynchronous;
        final AbstractLayer.Extra.Function repliedCallback = callback01;
        final AbstractLayer.Extra.Function notificationCallback = callback02;

        URLClient.Callback iCallback = new URLClient.Callback() {

            @Override
            public void onProgress(URLClient.Response response, int loaded) {
                Object[] callPayload = new Object[] {
                        /* 00 0 */response.status,
                        /* 01 1 */response.reason,
                        /* 02 2 */response.headers != null ? response.headers.toString() : null,
                        /* 03 3 */response.data,
                        /* 04 4 */response.body != null ? new AbstractLayer.Extra.U8String(response.body) : response.body,
                        /* 05 5 */ loaded,
                        /* 06 6 */response.contentLength};
                // Progress uses behavior 3 for async requests and 7 for sync ones. The payload
                // holds status, reason, header text, data, body as U8String, loaded count and
                // content length.
                int invokeBehavior = async ? 3 : 7;
                JSIExtraXMLHttpRequest.this.callNative(notificationCallback, callPayload, invokeBehavior);
            }

            @Override
            public void onResponse(URLClient.Response response) {
                // Only status, reason and header text are filled, with nulls in the data and body
                // slots. The call goes through invokeFunction, so it uses behavior 1 or 5
                // according to the request's async flag.
                Object[] callPayload = new Object[] {
                        /* 00 0 */ response.status,
                        /* 01 1 */ response.reason,
                        /* 02 2 */ response.headers != null ? response.headers.toString() : null,
                        /* 03 3 */ null,
                        /* 04 4 */ null};

                JSIExtraXMLHttpRequest.this.invokeFunction(
                        async, repliedCallback, callPayload);
            }

            @Override
            public void onFinish() {
                JSIExtraXMLHttpRequest.this.callNative(repliedCallback, null, 20);
            }
        };

        return request.send(incomingRequest, iCallback);
    }

    @CalledByReflect
    public static boolean DeclareInMain(){return true;}

}
