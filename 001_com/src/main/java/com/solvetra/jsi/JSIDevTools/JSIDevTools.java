/*
 * Static helpers for an inspector data cache. Initial registers the inspector library and a
 * per-process cache directory with native code and empties that directory. After that,
 * SaveDataToCache writes files into the directory and SymLinkDataToCache links files into it; both
 * return -1 until Initial has succeeded. Request ids come from a synchronized counter.
 */
package com.solvetra.jsi.JSIDevTools;

import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import jsv.layout.FileUtils;

public class JSIDevTools {
    private static int RequestIdIndex = 0;

    private static boolean HasConnectedFlag = false;
    private static String DataCacheDir = null;

    private JSIDevTools() {}

    private static void CleanupDataCache(String cacheDir) {
        FileUtils.deleteFileOrDir(cacheDir);
        new File(cacheDir).mkdirs();
    }

    /**
     * Synchronized so that concurrent callers never share an id; the first call returns "1".
     */
    static synchronized String GenerateRequestId() {
        RequestIdIndex++;
        return Integer.toString(RequestIdIndex);
    }

    static String GetProcessDetailName() {
        // Arguments in /proc/self/cmdline end with NUL bytes rather than newlines, and trim strips
        // NULs at both ends because String.trim treats them as whitespace.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            return reader.readLine().trim();
        } catch (IOException e) {
            Log.e("JSI", "Error:getProcessName failed", e);
            return null;
        }
    }

    static boolean HasConnected() {
        return HasConnectedFlag;
    }

    public static int Initial(String libPath, String u8CacheDir) {
        if (libPath == null) {
            HasConnectedFlag = false;
            Log.w("JSI", "Failed to init jsidt, lib path is empty");
            return -1;
        }

        HasConnectedFlag = true;
        // Example: u8CacheDir "/cache/jsi" and process name "app:svc" give "/cache/jsi/app:svc".
        String finalDir = u8CacheDir + "/" + GetProcessDetailName();
        AbstractLayer.Initiator.NativeSetInspectorInfo(libPath, finalDir);
        // Native code learns the path first; the directory is then deleted and recreated empty,
        // and only after that is it recorded for the save and link helpers.
        CleanupDataCache(finalDir);
        JSIDevTools.DataCacheDir = finalDir;
        return 0;
    }

    public static boolean IsSymlink(File file) {
        try {
            // The absolute path differs from the canonical one when resolving changes it, as
            // happens with a symbolic link in any component; an IOException counts as no link.
            return !TextUtils.equals(file.getAbsolutePath(), file.getCanonicalPath());
        } catch (IOException ignored) {}
        return false;
    }

    static int SaveDataToCache(String name, byte[] data) {
        if (!HasConnectedFlag) {
            return -1;
        }

        if (name == null || name.isEmpty()) {
            Log.e("JSI", "Failed to link data to cache. data name is null.");
            return -1;
        }
        if (data == null) {
            // A null payload is written as an empty file.
            data = new byte[0];
        }
        String path = JSIDevTools.DataCacheDir + "/" + name;
        try {
            File f = new File(path);
            // Removing a link first makes the write create a regular file in the cache directory
            // rather than writing into the link's target.
            if (IsSymlink(f)) {
                f.delete();
            }
            FileOutputStream stream = new FileOutputStream(f);
            stream.write(data);
            stream.close();
        } catch (Exception e) {
            Log.e("JSI", "Failed to save data to cache.", e);
            return -1;
        }

        return 0;
    }

    static int SymLinkDataToCache(String name, String path) {
        if (!HasConnectedFlag) {
            return -1;
        }

        if (name == null || name.isEmpty()) {
            Log.e("JSI", "Failed to link data to cache. data name is null.");
            return -1;
        }
        if (path == null || path.isEmpty()) {
            Log.e("JSI", "Failed to link data to cache. link from is null.");
            return -1;
        }
        String to = JSIDevTools.DataCacheDir + "/" + name;
        try {
            String[] cmd = {"ln", "-s", path, to};
            // Runs the system ln command as a child process and waits for it; a non-zero exit
            // status, or an exception while launching or waiting, returns -1.
            Process process = Runtime.getRuntime().exec(cmd);
            int ret = process.waitFor();
            if (ret != 0) {
                Log.e("JSI", "Failed to link data symbol to cache. ret = " + ret);
                return -1;
            }
        } catch (Exception e) {
            Log.e("JSI", "Failed to link data symbol to cache.", e);
            return -1;
        }

        return 0;
    }

    public static class Protocol {

        public static class Network {
            public static class ResourceType {
                public static final String Image = "Image";
                public static final String Media = "Media";
                public static final String Script = "Script";
                public static final String XHR = "XHR";
                public static final String WebSocket = "WebSocket";
                public static final String Other = "Other";

                /**
                 * Matching ignores case and checks prefixes, except for script, which matches
                 * anywhere. For example, "IMAGE/png" gives Image, "video/mp4" gives Media and
                 * "application/javascript" gives Script, while "text/html" gives defVal, or Other
                 * when defVal is null. A null mimeType is treated as empty.
                 */
                static String JsvGetTypeByMime(String mimeType, String defVal) {
                    String s = mimeType != null ? mimeType.toLowerCase() : "";
                    if (s.startsWith("image")) {
                        return ResourceType.Image;
                    } else if (s.startsWith("audio") || s.startsWith("video")) {
                        return ResourceType.Media;
                    } else if (s.contains("javascript")) {
                        return ResourceType.Script;
                    } else {
                        return null != defVal ? defVal : ResourceType.Other;
                    }
                }
            }

            static String JsvHttpDataName(String requestId, boolean isResp) {
                // Example: request id "12" with isResp true gives "12-network-get", and with
                // isResp false gives "12-network-post".
                return requestId + (isResp ? "-network-get" : "-network-post");
            }

        }

    }

}
