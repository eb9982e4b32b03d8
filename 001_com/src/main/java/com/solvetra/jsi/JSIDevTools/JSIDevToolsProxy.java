/*
 * Builds DevTools Network protocol events as JSON and hands each one, serialized, to
 * AbstractLayer.DevTools.NativeDispatchProtocolEvent together with a native context handle. A
 * Network instance is made through Create and draws its request id once from
 * JSIDevTools.GenerateRequestId, so every event sent from that instance carries the same id. Each
 * event method except dataReceived returns early unless HasConnected reports a connection; most
 * stamp an uptime-based timestamp in seconds, and JSON failures are logged instead of thrown. The
 * outer class also forwards static connection and cache calls to JSIDevTools.
 */
package com.solvetra.jsi.JSIDevTools;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import org.json.JSONException;
import org.json.JSONObject;

public class JSIDevToolsProxy {

    /**
     * Network protocol proxy for debugging
     */
    public static class Network {
        /**
         * Contains additional information about the resource type.
         */
        public static class ResourceType {
            /**
             * Label for a resource type, exposed as a string constant; it is the only value this
             * nested class defines.
             */
            public static final String Other = "Other";
        }

        /**
         * Passed unchanged to every dispatch call so the native side knows which context the event
         * belongs to.
         */
        private long contextHandle;
        /**
         * Fixed for the instance's lifetime, which is what lets separate events (request sent,
         * response, finished) be grouped as one request; a new instance means a new id.
         */
        private String requestId;
        /**
         * Read only by jsvGetType to decide whether the MIME type overrides the caller's type.
         */
        private boolean useTypeFromMime;

        /**
         * Private so instances come only from Create.
         */
        private Network(long contextHandle, boolean useTypeFromMime) {
            this.contextHandle = contextHandle;
            this.requestId = JSIDevTools.GenerateRequestId();
            this.useTypeFromMime = useTypeFromMime;
        }

        /**
         * The factory method for the Network protocol proxy
         * @param contextHandle The handle of context to dispatch protocol events
         * @param useTypeFromMime Indicates whether the resource type should be derived from response MIME type
         * @return The JSIDevToolsProxy.Network proxy instance
         */
        public static Network Create(long contextHandle, boolean useTypeFromMime) {
            // Each call builds a new instance and so draws a fresh request id; reuse one instance
            // for all events of a single request.
            return new Network(contextHandle, useTypeFromMime);
        }

