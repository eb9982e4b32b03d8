/*
 * Turns a JSON IME state string from the canvas side into a call on the canvas's IME adapter, and
 * sends keyboard events back as JSON. UpdateImeState parses the state, looks up the ForgeCanvas by
 * its handle, and registers a callback. That callback emits text, editor-action and visibility
 * events to the canvas under the name "_JscIme_" plus the id. Text is URL-decoded on the way in
 * and URL-encoded on the way out.
 */
package com.seldanix.forge.Compontents;

import android.net.Uri;
import android.util.Log;

import com.seldanix.forge.NativeBridge.HandleBridge;

import jsv.layout.ImeAdapter;
import jsv.layout.TextInputType;

import org.json.JSONException;
import org.json.JSONObject;

public class EditViewControl {

    public static void UpdateImeState(long canvasHandle, int id, String stateString, String imeTag) {
        try {
            int inputType = TextInputType.NONE;
            int selStart = 0;
            int selEnd = 0;
            int compStart = 0;
            int compEnd = 0;
            int showIme = 0;
            String text = "";
            // With an empty string the defaults stand: input type NONE, empty text, selection and
            // composition at 0, and the IME not shown.
            if (!stateString.isEmpty()) {
                JSONObject json = new JSONObject(stateString);
                text = Uri.decode(json.optString("text", ""));
                // inputType is the only required key. If it is missing, getInt throws, the outer
                // catch logs it, and no adapter update happens.
                inputType = json.getInt("inputType");
                selStart = json.optInt("selectionStart", 0);
                selEnd = json.optInt("selectionEnd", 0);
                // Unlike the empty-string path, a parsed state without composition keys gets -1,
                // and showImeIfNeeded defaults to 1.
                compStart = json.optInt("compositionStart", -1);
                compEnd = json.optInt("compositionEnd", -1);
                showIme = json.optInt("showImeIfNeeded", 1);
            } else {
                Log.d("EditViewControl", "UpdateImeState settings.isEmpty");
            }
            ForgeCanvas canvas = HandleBridge.getObject(canvasHandle, ForgeCanvas.class);
            // For example, id 7 gives the event name "_JscIme_7", which all three callbacks
            // capture.
            String imeName = "_JscIme_" + id;
            // Input flags are always passed as 0 and the reset argument as true.
            canvas.updateImeAdapter(id, inputType, 0, text, selStart, selEnd, compStart, compEnd, showIme == 1, true, new ImeAdapter.ImeCallback() {
                @Override
                public void onTextChanged(int imeid, String text, int selectStart, int selectEnd) {
                    // An empty allowed-character set makes Uri.encode escape every reserved
                    // character, matching the Uri.decode applied to incoming text.
                    String encoded = Uri.encode(text.toString(), "");
                    try {
                        JSONObject context = new JSONObject();
                        context.put("type", "text");
                        context.put("text", encoded);
                        // Scroll offsets are always reported as zero.
                        context.put("scrollLeft", 0);
                        context.put("scrollTop", 0);
                        context.put("selectStart", selectStart);
                        context.put("selectEnd", selectEnd);
                        canvas.emitEvent(imeName, context.toString());
                    } catch (JSONException e) {
                        Log.e("EditViewControl", "JSON error", e);
                    }
                }

                @Override
                public void onEditorAction(int imeid, int action) {
                    try {
                        JSONObject ctx = new JSONObject();
                        ctx.put("type", "action");
                        ctx.put("action", action);
                        canvas.emitEvent(imeName, ctx.toString());
                    } catch (JSONException e) {
                        Log.e("EditViewControl", "JSON error", e);
                    }
                }

                @Override
                public void onVisibilityChanged(int imeid, int status) {
                    try {
                        JSONObject ctx = new JSONObject();
                        ctx.put("type", "vstatus");
                        // The raw status int is sent as isVisible.
                        ctx.put("isVisible", status);
                        canvas.emitEvent(imeName, ctx.toString());
                    } catch (JSONException e) {
                        Log.e("EditViewControl", "JSON error", e);
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("EditViewControl", "UpdateImeState", e);
        }
    }
}
