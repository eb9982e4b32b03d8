/*
 * Turns Android KeyEvents into JSON key messages for the JS side and decides whether each event
 * counts as consumed. A code is looked up first in the runtime tables filled by addKeyMaps
 * (syncKeys before normal keys), then in the static default table; unmapped codes return false so
 * the system handles them. Messages go through the JSIMessageSubject given to setMessageSubject,
 * either as a fire-and-forget jsNotify or, for sync keys, BACK and MENU once setSyncEnabled(true)
 * was called, as a blocking notifySync whose Boolean reply becomes the consumed flag. keyMapLock
 * guards the runtime tables, and an optional counter tracks key-downs sent while counting is on.
 */
package com.solvetra.jsview.core.internal;

import android.util.Log;
import android.view.KeyEvent;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsview.core.UnhandledBackNotifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将各种平台的按键转换为标准平台的按键实现
 *
 * 将各种平台的按键转换为JS理解的按键
 */
public class KeyEventMapper {
    // If messages from native to js need support sync invoke (js-to-native in synchronize), 
    // the flag should be true, otherwise set to false.
    private boolean syncEnabled = false; 
    /**
     * Null until setMessageSubject; while it is null dispatchKeyEvent returns false for every key.
     */
    private JSIMessageSubject messageSubject = null;
    private static String logTag = "JsKeyCode";

    /**
     * 标准平台的键码（参照JS），其中KEY_BACK、KEY_MENU不是JS标准的键码
     */
    public static final KeyCodeInfo DIGIT_0 = new KeyCodeInfo(48, "0", "Digit0");
    public static final KeyCodeInfo DIGIT_1 = new KeyCodeInfo(49, "1", "Digit1");
    public static final KeyCodeInfo DIGIT_2 = new KeyCodeInfo(50, "2", "Digit2");
    public static final KeyCodeInfo DIGIT_3 = new KeyCodeInfo(51, "3", "Digit3");
    public static final KeyCodeInfo DIGIT_4 = new KeyCodeInfo(52, "4", "Digit4");
    public static final KeyCodeInfo DIGIT_5 = new KeyCodeInfo(53, "5", "Digit5");
    public static final KeyCodeInfo DIGIT_6 = new KeyCodeInfo(54, "6", "Digit6");
    public static final KeyCodeInfo DIGIT_7 = new KeyCodeInfo(55, "7", "Digit7");
    public static final KeyCodeInfo DIGIT_8 = new KeyCodeInfo(56, "8", "Digit8");
    public static final KeyCodeInfo DIGIT_9 = new KeyCodeInfo(57, "9", "Digit9");

    public static final KeyCodeInfo ARROW_UP = new KeyCodeInfo(38, "ArrowUp", "ArrowUp");
    public static final KeyCodeInfo ARROW_DOWN = new KeyCodeInfo(40, "ArrowDown", "ArrowDown");
    public static final KeyCodeInfo ARROW_LEFT = new KeyCodeInfo(37, "ArrowLeft", "ArrowLeft");
    public static final KeyCodeInfo ARROW_RIGHT = new KeyCodeInfo(39, "ArrowRight", "ArrowRight");
    public static final KeyCodeInfo ENTER = new KeyCodeInfo(13, "Enter", "Enter");

