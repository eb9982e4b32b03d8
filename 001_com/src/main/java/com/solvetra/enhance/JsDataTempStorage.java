/*
 * Holds strings under integer keys so JavaScript can fetch each one once. storeString saves a
 * string under the next counter value and returns that key. getString returns the string and
 * removes it. A scavenger on the main looper runs 33 seconds after a store that finds none
 * scheduled. It drops entries older than 30 seconds and reschedules while any remain. The map,
 * counter and flag are guarded by the class object's monitor, shared by the scavenger and both
 * methods.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JsDataTempStorage {

    private class StoredString {
        String data;
        long timestamp = SystemClock.elapsedRealtime();
        public StoredString(String data) {
            this.data = data;
        }
        String getData() {
            return data;
        }
    }

    private JsDataTempStorage() {

    }

    private Map<Integer, StoredString> entries = new HashMap<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int keyCounter = 0;
    /**
     * Keeps at most one scavenger run queued. It is cleared only when a run finds the map empty.
     */
    private boolean scavengerScheduled= false;
    private Runnable scavenger = new Runnable() {
        @Override
        public void run() {
            synchronized (JsDataTempStorage.class) {
                Log.d("JsDataTempStorage", "start Scavenger map size=" + entries.size());
                try {
                    Set<Integer> keys = new HashSet<>(entries.keySet());
                    long now = SystemClock.elapsedRealtime();
                    for (Integer key : keys) {
                        // Example: an entry stored at 0 s is 33 s old at the first run and is
                        // removed. One stored at 10 s is 23 s old then, survives, and goes at the
                        // 66 s run.
                        long inter = (now - entries.get(key).timestamp);
                        if (inter > 30_000) {
                            entries.remove(key);
                        }
                    }
                } catch (Exception e) {
                    Log.e("JsDataTempStorage", "scavenger error:", e);
                }

                // When the map is empty the chain stops. The next putString schedules a new run.
                if (entries.size() != 0) {
                    mainHandler.postDelayed(this, 33_000);
                } else {
                    scavengerScheduled = false;
                }
            }
        }
    };

    @JavascriptInterface
    public String getString(int key) {
        String retStr = "";
        // Negative keys, such as the -1 storeString gives before setup, return the empty string
        // without a lookup.
        if (key < 0) {
            return retStr;
        }
        synchronized (JsDataTempStorage.class) {
            StoredString item = entries.get(key);
            if (item == null) {
                Log.e("JsDataTempStorage", "Data not found key=" + key);
            } else {
                retStr = item.getData();
            }
            // The key is removed whether or not it was found, so a second read of the same key
            // returns "".
            entries.remove(key);
        }
        return retStr;
    }

    private int putString(String str) {
        synchronized (JsDataTempStorage.class) {
            // Keys start at 1 and increase with each store. They are never reused within a
            // process.
            ++keyCounter;
            entries.put(keyCounter, new StoredString(str));
            if (!scavengerScheduled) {
                scavengerScheduled = true;
                mainHandler.postDelayed(scavenger, 33_000);
            }
            Log.d("JsDataTempStorage", "putString key=" + keyCounter + " map_size=" + entries.size() + " data_length=" + str.length());
            return keyCounter;
        }
    }

    /**
     * getInstance must run before storeString. Until it does, storeString returns -1 and stores
     * nothing.
     */
    private static JsDataTempStorage instance = null;
    public static JsDataTempStorage getInstance() {
        if (instance == null) {
            instance = new JsDataTempStorage();
        }
        return instance;
    }

    public static int storeString(String str) {
        if (instance != null) {
            return instance.putString(str);
        } else {
            Log.e("JsDataTempStorage", "JsStringTempStorage is not init yet");
            return -1;
        }
    }
}
