/*
 * Decides whether the host app may use the component, either by checking a locally supplied,
 * RSA-decrypted configuration or by posting an AES-encrypted request to a remote endpoint. When
 * the remote check gives no answer, it falls back to a per-app day counter kept AES-encrypted in
 * SecurePrefs. Verification runs on a background HandlerThread. Each outcome is packed into a
 * VerifyStatus, published to the JsViewSession store and the AuthEventPump callback, then mapped
 * on the main thread to a display state that is pushed to any attached ForgeCanvas. After a
 * result, a five-second polling loop watches store.pending and can switch the display to state 4.
 * reset stops the worker and bumps a generation counter, and a later setPendingConfig or
 * verifyAsync call starts a fresh worker.
 */
package com.solvetra.jsview.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.solvetra.jsview.core.internal.AesUtils;
import com.solvetra.jsview.core.internal.DebugConfig;
import com.solvetra.jsview.core.internal.DeviceIdHelper;
import com.solvetra.jsview.core.internal.JsViewSession;
import com.solvetra.jsview.core.internal.Md5Util;
import com.solvetra.jsview.core.internal.RsaDecrypt;
import com.solvetra.jsview.core.internal.SafeExecutor;
import com.solvetra.jsview.core.internal.TimeOfWorld;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jsv.layout.NetDefaults;
import jsv.layout.SecurePrefs;
import jsv.layout.URLClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is split by thread: lastKey, lastResult and pendingConfig are touched on the worker
 * thread, while displayState, itemList, lastLabel, resultReady and canvas are written inside
 * mainHandler posts, so ForgeCanvas calls stay on the main looper.
 */
public class LicenseVerifier {

    private final Handler mainHandler;
    /**
     * Replaced by startWorker each time the worker is restarted; polling and verification read the
     * field when they run, so they post to whichever worker is current.
     */
    private Handler workerHandler;
    /**
     * Quit by reset; a quit thread cannot run posted work, which is why posting methods check
     * ready first and call startWorker.
     */
    private HandlerThread workerThread;
    private Context context;
    private JsViewSession store;
    /**
     * The same key encrypts the request payload and every value written by storeValue and read
     * back by readStoredInt and readStoredLong, so these two uses must stay in step.
     */
    private final String cipherKeyValue;
    /**
     * Non-null means a polling loop already exists for this generation, so startPolling builds at
     * most one loop until reset clears this field.
     */
    private Runnable pollRunnable = null;
    /**
     * Delay before the remote request runs after verifyAsync has finished its local steps; 60 s
     * unless the debug settings override it.
     */
    private long retryDelayMs = 60 * 1000;
    /**
     * Passed as the wait bound to TimeOfWorld.waitForWorldTime in verifyAsync; the debug settings
     * can override it.
     */
    private long cacheTtlMs = 60 * 1000;
    /**
     * Default per-app limit on counted days. It is seeded into prefs by initDefaults, and
     * checkLimits uses it directly only when customLimit is true.
     */
    private int maxCount = 30;
    /**
     * Set only by loadSettings when the debug settings source exists; it gates every Log call in
     * this class.
     */
    private boolean debugEnabled;

    // worker状态
    private boolean ready = true;
    /**
     * Set on the main thread by applyResult, so attachCanvas replays state only after at least one
     * result has been applied.
     */
    private boolean resultReady = false;
    /**
     * Captured as a token by the poll runnable; reset increments it so ticks from an older loop
     * return without changing the display.
     */
    private int generation = 1;
    private int displayState = 0; //角标状态 0 1 2 3 4 5
    private String[] itemList = new String[0];
    /**
     * Last platform value passed to verifyAsync; a repeat of the same value reapplies lastResult
     * instead of verifying again.
     */
    private String lastKey = null;
    private String authUrl;
    private String lastLabel;
    private Boolean customLimit = false;
    /**
     * Written only on the worker thread through setPendingConfig; any value other than null, "" or
     * "{}" makes verifyAsync use evaluateLocal instead of the network.
     */
    private String pendingConfig = null;
    private ForgeCanvas canvas;
    private AuthEventPump callback = null;
    private final SecurePrefs prefStore;
    /**
     * Turned into the int array given to the canvas by sessionDigits.
     */
    private long sessionId = 0;
    private VerifyStatus lastResult = null; //最近一次成功或者失败的结果

    /**
     * requestRemote sets resultCode to -1 for no usable answer, 0 when the server refused and 1
     * when it accepted. networkOk becomes false only when the second attempt could not get a fresh
     * world time.
     */
    private static class CheckResult {
        int resultCode = -1;
        String[] labels = null;
        String[] extraLabels = null;
        boolean networkOk = true;
    }