    public static final KeyCodeInfo KEY_A = new KeyCodeInfo(65, "A", "KeyA");
    public static final KeyCodeInfo KEY_B = new KeyCodeInfo(66, "B", "KeyB");
    public static final KeyCodeInfo KEY_C = new KeyCodeInfo(67, "C", "KeyC");
    public static final KeyCodeInfo KEY_D = new KeyCodeInfo(68, "D", "KeyD");
    public static final KeyCodeInfo KEY_E = new KeyCodeInfo(69, "E", "KeyE");
    public static final KeyCodeInfo KEY_F = new KeyCodeInfo(70, "F", "KeyF");
    public static final KeyCodeInfo KEY_G = new KeyCodeInfo(71, "G", "KeyG");
    public static final KeyCodeInfo KEY_H = new KeyCodeInfo(72, "H", "KeyH");
    public static final KeyCodeInfo KEY_I = new KeyCodeInfo(73, "I", "KeyI");
    public static final KeyCodeInfo KEY_J = new KeyCodeInfo(74, "J", "KeyJ");
    public static final KeyCodeInfo KEY_K = new KeyCodeInfo(75, "K", "KeyK");
    public static final KeyCodeInfo KEY_L = new KeyCodeInfo(76, "L", "KeyL");
    public static final KeyCodeInfo KEY_M = new KeyCodeInfo(77, "M", "KeyM");
    public static final KeyCodeInfo KEY_N = new KeyCodeInfo(78, "N", "KeyN");
    public static final KeyCodeInfo KEY_O = new KeyCodeInfo(79, "O", "KeyO");
    public static final KeyCodeInfo KEY_P = new KeyCodeInfo(80, "P", "KeyP");
    public static final KeyCodeInfo KEY_Q = new KeyCodeInfo(81, "Q", "KeyQ");
    public static final KeyCodeInfo KEY_R = new KeyCodeInfo(82, "R", "KeyR");
    public static final KeyCodeInfo KEY_S = new KeyCodeInfo(83, "S", "KeyS");
    public static final KeyCodeInfo KEY_T = new KeyCodeInfo(84, "T", "KeyT");
    public static final KeyCodeInfo KEY_U = new KeyCodeInfo(85, "U", "KeyU");
    public static final KeyCodeInfo KEY_V = new KeyCodeInfo(86, "V", "KeyV");
    public static final KeyCodeInfo KEY_W = new KeyCodeInfo(87, "W", "KeyW");
    public static final KeyCodeInfo KEY_X = new KeyCodeInfo(88, "X", "KeyX");
    public static final KeyCodeInfo KEY_Y = new KeyCodeInfo(89, "Y", "KeyY");
    public static final KeyCodeInfo KEY_Z = new KeyCodeInfo(90, "Z", "KeyZ");

    public static final KeyCodeInfo BACKQUOTE = new KeyCodeInfo(192, "`", "Backquote");
    public static final KeyCodeInfo MINUS = new KeyCodeInfo(189, "-", "Minus");
    public static final KeyCodeInfo EQUAL = new KeyCodeInfo(187, "=", "Equal");
    public static final KeyCodeInfo BRACKET_LEFT = new KeyCodeInfo(219, "[", "BracketLeft");
    public static final KeyCodeInfo BRACKET_RIGHT = new KeyCodeInfo(221, "]", "BracketRight");
    public static final KeyCodeInfo BACK_SLASH = new KeyCodeInfo(220, "\\", "BackSlash");
    public static final KeyCodeInfo SEMICOLON = new KeyCodeInfo(186, ";", "Semicolon");
    public static final KeyCodeInfo QUOTE = new KeyCodeInfo(222, "'", "Quote");
    public static final KeyCodeInfo SLASH = new KeyCodeInfo(191, "/", "Slash");
    public static final KeyCodeInfo COMMA = new KeyCodeInfo(188, ",", "Comma");
    public static final KeyCodeInfo PERIOD = new KeyCodeInfo(190, ".", "Period");

    public static final KeyCodeInfo ESCAPE = new KeyCodeInfo(27, "Escape", "Escape");
	
	/**
	 * For BACK and MENU automic mapping
	 */
    public static final KeyCodeInfo KEY_BACK = new KeyCodeInfo(10000, "KeyBack", "KeyBack");
    public static final KeyCodeInfo KEY_MENU = new KeyCodeInfo(10001, "KeyMenu", "KeyMenu");

    /**
     * One JS key description; keyCode, key and code are sent as the message fields of the same
     * names.
     */
    static class KeyCodeInfo {
        int keyCode;
        String key;
        String code;

        KeyCodeInfo(int keyCode, String key, String code) {
            this.keyCode = keyCode;
            this.key = key;
            this.code = code;
        }
    }

