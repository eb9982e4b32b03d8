package jsv.layout;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import com.solvetra.jsi.JSIDevTools.JSIDevToolsProxy;
import com.solvetra.jsi.JSIPlugin.JSIPlugin;
import com.solvetra.jsi.JSIPlugin.JSIURLConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one running Task; cookies, extra request properties and devTools reporting are set
 * once by the constructor and shared by every task.
 */
public class URLClient {
    @SuppressWarnings("WeakerAccess")
    public static class Request {
        /**
         * Its scheme chooses the task in send(); HttpTask replaces it with the resolved target
         * when it follows a redirect.
         */
        public String url = null;
        public String method = null;
        /**
         * Caller headers; buildHeaders() applies them after the task's own headers, so they win on
         * an equal key.
         */
        public JSONObject jsonHeaders = null;
        /**
         * Sent only for POST and PUT; readResponse() turns null into an empty array so that
         * Content-Length 0 and the bytes written agree.
         */
        public byte[] body = null;
        /**
         * Passed unchanged as both connect and read timeout.
         */
        public int timeoutMs = 0;
        /**
         * False runs the whole request on the caller's thread inside send(); true runs it on a new
         * thread.
         */
        public boolean async = false;
        /**
         * Only the value 1 forces the byte path (Response.data); any other value picks by content
         * type.
         */
        public int binary = 0;
        /**
         * When true the URL is escaped with Uri.encode, keeping the listed reserved characters and
         * '%' so URL structure and existing escapes survive.
         */
        public boolean encodeUrl = true;

        // filled in by the task's prepare()
        private Map<String, String> headers = new HashMap<>();

