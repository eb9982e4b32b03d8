/*
 * Fetches a URL, with an optional query parameter, into a file and reports to a DownloadListener.
 * It reports progress after each chunk, then success with the byte count. On failure it reports
 * code 6 when the thread was interrupted and -4 for any other I/O error, including a status other
 * than 200.
 */
package download;

import android.text.TextUtils;

import app.dispatch.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one plugin package into dir/name, reporting progress; cancelling its Future stops it.
 */
public class DownloadTask implements Runnable {
    private final String url;
    private final String param;
    private final String dir;
    private final String name;
    private final boolean preLoad;
    private final DownloadListener listener;

    public DownloadTask(String url, String param, String dir, String name, boolean preLoad, DownloadListener listener) {
        this.url = url;
        this.param = param;
        this.dir = dir;
        this.name = name;
        this.preLoad = preLoad;
        this.listener = listener;
    }

    @Override
    public void run() {
        // name must end in .zip; e.g. com.example.plugin.zip gives com.example.plugin for failure
        // reports.
        String packageName = name.substring(0, name.length() - ".zip".length());
        File file = new File(dir, name);
        String target = TextUtils.isEmpty(param) ? url : url + (url.contains("?") ? "&" : "?") + param;
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(target).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length, and it is passed to onProgress as it is.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked once per chunk, so cancelling through Future.cancel(true) stops the
                    // copy at the next chunk read.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("cancelled");
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // Progress and results report the original url, not the one with the
                    // parameter.
                    listener.onProgress(url, done, total, preLoad);
                }
            }
            listener.onSuccess(url, done, dir, name, preLoad);
        } catch (InterruptedIOException e) {
            listener.onFailure(url, file.getPath(), packageName, preLoad, 6);
        } catch (IOException e) {
            listener.onFailure(url, file.getPath(), packageName, preLoad, -4);
        } finally {
            // Runs on every path, success, failure or cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
