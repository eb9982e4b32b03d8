/*
 * Holds the latest authentication result and publishes it on topic "*" whenever the result is set
 * or a listener is added, so a listener that registers late still gets the current state.
 * scheduleExpiry clears the result without posting. The next publication then reports authDone 0
 * and no other fields. Every post goes through bundleFilter, which hands out a cloned bundle with
 * its own copy of the playerFuncs array.
 */
package com.solvetra.jsview.core;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

import jsv.layout.EventPump;
import jsv.layout.WildcardTopicRegistry;

public class AuthEventPump extends WildcardTopicRegistry {

    public static class AuthData {
        public boolean success;
        public boolean showAlert;
        public int errorCount;
        public int checkType;
        public String customDescribe;
        public int errorCode;
        public String coreBranch;
        public String[] playerFuncs;
    }

    AuthData authData = null;
    private int contextId;

    public AuthEventPump() {
        bundleFilter = (Bundle rawData) -> {
            Bundle copiedData = null;
            if (rawData != null) {
                // Bundle.clone is shallow, so the array is replaced below to keep receivers from
                // sharing one array.
                copiedData = (Bundle) rawData.clone();
                // Reads the field when the filter runs; if it is null then, the copied bundle
                // keeps the original array reference.
                AuthData data = authData;
                // data copy for authData
                if (data != null && data.playerFuncs != null) {
                    String[] funcs = data.playerFuncs;
                    copiedData.putStringArray("playerFuncs", funcs.clone());
                }
            }
            return copiedData;
        };
    }

    /**
     * This initializer runs before the constructor body, so the filter assigned in the constructor
     * is the one that remains.
     */
    EventPump.EventFilter bundleFilter = null;

    private void expireEvents() {
        if (!hasListener("*")) {
            return;
        }
        Bundle data = new Bundle();
        data.putInt("contextId", contextId);
        // 1 when a result is present, else 0; for example, after scheduleExpiry listeners receive
        // only contextId and authDone 0.
        data.putInt("authDone", authData != null ? 1 : 0);
        if (authData != null) {
            data.putBoolean("success", authData.success);
            data.putBoolean("showAlert", authData.showAlert);
            data.putInt("errorCount", authData.errorCount);
            data.putInt("checkType", authData.checkType);
            data.putString("customDescribe", authData.customDescribe);
            data.putInt("errorCode", authData.errorCode);
            data.putString("coreBranch", authData.coreBranch);
            String[] funcs = authData.playerFuncs;
            if (funcs != null) {
                data.putStringArray("playerFuncs", funcs);
            }
        }
        Log.d("JscAuthEvtPump", "authData=" + data);
        postFiltered("*", data, bundleFilter);
    }

    public void scheduleExpiry() {
        authData = null;
    }

    public void setAuthData(AuthData data) {
        authData = data;
        expireEvents();
    }

    @Override
    public void addListener(String topic, Method callback, Object listener) {
        super.addListener(topic, callback, listener);
        // Posts the current state right after registration; it goes out only if some listener is
        // on "*".
        expireEvents();
    }

    public void setContextId(int id) {
        contextId = id;
    }
}
