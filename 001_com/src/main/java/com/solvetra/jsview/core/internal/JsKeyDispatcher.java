/*
 * Turns Android key events into browser-style key codes and hands them to the JS side.
 * dispatchKeyEvent looks up the Android code in three runtime maps (syncKeys, pickKeys, keys, in
 * that order, under lock), then in the fixed keyCodeMap. It queues a down or up task in JsKeyQueue
 * and notifies the JSIMessageSubject, either waiting for a consumed flag or not waiting. The JS
 * side then fetches the queued event by task id through getKeyDownJson or getKeyUpJson. Until
 * setMessageSubject is called, every key goes back to the system; stop also drops every runtime
 * map.
 */
package com.solvetra.jsview.core.internal;

import android.util.Log;
import android.view.KeyEvent;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsview.core.BackKeyEventPump;
import com.solvetra.jsview.core.internal.JsKeyQueue.Info;
import com.solvetra.jsview.core.internal.JsKeyQueue.KeyDef;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsKeyDispatcher {

    /**
     * Each definition holds the numeric key code, key text and code name reported to JS. Back and
     * menu use 10000 and 10001, above every other code defined here.
     */
    public static final KeyDef digit0 = new KeyDef(48, "0", "Digit0");
    public static final KeyDef digit1 = new KeyDef(49, "1", "Digit1");
    public static final KeyDef digit2 = new KeyDef(50, "2", "Digit2");
    public static final KeyDef digit3 = new KeyDef(51, "3", "Digit3");
    public static final KeyDef digit4 = new KeyDef(52, "4", "Digit4");
    public static final KeyDef digit5 = new KeyDef(53, "5", "Digit5");
    public static final KeyDef digit6 = new KeyDef(54, "6", "Digit6");
    public static final KeyDef digit7 = new KeyDef(55, "7", "Digit7");
    public static final KeyDef digit8 = new KeyDef(56, "8", "Digit8");
    public static final KeyDef digit9 = new KeyDef(57, "9", "Digit9");
    public static final KeyDef arrowUp = new KeyDef(38, "ArrowUp",
            "ArrowUp");
    public static final KeyDef arrowDown = new KeyDef(40, "ArrowDown",
            "ArrowDown");
    public static final KeyDef arrowLeft = new KeyDef(37, "ArrowLeft",
            "ArrowLeft");
    public static final KeyDef arrowRight = new KeyDef(39, "ArrowRight",
            "ArrowRight");
    public static final KeyDef enter = new KeyDef(13, "Enter", "Enter");
    public static final KeyDef keyA = new KeyDef(65, "A", "KeyA");
    public static final KeyDef keyB = new KeyDef(66, "B", "KeyB");
    public static final KeyDef keyC = new KeyDef(67, "C", "KeyC");
    public static final KeyDef keyD = new KeyDef(68, "D", "KeyD");
    public static final KeyDef keyE = new KeyDef(69, "E", "KeyE");
    public static final KeyDef keyF = new KeyDef(70, "F", "KeyF");
    public static final KeyDef keyG = new KeyDef(71, "G", "KeyG");
    public static final KeyDef keyH = new KeyDef(72, "H", "KeyH");
    public static final KeyDef keyI = new KeyDef(73, "I", "KeyI");
    public static final KeyDef keyJ = new KeyDef(74, "J", "KeyJ");
    public static final KeyDef keyK = new KeyDef(75, "K", "KeyK");
    public static final KeyDef keyL = new KeyDef(76, "L", "KeyL");
    public static final KeyDef keyM = new KeyDef(77, "M", "KeyM");
    public static final KeyDef keyN = new KeyDef(78, "N", "KeyN");
    public static final KeyDef keyO = new KeyDef(79, "O", "KeyO");
    public static final KeyDef keyP = new KeyDef(80, "P", "KeyP");
    public static final KeyDef keyQ = new KeyDef(81, "Q", "KeyQ");
    public static final KeyDef keyR = new KeyDef(82, "R", "KeyR");
    public static final KeyDef keyS = new KeyDef(83, "S", "KeyS");
    public static final KeyDef keyT = new KeyDef(84, "T", "KeyT");
    public static final KeyDef keyU = new KeyDef(85, "U", "KeyU");
    public static final KeyDef keyV = new KeyDef(86, "V", "KeyV");
    public static final KeyDef keyW = new KeyDef(87, "W", "KeyW");
    public static final KeyDef keyX = new KeyDef(88, "X", "KeyX");
    public static final KeyDef keyY = new KeyDef(89, "Y", "KeyY");
    public static final KeyDef keyZ = new KeyDef(90, "Z", "KeyZ");
    public static final KeyDef backquote = new KeyDef(192, "`", "Backquote");
    public static final KeyDef minus = new KeyDef(189, "-", "Minus");
    public static final KeyDef equal = new KeyDef(187, "=", "Equal");
    public static final KeyDef bracketLeft = new KeyDef(219, "[",
            "BracketLeft");
    public static final KeyDef bracketRight = new KeyDef(221, "]",
            "BracketRight");
    public static final KeyDef backSlash = new KeyDef(220, "\\",
            "BackSlash");
    public static final KeyDef semicolon = new KeyDef(186, ";", "Semicolon");
    public static final KeyDef quote = new KeyDef(222, "'", "Quote");
    public static final KeyDef slash = new KeyDef(191, "/", "Slash");
    public static final KeyDef comma = new KeyDef(188, ",", "Comma");
    public static final KeyDef period = new KeyDef(190, ".", "Period");
    public static final KeyDef escape = new KeyDef(27, "Escape", "Escape");
    public static final KeyDef keyBack = new KeyDef(10000, "KeyBack", "KeyBack");
    public static final KeyDef keyMenu = new KeyDef(10001, "KeyMenu", "KeyMenu");
    private static String logTag = "JsKeyCode";
    /**
     * Fixed Android-to-JS table, used only when no runtime map matches. ENTER and DPAD_CENTER both
     * map to enter, so JS code 13 has two Android sources.
     */
    private static final HashMap<Integer, KeyDef> keyCodeMap = new HashMap<Integer, KeyDef>() {
        {
            this.put(KeyEvent.KEYCODE_A, keyA);
            this.put(KeyEvent.KEYCODE_B, keyB);
            this.put(KeyEvent.KEYCODE_C, keyC);
            this.put(KeyEvent.KEYCODE_D, keyD);
            this.put(KeyEvent.KEYCODE_E, keyE);
            this.put(KeyEvent.KEYCODE_F, keyF);
            this.put(KeyEvent.KEYCODE_G, keyG);
            this.put(KeyEvent.KEYCODE_H, keyH);
            this.put(KeyEvent.KEYCODE_I, keyI);
            this.put(KeyEvent.KEYCODE_J, keyJ);
            this.put(KeyEvent.KEYCODE_K, keyK);
            this.put(KeyEvent.KEYCODE_L, keyL);
            this.put(KeyEvent.KEYCODE_M, keyM);
            this.put(KeyEvent.KEYCODE_N, keyN);
            this.put(KeyEvent.KEYCODE_O, keyO);
            this.put(KeyEvent.KEYCODE_P, keyP);
            this.put(KeyEvent.KEYCODE_Q, keyQ);
            this.put(KeyEvent.KEYCODE_R, keyR);
            this.put(KeyEvent.KEYCODE_S, keyS);
            this.put(KeyEvent.KEYCODE_T, keyT);
            this.put(KeyEvent.KEYCODE_U, keyU);
            this.put(KeyEvent.KEYCODE_V, keyV);
            this.put(KeyEvent.KEYCODE_W, keyW);
            this.put(KeyEvent.KEYCODE_X, keyX);
            this.put(KeyEvent.KEYCODE_Y, keyY);
            this.put(KeyEvent.KEYCODE_Z, keyZ);
            this.put(KeyEvent.KEYCODE_DPAD_UP, arrowUp);
            this.put(KeyEvent.KEYCODE_DPAD_DOWN, arrowDown);
            this.put(KeyEvent.KEYCODE_DPAD_LEFT, arrowLeft);
            this.put(KeyEvent.KEYCODE_DPAD_RIGHT, arrowRight);
            this.put(KeyEvent.KEYCODE_ENTER, enter);
            this.put(KeyEvent.KEYCODE_DPAD_CENTER, enter);
            this.put(KeyEvent.KEYCODE_0, digit0);
            this.put(KeyEvent.KEYCODE_1, digit1);
            this.put(KeyEvent.KEYCODE_2, digit2);
            this.put(KeyEvent.KEYCODE_3, digit3);
            this.put(KeyEvent.KEYCODE_4, digit4);
            this.put(KeyEvent.KEYCODE_5, digit5);
            this.put(KeyEvent.KEYCODE_6, digit6);
            this.put(KeyEvent.KEYCODE_7, digit7);
            this.put(KeyEvent.KEYCODE_8, digit8);
            this.put(KeyEvent.KEYCODE_9, digit9);
            this.put(KeyEvent.KEYCODE_COMMA, comma);
            this.put(KeyEvent.KEYCODE_PERIOD, period);
            this.put(KeyEvent.KEYCODE_GRAVE, backquote);
            this.put(KeyEvent.KEYCODE_MINUS, minus);
            this.put(KeyEvent.KEYCODE_EQUALS, equal);
            this.put(KeyEvent.KEYCODE_LEFT_BRACKET, bracketLeft);
            this.put(KeyEvent.KEYCODE_RIGHT_BRACKET, bracketRight);
            this.put(KeyEvent.KEYCODE_BACKSLASH, backSlash);
            this.put(KeyEvent.KEYCODE_SEMICOLON, semicolon);
            this.put(KeyEvent.KEYCODE_APOSTROPHE, quote);
            this.put(KeyEvent.KEYCODE_SLASH, slash);
            this.put(KeyEvent.KEYCODE_ESCAPE, escape);
            this.put(KeyEvent.KEYCODE_BACK, keyBack);
            this.put(KeyEvent.KEYCODE_MENU, keyMenu);
        }
    };
    /**
     * lock guards only keyMaps. The queue synchronizes on itself.
     */
    private JsKeyQueue queue;
    /**
     * While false, hasPendingKeys reports nothing even if tasks are queued.
     */
    private boolean active;
    /**
     * When off, no key waits for a synchronous JS answer, not even back or menu.
     */
    private boolean interceptEnabled;
    private JSIMessageSubject messageSubject;
    private KeyMaps keyMaps;
    private Object lock;
    /**
     * Receives back-key actions that the JS side declined to consume.
     */
    private BackKeyEventPump owner;

    public JsKeyDispatcher(BackKeyEventPump owner) {
        this.interceptEnabled = false;
        this.messageSubject = null;
        this.keyMaps = new KeyMaps();
        this.lock = new Object();
        this.owner = null;
        this.active = false;
        this.owner = owner;
        this.queue = new JsKeyQueue();
    }

    private void markInactive() {
        this.active = false;
    }

    public void setMessageSubject(JSIMessageSubject subject) {
        this.messageSubject = subject;
    }

    /**
     * Reverse lookup: it finds an Android code whose JS code equals jsCode, first in the fixed
     * table, then in syncKeys, pickKeys and keys. Each loop runs to the end, so the last match in
     * HashMap order wins; for 13 that is either KEYCODE_ENTER or KEYCODE_DPAD_CENTER. The built
     * event then goes through dispatchKeyEvent, where runtime maps take priority, so a code found
     * in the fixed table can still be sent as a remapped JS code.
     */
    public void simulateKey(int jsCode, int action) {
        boolean found = false;
        int originCode = 0;

        for(Map.Entry<Integer, KeyDef> ent : keyCodeMap.entrySet()) {
            if (ent.getValue().keyCode == jsCode) {
                originCode = ent.getKey();
                found = true;
            }
        }

        // Runtime maps are searched only when the fixed table has no match.
        if (!found) {
            synchronized(this.lock) {
                for(Map.Entry<Integer, Integer> ent : keyMaps.syncKeys.entrySet()) {
                    if (ent.getValue() == jsCode) {
                        originCode = ent.getKey();
                        found = true;
                    }
                }

                if (!found) {
                    for(Map.Entry<Integer, Integer> ent : keyMaps.pickKeys.entrySet()) {
                        if (ent.getValue() == jsCode) {
                            originCode = ent.getKey();
                            found = true;
                        }
                    }
                }

                if (!found) {
                    for(Map.Entry<Integer, Integer> ent : keyMaps.keys.entrySet()) {
                        if (ent.getValue() == jsCode) {
                            originCode = ent.getKey();
                            found = true;
                        }
                    }
                }
            }
        }

        // Action -1 simulates a full press: down followed by up
        if (found && (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP
                || action == -1)) {
            Log.d(logTag, "do simulate key jscode=" + jsCode + " javacode=" + originCode);
            if (action == -1) {
                // Each half goes through full dispatch and gets its own queue task and
                // notification.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, originCode));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, originCode));
            } else {
                dispatchKeyEvent(new KeyEvent(action, originCode));
            }

        } else {
            Log.e(logTag, "Simulate key failed for keycode=" + jsCode + " action=" + action);
        }

    }

    /**
     * Maps are cleared under lock. The queue is cleared separately because it guards itself.
     */
    public void stop() {
        synchronized(this.lock) {
            this.keyMaps.clear();
        }

        this.queue.clear();
        this.markInactive();
    }

    /**
     * A repeated start while already active keeps queued keys.
     */
    public void start() {
        if (!this.active) {
            this.queue.clear();
            this.active = true;
        }

    }

    /**
     * Returns true when the key is consumed here and false when the system should handle it.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (this.messageSubject == null) {
            Log.w(logTag, "MessageSubject is not ready, ignore to post keyevent" + event);
            return false;
        } else {
            long startTime = System.currentTimeMillis();
            int jseventKeyCode = event.getKeyCode();
            int jsKeyCode = -1;
            String jsKey = "";
            String jsCode = "";
            boolean mapped = false;
            boolean headIntercept = false;
            boolean tailIntercept = false;
            String notifyType = null;
            String keyJson = "";

            try {
                synchronized(this.lock) {
                    // Runtime-mapped keys leave key and code as empty strings; only fixed-table
                    // keys carry text.
                    if (this.keyMaps.syncKeys.containsKey(jseventKeyCode)) {
                        jsKeyCode = this.keyMaps.syncKeys.get(jseventKeyCode);
                        mapped = true;
                        headIntercept = true;
                    } else if (this.keyMaps.pickKeys.containsKey(jseventKeyCode)) {
                        jsKeyCode = this.keyMaps.pickKeys.get(jseventKeyCode);
                        mapped = true;
                        tailIntercept = true;
                    } else if (this.keyMaps.keys.containsKey(jseventKeyCode)) {
                        jsKeyCode = this.keyMaps.keys.get(jseventKeyCode);
                        mapped = true;
                    }
                }

                if (!mapped && keyCodeMap.containsKey(jseventKeyCode)) {
                    KeyDef def = keyCodeMap.get(jseventKeyCode);
                    jsKeyCode = def.keyCode;
                    jsKey = def.key;
                    jsCode = def.code;
                    mapped = true;
                }
            } catch (Exception e) {
                Log.e(logTag, "Error: mapping exception,", e);
            }

            if (!mapped) {
                Log.d(logTag, jseventKeyCode + " is not maped to javascript keycode. back it to " +
                        "system");
                return false;
            } else {
                boolean ret = true;
                // Back, menu and sync-mapped keys wait for the JS side's answer
                boolean syncKey = event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                        event.getKeyCode() == KeyEvent.KEYCODE_MENU ||
                        headIntercept && !tailIntercept;

                Info keyInfo = new Info();
                keyInfo.keyCode = jsKeyCode;
                keyInfo.key = jsKey;
                keyInfo.code = jsCode;
                // With interception off, back and menu are only notified without waiting, and then
                // count as consumed because they are not pick-matched.
                keyInfo.deliverToJs = syncKey && this.interceptEnabled;
                keyInfo.pickMatched = tailIntercept;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    notifyType = "onForgeKeyDown";
                    // The notification carries only the queue task id as text. JS passes it back
                    // to getKeyDownJson or getKeyUpJson to read the event.
                    keyJson = keyJson + this.queue.enqueueDown(keyInfo, event.getRepeatCount());
                } else {
                    notifyType = "onForgeKeyUp";
                    keyJson = keyJson + this.queue.enqueueUp(keyInfo);
                }

                boolean consumed;
                if (keyInfo.deliverToJs) {
                    // A null answer leaves ret true, so a missing reply counts as consumed.
                    Object retVal = this.messageSubject.notifySync(notifyType, keyJson);
                    if (retVal != null) {
                        ret = (Boolean)retVal;
                    }

                    consumed = ret;
                    if (!ret) {
                        // A declined back key is passed to the owner with its action, and false is
                        // returned.
                        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                            this.owner.onBackKeyEvent(event.getAction());
                            long endTime = System.currentTimeMillis();
                            Log.i(logTag, "JsView dispatch key consumed " + ret + ", cost " + (endTime - startTime) + "ms.");
                            return consumed;
                        }
                    }

                    long endTime = System.currentTimeMillis();
                    Log.i(logTag, "JsView dispatch key consumed " + ret + ", cost " + (endTime - startTime) + "ms.");
                    return ret;
                } else {
                    this.messageSubject.jsNotify(notifyType, keyJson);
                    // Pick-mapped keys are handed back to the system as well
                    consumed = false;

                    if (!keyInfo.pickMatched) {
                        // Every other key notified this way is reported as consumed.
                        consumed = true;
                    }
                    long endTime = System.currentTimeMillis();
                    Log.i(logTag, "JsView dispatch key consumed " + consumed + ", cost " + (endTime - startTime) + "ms.");
                    return consumed;
                }
            }
        }
    }

    public boolean hasPendingKeys() {
        // Returns false while inactive, whatever is queued.
        return !this.active ? false : this.queue.hasTasks();
    }

    public String getKeyUpJson(int id) {
        // Only the head task is returned, and only when its id matches, so up events must be
        // fetched in queue order.
        JsKeyQueue.Task task = this.queue.takeUpTask(id);
        if (task == null) {
            return null;
        } else {
            JSONObject jsObj = new JSONObject();

            try {
                jsObj.put("keyCode", task.info.keyCode);
                jsObj.put("key", task.info.key);
                jsObj.put("code", task.info.code);
                // timeStamp is when the task was queued, in milliseconds.
                jsObj.put("timeStamp", task.timeStamp);
                return jsObj.toString();
            } catch (JSONException e) {
                Log.e(logTag, "Json error of code(up)=" + task.info.keyCode);
            }

            return null;
        }
    }

    /**
     * Expects an object such as {"keys":{"82":13}}, which maps Android code 82 to JS code 13.
     * "syncKeys" and "pickKeys" use the same shape, and any section may be absent. Sections load
     * in order and entries are written as they are read, so a parse error keeps everything loaded
     * before it.
     */
    public void addKeyMap(String keyMapJson) {
        synchronized(this.lock) {
            try {
                JSONObject obj = new JSONObject(keyMapJson);
                this.loadKeyMap(obj.optJSONObject("keys"), 0);
                this.loadKeyMap(obj.optJSONObject("syncKeys"), 1);
                this.loadKeyMap(obj.optJSONObject("pickKeys"), 2);
            } catch (Exception e) {
                Log.e(logTag, "Error: addKeyMap json parse failed.", e);
            }

        }
    }

    /**
     * type 1 selects syncKeys, 2 pickKeys, and any other value the plain keys map.
     */
    public void removeKeyMap(int keycode, int type) {
        synchronized(this.lock) {
            HashMap<Integer, Integer> keys = null;
            boolean removed = false;
            switch(type) {
                case 1:
                    keys = this.keyMaps.syncKeys;
                    break;
                case 2:
                    keys = this.keyMaps.pickKeys;
                    break;
                default:
                    keys = this.keyMaps.keys;
            }

            if (keys.containsKey(keycode)) {
                keys.remove(keycode);
                Log.d(logTag, "Remove from key map(type:" + type + ") keycode=" + keycode);
                removed = true;
            }

            if (!removed) {
                Log.e(logTag, "Error: removeKeyMap invalid input keycode:" + keycode);
            }

        }
    }

    public long getIdleSince() {
        return this.queue.getIdleSince();
    }

    /**
     * The queue may drop older tasks while matching this id. A null result means the id was stale
     * or out of range.
     */
    public String getKeyDownJson(int id) {
        JsKeyQueue.DownTask task = this.queue.takeDownTask(id);
        if (task == null) {
            return null;
        } else {
            JSONObject jsObj = new JSONObject();

            try {
                jsObj.put("keyCode", task.info.keyCode);
                jsObj.put("key", task.info.key);
                jsObj.put("code", task.info.code);
                // repeat is true only from the second auto-repeat on: repeatCount 1 reports false.
                // takeDownTask may also reset the count to 0 when a different key came between.
                jsObj.put("repeat", task.repeatCount >= 2);
                jsObj.put("timeStamp", task.timeStamp);
                return jsObj.toString();
            } catch (JSONException e) {
                Log.e(logTag, "Json error of code(down)=" + task.info.keyCode);
            }

            return null;
        }
    }

    /**
     * Object keys must be decimal Android codes. A bad key throws NumberFormatException, which
     * addKeyMap catches. A repeated code overwrites the earlier entry, and a code in several maps
     * is resolved by dispatch priority.
     */
    private void loadKeyMap(JSONObject obj, int keyType) throws JSONException {
        if (obj != null) {
            HashMap<Integer, Integer> keys = null;

            switch(keyType) {
                case 1:
                    keys = this.keyMaps.syncKeys;
                    break;
                case 2:
                    keys = this.keyMaps.pickKeys;
                    break;
                default:
                    keys = this.keyMaps.keys;
            }

            Iterator<String> keyIt = obj.keys();
            while(keyIt.hasNext()) {
                String origKeyStr = keyIt.next();
                int originKeyCode = Integer.parseInt(origKeyStr);
                int jsKeyCode = obj.getInt(origKeyStr);
                keys.put(originKeyCode, jsKeyCode);
                Log.d(logTag, "Enable key map " + originKeyCode + " -> " + jsKeyCode);
            }
        }
    }

    public void setInterceptEnabled(boolean enabled) {
        this.interceptEnabled = enabled;
    }

    /**
     * The three runtime tables, read and written only under the dispatcher's lock.
     */
    private class KeyMaps {
        HashMap<Integer, Integer> keys;
        HashMap<Integer, Integer> syncKeys;
        HashMap<Integer, Integer> pickKeys;

        private KeyMaps() {
            this.keys = new HashMap<Integer, Integer>();
            this.syncKeys = new HashMap<Integer, Integer>();
            this.pickKeys = new HashMap<Integer, Integer>();
        }

        public void clear() {
            this.keys.clear();
            this.syncKeys.clear();
            this.pickKeys.clear();
        }
    }
}