    /**
     * Mutable holder so the anonymous response callback can tell the retry loop that the server
     * returned error code 1001.
     */
    private static class RetryState {
        boolean retryRequested;
    }

    /**
     * state is 1 for skipped and 2 for decided; phase is 1 for skipped, 2 for local evaluation and
     * 3 for a remote code; code 0 means success. applyResult and persistResult read only these
     * fields.
     */
    private static class VerifyStatus {
        int state = 0;
        int code = -100;
        int phase = 0;
        String message = "";
        String payload = "";
        String[] labels = null;
        String[] extraLabels = null;
        boolean hasVerdict = false;
        boolean allowed = false;
        int count = 0;

        /**
         * Used when packageName is null. State 1 with code -8 makes applyResult choose display
         * state 2.
         */
        void markSkipped() {
            state = 1;
            code = -8;
            phase = 1;
            message = "";
            allowed = false;
            count = 0;
        }

        /**
         * Code 0 never counts as failed; any other code passes only if the day counter gave a
         * verdict with allowed set. For example, code -105 with setVerdict(true, 3) is not failed,
         * while code -7 with no verdict is failed.
         */
        boolean isFailed() {
            if(code == 0){
                return false;
            }else if(hasVerdict){
                if(allowed){
                    return false;
                }
            }
            return true;
        }

        void setExtraLabels(String[] labels) {
            extraLabels = labels;
        }

        /**
         * evaluateLocal ends every run through here, including success with code 0, and the
         * message carries the decrypted configuration text.
         */
        void setFailure(int errorCode, String msg) {
            state = 2;
            code = errorCode;
            phase = 2;
            message = msg;
            allowed = false;
            count = 0;
        }

        /**
         * Remote path only; it clears message, allowed and count, but any earlier verdict flag is
         * left as it is.
         */
        void setCode(int errorCode) {
            state = 2;
            code = errorCode;
            phase = 3;
            message = "";
            allowed = false;
            count = 0;
        }

        /**
         * Called only after checkLimits. It leaves code untouched, so isFailed then depends on
         * allowed.
         */
        void setVerdict(boolean localResult, int counter) {
            hasVerdict = true;
            allowed = localResult;
            count = counter;
        }

        void setPayload(String payloadVal) {
            payload = payloadVal;
        }

        void setLabels(String[] labelsVal) {
            labels = labelsVal;
        }
    }

    /**
     * Supplies JSON field names, URL parts, the preferences file name and per-app preference keys,
     * all through decodeKey. An instance carries appId+packageName so its instance keys differ per
     * app.
     */
    private static class ConfigKeys {
        private final String key;

        ConfigKeys(String key) {
            this.key = key;
        }

        static void warmUp(Context context) {
        }

        private static String baseUrl() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String urlSuffix() {return decodeKey(new byte[]{}, false, null); }
        private static String signatureList() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String appIdKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String packageKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String channelKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String versionKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String expiryKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String platformKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String itemsKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String timestampKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String deviceInfoKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String cipherKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String prefsName() {
            byte[] keyA = new byte[]{};
            return decodeKey(keyA, true, null);
        }

        private static String successKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String messageKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String validKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String hitCountKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String settingsKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String retryDelayKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String countLimitKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String resultCodeKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String errorCodeKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String successFlagKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String labelsKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String extraKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String serverCountKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String customLimitKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String phaseKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        private static String resultStoreKey() {
            return decodeKey(new byte[]{}, false, null);
        }
        private static String storeKey() {
            return decodeKey(new byte[]{}, false, null);
        }

        /**
         * The three instance keys append the appId+packageName text and are MD5-hashed, so each
         * app pair gets its own date, limit and counter entries in prefStore.
         */
        private String dateKey() {
            return decodeKey(new byte[]{}, true, key);
        }

        private String maxCountKey() {
            return decodeKey(new byte[]{}, true, key);
        }

        private String countStoreKey() {
            return decodeKey(new byte[]{}, true, key);
        }

        /**
         * Subtracts each byte's index from it in place, so the passed array is changed. For
         * example {97, 99} becomes {97, 98}, which gives "ab" in the default charset. The optional
         * key is then appended and, when hex is set, the MD5 of the result is returned instead of
         * the text.
         */
        private static String decodeKey(byte[] src, boolean hex, String key) {
            for (int i = 0; i < src.length; i++) {
                src[i] -= i;
            }
            String text = new String(src);
            if (key != null) {
                text += key;
            }
            if (hex) {
                return Md5Util.md5(text);
            }
            return text;
        }
    }