	/**
     * Android键码到JS键码的默认映射
	 */
    @SuppressWarnings("serial")
    private static final HashMap<Integer, KeyCodeInfo> androidToJsKeyMap = new HashMap<Integer, KeyCodeInfo>() {{
        // Keys are Android keycodes. This table is consulted only after both runtime tables miss,
        // so addKeyMaps can override any entry; entries found here also supply the key and code
        // strings.
        put(29, KEY_A);
        put(30, KEY_B);
        put(31, KEY_C);
        put(32, KEY_D);
        put(33, KEY_E);
        put(34, KEY_F);
        put(35, KEY_G);
        put(36, KEY_H);
        put(37, KEY_I);
        put(38, KEY_J);
        put(39, KEY_K);
        put(40, KEY_L);
        put(41, KEY_M);
        put(42, KEY_N);
        put(43, KEY_O);
        put(44, KEY_P);
        put(45, KEY_Q);
        put(46, KEY_R);
        put(47, KEY_S);
        put(48, KEY_T);
        put(49, KEY_U);
        put(50, KEY_V);
        put(51, KEY_W);
        put(52, KEY_X);
        put(53, KEY_Y);
        put(54, KEY_Z);

        put(19, ARROW_UP);
        put(20, ARROW_DOWN);
        put(21, ARROW_LEFT);
        put(22, ARROW_RIGHT);
        // Two Android codes share the ENTER entry.
        put(66, ENTER);
        put(23, ENTER);// Keycode on DPAD_CENTER

        put(7, DIGIT_0);
        put(8, DIGIT_1);
        put(9, DIGIT_2);
        put(10, DIGIT_3);
        put(11, DIGIT_4);
        put(12, DIGIT_5);
        put(13, DIGIT_6);
        put(14, DIGIT_7);
        put(15, DIGIT_8);
        put(16, DIGIT_9);
        put(55, COMMA);
        put(56, PERIOD);

        put(68, BACKQUOTE);
        put(69, MINUS);
        put(70, EQUAL);
        put(71, BRACKET_LEFT);
        put(72, BRACKET_RIGHT);
        put(73, BACK_SLASH);
        put(74, SEMICOLON);
        put(75, QUOTE);
        put(76, SLASH);

        put(111, ESCAPE);
        // BACK and MENU use the named KeyEvent constants; dispatchKeyEvent also always asks for a
        // sync dispatch for these two keys.
        put(KeyEvent.KEYCODE_BACK, KEY_BACK);
        put(KeyEvent.KEYCODE_MENU, KEY_MENU);
    }};

    /**
     * Runtime Android-to-JS keycode tables, read and written only under keyMapLock. Entries here
     * carry only a numeric JS code, so their key and code fields are sent as empty strings.
     */
    private class KeyMapTables {
        HashMap<Integer, Integer> normalKeys; // if key down, this kind of event will not wait JS call back
        HashMap<Integer, Integer> syncKeys; // if key down, this kind of event will wait JS call back
        KeyMapTables() {
            normalKeys = new HashMap<Integer, Integer>();
            syncKeys = new HashMap<Integer, Integer>();
        }
        public void clear() {
            normalKeys.clear();
            syncKeys.clear();
        }
    }
    private KeyMapTables keyMaps = new KeyMapTables();
    /**
     * Guards keyMaps; addKeyMaps holds it for the whole parse, so dispatchKeyEvent never sees a
     * half-loaded batch.
     */
    private Object keyMapLock = new Object();
    /**
     * Receives BACK events that the JS side reported as not consumed in sync mode.
     */
    private UnhandledBackNotifier host = null;
    /**
     * Off by default; startCounting turns it on and stopCounting, reached through resetKeyMaps,
     * turns it off.
     */
    private boolean counting = false; // record key events in the queue.
    /**
     * Key-downs sent while counting and not yet released through releasePendingKey.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    public KeyEventMapper(UnhandledBackNotifier host) {
        this.host = host;
    }

    /**
     * 停止统计入队的按键
     */
    private void stopCounting() {
        // Clearing the count together with the flag makes a later startCounting begin from zero.
        counting = false;
        pendingCount.set(0);
    }

