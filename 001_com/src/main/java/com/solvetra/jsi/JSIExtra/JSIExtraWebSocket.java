/*
 * Drives a client WebSocket for script using the Java-WebSocket library and mirrors its traffic to
 * a DevTools network tracer. Creation stores the single script callback and creates the tracer.
 * Open builds a SocketClient with optional subprotocols, adds a TLS socket factory for wss, and
 * starts the connection. Client events are forwarded to the callback with behavior 3, as arrays
 * whose first element names the event ('open', 'message', 'close', 'error'). Every frame sent or
 * received is also reported to the tracer. Only one socket is held at a time, and close or a
 * failed open clears it.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsview.core.CalledByReflect;
import com.solvetra.jsi.JSIDevTools.JSIDevToolsProxy;

import java.net.ConnectException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import jsv.layout.StorageVolumes;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSIExtraWebSocket extends JSIExtraAdvance {
    /**
     * Replaced on each open and set to null by close or by a failed open; the send methods check
     * it.
     */
    private SocketClient socket;
    private AbstractLayer.Extra.Function callback = null;
    private String url;
    private JSIDevToolsProxy.Network network;

    public JSIExtraWebSocket(){
        Log.d("JSI", StorageVolumes.getCallSite());
    }

    @Override
    public void finalize(){
        Log.d("JSI", StorageVolumes.getCallSite());
    }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object...args){
        Log.d("JSI", StorageVolumes.getCallSite());
        super.onPlatformCreate();
        if(args==null || args.length != 1 || args[0].getClass() != AbstractLayer.Extra.Function.class){
            Log.e("JSI", "", new RuntimeException("JSIExtraWebSocket create with invalid arguments."));
        }
        callback = (AbstractLayer.Extra.Function)args[0];
        // The tracer must exist before open, because the SocketClient constructor reports the new
        // socket to it.
        network = JSIDevToolsProxy.Network.Create(this.getObjectId(), false);
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy(){
        Log.d("JSI", StorageVolumes.getCallSite());
        callback = null;
        // Closes with code 1006 through the same path as a script close, which leaves socket null.
        close(1006, null);
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public int open(String url, String secProtocol){
        Log.d("JSI","JSIExtraWebSocket.open() url=" + url);
        this.url = url;
        URI uri;
        try {
            uri = new URI(url);
            String[] protocols = null;
            // A comma-separated protocol string gives one entry per name, e.g. "chat,json" gives
            // {"chat","json"}; null means no subprotocols.
            if(secProtocol != null){
                protocols = secProtocol.split(",");
            }
            socket = new SocketClient(uri, protocols);
        } catch (Exception e) {
            Log.w("JSI", StorageVolumes.getCallSite(), e);
            // A malformed URI or a failing constructor returns 1002 without keeping a socket.
            return 1002;
        }

        // Only the wss scheme gets the TLS factory; ws and any other scheme connect on a plain
        // socket.
        if("wss".equals(uri.getScheme())) {
            try {
                SSLSocketFactory factory = createSocketFactory();
                socket.setSocketFactory(factory);
            } catch (Exception e) {
                // A TLS setup failure reaches script as an error event and then a close with 1015.
                // Open still returns 0, so script learns of the failure only through the callback.
                socket.onError(e);
                close(1015, e.getMessage());
                socket = null;
                return 0;
            }
        }

        try{
            // connect() starts the connection without waiting for it; the open event arrives later
            // through onOpen.
            socket.connect();
        }
        catch (Exception e){
            // A connect call that throws takes the same path, but closes with code 1006.
            socket.onError(e);
            close(1006, e.getMessage());
            socket = null;
        }

        return 0;
    }

    @JavascriptInterface
    public int close(int code, String reason){

        Log.d("JSI","JSIExtraWebSocket.close() url=" + url);

        // Once the socket is cleared, further calls only log and return 0.
        if(socket != null){
            socket.close(code, reason);

            Log.d("JSI","JSIExtraWebSocket.close() reset.");
        }

        socket = null;

        return 0;
    }

    @JavascriptInterface
    public int sendString(String data){
        // Returns -1 when no socket exists or it is not open yet, e.g. when called before onOpen
        // has run.
        if(socket == null || !socket.isOpen()){
            Log.e("JSI",StorageVolumes.getCallSite() + ", webSocket is not opening.");
            return -1;
        }
        socket.send(data);
        // Each frame is reported to the tracer after it is handed to the socket.
        network.webSocketFrameSent(data);
        return 0;
    }

    @JavascriptInterface
    public int sendBinary(byte[] data){
        if(socket == null || !socket.isOpen()){
            Log.e("JSI",StorageVolumes.getCallSite() + ", webSocket is not opening.");
            return -1;
        }
        socket.send(data);
        network.webSocketFrameSent(data);
        return 0;
    }

    private static Draft createDraft(String[] secProtocols) {
        Draft draft;
        // With no subprotocols a plain RFC 6455 draft is used. Otherwise each name becomes a
        // Protocol offered in the handshake, with no extensions.
        if (secProtocols == null) {
            draft = new Draft_6455();
        } else {
            List<IProtocol> secRaw = new ArrayList<>();
            for (String item : secProtocols) {
                secRaw.add(new Protocol(item));
            }
            draft = new Draft_6455(Collections.emptyList(), secRaw);
        }
        return draft;
    }

    private SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException{
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Default trust managers validate the server's certificate chain
        sslContext.init(null, null, null);
        return sslContext.getSocketFactory();
    }

    private class SocketClient extends WebSocketClient {

        public SocketClient(URI uri, String[] secProtocols) {
            // Passes null as extra headers and 10000 as the connect timeout.
            super(uri, createDraft(secProtocols), null, 10000);
            network.webSocketCreated(uri.toString());
        }

        @Override
        protected void onSetSSLParameters(SSLParameters params) {
        }

        @Override
        public void onWebsocketHandshakeReceivedAsClient(WebSocket connection, ClientHandshake handshakeAtClient, ServerHandshake handshakeAtServer)
                throws InvalidDataException {
            // The library's handshake check runs first, so an invalid response throws before
            // anything is traced.
            super.onWebsocketHandshakeReceivedAsClient(connection, handshakeAtClient, handshakeAtServer);

            // Request and response header fields are copied into JSON objects for the tracer, one
            // key per HTTP field; a put that throws is logged and that field is skipped.
            JSONObject handshakeRequest = new JSONObject();
            Iterator<String> it = handshakeAtClient.iterateHttpFields();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    handshakeRequest.put(key, handshakeAtClient.getFieldValue(key));
                } catch (JSONException e) {
                    Log.w("JSI", StorageVolumes.getCallSite(), e);
                }
            }

            network.webSocketWillSendHandshakeRequest(handshakeRequest);

            JSONObject handshakeResponse = new JSONObject();
            it = handshakeAtServer.iterateHttpFields();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    handshakeResponse.put(key, handshakeAtServer.getFieldValue(key));
                } catch (JSONException e) {
                    Log.w("JSI", StorageVolumes.getCallSite(), e);
                }
            }

            network.webSocketHandshakeResponseReceived(handshakeAtServer.getHttpStatus(), handshakeAtServer.getHttpStatusMessage(), handshakeResponse);

        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d("JSI", "JSIExtraWebSocket.onOpen() url=" + JSIExtraWebSocket.this.url);
            Object[] callPayload = new Object[]{"open"};
            // Every event this client sends to the script callback uses behavior 3.
            callNative(JSIExtraWebSocket.this.callback, callPayload, 3);
        }

        @Override
        public void onMessage(String s) {
            Object[] callPayload = new Object[]{"message", s};
            callNative(JSIExtraWebSocket.this.callback, callPayload, 3);

            network.webSocketFrameReceived(s);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] ary = bytes.array();
            Object[] callPayload = new Object[]{"message", ary};
            callNative(JSIExtraWebSocket.this.callback, callPayload, 3);

            network.webSocketFrameReceived(ary);
        }

        @Override
        public void onClose(int code, String s, boolean remote) {
            Log.d("JSI", "JSIExtraWebSocket.onClose() code=" + code + " reason=" + s + " remote=" + remote + " url=" + JSIExtraWebSocket.this.url);
            // A close code of -1 is reported to script as 1006, e.g. (-1, "", true) becomes
            // ["close", 1006, "", true].
            Object[] callPayload = new Object[]{"close", code == -1 ? 1006 : code, s, remote };
            callNative(JSIExtraWebSocket.this.callback, callPayload, 3);

            network.webSocketClosed();
        }

        @Override
        public void onError(Exception e) {
            Log.e("JSI", StorageVolumes.getCallSite(),e);
            Object[] callPayload = new Object[]{"error",
                    (e instanceof ConnectException || e instanceof IllegalStateException) ? 1006 : 1011, e.getMessage() };
            callNative(JSIExtraWebSocket.this.callback, callPayload, 3);

            network.webSocketFrameError(e.getMessage());
        }
    }

    @CalledByReflect
    public static boolean DeclareInMain(){return true;}

}