    /**
     * loadSettings runs before cipherKeyValue is read, and startWorker runs last, so verifyAsync
     * can post work as soon as the constructor returns.
     */
    public LicenseVerifier(Context context, String urlDomain, AuthEventPump callback, JsViewSession store, long appKey) {
        ConfigKeys.warmUp(context);
        this.context = context;
        this.store = store;
        loadSettings();
        cipherKeyValue = ConfigKeys.cipherKey();
        mainHandler = new Handler(Looper.getMainLooper());
        prefStore = new SecurePrefs(context, ConfigKeys.prefsName());
        this.callback = callback;
        this.sessionId = appKey;

        // A caller-supplied domain replaces only the base URL; the decoded suffix is still
        // appended in both branches.
        if(urlDomain != null){
            authUrl =  urlDomain + "" + ConfigKeys.urlSuffix();
            logDebug("TestDebug","ee alter authUrl="+urlDomain);
        }else{
            authUrl =  ConfigKeys.baseUrl() + ConfigKeys.urlSuffix();
        }
        startWorker();
    }

    /**
     * Posting to the worker queues the change behind earlier worker tasks, so a config set before
     * verifyAsync is seen by that call's immediate local step.
     */
    public void setPendingConfig(String key) {
        if (!ready) {
            startWorker();
        }
        workerHandler.post(() -> pendingConfig = key);
    }

    /**
     * Runs on the worker: it waits for world time, returns a skipped status for a null
     * packageName, and reuses the previous result for a repeated platform. Otherwise it evaluates
     * pendingConfig locally when present, or schedules the remote request and its counter
     * fallback.
     */
    public void verifyAsync(
            final String appId,
            final String packageName,
            final String channel,
            final String apiVersion,
            final String platform) {
        logDebug("TestDebug", appId + " " + packageName+" "+ channel + " "  + apiVersion);
        if (!ready) {
            startWorker();
        }
        workerHandler.post(()-> SafeExecutor.execute(() -> {
            // Blocks the worker for up to cacheTtlMs. If world time is still 0 afterwards, nothing
            // is applied and no status is published for this call.
            TimeOfWorld.waitForWorldTime(cacheTtlMs);
            if (TimeOfWorld.getCurrentWorldTime() != 0) {
                final long now = TimeOfWorld.getCurrentWorldTime();
                // A null appId or packageName is concatenated as "null", so the per-app keys stay
                // defined; the skip check for a null packageName comes afterwards.
                final ConfigKeys keys = new ConfigKeys(appId+packageName);
                final VerifyStatus status = new VerifyStatus();
                if (packageName == null) {
                    status.markSkipped();
                    applyResult(status);
                    return;
                }
                //相同key跳过,沿用上次结果
                if (lastKey != null && lastKey.equals(platform)) {
                    // Reapplying the stored result persists and renders it again, so listeners see
                    // an event for each call.
                    applyResult(lastResult);
                    return;
                }
                lastKey = platform;

                // Creates missing pref entries so checkLimits can read them later; existing values
                // are kept.
                initDefaults(keys);

                //有本地配置时进行本地校验
                if (pendingConfig != null && !pendingConfig.equals("") && !pendingConfig.equals("{}")) {
                    evaluateLocal(pendingConfig, packageName, appId, channel, apiVersion, now, status);
                    //payload写入channel
                    status.setPayload(channel);
                    applyResult(status);
                    // A local evaluation resets the day counter to 0 whatever its outcome.
                    storeValue(keys.countStoreKey(), 0);
                    return;
                }

                // The request is synchronous and runs on the worker, so the worker is busy until
                // the request finishes, after the retryDelayMs wait.
                workerHandler.postDelayed(() -> {
                    //公网请求
                    CheckResult result = new CheckResult();
                    requestRemote(appId, packageName, channel, apiVersion, platform, keys, result);

                    if (result.resultCode >= 0) {
                        // The server's accept flag becomes code 0 and a refusal becomes -7; both
                        // use phase 3.
                        int codeValue = result.resultCode == 1 ? 0 : -7;
                        status.setCode(codeValue);
                        status.setPayload(channel);

                        if (result.labels != null) {
                            status.setLabels(result.labels);
                        }
                        if (result.extraLabels != null) {
                            status.setExtraLabels(result.extraLabels);
                        }
                        applyResult(status);
                        storeValue(keys.countStoreKey(), 0);
                    } else {
                        // local time clamp and daily counter
                        int[] stats = checkLimits(now, keys);
                        //code重定义
                        if(result.networkOk){
                            status.setCode(-105);
                        }else{
                            status.setCode(-106);
                        }

                        status.setVerdict(stats[0] == 1, stats[1]);
                        applyResult(status);
                    }
                }, retryDelayMs);
            }
        }));
    }

