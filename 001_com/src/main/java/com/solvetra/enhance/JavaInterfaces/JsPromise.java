/*
 * Java side of a script promise: resolve or reject turns a value into a JSON message tagged with
 * the promise id and hands it to the manager. If neither succeeds before the object is garbage
 * collected, finalize sends a removal message for the same id instead.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import com.solvetra.enhance.JsDataTempStorage;
import com.solvetra.jsview.core.CalledByReflect;

import org.json.JSONException;
import org.json.JSONObject;

public class JsPromise {
    JsPromiseManager manager = null;
    int promiseId = -1;
    /**
     * Set only after a non-empty message reaches a non-null manager; it suppresses the removal
     * message in finalize.
     */
    boolean acked = false;

    public JsPromise(int promise_id, JsPromiseManager jsPromiseManager) {
        promiseId = promise_id;
        manager = jsPromiseManager;
    }

    private void sendAck(String msg) {
        if (manager != null && msg != null && msg.length() > 0) {
            manager.sendPromiseAck(msg);
            acked = true;
        }
    }

    @Override
    protected void finalize() {
        try {
            if (!acked) {
                JSONObject json = new JSONObject();
                json.put("id", promiseId);
                json.put("action_remove", 1);
                sendAck(json.toString());

                Log.d("JsPromise", "finalize id=" + promiseId);
            }
            super.finalize();
        } catch (Throwable e) {
            Log.e("JsPromise", "JsPromise finalize error", e);
        }
    }

    @CalledByReflect
    public <T> void reject(T value) {
        // Status 0 marks a rejection and 1 a resolution. null is sent as a null reason. Other
        // value types are only logged, so the promise stays unacked until finalize.
        if (value == null || value instanceof Integer || value instanceof String) {
            String msg = buildMessage(value, 0);
            sendAck(msg);
        } else {
            Log.e("JsPromise", "No support type " + value.getClass());
        }
    }

    @CalledByReflect
    public <T> void resolve(T value) {
        // Unlike reject, this method also accepts Double values.
        if (value == null || value instanceof Double
                || value instanceof Integer
                || value instanceof String) {

            String msg = buildMessage(value, 1);
            sendAck(msg);
        } else {
            Log.e("JsPromise", "No support type " + value.getClass());
        }
    }

    /**
     * Example: resolve("ok") on promise 7 gives status 1, id 7 and value "ok". A 300-character
     * string is stored in JsDataTempStorage instead, and its value_id is sent. org.json drops a
     * key that is put with null, so a null value leaves no value field.
     */
    private <T> String buildMessage(T value, int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("id", promiseId);

            if (value instanceof String) {
                String s = (String) value;
                if (s.length() > 256) {
                    // 大数据通过临时存储共享
                    json.put("value", null);
                    json.put("value_id", JsDataTempStorage.storeString(s));
                } else {
                    json.put("value", value);
                }
            } else {
                json.put("value", value);
            }

        } catch (JSONException e) {
            // On a JSON error the fields written so far are still returned.
            Log.e("JsPromise", "JSON error:", e);
        }
        return json.toString();
    }
}