        @Override
        public String toString() {
            return "URLClient$Request<"
                    + "method=" + method + ","
                    + "url=" + url + ","
                    + "headers=" + jsonHeaders + ","
                    + "body=" + body + ","
                    + "timeout=" + timeoutMs + ","
                    + "async=" + async + ">";
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class Response {
        /**
         * Real HTTP status, 404 for a missing file, or a code above 1000 set by execute(),
         * readBody() or send() on failure.
         */
        public int status = 0;
        public String reason = null;
        /**
         * Lower-cased header names with only the first value of each; FileTask fills it with
         * Content-Type and Content-Length instead.
         */
        public JSONObject headers = null;
        /**
         * Filled by readStream() for binary and media content; readStream() clears body first, so
         * only one of data and body carries the payload.
         */
        public byte[] data = null;
        /**
         * Filled by readTextStream() for text content, re-encoded when the charset is not UTF-8;
         * readTextStream() clears data first.
         */
        public byte[] body = null;
        /**
         * Taken from the Content-Length header, or 0 when the header is absent.
         */
        public int contentLength = 0;
        public String contentType = null;
        /**
         * With streamEnabled, each onProgress carries only the latest chunk rather than everything
         * read so far.
         */
        public boolean incrementProgress = false;
        /**
         * Set when the request carried a Jsv-Enable-Stream header of "1" or "true"; it makes
         * progress fire per chunk instead of once at the end.
         */
        public boolean streamEnabled = false;

        @Override
        public String toString() {
            return "URLClient$Response<"
                    + "status=" + status + ","
                    + "reason=" + reason + ","
                    + "headers=" + headers + ","
                    + "data=" + data + ">";
        }
    }

    @SuppressWarnings("EmptyMethod")
    public interface Callback {
        /**
         * Called once per send(): after execute() finishes, or at once by send() when the scheme
         * or method is refused; never after abort() has cleared the task's callback.
         */
        void onResponse(final Response response);
        /**
         * loaded is the running byte count; without streaming this is called once with the full
         * payload before onResponse.
         */
        void onProgress(Response response, int loaded);
        /**
         * Only abort(true) calls this.
         */
        void onFinish();
    }

    /**
     * Base of a single request run; execute() drives prepare() then doSync() and turns every
     * exception into a status on one Response.
     */
    private abstract class Task {
        /**
         * Cleared by abort() so that a task still running on its thread can no longer reach the
         * caller.
         */
        private Callback callback;
        /**
         * Set by abort(); read only through checkAborted(), so the task stops at its next check
         * rather than at once.
         */
        private boolean aborted = false;

        public Task(Callback callback) {
            this.callback = callback;
        }

        @SuppressWarnings("UnusedReturnValue")
        protected class AbortException extends Exception {
        }

        // to check if current task has been aborted.
        protected void checkAborted() throws AbortException {
            // Thrown between reads so that an abort ends the read loop; reaching execute() it
            // becomes status 1006.
            if (aborted) {
                throw new AbortException();
            }
        }
        protected abstract void prepare(final Request request);
        /**
         * checkRedirect counts the redirects still allowed; a negative value returns a 3xx
         * response as it is.
         */
        protected abstract void doSync(final Request request, final Response response, final Callback callback, int checkRedirect) throws IOException, URISyntaxException, AbortException, JSONException;

        /**
         * Always ends by calling the callback, if still set, with a Response, and clears the
         * client's task so the next send() is accepted.
         */
        private void execute(Request request) {
            Response response = new Response();
            // Stays 1001 if doSync() returns without setting a status, such as for a method
            // readResponse() does not handle.
            response.status = 1001;
            response.reason = ": Unknown Error";

            try {
                // prepare() must run first: both buildHeaders() for devTools and doSync() read the
                // header map it fills.
                prepare(request);
                if (devTools != null) {
                    JSONObject headers = buildHeaders(request);
                    devTools.requestWillBeSent(request.url, request.method, headers);
                    // Request bodies are cached for devTools only for the methods that send one.
                    if (request.method.equals("POST") || request.method.equals("PUT")) {
                        JSIDevToolsProxy.SaveDataToCache(devTools.jsvHttpDataName(false), request.body);
                    }
                }

                // Starting at 3 lets doSync() follow up to four redirects: it recurses with 2, 1,
                // 0 and -1, and only at -1 is a further 3xx kept.
                doSync(request, response, callback, 3);
                if (devTools != null) {
                    String type = devTools.jsvGetType(response.contentType, "XHR");
                    devTools.responseReceived(type, response.status, response.reason, response.headers, response.contentType);
                }
            }
            catch (MalformedURLException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                // Each exception type maps to its own status, e.g. an unresolved host gives 1008
                // and a timeout 1010; the more specific catches must stay above IOException, which
                // covers them all.
                response.status = 1003;
                response.reason = e.getMessage();
            }
            catch (ProtocolException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1005;
                response.reason = e.getMessage();
            }
            catch (ConnectException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client. ", e);
                response.status = 1007;
                response.reason = e.getMessage();
            }
            catch (UnknownHostException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client. " + e.getMessage(), e);
                response.status = 1008;
                response.reason = e.getMessage();
            }catch (SocketTimeoutException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1010;
                response.reason = e.getMessage();
            }
            catch (IOException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1002;
                response.reason = e.getMessage();
            }
            catch (AbortException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1006;
                response.reason = e.getMessage();
            }
            catch (Exception e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                // Covers anything else, such as a NumberFormatException from a bad Content-Length
                // or a URISyntaxException from FileTask.
                response.status = 1001;
                response.reason = e.getMessage();
            }
            finally {
                if (devTools != null) {
                    // Only 200 and 304 count as finished for devTools; any other status, including
                    // 404 or a synthetic one, is reported as a failure.
                    if (response.status == 200 || response.status == 304) {
                        String dataName = devTools.jsvHttpDataName(true);
                        int size = 0;
                        // Binary reads fill data and text reads fill body, so whichever is set is
                        // the payload.
                        byte[] data = response.data != null ? response.data : response.body;
                        if (data  != null) {
                            size = data.length;
                        }
                        JSIDevToolsProxy.SaveDataToCache(dataName, data);
                        devTools.loadingFinished(size);
                    }
                    else {
                        String type = devTools.jsvGetType(response.contentType, "XHR");
                        // Status 1006 comes only from an AbortException, so devTools marks the
                        // request as cancelled rather than failed.
                        boolean isCanceled = response.status == 1006;
                        devTools.loadingFailed(type, response.reason, isCanceled);
                    }
                }
            }


            // Done: the client takes its next send().
            if (URLClient.this.task == this) {
                // abort() or a later send() may already have replaced the task, and that newer
                // task must not be cleared.
                URLClient.this.task = null;
            }
            // Read once into a local because abort() on another thread can null the field between
            // the check and the call.
            Callback cb = callback;
            if (cb != null) {
                cb.onResponse(response);
            }
        }

        /**
         * In sync mode execute(), and with it onResponse, has finished before this returns to
         * send().
         */
        public final void start(final Request request) {
            if (!request.async) {
                execute(request);
            }
            else {
                // The thread is named by the Task class's simple name.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        execute(request);
                    }
                }, Task.class.getSimpleName());
                t.start();
            }
        }
    }

    /**
     * Talks to an HTTP(S) server through JSIURLConnection, handling redirects and cookies itself.
     */
    private class HttpTask extends Task {

        public HttpTask(Callback callback) {
            super(callback);
        }


        @Override
        protected void prepare(final Request request) {
            // Asks the server not to compress; readBody() still unwraps a gzip reply.
            request.headers.put("Accept-Encoding", "identity");
            // A fixed User-Agent; a caller header of the same name replaces it in buildHeaders().
            request.headers.put("User-Agent", "Chrome/" + 102);

            // uid 1000 is the system uid
            if (cookieSharing && android.os.Process.myUid() != 1000) {
                // Reads the WebView cookie store for this URL and, if it holds cookies, adds them
                // as the Cookie header.
                TaskRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        CookieManager cm = CookieManager.getInstance();
                        String cookie = cm.getCookie(request.url);
                        if (cookie != null && !cookie.isEmpty()) {
                            request.headers.put("Cookie", cookie);
                        }
                    }
                });
            }

            // Form-style headers for body methods; Content-Length is the body's byte count, 0 when
            // the body is null.
            if (request.method.equals("POST") || request.method.equals("PUT")) {
                request.headers.put("charset", "utf-8");
                request.headers.put("Content-Type", "application/x-www-form-urlencoded");

                int len = 0;
                if (request.body != null) {
                    len = request.body.length;
                }
                request.headers.put("Content-Length", String.valueOf(len));
            }
        }

        /**
         * Builds the connection, sends, reads, and on a 3xx with a Location header recurses with a
         * fresh connection for the target.
         */
        @Override
        protected void doSync(final Request request, Response response, final Callback callback, int checkRedirect)
                throws IOException, AbortException, JSONException {
            URL url;
            if (request.encodeUrl) {
                // For example, a space becomes %20 while ':', '/', '?', '&' and '=' are kept.
                String urlEncoded = Uri.encode(request.url, "@#&=*+-_.,:!?()[]/~'%;$");
                url = new URL(urlEncoded);
            }
            else {
                url = new URL(request.url);
            }
            JSIURLConnection conn = null;

            try {
                // The connection is always released in the finally block, including during a
                // redirect, after the inner call returns.
                conn = JSIPlugin.openConnection(url);
                conn.setRequestMethod2(request.method);

                // Properties from the BundleProvider are set before the request headers, which
                // come afterwards for any shared key.
                Bundle bundle = null;
                if (bundleProvider != null) {
                    bundle = bundleProvider.getBundle();
                }
                if (bundle != null) {
                    Iterator<String> i = bundle.keySet().iterator();
                    while (i.hasNext()) {
                        String key = i.next();
                        String value = bundle.getString(key);
                        conn.setRequestProperty(key, value);
                    }
                }

                // The same merged headers that devTools saw, so the reported request matches the
                // sent one.
                JSONObject headers = buildHeaders(request);
                Iterator<String> i = headers.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    String value = headers.getString(key);

                    conn.setRequestProperty(key, value);
                }

                conn.setConnectTimeout(request.timeoutMs);
                conn.setReadTimeout(request.timeoutMs);

                // Fills the response; when it returns early the status stays as it was and no
                // redirect is tried.
                readResponse(conn, request, response, callback);

                // Past the limit the 3xx response itself is handed to the caller.
                if (checkRedirect < 0) {
                    // just ignore...
                }
                else if (response.status >= 300 && response.status < 400 && response.status != 304) {
                    // redirect
                    String redirectUrl = null;
                    // Header keys were lower-cased by readResponse(), but the match ignores case
                    // anyway.
                    Iterator<String> iter = response.headers.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (key.equalsIgnoreCase("location")) {
                            redirectUrl = response.headers.getString(key);
                            break;
                        }
                    }
                    Log.d("JSI", "HttpTask.doSync(): url has been redirected, retry redirect_url=" + redirectUrl);
                    // A relative location is resolved against this URL; without one there is
                    // nothing to follow.
                    if (redirectUrl != null) {
                        request.url = new URL(url, redirectUrl).toString();
                        // The cookies are gathered again for the new URL.
                        request.headers.remove("Cookie");
                        // Runs prepare() again so cookies and body headers match the new URL; the
                        // method and body are reused unchanged.
                        prepare(request);

                        // The same Response object is overwritten by the next hop.
                        doSync(request, response, callback, checkRedirect - 1);
                    }
                }
            }
            finally {
                if (conn != null) {
                    conn.disconnect2();
                }
            }
        }

        private void readResponse(JSIURLConnection urlConnection, final Request request, Response response,
                final Callback callback) throws IOException, AbortException, JSONException {
            // Automatic redirects are off so that doSync() sees the 3xx and can regather cookies
            // and count hops itself.
            urlConnection.setInstanceFollowRedirects2(false);
            urlConnection.setDoInput(true);
            String method = urlConnection.getRequestMethod2();
            // Only POST and PUT write a body; GET, DELETE and HEAD send none, and any other method
            // returns at once.
            if (method.equals("POST") || method.equals("PUT")) {
                urlConnection.setDoOutput(true);
                if (request.body == null) {
                    request.body = new byte[] {};
                }
                // A write failure is only logged by writeBody(); the response code is still read.
                writeBody(urlConnection, request.body, request.body.length);

            }
            else if (method.equals("GET") || method.equals("DELETE") || method.equals("HEAD")) {
                // do nothing.
            }
            else {
                Log.e("JSI", "ERROR: URLClient not supported method: " + method);
                return;
            }

            // A check before waiting for the status line, so an abort during the upload ends here.
            checkAborted();

            response.status = urlConnection.getResponseCode2();
            response.reason = urlConnection.getResponseMessage2();

            // Set here from the header and set again from the header loop, which also updates the
            // charset.
            response.contentType = urlConnection.getHeaderField("Content-Type");
            String clength = urlConnection.getHeaderField("Content-Length");
            // A non-numeric value throws here and ends the request with status 1001 in execute().
            if (clength != null) {
                response.contentLength = Integer.parseInt(clength);
            }
            else {
                response.contentLength = 0;
            }

            // These flags come from the request's own properties, so the caller opts in by adding
            // the header; the header is also sent to the server.
            String enableStream = urlConnection.getRequestProperty("Jsv-Enable-Stream");
            response.streamEnabled = "1".equals(enableStream) || "true".equalsIgnoreCase(enableStream);

            enableStream = urlConnection.getRequestProperty("Jsv-Increment-Progress");
            response.incrementProgress = "1".equals(enableStream) || "true".equalsIgnoreCase(enableStream);

            // Null when no charset is given; readTextStream() then uses UTF-8.
            String charset = parseCharset(response.contentType);

            response.headers = new JSONObject();
            Map<String, List<String>> map = urlConnection.getHeaderFields();
            for (Map.Entry<String, List<String>> itr : map.entrySet()) {
                String key = itr.getKey();
                // A header entry with no name cannot be a JSON key and is skipped.
                if (key == null) {
                    continue;
                }
                final List<String> values = itr.getValue();
                key = key.toLowerCase();
                // Only the first value is kept in the JSON headers; all set-cookie values are
                // still passed to the cookie store below.
                String value = values.get(0);
                response.headers.put(key, value);

                // share received cookies with the WebView cookie store
                if (cookieSharing && key.equals("set-cookie")) {
                    if (android.os.Process.myUid() != 1000 && values.size() > 0) {
                        // Stores every received cookie against request.url, which after a redirect
                        // is the URL that set them.
                        TaskRunner.run(new Runnable() {
                            @Override
                            public void run() {
                                CookieManager manager = CookieManager.getInstance();
                                for (String setCookie : values) {
                                    manager.setCookie(request.url, setCookie);
                                }

                            }
                        });

                    }
                }


                // Keys are lower-case here, so this matches "content-type"; a charset found here
                // replaces the earlier one.
                if (key.equalsIgnoreCase("Content-Type")) {
                    response.contentType = value;

                    String tmpCharset = parseCharset(response.contentType);
                    if (tmpCharset != null) {
                        charset = tmpCharset;
                    }
                }
            }

            // Any 2xx reply and an error reply carry a body to read.
            if (response.status / 100 == 2 || response.status >= 400) {
                // 1xx and 3xx replies, 304 among them, skip the body and are only logged.
                checkAborted();
                // HEAD replies have no body to read.
                if (!method.equals("HEAD")) {
                    readBody(request, response, callback, urlConnection, charset);
                }
            }
            else {
                Log.e("JSI", "URLClient.HttpTask.startSync() failed, reason=" + response.reason);
            }
        }

        /**
         * Returns the number of bytes read; any failure, an abort in the read loop included, is
         * caught here and turns the status into 1002 instead of reaching execute().
         */
        public int readBody(Request request, Response response, Callback callback, JSIURLConnection urlConnection, String charset) {
            int totalBytes = 0;
            InputStream is = null;
            boolean shouldClose = false;
            try {
                // An error reply's body comes on the error stream, which is null when it has none.
                InputStream raw = response.status >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
                // An error reply with no body leaves data and body null.
                if (raw == null) {
                    return 0;
                }
                // Only the gzip wrapper is closed below; the raw stream is left to the
                // connection's disconnect2() in doSync().
                String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(raw);
                    shouldClose = true;
                }
                else {
                    is = raw;
                }

                // Binary requests and audio, font, image or video types go to the byte reader;
                // every other type is decoded as text.
                if (request.binary == 1) {
                    // binary data
                    totalBytes = readStream(is, this, response, callback);
                }
                else if (response.contentType != null && response.contentType.matches(".*(audio|font|image|video)/.*")) {
                    // media data
                    totalBytes = readStream(is, this, response, callback);
                }
                else {
                    // text data
                    totalBytes = readTextStream(is, this, response, callback, charset);
                }
            }
            catch (Exception e) {
                // totalBytes is only assigned after a read returns, so a failed read returns 0.
                Log.e("JSI", "URLClient.get(): Failed to get data.", e);
                response.status = 1002;
                response.reason = e.getMessage();
            }
            finally {
                if (is != null && shouldClose) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Log.e("JSI", "", e);
                    }
                }
            }

            return totalBytes;
        }

        /**
         * Returns 0 after the whole array has been written and flushed, -1 if any step threw.
         */
        public int writeBody(JSIURLConnection urlConnection, byte data[], int len) {
            int ret = -1;

            DataOutputStream os = null;
            try {
                // The stream is closed in the finally block even when writing fails.
                os = new DataOutputStream(urlConnection.getOutputStream());
                os.write(data, 0, len);
                os.flush();
                ret = 0;
            }
            catch (Exception e) {
                Log.e("JSI", "URLClient.post(): Failed to post data.", e);
            }
            finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }
            }
            return ret;
        }

    }

    private class FileTask extends Task {

        public FileTask(Callback callback) {
            super(callback);
        }

        @Override
        protected void prepare(final Request request) {
            // nothing to prepare for local files
        }

        /**
         * checkRedirect is ignored; a missing file becomes a normal 404 response rather than an
         * exception.
         */
        @Override
        protected void doSync(final Request request, Response response, final Callback callback, int checkRedirect)
                throws IOException, URISyntaxException, AbortException, JSONException {
            // new URL accepts only a well-formed file URL; toURI() then needs a form that File can
            // map to a path.
            URL url = new URL(request.url);
            FileInputStream is = null;

            try {
                File filePath = new File(url.toURI());
                is = new FileInputStream(filePath);

                // Sniffs the file's first bytes before its extension, so content wins over the
                // name.
                String mimeType = getMimeType(filePath.getAbsolutePath());

                JSONObject headers = new JSONObject();
                headers.put("Content-Type", mimeType);
                // available() is used as the file length both here and in contentLength.
                headers.put("Content-Length", is.available());

                response.status = 200;
                response.reason = "OK";
                response.headers = headers;
                response.contentType = mimeType;
                response.contentLength = is.available();

                // A read of zero bytes counts as a failure, so an empty file ends as status 1002
                // in execute().
                boolean readFail;
                if (request.binary == 1) {
                    readFail = (0 >= readStream(is, this, response, callback));
                }
                else {
                    // Text files are always read as UTF-8; media types go to the byte reader as in
                    // HttpTask.
                    readFail = mimeType == null || !mimeType.matches(".*(audio|font|image|video)/.*")
                            ? (0 >= readTextStream(is, this, response, callback, "UTF-8"))
                            : (0 >= readStream(is, this, response, callback));
                }

                if (readFail) {
                    throw new IOException("read file failed.");
                }
            }
            catch (FileNotFoundException e) {
                // Caught here, so execute() sees a normal 404 reply instead of status 1002.
                Log.e("JSI", "URLClient.FileTask.doSync(): Failed to start file client.", e);
                response.status = 404;
                response.reason = "Not Found";
            }
            finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    /**
     * devTools and bundleProvider may be null; either one then switches its feature off.
     */
    public URLClient(boolean cookieSharing, BundleProvider bundleProvider, JSIDevToolsProxy.Network devTools) {
        this.cookieSharing = cookieSharing;
        this.bundleProvider = bundleProvider;
        this.devTools = devTools;
    }

    /**
     * Returns image/jpeg or image/png from the leading bytes or the extension, else the type
     * guessed from the content, else text/plain.
     */
    private String getMimeType(String filePath) throws IOException {
        File filePath2 = new File(filePath);

        // Eight bytes are enough for both signatures checked below.
        final int HEADER_SIZE = 8;
        boolean hJPEG = false;
        boolean hPNG = false;
        byte[] header = new byte[HEADER_SIZE];
        try {
            // If the read fails or the file is shorter than eight bytes, the rest of the header
            // stays zero and no signature matches.
            FileInputStream file = new FileInputStream(filePath2);
            file.read(header);
            file.close();
        } catch (Exception e) {
        }

        // The JPEG check uses only two leading bytes; the PNG check uses all eight.
        if (header[0] == (byte) 0xFF && header[1] == (byte) 0xD8) {
            hJPEG = true;
        }
        if (header[0] == (byte) 0x89 && header[1] == (byte) 0x50 && header[2] == (byte) 0x4E
                && header[3] == (byte) 0x47 && header[4] == (byte) 0x0D && header[5] == (byte) 0x0A
                && header[6] == (byte) 0x1A && header[7] == (byte) 0x0A) {
            hPNG = true;
        }

        // Lower-cased only for the extension test, so ".JPG" matches too.
        filePath = filePath.toLowerCase();
        if (hJPEG || filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        else if (hPNG || filePath.endsWith(".png")) {
            return "image/png";
        }

        FileInputStream fis = new FileInputStream(filePath2);
        BufferedInputStream bis = new BufferedInputStream(fis);
        String result = null;
        // Falls back to text/plain when the content gives no guess.
        result = JSIURLConnection.guessContentType(bis);
        return result != null ? result : "text/plain";
    }

    /**
     * Returns 0 when a task is started, -13 while another is running, and -3 after reporting a
     * refused scheme or method through onResponse.
     */
    public int send(final Request request, Callback callback) {
        // Only one request at a time; execute() or abort() clears the field.
        if (task != null) {
            return -13;
        }

        String lowerUrl = request.url.toLowerCase();
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            task = new HttpTask(callback);
        }
        else if (lowerUrl.startsWith("file://")) {
            // Only GET-style methods apply to files; others get status 1004 at once without
            // creating a task.
            if (!request.method.startsWith("GET")) {
                Log.e("JSI", "URLClient.send() Failed to create task, unsupport method="
                        + request.method + " url: " + request.url);
                Response response = new Response();
                response.status = 1004;
                response.reason = "Method Not Allowed";
                // The callback runs on the caller's thread before send() returns.
                callback.onResponse(response);
                return -3;
            }
            task = new FileTask(callback);
        }
        else {
            Log.e("JSI", "URLClient.send() Failed to create task, unknown scheme: " + request.url);
            Response response = new Response();
            response.status = 1003;
            response.reason = "Scheme Not Allowed";
            callback.onResponse(response);
            return -3;
        }

        // The task is stored before it starts, so a sync run can clear it again in execute().
        task.start(request);
        return 0;
    }

    /**
     * Always returns 0, even when nothing is running.
     */
    public int abort(boolean sendCallback) {
        Log.i("JSI", "URLClient.abort(). user abort: " + sendCallback);
        if (task != null) {
            // onFinish is the only callback an aborted send() can still produce.
            if (sendCallback && task.callback != null) {
                task.callback.onFinish();
            }

            // make sure callback will not be invoked by current task.
            task.callback = null;
            // The running thread notices this only at its next checkAborted(); the current
            // blocking read or connect is not interrupted.
            task.aborted = true;
        }

        // Cleared at once so a new send() is accepted while the old task may still be finishing.
        task = null;

        return 0;
    }

    /**
     * Example: "text/html; charset=ISO-8859-1; q" loses everything up to the last "charset=", then
     * its spaces, then everything from ';', giving "ISO-8859-1".
     */
    private String parseCharset(String contentType) {
        // charset
        String charset = null;
        // Without "charset=" the result is null and callers fall back to UTF-8.
        if (contentType != null && contentType.contains("charset=")) {
            charset = contentType.replaceAll(".*charset=", "");
            charset = charset.replaceAll(" *", "");
            charset = charset.replaceAll(";.*", "");
            charset = charset.replaceAll(",*", "");
        }

        return charset;
    }

    /**
     * Reads the whole stream into response.data in 32 KB reads; for a streaming request it reports
     * after each read, otherwise once at the end.
     */
    private int readStream(InputStream is, Task task, Response response, Callback callback)
            throws IOException, Task.AbortException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[32768];
            int len = 0;
            int totalBytes = 0;

            // Cleared so the caller finds the payload only in data.
            response.body = null;

            while ((len = is.read(buffer)) != -1) {
                task.checkAborted();

                totalBytes += len;
                // Non-streaming keeps all bytes and reports once; streaming reports on every read.
                if (!response.streamEnabled) {
                    baos.write(buffer, 0, len);
                }
                else {
                    // Example: a 70000-byte reply read in full buffers gives progress at 32768,
                    // 65536 and 70000, with data of 32768, 32768 and 4464 bytes here, or the
                    // cumulative bytes otherwise.
                    if (response.incrementProgress) {
                        response.data = Arrays.copyOfRange(buffer, 0, len);
                    } else {
                        baos.write(buffer, 0, len);
                        response.data = baos.toByteArray();
                    }
                    callback.onProgress(response, totalBytes);
                }
            }

            if (!response.streamEnabled) {
                response.data = baos.toByteArray();
                callback.onProgress(response, totalBytes);
            }

            return totalBytes;
        }
        catch (Exception e) {
            Log.e("JSI", "URLClient.get(): Failed to get data.", e);
            // Rethrown after logging so the caller's own catch sets the status.
            throw e;
        }
        finally {
            try {
                baos.close();
                baos = null;
            }
            catch (Exception e) {
            }
        }
    }

    private int readTextStream(InputStream is, Task task, Response response, Callback callback, String charset)
            throws IOException, Task.AbortException {
        // No charset given means UTF-8, which needs no conversion.
        if (charset == null) {
            charset = "utf-8";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Any other charset is decoded and re-encoded into the platform default, which on
            // Android is UTF-8, so body always holds default-charset bytes.
            boolean isUtf8 = charset.equalsIgnoreCase("utf-8");
            int len = 0;
            byte[] buffer = new byte[65536];
            int totalBytes = 0;

            // Cleared so the text payload is found only in body.
            response.data = null;

            while ((len = is.read(buffer)) != -1) {
                task.checkAborted();

                totalBytes += len;
                if (!response.streamEnabled) {
                    baos.write(buffer, 0, len);
                }
                else {
                    byte[] data = null;
                    // As in readStream(), incremental mode carries only the latest read while the
                    // other mode carries everything so far.
                    if (response.incrementProgress) {
                        data = Arrays.copyOfRange(buffer, 0, len);
                    } else {
                        baos.write(buffer, 0, len);
                        data = baos.toByteArray();
                    }

                    // An unknown charset name throws here and is rethrown below as a failed read.
                    if (!isUtf8) {
                        data = (new String(data, charset)).getBytes();
                    }

                    response.body = data;

                    callback.onProgress(response, totalBytes);
                }
            }

            // The non-streaming path converts and reports once with the full text.
            if (!response.streamEnabled) {
                byte[] data = baos.toByteArray();
                if (!isUtf8) {
                    data = (new String(data, charset)).getBytes();
                }
                response.body = data;

                callback.onProgress(response, totalBytes);
            }

            return totalBytes;
        }
        catch (Exception e) {
            Log.e("JSI", "URLClient.get(): Failed to get data.", e);
            // Rethrown after logging so the calling task decides the status.
            throw e;
        }
        finally {
            try {
                baos.close();
                baos = null;
            }
            catch (Exception e) {
            }
        }
    }

    // merges the headers set by the task with the caller's JSON headers
    private JSONObject buildHeaders(Request request) throws JSONException {
        // Task headers go in first, so a caller header with the same exact key, such as
        // Content-Type, replaces the task's value.
        JSONObject headers = new JSONObject();

        for (Map.Entry<String, String> entry : request.headers.entrySet()) {
            headers.put(entry.getKey(), entry.getValue());
        }

        // Keys are copied as written; names differing only in case end up as two separate entries.
        if (request.jsonHeaders != null) {
            Iterator<String> iter = request.jsonHeaders.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                headers.put(key, request.jsonHeaders.getString(key));
            }
        }

        return headers;
    }


    /**
     * The one in-flight request; non-null makes send() refuse with -13.
     */
    private Task task;
    /**
     * When true, cookies move between requests and the WebView cookie store, except under uid
     * 1000.
     */
    private boolean cookieSharing = true;
    /**
     * Supplies extra request properties for every HTTP request; may be null.
     */
    private BundleProvider bundleProvider = null;
    /**
     * Optional devTools reporter; null skips all reporting in execute().
     */
    private JSIDevToolsProxy.Network devTools;
}
