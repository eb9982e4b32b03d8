/*
 * Runs one blocking download per call and leaves the outcome in fields, so callers read getFile
 * and getErrorCode after download returns. download asks the manager for a DownloadEntry matching
 * url, type and fullCache. It then waits in the entry's getFile, passing the headers parsed from
 * setting and the timeout. cancel may come from another thread. It is checked before the request
 * and again after the wait, so a late cancel still turns the outcome into CANCELLED. release hands
 * the entry back once the caller is done with the file.
 */
package jsv.layout;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One blocking file download through a view's download manager, into the shared cache.
 */
public class FileDownloader {
    /** The error code of a cancelled download. */
    public static final int CANCELLED = 5;

    private final DownloadManagerProxy manager;
    /**
     * Volatile so that a cancel made on another thread is seen by the thread blocked in download.
     */
    private volatile boolean cancelled;
    private DownloadEntry entry;
    private File file;
    private int errorCode;
    private int budget;

    public FileDownloader(DownloadManagerProxy manager) {
        this.manager = manager;
    }

    public void download(String url, String type, String setting, boolean fullCache, int priority) {
        download(url, type, setting, fullCache, priority, 0);
    }

    /**
     * Downloads url, or takes it from the cache. setting is either {"header":{name:value}} with
     * request headers, or a label of the caller's (a cache key, MD5 hint or folder) kept in the log.
     */
    public void download(String url, String type, String setting, boolean fullCache, int priority, int timeoutMs) {
        if (cancelled) {
            errorCode = CANCELLED;
            return;
        }
        entry = manager.getEntry(url, type, null, fullCache);
        File result = entry.getFile(headersOf(setting), timeoutMs);
        // Checked again after the blocking call, so a cancel that arrived during the wait discards
        // even a file that was found.
        if (cancelled) {
            errorCode = CANCELLED;
        } else if (result == null) {
            errorCode = entry.getErrorCode();
        } else {
            file = result;
        }
        Log.d("FileDownloader", url + " -> " + file + " error=" + errorCode + " setting=" + setting
                + " priority=" + priority + " budget=" + budget);
    }

    /**
     * A setting that does not start with "{" is treated as a plain label and gives no headers.
     * Malformed JSON is logged and also gives an empty map, never null. For example,
     * {"header":{"Range":"bytes=0-"}} yields the single entry Range → bytes=0-.
     */
    private static Map<String, String> headersOf(String setting) {
        Map<String, String> headers = new HashMap<>();
        if (setting != null && setting.startsWith("{")) {
            try {
                JSONObject header = new JSONObject(setting).optJSONObject("header");
                if (header != null) {
                    for (Iterator<String> it = header.keys(); it.hasNext(); ) {
                        String name = it.next();
                        headers.put(name, header.getString(name));
                    }
                }
            } catch (JSONException e) {
                Log.w("FileDownloader", "bad setting " + setting, e);
            }
        }
        return headers;
    }

    public File getFile() {
        return file;
    }

    /**
     * 0 when the file is there, else an error code (DownloadEntry's, or CANCELLED).
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The result is dropped; a download under way for others goes on.
     */
    public void cancel() {
        cancelled = true;
    }

    public void release() {
        if (entry != null) {
            entry.release();
        }
    }

    /**
     * The swap count the asking resource must be ready by; the plain download keeps it for the log.
     */
    public void setBudget(int budget) {
        this.budget = budget;
    }
}