    /**
     * 入队按键计数加一
     */
    private void countPendingKey() {
        // Called only for ACTION_DOWN in dispatchKeyEvent.
        if (!counting) return;
        pendingCount.incrementAndGet();
    }

    /**
     * 拦截后不消费的按键需手动释放入队按键
     */
    public void releasePendingKey() {
        // While counting is off nothing is decremented, matching countPendingKey.
        if (!counting) return;
        int current = pendingCount.decrementAndGet();
        // A negative count is logged but left as it is.
        if (current < 0) {
            Log.e(logTag, "Error: dequeueKey length < 0:" + current);
        }
    }

    public void setMessageSubject(JSIMessageSubject messageSubject) {
        this.messageSubject = messageSubject;
    }

    /**
     * 将按键码封装成键值对传递给JS端
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The field is read once so the null check and the later notify calls use the same subject
        // even if setMessageSubject runs meanwhile.
        JSIMessageSubject subject = messageSubject;
        if (subject == null) {
            Log.w(logTag, "MessageSubject is not ready, ignore to post keyevent" + keyEvent);
            return false;
        }

        long t = System.currentTimeMillis();
        // Stays true for every asynchronous send and when a sync reply is null; only a sync reply
        // of false makes it false.
        boolean consumed = true;
        try {
            JSONObject object = new JSONObject();
            int keyCode = keyEvent.getKeyCode();
            boolean isMapped = false;
            boolean isSyncNeed = false;
            int jsKeyCode = -1;
            String jsKey = "";
            String jsCode = "";
            try {
                synchronized (keyMapLock) {
                    // syncKeys is checked first, so a code present in both runtime tables is sent
                    // as a sync key.
                    if (keyMaps.syncKeys.containsKey(keyCode)) {
                        jsKeyCode = keyMaps.syncKeys.get(keyCode).intValue();
                        isMapped = true;
                        isSyncNeed = true;
                    } else if (keyMaps.normalKeys.containsKey(keyCode)) {
                        jsKeyCode = keyMaps.normalKeys.get(keyCode).intValue();
                        isMapped = true;
                    }
                }
                // The default table applies only when no runtime mapping exists.
                if (!isMapped) {
                    if (androidToJsKeyMap.containsKey(keyCode)) {
                        KeyCodeInfo mappedInfo = androidToJsKeyMap.get(keyCode);

                        jsKeyCode = mappedInfo.keyCode;
                        jsKey = mappedInfo.key;
                        jsCode = mappedInfo.code;
                        isMapped = true;
                    }
                }
            } catch (Exception e) {
                // A lookup failure is logged and the key is then treated as unmapped.
                Log.e(logTag, "Error: mapping exception,", e);
            }
            // Unmapped keys return false so Android keeps its own handling.
            if (!isMapped) {
                Log.d(logTag, keyCode + " is not maped to javascript keycode. back it to system");
                return false;
            }
            // For runtime mappings, key and code are still the empty strings set above.
            object.put("keyCode", jsKeyCode);
            object.put("key", jsKey);
            object.put("code", jsCode);
            object.put("timeStamp", System.currentTimeMillis());

            String actionType = "";
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // 注意区分长按触发的多次keyDown和keyUP
                actionType = "onForgeKeyDown";
                // repeat is true from repeat count 2 on: the first key-down (0) and the first
                // auto-repeat (1) report false, later repeats true.
                object.put("repeat", keyEvent.getRepeatCount() >= 2);
                // Only key-downs are counted; key-ups never change the pending count.
                countPendingKey();
            } else {
                actionType = "onForgeKeyUp";
            }

            // BACK and MENU always ask for a sync dispatch, but still go asynchronously while
            // syncEnabled is false.
            isSyncNeed = isSyncNeed ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU;
            if (isSyncNeed && syncEnabled) {
                object.put("sync", true);
                // Blocks until JS answers; the reply is cast to Boolean, and null keeps consumed
                // true.
                Boolean ret = (Boolean)subject.notifySync(actionType, object.toString());
                if (ret != null)
                    consumed = ret.booleanValue();
                // An unconsumed BACK is passed to the host for both key-down and key-up, along
                // with the action.
                if (!consumed && KeyEvent.KEYCODE_BACK == keyEvent.getKeyCode()){
                    host.onUnhandledBackKey(keyEvent.getAction());
                }
            } else {
                object.put("sync", false);
                // On the asynchronous path the method returns true without knowing whether JS
                // handled the key.
                subject.jsNotify(actionType, object.toString());
            }

        } catch (JSONException e) {
            Log.e(logTag, "JSON error:", e);
            // Returns consumed, so the key counts as handled unless a sync reply had already said
            // false.
            return consumed;
        }

        long duration = System.currentTimeMillis() - t;
        Log.i(logTag, "JsView dispatch key consumed " + consumed + ", cost " + duration + "ms.");

        return consumed;
    }

    /**
     * 添加特殊按键映射
     *
     * @param jsonString
     */
    public void addKeyMaps(String jsonString) {
        // Expected shape: {"keys": {"<android code>": jsCode, ...}, "syncKeys": {...}}, where
        // either part may be absent. Example: {"keys":{"100":200}} sends JS keyCode 200 for
        // Android keycode 100 without waiting for JS.
        synchronized (keyMapLock) {
            try {
                // 映射特殊按键
                JSONObject object = new JSONObject(jsonString);
                // keys load before syncKeys; an entry that fails to parse aborts the rest, but
                // entries already put stay in the tables.
                loadKeyMap(object.optJSONObject("keys"), false);
                loadKeyMap(object.optJSONObject("syncKeys"), true);
            } catch (Exception e) {
                Log.e(logTag, "Error: addKeyMap json parse failed.", e);
            }
        }
    }