        /**
         * Unlike the other event methods there is no HasConnected check here, so the event is
         * built and dispatched whether or not a client is connected.
         */
        public void dataReceived(int dataLength) {
            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                // Milliseconds of uptime are turned into fractional seconds, for example 123456 ms
                // becomes 123.456; SystemClock.uptimeMillis does not count deep sleep, so this is
                // not wall-clock time.
                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);
                eventParams.put("dataLength", dataLength);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.dataReceived",
                        eventParams.toString());
            } catch (JSONException e) {
                // A JSONException from any put is caught here, so the event is dropped and only
                // logged; callers never see a failure.
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * With the flag off the caller's type is returned unchanged and mime is ignored; with it
         * on both values go to JsvGetTypeByMime.
         */
        public String jsvGetType(String mime, String type) {
            return useTypeFromMime ? JSIDevTools.Protocol.Network.ResourceType.JsvGetTypeByMime(mime, type) : type;
        }

        /**
         * Ties the name to this instance's request id, so each request gets its own name for a
         * given storeAsFile value.
         */
        public String jsvHttpDataName(boolean storeAsFile) {
            return JSIDevTools.Protocol.Network.JsvHttpDataName(requestId, storeAsFile);
        }

        /**
         * Reports failure with the caller-supplied type, error text and cancel flag at the top
         * level of the params object.
         */
        public void loadingFailed(String type, String errorText, boolean canceled) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);
                eventParams.put("type", type);
                eventParams.put("errorText", errorText);
                eventParams.put("canceled", canceled);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.loadingFailed",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * The length is a double, and org.json rejects NaN or infinite numbers with JSONException,
         * which ends in the log below rather than a dispatched event.
         */
        public void loadingFinished(double encodedDataLength) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);
                eventParams.put("encodedDataLength", encodedDataLength);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.loadingFinished",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * Nothing is sent unless a client is connected, so no cost is paid for building JSON
         * otherwise.
         */
        public void requestWillBeSent(String url, String method, JSONObject headers) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;
            JSONObject request;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                request = new JSONObject();
                // The nested request object is attached before its fields are filled; toString
                // runs only after url, method and headers are set, so they appear in the sent
                // text.
                eventParams.put("request", request);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);

                request.put("url", url);
                request.put("method", method);
                // With org.json a null value removes the key, so null headers leave "headers" out
                // of the request object.
                request.put("headers", headers);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.requestWillBeSent",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * Only type sits at the top level; status, status text, headers and MIME type go in the
         * nested response object.
         */
        public void responseReceived(String type, int status, String statusText, JSONObject headers, String mimeType) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;
            JSONObject response;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);

                eventParams.put("type", type);

                response = new JSONObject();
                eventParams.put("response", response);

                response.put("status", status);
                response.put("statusText", statusText);
                response.put("headers", headers);
                response.put("mimeType", mimeType);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.responseReceived",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * Carries just the id and timestamp; the id alone tells the client which socket closed.
         */
        public void webSocketClosed() {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.webSocketClosed",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * The only event here that sends no timestamp; it carries the id and the socket URL.
         */
        public void webSocketCreated(String url) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                eventParams.put("url", url);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.webSocketCreated",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * The error message is sent at the top level beside the id and timestamp.
         */
        public void webSocketFrameError(String errorMessage) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);
                eventParams.put("errorMessage", errorMessage);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.webSocketFrameError",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * Text frames are reported with opcode 1; the overload called repeats the connection
         * check.
         */
        public void webSocketFrameReceived(String payloadData) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            webSocketFrameReceived(1, payloadData);
        }

        /**
         * Text frames sent are also reported with opcode 1 through the int overload.
         */
        public void webSocketFrameSent(String payloadData) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            webSocketFrameSent(1, payloadData);
        }

        /**
         * Builds a nested response with status, status text and headers, mirroring
         * responseReceived but without type or MIME type.
         */
        public void webSocketHandshakeResponseReceived(int status, String statusText, JSONObject headers) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);

                JSONObject response = new JSONObject();
                eventParams.put("response", response);

                response.put("status", status);
                response.put("statusText", statusText);
                response.put("headers", headers);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.webSocketHandshakeResponseReceived",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * The request object holds only headers; as elsewhere, null headers leave the key out.
         */
        public void webSocketWillSendHandshakeRequest(JSONObject headers) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);

                JSONObject request = new JSONObject();
                eventParams.put("request", request);

                request.put("headers", headers);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.webSocketWillSendHandshakeRequest",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * Byte payloads are reported with opcode 0 after Base64 encoding, so binary data travels
         * as text in the JSON.
         */
        public void webSocketFrameReceived(byte[] payloadData) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }
            // Base64.DEFAULT breaks lines and ends with a newline, so the encoded string includes
            // line terminators; 3 bytes give 4 characters plus a newline.
            webSocketFrameReceived(0, Base64.encodeToString(payloadData, Base64.DEFAULT));
        }

        public void webSocketFrameSent(byte[] payloadData) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }
            // Same encoding and opcode as the received-bytes overload, but routed to the sent
            // event.
            webSocketFrameSent(0, Base64.encodeToString(payloadData, Base64.DEFAULT));
        }

        /**
         * Shared by the text and byte overloads; the opcode and payload are placed in a nested
         * object under the "response" key.
         */
        public void webSocketFrameReceived(int opcode, String payloadData) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);

                JSONObject response = new JSONObject();
                eventParams.put("response", response);

                response.put("opcode", opcode);
                response.put("payloadData", payloadData);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.webSocketFrameReceived",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }

        /**
         * Mirrors webSocketFrameReceived field for field, also nesting opcode and payload under
         * "response"; only the event name differs.
         */
        public void webSocketFrameSent(int opcode, String payloadData) {
            if (!JSIDevToolsProxy.HasConnected()) {
                return;
            }

            JSONObject eventParams;

            try {
                eventParams = new JSONObject();
                eventParams.put("requestId", requestId);

                double currentTs = (double)SystemClock.uptimeMillis() / 1000;
                eventParams.put("timestamp", currentTs);

                JSONObject response = new JSONObject();
                eventParams.put("response", response);

                response.put("opcode", opcode);
                response.put("payloadData", payloadData);

                AbstractLayer.DevTools.NativeDispatchProtocolEvent(
                        contextHandle,
                        "Network.webSocketFrameSent",
                        eventParams.toString());
            } catch (JSONException e) {
                Log.e("JSI", "Failed to dispatch network event to devtools.", e);
            }
        }
    }

    /**
     * Private and empty: the outer class is used only through its static members.
     */
    private JSIDevToolsProxy() {
    }

    /**
     * Gate used by nearly every Network event method; the result comes straight from JSIDevTools.
     */
    public static boolean HasConnected() {
        return JSIDevTools.HasConnected();
    }

    /**
     * Forwards the identifier and bytes and returns JSIDevTools' int result unchanged.
     */
    public static int SaveDataToCache(String identifier, byte[] data) {
        return JSIDevTools.SaveDataToCache(identifier, data);
    }

    /**
     * Forwards both paths in the given order, link first then target, and returns the int result
     * unchanged.
     */
    public static int SymLinkDataToCache(String linkPath, String targetPath) {
        return JSIDevTools.SymLinkDataToCache(linkPath, targetPath);
    }
}