    /**
     * Runs on the main thread. If a result already exists its labels, digits and display state are
     * pushed at once; otherwise the next applyResult pushes them.
     */
    public void attachCanvas(ForgeCanvas view) {
        mainHandler.post(() -> {
            canvas = view;
            if (resultReady) {
                view.setCompAuth(itemList, lastLabel, sessionDigits());
                view.setAuthCorner(displayState);
            }
        });
    }


    /**
     * Settings are read only when the DebugConfig source exists, which also turns logging on. A
     * malformed JSON keeps the defaults, and maxCount counts as custom only when its key is
     * present.
     */
    private void loadSettings() {
        String settingsJson = ConfigKeys.settingsKey();

        if (DebugConfig.exists(settingsJson)) {
            settingsJson = DebugConfig.read(settingsJson);
            debugEnabled = true;
            try {
                JSONObject json = new JSONObject(settingsJson);
                retryDelayMs = json.optLong(ConfigKeys.retryDelayKey(), retryDelayMs);
                cacheTtlMs = json.optLong(ConfigKeys.countLimitKey(), cacheTtlMs);
                if(json.has(ConfigKeys.customLimitKey())){
                    maxCount = json.optInt(ConfigKeys.customLimitKey(), maxCount);
                    customLimit = true;
                }
            } catch (JSONException ignored) {

            }
            logDebug("TestDebug", String.format("set: %d, %d, %d", retryDelayMs, cacheTtlMs, maxCount));
        }
    }

    /**
     * Makes up to two POSTs and leaves the outcome in result. The first attempt uses the current
     * world time; the second runs only after server error 1001 and uses a refreshed time. The
     * deviceId parameter receives verifyAsync's platform value, and a separate device ID comes
     * from DeviceIdHelper.
     */
    private void requestRemote(final String appId, final String packageName, final String channel, final String apiVersion, final String deviceId, final ConfigKeys keys, CheckResult result) {
        result.resultCode = -1;
        try {
            // A null or empty channel is sent as "release_build".
            String targetChannel = (channel == null || channel.isEmpty()) ? "release_build" : channel;
            JSONObject payload = new JSONObject();
            payload.put(ConfigKeys.appIdKey(), appId);
            payload.put(ConfigKeys.packageKey(), packageName);
            payload.put(ConfigKeys.channelKey(), targetChannel);
            payload.put(ConfigKeys.versionKey(), apiVersion);
            payload.put(ConfigKeys.platformKey(), deviceId);
            payload.put(ConfigKeys.deviceInfoKey(), DeviceIdHelper.getDeviceId(context));

            CheckResult finalResult = result;
            RetryState retry = new RetryState();

            // resultCode and networkOk are reset at the top of each attempt, so only the last
            // attempt's response decides the result.
            for (int i = 0; i < 2; i++) {
                finalResult.resultCode = -1;
                finalResult.networkOk = true;
                long ts;
                if(i == 0){
                    ts = TimeOfWorld.getCurrentWorldTime();
                }else{
                    ts = TimeOfWorld.getWorldTime(true);
                    // A zero refreshed time ends the retry with networkOk false, which verifyAsync
                    // turns into code -106.
                    if(ts==0){
                        logDebug("TestDebug", "");
                        finalResult.resultCode = -1;
                        finalResult.networkOk = false;
                        break;
                    }
                }
                payload.put(ConfigKeys.timestampKey(), ts);
                logDebug("TestDebug", i + "" + ts);

                // The JSON payload is AES-encrypted with cipherKeyValue, URL-encoded and sent as a
                // form field named data.
                String data = "data=" + URLEncoder.encode(AesUtils.encrypt(payload.toString(), cipherKeyValue), "UTF-8");
                logDebug("TestDebug", payload + "");

                retry.retryRequested = false;
                URLClient client = new URLClient(true, null, null);
                URLClient.Request request = new URLClient.Request();
                request.url = authUrl;
                request.method = "POST";
                request.timeoutMs = 5000;
                request.jsonHeaders = NetDefaults.defaultJsonHeaders();
                request.binary = 1;
                // retry.retryRequested is read straight after send, so response handling must have
                // run inside send; the request is marked non-async.
                request.async = false;
                request.body = data.getBytes();

                client.send(request, new URLClient.Callback() {
                    @Override
                    public void onResponse(URLClient.Response resp) {
                        // Only HTTP 200 with top-level code 0 sets resultCode. Any other status,
                        // code or parse error leaves it at -1.
                        if (resp.status == 200) {
                            String body = new String(resp.data);
                            logDebug("TestDebug", body + "");

                            try {
                                JSONObject root = new JSONObject(body);
                                if (root.getInt("code") == 0) {
                                    JSONObject inner = root.getJSONObject("data");
                                    boolean success = false;
                                    if (inner != null) {
                                        // getBoolean throws when the flag is missing; the
                                        // JSONException is caught below and resultCode stays -1.
                                        success = inner.getBoolean(ConfigKeys.successFlagKey());
                                       if(!success && inner.has(ConfigKeys.errorCodeKey())){
                                           if(inner.getInt(ConfigKeys.errorCodeKey()) == 1001 ){
                                              retry.retryRequested = true;
                                           }
                                        }

                                        // A server-supplied count replaces the stored per-app
                                        // limit that checkLimits uses when customLimit is false.
                                        if (inner.has(ConfigKeys.serverCountKey())) {
                                            int cnt = inner.getInt(ConfigKeys.serverCountKey());
                                            storeValue(keys.maxCountKey(), cnt);
                                        }
                                        if (inner.has(ConfigKeys.labelsKey())) {
                                            JSONArray arr = inner.getJSONArray(ConfigKeys.labelsKey());
                                            String[] labels = new String[arr.length()];
                                            for (int idx = 0; idx < arr.length(); idx++) {
                                                labels[idx] = arr.getString(idx);
                                            }
                                            finalResult.labels = labels;
                                            logDebug("TestDebug", finalResult.labels + "");
                                        }
                                        if (inner.has(ConfigKeys.extraKey())) {
                                            JSONArray arr = inner.getJSONArray(ConfigKeys.extraKey());
                                            String[] extra = new String[arr.length()];
                                            for (int idx = 0; idx < arr.length(); idx++) {
                                                extra[idx] = arr.getString(idx);
                                            }
                                            finalResult.extraLabels = extra;
                                            logDebug("TestDebug", finalResult.extraLabels + "");
                                        }
                                    }
                                    finalResult.resultCode = success ? 1 : 0;
                                }
                            } catch (JSONException e) {
                                logError("TestDebug", body + "", e);
                            }
                        } else {
                            logError("TestDebug", resp.status + "", null);
                        }
                    }

                    @Override
                    public void onProgress(URLClient.Response resp, int percent) {

                    }

                    @Override
                    public void onFinish() {
                    }
                });

                if (!retry.retryRequested) {
                    break;
                }
            }
        } catch (JSONException e) {
            logError("TestDebug", "", e);
        } catch (UnsupportedEncodingException | RuntimeException e) {
            // Also a payload that can't be encrypted: the request fails like a refused one.
            logError("TestDebug", "", e);
        }
    }

