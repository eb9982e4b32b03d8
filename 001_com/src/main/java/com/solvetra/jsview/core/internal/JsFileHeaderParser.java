/*
 * Parses a JSON file header into a FileHeader. It collects the public keys whose matching
 * EncryptCodes entry, run through RsaDecrypt.rsaDecrypt with that key, equals the given signature.
 * All remaining fields are copied into a Bundle. parseHeader pairs the "PublicKeys" and
 * "EncryptCodes" arrays by index. fillBundle then turns nested objects into nested Bundles and
 * arrays into string lists. valid is set, and the matched keys are added, only when the whole JSON
 * walk succeeds.
 */
package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsFileHeaderParser {

    /**
     * True when signature (hex) signs data under the public key.
     */
    public static boolean verifySignature(String signature, String rawPubKey, String data) {
        return RsaDecrypt.verifySignature(RsaDecrypt.hexToBytes(signature), rawPubKey, data.getBytes());
    }

    /**
     * containsAppName decides whether the top-level "AppName" is also copied into extras; appName
     * itself is filled in either case.
     */
    public static void parseHeader(String jsonTxt, String signature, FileHeader headerOut,
            boolean containsAppName) {
        ArrayList<String> pubKeyList = new ArrayList<String>();
        try {
            JSONObject obj = new JSONObject(jsonTxt);
            JSONArray pubKeys = obj.getJSONArray("PublicKeys");
            // EncryptCodes is read at the same indexes as PublicKeys. If it is shorter, getString
            // throws and the whole header is rejected.
            JSONArray encryptCodes = obj.getJSONArray("EncryptCodes");

            for (int i = 0; i < pubKeys.length(); ++i) {
                String pubKey = pubKeys.getString(i);
                String dec = RsaDecrypt.rsaDecrypt(pubKey, encryptCodes.getString(i));
                if (dec.equals(signature)) {
                    pubKeyList.add(pubKey);
                }
            }

            // Extras are written into headerOut.extras as they are parsed, so a JSON error here
            // can leave some of them filled while valid stays false.
            fillBundle(obj, headerOut, headerOut.extras, true, containsAppName);
        } catch (JSONException e) {
            Log.e("JsFileHeaderProc", "JSON error,", e);
            return;
        }

        // Matched keys are added only after the JSON walk succeeds, so a rejected header adds no
        // public keys.
        for (int i = 0; i < pubKeyList.size(); ++i) {
            headerOut.publicKeys.add(pubKeyList.get(i));
        }

        headerOut.valid = true;
    }

    private static void fillBundle(JSONObject srcObj, FileHeader headerOut, Bundle dest,
            boolean topLevel, boolean containsAppName) throws JSONException {
        Iterator<String> keyIt = srcObj.keys();
        while (keyIt.hasNext()) {
            String key = keyIt.next();
            // These two arrays are skipped only at the top level. Keys with the same names inside
            // nested objects are copied like any other.
            if (topLevel && ("EncryptCodes".equals(key) || "PublicKeys".equals(key))) {
                continue;
            }
            if (topLevel && "AppName".equals(key)) {
                headerOut.appName = (String) srcObj.get(key);
                if (!containsAppName) {
                    continue;
                }
            }
            Object value = srcObj.get(key);
            if (value instanceof String) {
                dest.putString(key, (String) value);
            } else if (value instanceof JSONObject) {
                Bundle node = new Bundle();
                // topLevel is false for nested objects, so an "AppName" inside one does not
                // overwrite headerOut.appName.
                fillBundle((JSONObject) value, headerOut, node, false, containsAppName);
                dest.putBundle(key, node);
            } else if (value instanceof JSONArray) {
                ArrayList<String> strList = new ArrayList<String>();
                copyStrings((JSONArray) value, strList);
                dest.putStringArrayList(key, strList);
            } else {
                Log.w("JsFileHeaderProc", "Unknown type of key=" + key);
            }
        }
    }

    private static void copyStrings(JSONArray srcArray, ArrayList<String> strList) {
        for (int i = 0; i < srcArray.length(); ++i) {
            // A null fallback is used, so only elements that yield no string are skipped and the
            // list can be shorter than the array.
            String strVal = srcArray.optString(i, null);
            if (strVal != null) {
                strList.add(strVal);
            }
        }
    }

    /**
     * Result holder for parseHeader. It starts invalid with an empty key list and empty extras,
     * and parseHeader appends to these rather than replacing them.
     */
    public static class FileHeader {
        public ArrayList<String> publicKeys;
        public Bundle extras;
        public boolean valid;
        public String appName;

        public FileHeader() {
            publicKeys = new ArrayList<String>();
            extras = new Bundle();
            valid = false;
            appName = null;
        }
    }
}