    /**
     * Removes the code from both runtime tables, after which the default mapping, if any, applies
     * again.
     */
    public void removeKeyMap(int keyCode) {
        boolean ok = false;
        synchronized (keyMapLock) {
            if (keyMaps.normalKeys.containsKey(keyCode)) {
                keyMaps.normalKeys.remove(keyCode);
                ok = true;
                Log.d(logTag, "Remove from normal key map: keycode=" + keyCode);
            }
            if (keyMaps.syncKeys.containsKey(keyCode)) {
                keyMaps.syncKeys.remove(keyCode);
                ok = true;
                Log.d(logTag, "Remove from sync key map: keycode=" + keyCode);
            }
        }
        // Logs when the code was in neither table.
        if (!ok) {
            Log.e(logTag, "Error: removeKeyMap invalid input keycode:" + keyCode);
        }
    }

    /**
     * 重置特殊按键映射，并停止统计入队按键
     */
    public void resetKeyMaps() {
        // Only runtime mappings are cleared; the default table and syncEnabled are left as they
        // are.
        synchronized (keyMapLock) {
            keyMaps.clear();
        }
        stopCounting();
    }

    /**
     * 开始统计入队按键(不实际拦截按键)
     */
    public void startCounting() {
        // Counting resumes from whatever pendingCount holds, which is zero after resetKeyMaps.
        counting = true;
    }

    /**
     * 获取已入队的按键(已发送给JS但未执行完的按键)
     */
    public int getPendingCount() {
        return pendingCount.get();
    }

    /**
     * 加载特殊按键映射表
     */
    private void loadKeyMap(JSONObject json, boolean sync) throws JSONException {
        // A missing section is skipped.
        if (json == null) return;
        HashMap<Integer, Integer> tableToSet = sync ? keyMaps.syncKeys : keyMaps.normalKeys;
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String keycode = iterator.next();
            // JSON keys are strings, so each is parsed as an int; a non-numeric key throws
            // NumberFormatException, which addKeyMaps catches.
            int keycodeInt = Integer.parseInt(keycode);
            int jskeycode = json.getInt(keycode);
            // Overwrites any existing entry for the same Android code.
            tableToSet.put(keycodeInt, jskeycode);
            Log.d(logTag, "Enable key map " + keycodeInt + " -> " + jskeycode);
        }
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }
}