    /**
     * 按自然日比较两个时间戳，忽略时分秒。
     * @param l1 第一个时间戳
     * @param l2 第二个时间戳
     * @return l1 所在日期早于、等于或晚于 l2 所在日期时分别返回负数、0、正数
     */
    private static int compareDays(long l1, long l2) {
        // Calendar.getInstance uses the device time zone, so day boundaries follow local midnight.
        // The year is compared first, so day 365 of one year sorts before day 1 of the next.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(l1);
        final int dayOfYear1 = calendar.get(Calendar.DAY_OF_YEAR);
        final int year1 = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(l2);
        final int dayOfYear2 = calendar.get(Calendar.DAY_OF_YEAR);
        final int year2 = calendar.get(Calendar.YEAR);
        if (year1 < year2) {
            return -1;
        } else if (year1 > year2) {
            return 1;
        } else {
            return Integer.compare(dayOfYear1, dayOfYear2);
        }
    }

    /**
     * True only when l1 falls on a calendar day after the expiry date, so the expiry day itself
     * still passes. An unparsable date throws ParseException, which evaluateLocal maps to -103.
     */
    private static boolean isExpired(long l1, String key) throws ParseException {
        SimpleDateFormat format;
        format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date expiryDate = format.parse(key);
        long l2 = expiryDate.getTime();
        return compareDays(l1, l2) > 0;
    }

