/*
 * Fetches one URL into the disk cache for a DownloadManagerProxy, whose ImageCacheManager hands
 * this same entry to every caller of that URL. getFile checks the cache, downloads only when the
 * file is missing, and then removes the entry from the manager whatever the outcome. The download
 * writes the body through a cache editor under the key's lock, commits only a body of the right
 * size, and reads the file back through the cache. file and errorCode are volatile, so isDone can
 * be polled without the lock.
 */
package jsv.layout;

import android.util.Log;

import com.solvetra.jsi.JSIPlugin.JSIPlugin;
import com.solvetra.jsi.JSIPlugin.JSIURLConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

/**
 * One URL's download into the shared disk cache. Everyone asking for the URL while it downloads
 * shares this entry; it leaves ImageCacheManager once the file is there or the download failed.
 */
public class DownloadEntry {
    /** Error codes: the request failed, the server answered other than 200, the body was short. */
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_STATUS = 2;
    public static final int ERROR_SIZE = 3;
    /**
     * The cache is unavailable or gave no editor for the key.
     */
    public static final int ERROR_CACHE = 4;

    private final DownloadManagerProxy request;
    private final String url;
    private final String type;
    private final String requireVersion;
    private final boolean fullCache;
    private volatile File file;
    /**
     * Stays 0 until a failure, and a later successful download sets it back to 0.
     */
    private volatile int errorCode;

    public DownloadEntry(DownloadManagerProxy request, String url, String type, String requireVersion, boolean fullCache) {
        this.request = request;
        this.url = url;
        this.type = type;
        this.requireVersion = requireVersion;
        this.fullCache = fullCache;
    }

    public File getFile() {
        // Sends no extra headers and uses a timeout of 0.
        return getFile(null, 0);
    }

    /**
     * The cached file, downloaded first when the cache lacks it; null on failure (see getErrorCode).
     * Blocks; concurrent callers wait for the one download.
     */
    public synchronized File getFile(Map<String, String> headers, int timeoutMs) {
        // A file deleted from disk since the last call is fetched again.
        if (file == null || !file.exists()) {
            file = request.getCachedFile(url);
            if (file == null) {
                file = download(headers, timeoutMs);
            }
            // Runs after success and failure alike; after a failure file stays null, so a later
            // call on this object tries again.
            release();
        }
        return file;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isDone() {
        return file != null || errorCode != 0;
    }

    /**
     * Leaves the manager, so that the next request for the URL starts afresh.
     */
    public void release() {
        request.removeEntry(url);
    }

    private File download(Map<String, String> headers, int timeoutMs) {
        ImageCacheManager manager = request.getCacheManager();
        FileLruCache cache = manager.getLruCache();
        if (cache == null) {
            errorCode = ERROR_CACHE;
            return null;
        }
        String key = CacheKeys.keyFor(url);
        JSIURLConnection connection = null;
        FileLruCache.Editor editor = null;
        try {
            connection = JSIPlugin.openConnection(new URL(url));
            request.addHeaders(connection, url, headers);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Any status other than 200 fails without touching the cache.
            if (connection.getResponseCode2() != 200) {
                Log.w("DownloadEntry", "status " + connection.getResponseCode2() + " for " + url);
                errorCode = ERROR_STATUS;
                return null;
            }
            // Content-Length is read before the body so it can be checked against the bytes
            // written afterwards.
            String length = connection.getHeaderField("Content-Length");
            // The edit, the write and the commit or abort all happen while holding the lock object
            // that cache.getLock gives for this key.
            synchronized (cache.getLock(key)) {
                editor = cache.edit(key);
                // With no editor, nothing is written.
                if (editor == null) {
                    errorCode = ERROR_CACHE;
                    return null;
                }
                long written = 0;
                // try-with-resources closes both streams before the size check and the commit.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(editor.getFile())) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                    }
                }
                // A body whose size does not match fails: a Content-Length of 1000 with 900 bytes
                // read aborts the edit with ERROR_SIZE, unless the URL's host is on the ignore
                // list. A malformed length throws NumberFormatException and is handled as a
                // network error.
                if (length != null && Long.parseLong(length) != written && !request.ignoresSizeCheck(url)) {
                    Log.w("DownloadEntry", "got " + written + " of " + length + " bytes from " + url);
                    editor.abort();
                    errorCode = ERROR_SIZE;
                    return null;
                }
                editor.commit();
            }
            errorCode = 0;
            Log.d("DownloadEntry", "cached " + url + " type=" + type + " version=" + requireVersion + " full=" + fullCache);
            // Returns the file as the cache now lists it, not the editor's file.
            return request.getCachedFile(url);
        } catch (IOException | RuntimeException e) {
            Log.w("DownloadEntry", "download failed " + url, e);
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {
                    // the entry stays unwritten
                }
            }
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                // Disconnects on every path, failures included.
                connection.disconnect2();
            }
        }
    }
}