    /**
     * Splits both strings into a prefix and a four-digit numeric tail. For example "abc0012"
     * against "abc0015" gives 12 <= 15, so true, while "abd0012" fails on the prefix. A
     * non-numeric tail throws NumberFormatException, which becomes -102.
     */
    private static boolean isVersionNotNewer(String packName, String itemPackName) {
        String prefix = packName.substring(0, packName.length() - 4);
        String itemPrefix = itemPackName.substring(0, itemPackName.length() - 4);
        String suffix = packName.substring(packName.length() - 4);
        String itemSuffix = itemPackName.substring(itemPackName.length() - 4);
        int currentItem = Integer.parseInt(suffix);
        int nextItem = Integer.parseInt(itemSuffix);
        return prefix.equals(itemPrefix) && currentItem <= nextItem;
    }

    /**
     * Each tick posts a check to the main thread and then reschedules itself on the worker every 5
     * s. A tick acts only while its generation token is current and store.pending is set: it sets
     * display state 4 unless the state is already 2 or 4, then empties the store.
     */
    private void startPolling() {
        synchronized (this) {
            final int token = generation;
            if (pollRunnable == null) {
                pollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(() -> {
                            //代数未变且store.pending时,非2/4状态切换为4
                          if(token != generation  || !store.pending){
                              return;
                          }
                            int currentAction = displayState;
                            if (currentAction == 2 || currentAction == 4) {
                                return;
                            }
                            logDebug("TestDebug", token + "");
                            displayState = 4;
                            if (canvas != null) {
                                canvas.setAuthCorner(4);
                            }
                            resetStore();
                        });
                        try {
                            // Reads the workerHandler field at run time. Exceptions from posting
                            // are swallowed so the tick itself never throws.
                            workerHandler.postDelayed(pollRunnable, 5 * 1000);
                        } catch (Exception ignored) {
                        }
                    }
                };
                pollRunnable.run();
            }
        }
    }

    /**
     * Drops queued worker tasks, including the delayed remote request and poll ticks, and quits
     * the thread. lastResult and itemList are not cleared here.
     */
    public synchronized void reset() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (workerThread != null) {
            workerThread.quit();
        }
        ready = false;
        displayState = 0;
        resultReady = false;
        pendingConfig = null;
        lastKey = null;
        canvas = null;
        pollRunnable = null;
        generation++;
    }

    /**
     * Publishes "{}" under the store key, which is what the poll tick does after switching to
     * state 4.
     */
    private void resetStore() {
        store.emitEvent(ConfigKeys.storeKey(), "{}");
    }

    /**
     * Persisting and the callback run on the calling thread, normally the worker, and only the
     * display mapping is posted to the main thread.
     */
    private void applyResult(final VerifyStatus status) {
        lastResult = status;
        persistResult(status);
        mainHandler.post(() -> {
            resultReady = true;
            int mode;
            if (status.isFailed()) {
                // && binds tighter than ||, so this is either a local expiry failure (phase 2,
                // code -4) or a remote no-answer whose counter verdict failed (code -105). Both
                // give display state 3.
                if(status.phase==2 && status.code ==-4 ||  status.code==-105){
                    mode = 3;
                }else{
                    mode = status.state == 1 ? 2 : 1;
                }
            } else {
                // Not failed with a non-zero code means the counter allowed use without a server
                // answer, shown as state 5; code 0 shows state 0.
                mode = status.code == 0 ? 0 : 5;
            }
            displayState = mode;
            String[] labels = status.labels;
            if(labels == null){
                labels = new String[0];
            }
            itemList = labels;
            lastLabel = status.payload;
            if (canvas != null) {
                canvas.setCompAuth(itemList, lastLabel, sessionDigits());
                canvas.setAuthCorner(displayState);
            }
            // Called after every result, but a loop is created only when none exists for the
            // current generation.
            startPolling();
        });
    }

    /**
     * Publishes the same outcome twice: as JSON to the store under resultStoreKey and as an
     * AuthData object to the callback. A failing put is ignored, so the JSON can be partial.
     */
    private void persistResult(VerifyStatus status) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(ConfigKeys.successKey(), status.code == 0);
            // The stored valid flag holds isFailed(), the same value the callback receives as
            // showAlert.
            payload.put(ConfigKeys.validKey(), status.isFailed());
            payload.put(ConfigKeys.hitCountKey(), status.count);
            payload.put(ConfigKeys.phaseKey(), status.phase);
            payload.put(ConfigKeys.messageKey(), status.message);
            payload.put(ConfigKeys.resultCodeKey(), status.code);
        } catch (Exception ignored) {
        }
        logDebug("TestDebug",  payload.toString() + "");

        store.emitEvent(ConfigKeys.resultStoreKey(), payload.toString());

        AuthEventPump.AuthData holder = new AuthEventPump.AuthData();
        holder.success = status.code == 0;
        holder.showAlert = status.isFailed();
        holder.errorCount = status.count;
        holder.checkType = status.phase;
        holder.customDescribe = status.message;
        holder.errorCode = status.code;
        holder.coreBranch = status.payload;
        holder.playerFuncs = status.extraLabels;

        callback.setAuthData(holder);
    }


    /**
     * A missing entry or non-numeric plaintext ends in a NumberFormatException from parseLong when
     * the plaintext is null or not a number; checkLimits catches it.
     */
    private long readStoredLong(String key) {
        String encrypted = prefStore.getString(key, null);
        String plain = AesUtils.decrypt(encrypted, cipherKeyValue);
        return Long.parseLong(plain);
    }

    private int readStoredInt(String key) {
        String encrypted = prefStore.getString(key, null);
        String plain = AesUtils.decrypt(encrypted, cipherKeyValue);
        return Integer.parseInt(plain);
    }

    /**
     * Stores String.valueOf(value) encrypted, so numbers are read back by parsing that text.
     */
    private <T> void storeValue(String key, T value) {
        String encrypted = AesUtils.encrypt(String.valueOf(value), cipherKeyValue);
        prefStore.putString(key, encrypted);
    }

    /**
     * Only missing entries are written, so an existing date, counter or server-set limit survives.
     * New entries start at date 0, counter 0 and limit maxCount.
     */
    private void initDefaults(ConfigKeys keys) {
        if (!prefStore.contains(keys.dateKey())) {
            storeValue(keys.dateKey(), 0);
        }
        if (!prefStore.contains(keys.countStoreKey())) {
            storeValue(keys.countStoreKey(), 0);
        }
        if (!prefStore.contains(keys.maxCountKey())) {
            storeValue(keys.maxCountKey(), maxCount);
        }
    }

    /**
     * RSA-decrypts the config held in the wrapper, optionally checks the app's signing
     * certificates, then walks the item list. Every path ends in setFailure with a code: 0 passes,
     * -1 means no signature match, -2 means no item names this appId or "*", -3 to -6 are item
     * check failures, and -101 to -104 are exceptions.
     */
    private void evaluateLocal(String data, String packageName, String appId, String channel, String apiVersion, long now, VerifyStatus status) {
        String plain = "";
        int code;
        try {
            JSONObject wrapper = new JSONObject(data);
            String data1 = wrapper.getString("");
            logDebug("TestDebug", data1 + "");

            plain = RsaDecrypt.rsaDecrypt("", data1);
            logDebug("TestDebug", plain + "");

            logDebug("TestDebug", apiVersion + " " + channel);

            JSONObject config = new JSONObject(plain);
            // Passes if the MD5 of any signing certificate matches any listed value, ignoring
            // case. A miss returns early with -1 and skips the item checks.
            if (config.has(ConfigKeys.signatureList())) {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                android.content.pm.Signature[] signatures = info.signatures;
                JSONArray s = config.getJSONArray(ConfigKeys.signatureList());
                boolean exist = false;
                for (int i = 0; i < s.length(); i++) {
                    String sign = s.getString(i);
                    for (Signature signature : signatures) {
                        logDebug("TestDebug", Md5Util.md5Bytes(signature.toByteArray()) + " "+ sign);
                        if (sign.equalsIgnoreCase(Md5Util.md5Bytes(signature.toByteArray()))) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        break;
                    }
                }
                if (!exist) {
                    status.setFailure(-1,plain);
                    return;
                }
            }
            JSONArray items = config.getJSONArray(ConfigKeys.itemsKey());

            //出现过失败的匹配条目后不再更新错误码
            boolean errorLocked = false;
            int successIndex = -100;
            boolean hasCurrent = false;
            boolean matchCurrent = false;
            boolean hasSuffix = false;
            boolean matchSuffix = false;

            // 主逻辑
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                String itemPackage = entry.getString(ConfigKeys.packageKey());
                String itemApp = entry.getString(ConfigKeys.appIdKey());
                String expiry = null;
                if (!entry.isNull(ConfigKeys.expiryKey())) {
                    expiry = entry.optString(ConfigKeys.expiryKey(), null);
                }
                String itemChannel = entry.getString(ConfigKeys.channelKey());
                String itemVersion = entry.getString(ConfigKeys.versionKey());

                boolean ok = true;

                //2.2 过期
                if(expiry != null && !expiry.isEmpty() && !expiry.equals("null") && isExpired(now, expiry)){
                    ok = false;
                }
                if (!ok && !errorLocked) {
                    successIndex = -4;
                }

                //2.3 版本检查：前缀相同且末4位不大于条目版本
                if (ok) {
                    ok = isVersionNotNewer(apiVersion, itemVersion);
                    if (!ok && !errorLocked) {
                        successIndex = -5;
                    }
                }

                //2.4 channel check
                if (ok) {
                    ok = itemChannel.equals(channel);
                    if (!ok && !errorLocked) {
                        successIndex = -6;
                    }
                }

                //2.5 package name check
                if (ok) {
                    ok = itemPackage.equalsIgnoreCase(packageName);
                    if (!ok && !errorLocked) {
                        successIndex = -3;
                    }
                }

                //2.6 检测appid
                boolean matchAppId = itemApp.equals(appId);
                boolean currentMatch = itemApp.equals("*");
                if (matchAppId) {
                    if(matchCurrent || ok ){
                        matchCurrent = true;
                    }else{
                        matchCurrent = false;
                    }

                    if (!ok) {
                        errorLocked = true;
                    }
                    hasCurrent = true;
                } else if (currentMatch) {
                    if(matchSuffix || ok ){
                        matchSuffix = true;
                    }else{
                        matchSuffix = false;
                    }
                    if (!ok) {
                        errorLocked = true;
                    }
                    hasSuffix = true;
                }
            }
            //有appid精确匹配时采用其结果,否则采用通配符*的结果
            boolean finalResult = matchCurrent;
            finalResult = hasCurrent ? finalResult : (hasSuffix ? matchSuffix : false);
            logDebug("TestDebug", finalResult + "");

            // Example: a single item with the exact appId whose channel differs gives successIndex
            // -6 with hasCurrent true and matchCurrent false, so the code is -6. If no item names
            // appId or "*", the code is -2.
            code = finalResult ? 0 : (!hasCurrent && !hasSuffix ? -2 : successIndex);

        } catch (JSONException e) {
            code = -101;
            logError("TestDebug", "", e);
        } catch (NumberFormatException e) {
            code = -102;
            logError("TestDebug", "", e);
        }catch (ParseException e) {
            code = -103;
            logError("TestDebug", "", e);
        }catch (PackageManager.NameNotFoundException e) {
            code = -104;
            logError("TestDebug", "", e);
        }
        status.setFailure(code,plain);
    }

    /**
     * Returns {1 allowed or 0 refused, counter}. The counter grows by one for each new calendar
     * day this fallback runs and is reset to 0 by any real result. Example: limit 30, stored date
     * yesterday, counter 30 becomes 31, which is over 30, so use is refused; on the same day the
     * counter stays at 30 and use is allowed.
     */
    private int[] checkLimits(long now, ConfigKeys keys) {
        int result = 0;
        int remaining = -1;//使用次数
        int limit = maxCount;
        try {
            if(!customLimit){
                limit = readStoredInt(keys.maxCountKey());
            }
        } catch (NumberFormatException e) {
            logError("TestDebug", "", e);
        }

        // If the stored date cannot be read it defaults to now, so the day counts as the same day
        // and the counter does not grow.
        long storedDate = now;
        try {
            storedDate = readStoredLong(keys.dateKey());
        } catch (NumberFormatException e) {
            logError("TestDebug", "aa", e);
        }

        boolean sameDay = compareDays(now, storedDate) == 0;
        if (!sameDay) {
            storeValue(keys.dateKey(), now);
        }
        try {
            int counter = readStoredInt(keys.countStoreKey());
            if (!sameDay) {
                counter++;
                storeValue(keys.countStoreKey(), counter);
            }
            remaining = counter;
            // Counter 增长以后进行逻辑判断   已经执行>limit  就是错误 ,否则正常
            result = (limit > 0 && counter > limit)
                    ? 0
                    : 1;
        } catch (NumberFormatException e) {
            logError("TestDebug", "bb", e);
            result = 0;
        }
        return new int[]{result, remaining};
    }

    private void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    private void logError(String tag, String msg, Throwable t) {
        if (debugEnabled) {
            Log.e(tag, msg, t);
        }
    }

    /**
     * Each character code of the decimal sessionId gets its distance from the end added. For 42,
     * '4' (52) + 2 = 54 and '2' (50) + 1 = 51 give {54, 51}.
     */
    private int[] sessionDigits() {
        String str = sessionId + "";
        int len = str.length();
        int[] res = new int[len];
        for (int i = 0; i < len; i++) {
            res[i] = (str.charAt(i))+(len - i);
        }
        return res;
    }

    /**
     * Each call creates and starts a new thread and handler; the previous thread is quit only by
     * reset.
     */
    private void startWorker() {
        ready = true;

        workerThread = new HandlerThread("TestDebug");
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper());
    }
}
