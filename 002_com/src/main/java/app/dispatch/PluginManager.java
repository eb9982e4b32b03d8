package app.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import callback.PluginStateListener;

import com.solvetra.pluginbase.PluginBaseInterface;

import dalvik.system.DexClassLoader;

import download.DownloadTask;

import entity.PluginEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import jsv.layout.FileUtils2;

import util.FileUtils;

public final class PluginManager {
    public static final ConcurrentHashMap pluginMap = new ConcurrentHashMap();
    public static final ConcurrentHashMap prePluginMap = new ConcurrentHashMap();
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public final Activity activity;
    public final Context context;
    public PluginBaseInterface bridge;
    public PluginStateListener listener;
    public final SharedPreferences prefs;
    public float scale = 1.0f;
    public final Handler handler;
    public final View view;

    public PluginManager(Context context, Activity activity, View view) {
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    listener.onStateChanged(msg.what, (PluginEntity) msg.obj);
                }
            }
        };
        this.context = context;
        this.activity = activity;
        this.view = view;
        this.prefs = context.getSharedPreferences("sp_name_plugin_load", 0);
        this.scale = context.getResources().getDisplayMetrics().widthPixels / 1280.0f;
    }

    public static JSONObject calcDownloadProgress(PluginManager pluginManager) {
        pluginManager.getClass();
        long j = 0;
        long j2 = 0;
        for (String str : (Set<String>) pluginMap.keySet()) {
            PluginEntity pluginEntity = (PluginEntity) pluginMap.get(str);
            j += pluginEntity.downloadSize;
            j2 += pluginEntity.totalSize;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("downloadSize", j);
            jSONObject.put("totalSize", j2);
        } catch (Exception e) {
            Log.e("PluginManager", ":: calcDownloadProgress error. ", e);
        }
        return jSONObject;
    }

    public static boolean isIdle(PluginManager pluginManager) {
        pluginManager.getClass();
        for (String str : (Set<String>) pluginMap.keySet()) {
            int i = ((PluginEntity) pluginMap.get(str)).state;
            if (i == 2 || i == 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllDone(PluginManager pluginManager) {
        pluginManager.getClass();
        if (pluginMap.size() <= 0) {
            return true;
        }
        Iterator it = pluginMap.keySet().iterator();
        while (it.hasNext()) {
            int i = ((PluginEntity) pluginMap.get((String) it.next())).state;
            if (!isLoadingState(i) && i != 5 && i != 6) {
                return false;
            }
        }
        return true;
    }

    public static void removeLoadingEntries(PluginManager pluginManager) {
        pluginManager.getClass();
        Set<String> keySet = pluginMap.keySet();
        if (keySet == null || keySet.size() <= 0) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (String str : keySet) {
            PluginEntity pluginEntity = (PluginEntity) pluginMap.get(str);
            if (isLoadingState(pluginEntity.state)) {
                pluginMap.remove(pluginEntity.packageName);
            }
        }
    }

    public static PluginEntity findByDownloadUrl(String str, boolean z) {
        Set<String> keySet = (z ? prePluginMap : pluginMap).keySet();
        if (keySet != null && keySet.size() > 0) {
            for (String str2 : keySet) {
                PluginEntity pluginEntity = (PluginEntity) (z ? prePluginMap : pluginMap).get(str2);
                if (pluginEntity.downloadUrl.equals(str)) {
                    return pluginEntity;
                }
            }
        }
        return null;
    }

    public static PluginEntity getEntry(String str, boolean z) {
        return z ? (PluginEntity) prePluginMap.get(str) : (PluginEntity) pluginMap.get(str);
    }

    public static ArrayList getLoadingEntries() {
        Set<String> keySet = pluginMap.keySet();
        if (keySet == null || keySet.size() <= 0) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        for (String str : keySet) {
            PluginEntity pluginEntity = (PluginEntity) pluginMap.get(str);
            if (isLoadingState(pluginEntity.state)) {
                arrayList.add(pluginEntity);
            }
        }
        return arrayList;
    }

    public static boolean isLoadingState(int i) {
        for (int i2 = 0; i2 < 11; i2++) {
            if (i == PluginConstants.loadingStates[i2]) {
                return true;
            }
        }
        return false;
    }

    public static void notifyDownloadFailed(String str, boolean z, int i, String str2) {
        if (str2 != null && !str2.isEmpty()) {
            FileUtils2.deleteFileOrDir2(str2);
        }
        PluginEntity pluginEntity = getEntry(str, z);
        if (pluginEntity != null) {
            ArrayList arrayList = pluginEntity.listeners;
            if (arrayList != null && arrayList.size() > 0) {
                for (PluginLoadListener loadListener : (ArrayList<PluginLoadListener>) arrayList) {
                    loadListener.onLoadFailed(str, z, i);
                }
            }
        }
    }

    public static void notifyStatusChanged(String str, boolean z, int i) {
        PluginEntity pluginEntity = getEntry(str, z);
        if (pluginEntity != null) {
            ArrayList arrayList = pluginEntity.listeners;
            if (arrayList != null && arrayList.size() > 0) {
                for (PluginLoadListener loadListener : (ArrayList<PluginLoadListener>) arrayList) {
                    PluginHost host = loadListener.host;
                    PluginEntity pluginEntity2 = z ? (PluginEntity) host.preEntities.get(str) : (PluginEntity) host.entities.get(str);
                    if (pluginEntity2 != null && pluginEntity2.eventName != null) {
                        try {
                            JSONObject jSONObject = new JSONObject();
                            jSONObject.put("status", i);
                            if (i == 2) {
                                jSONObject.put("progress", 100);
                            }
                            host.pluginInterface.emitEvent(pluginEntity2.eventName, jSONObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static void cancelDownload(String str, boolean z) {
        Set<String> keySet = (z ? prePluginMap : pluginMap).keySet();
        if (keySet != null) {
            for (String str2 : keySet) {
                PluginEntity pluginEntity = (PluginEntity) (z ? prePluginMap : pluginMap).get(str2);
                if (pluginEntity.packageName.equals(str)) {
                    Future future = pluginEntity.future;
                    if (future != null) {
                        future.cancel(true);
                    }
                    pluginEntity.future = null;
                }
            }
        }
    }

    public final JSONObject checkLocal(PluginEntity pluginEntity) {
        String str = pluginEntity.packageName;
        int i = pluginEntity.minVersionCode;
        int i2 = pluginEntity.maxVersionCode;
        File[] listFiles = new File(PluginConstants.rootDir + this.context.getPackageName() + File.separator + "plugins_dir" + File.separator + str).listFiles(new VersionDirFilter(this, i, i2));
        File file = null;
        if (listFiles != null && listFiles.length > 0) {
            int i3 = 0;
            int i4 = 0;
            // pick the directory with the highest version number
            for (int i5 = 0; i5 < listFiles.length; i5++) {
                int parseInt = Integer.parseInt(listFiles[i5].getName());
                if (parseInt > i3) {
                    i4 = i5;
                    i3 = parseInt;
                }
            }
            if (i4 >= 0 && i4 < listFiles.length) {
                file = listFiles[i4];
            }
        }
        Log.d("PluginManager", "targetPluginFile = " + file);
        if (file == null) {
            return null;
        }
        File[] listFiles2 = file.listFiles(new PluginFileFilter(0));
        if (listFiles2 != null && listFiles2.length > 0) {
            Log.d("PluginManager", "emptyFiles exist. So return");
            return null;
        }
        File[] listFiles3 = file.listFiles(new PluginFileFilter(1));
        if (listFiles3 == null || listFiles3.length == 0) {
            Log.d("PluginManager", "dexFiles isn't exist.So return.");
            return null;
        }
        File[] listFiles4 = file.listFiles(new PluginFileFilter(2));
        if (listFiles4 == null || listFiles4.length == 0) {
            Log.d("PluginManager", "odexFiles isn't exist.So return.");
            return null;
        }
        File[] listFiles5 = file.listFiles(new PluginFileFilter(3));
        try {
            JSONObject jSONObject = new JSONObject();
            String absolutePath = listFiles3[0].getAbsolutePath();
            String absolutePath2 = listFiles4[0].getAbsolutePath();
            String name = file.getName();
            jSONObject.put("key_dex", absolutePath);
            jSONObject.put("key_odex", absolutePath2);
            jSONObject.put("key_versionCode", name);
            if (listFiles5 != null && listFiles5.length > 0) {
                jSONObject.put("key_lib", listFiles5[0].getAbsolutePath());
            }
            Log.d("PluginManager", "::checkLocal retJson = " + jSONObject.toString());
            return jSONObject;
        } catch (Exception e) {
            Log.e("PluginManager", "::check error. ", e);
            return null;
        }
    }

    public final void deletePreLoadPlugin(String str, boolean z) {
        SharedPreferences sharedPreferences = this.prefs;
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String string = sharedPreferences.getString("sp_name_pre_plugin_load", "");
            Log.d("PluginManager", "pre_load_plugin_str: " + string);
            if ("".equals(string)) {
                return;
            }
            JSONObject jSONObject = new JSONObject(string);
            if (jSONObject.has(str)) {
                int i = jSONObject.getInt(str);
                if (z) {
                    File file = new File(PluginConstants.rootDir + this.context.getPackageName() + File.separator + "plugins_dir" + File.separator + str + File.separator + i);
                    if (file.exists()) {
                        FileUtils2.deleteFileOrDir2(file.getPath());
                    }
                }
                jSONObject.remove(str);
                editor.putString("sp_name_pre_plugin_load", jSONObject.toString());
                editor.commit();
            }
        } catch (Exception e) {
            Log.e("PluginManager", ":: delPreLoadPlugin error. ", e);
        }
    }

    public final void startDownload(PluginEntity pluginEntity) {
        if ("".equals(pluginEntity.downloadUrl)) {
            Log.e("PluginManager", "::download entity is null or downloadUrl is illegal");
            return;
        }
        String str = pluginEntity.downloadUrl;
        String str2 = pluginEntity.packageName;
        int i = pluginEntity.versionCode;
        String str3 = File.separator;
        String dir = PluginConstants.rootDir + this.context.getPackageName() + str3 + "plugins_dir" + str3 + str2 + str3 + i;
        DownloadTask downloadTask = new DownloadTask(str, pluginEntity.downloadParam, dir, str2 + ".zip", pluginEntity.preLoad, new DownloadListener(this));
        pluginEntity.future = executor.submit(downloadTask);
    }

    public final PluginEntity[] getLoadedEntities(String str) {
        SharedPreferences sharedPreferences = this.prefs;
        try {
            sharedPreferences.edit();
            String string = sharedPreferences.getString("sp_name_plugin_load", "");
            JSONObject jSONObject = new JSONObject(string);
            if (!jSONObject.has(str)) {
                return null;
            }
            JSONObject jSONObject2 = jSONObject.getJSONObject(str);
            Iterator<String> keys = jSONObject2.keys();
            ArrayList arrayList = new ArrayList();
            while (keys.hasNext()) {
                String next = keys.next();
                long optLong = jSONObject2.optLong(next);
                PluginEntity pluginEntity = new PluginEntity();
                pluginEntity.packageName = str;
                int parseInt = Integer.parseInt(next);
                pluginEntity.versionCode = parseInt;
                pluginEntity.minVersionCode = parseInt;
                pluginEntity.maxVersionCode = parseInt;
                pluginEntity.loadTime = optLong;
                arrayList.add(pluginEntity);
            }
            PluginEntity[] entities = new PluginEntity[arrayList.size()];
            arrayList.toArray(entities);
            Arrays.sort(entities, new EntityComparator());
            return entities;
        } catch (Exception e) {
            Log.e("PluginManager", " error. ", e);
            return null;
        }
    }

    public final int getPreLoadVersion(String str) {
        SharedPreferences sharedPreferences = this.prefs;
        try {
            sharedPreferences.edit();
            String string = sharedPreferences.getString("sp_name_pre_plugin_load", "");
            JSONObject jSONObject = new JSONObject(string);
            if (jSONObject.has(str)) {
                return jSONObject.getInt(str);
            }
            return -1;
        } catch (Exception e) {
            Log.e("PluginManager", " error. ", e);
            return -1;
        }
    }

    public final void loadDexClass(String str, String str2, String str3, String str4) {
        DexClassLoader dexClassLoader;
        Log.d("PluginManager", "::loadDexClass dexPath = " + str2 + ",odexDir = " + str3 + ",libsDir = " + str4);
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        if (Build.VERSION.SDK_INT >= 34) {
            new File(str2).setWritable(false);
        }
        if (TextUtils.isEmpty(str4)) {
            dexClassLoader = new DexClassLoader(str2, str3, null, classLoader);
        } else {
            dexClassLoader = new DexClassLoader(str2, str3, str4, classLoader);
        }
        ConcurrentHashMap concurrentHashMap = pluginMap;
        PluginEntity pluginEntity = (PluginEntity) concurrentHashMap.get(str);
        Log.d("PluginManager", "entity = " + pluginEntity);
        if (pluginEntity != null) {
            ArrayList arrayList = pluginEntity.listeners;
            pluginEntity.classLoader = dexClassLoader;
            long currentTimeMillis = System.currentTimeMillis();
            pluginEntity.loadTime = currentTimeMillis;
            pluginEntity.state = 5;
            String str5 = pluginEntity.packageName;
            int i = pluginEntity.versionCode;
            SharedPreferences sharedPreferences = this.prefs;
            // record the load time of this version
            try {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                String string = sharedPreferences.getString("sp_name_plugin_load", "");
                if (!"".equals(string)) {
                    JSONObject jSONObject = new JSONObject(string);
                    if (jSONObject.has(str5)) {
                        jSONObject.getJSONObject(str5).put("" + i, currentTimeMillis);
                    } else {
                        JSONObject jSONObject2 = new JSONObject();
                        jSONObject2.put("" + i, currentTimeMillis);
                        jSONObject.put(str5, jSONObject2);
                    }
                    edit.putString("sp_name_plugin_load", jSONObject.toString());
                    edit.commit();
                } else {
                    JSONObject jSONObject3 = new JSONObject();
                    jSONObject3.put("" + i, currentTimeMillis);
                    JSONObject jSONObject4 = new JSONObject();
                    jSONObject4.put(str5, jSONObject3);
                    edit.putString("sp_name_plugin_load", jSONObject4.toString());
                    edit.commit();
                }
            } catch (Exception e) {
                SharedPreferences.Editor edit2 = sharedPreferences.edit();
                edit2.putString("sp_name_plugin_load", "");
                edit2.commit();
                Log.e("PluginManager", ":: recordDexLoadInfo error. " + e);
            }
            sendStateMessage(5, pluginEntity);
            notifyStatusChanged(str, pluginEntity.preLoad, 4);
            if (arrayList != null) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    ((PluginLoadListener) it.next()).onLoaded(str, pluginEntity.preLoad, dexClassLoader);
                }
            }
            new Thread(() -> removeOldVersions(str)).start();
        }
    }

    public final int loadPlugin(PluginEntity pluginEntity, PluginLoadListener loadListener) {
        String downloadUrl = pluginEntity.downloadUrl;
        String packageName = pluginEntity.packageName;
        String callback = pluginEntity.callback;
        String eventName = pluginEntity.eventName;
        int minVersionCode = pluginEntity.minVersionCode;
        int maxVersionCode = pluginEntity.maxVersionCode;
        boolean preLoad = pluginEntity.preLoad;
        if (TextUtils.isEmpty(packageName)) {
            Log.d("PluginManager", "packageName is null.");
            loadListener.onLoadFailed(packageName, preLoad, -1);
            return -1;
        }
        Log.d("PluginManager", "mPluginMap = " + pluginMap);
        ConcurrentHashMap map = preLoad ? prePluginMap : pluginMap;
        for (String key : (Set<String>) map.keySet()) {
            PluginEntity entry = (PluginEntity) map.get(key);
            Log.d("PluginManager", "key = " + key);
            if (entry != null) {
                Log.d("PluginManager", "pluginEntity packageName = " + entry.packageName);
            } else {
                Log.d("PluginManager", "pluginEntity is null");
            }
        }
        PluginEntity cachedEntity = getEntry(packageName, preLoad);
        if (cachedEntity == null) {
            Log.d("PluginManager", "cachedEntity is null.");
            if (pluginEntity.listeners == null) {
                pluginEntity.listeners = new ArrayList();
            }
            pluginEntity.listeners.add(loadListener);
            if (!"".equals(pluginEntity.packageName)) {
                String entityKey = pluginEntity.packageName;
                ConcurrentHashMap targetMap = pluginEntity.preLoad ? prePluginMap : pluginMap;
                if ((PluginEntity) targetMap.get(entityKey) == null) {
                    targetMap.put(entityKey, pluginEntity);
                }
            }
            JSONObject localInfo = checkLocal(pluginEntity);
            if (localInfo == null) {
                Log.d("PluginManager", "minVersionCode = " + minVersionCode + ",maxVersionCode = " + maxVersionCode);
                if (minVersionCode > 0 && maxVersionCode > 0 && minVersionCode <= maxVersionCode) {
                    pluginEntity.versionCode = maxVersionCode;
                } else if (minVersionCode <= 0 && maxVersionCode > 0) {
                    pluginEntity.versionCode = maxVersionCode;
                } else {
                    if (minVersionCode <= 0 || maxVersionCode > 0) {
                        Log.d("PluginManager", "STATE_PLUGIN_REQUEST_PARAMS_ERROR");
                        pluginEntity.state = -1;
                        sendStateMessage(-1, pluginEntity);
                        notifyDownloadFailed(packageName, preLoad, -1, null);
                        return -1;
                    }
                    pluginEntity.versionCode = minVersionCode;
                }
                pluginEntity.firstLoad = true;
                try {
                    if (eventName != null && !eventName.isEmpty()) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("status", 1);
                        if (pluginEntity.firstLoad) {
                            jSONObject.put("code", 1);
                        } else {
                            jSONObject.put("code", 2);
                        }
                        this.bridge.emitEvent(eventName, jSONObject.toString());
                    } else if (callback != null && !"".equals(callback)) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("first_load", pluginEntity.firstLoad);
                        this.bridge.evaluateJsFunction(callback, jSONObject.toString());
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "callback " + callback + " error." + e);
                }
                if (TextUtils.isEmpty(downloadUrl)) {
                    Log.d("PluginManager", "requestPlugin");
                    new Thread(new dispatch.TaskDispatcher(this, pluginEntity, 0), "JSViewPluginDownload").start();
                } else {
                    Log.d("PluginManager", "download");
                    String md5 = pluginEntity.md5;
                    if (md5 == null || "".equals(md5)) {
                        String urlMd5 = FileUtils.getMd5FromUrl(downloadUrl);
                        Log.d("PluginManager", "downloadUrl contains md5 = " + urlMd5);
                        if (urlMd5 != null && !"".equals(urlMd5)) {
                            pluginEntity.md5 = urlMd5;
                        }
                    }
                    startDownload(pluginEntity);
                }
            } else {
                executor.execute(() -> loadLocal(packageName, localInfo));
            }
        } else {
            if (preLoad) {
                if (cachedEntity.versionCode == pluginEntity.versionCode) {
                    Log.d("PluginManager", "There is a same version cachedPreEntity in downloading");
                    pluginEntity.state = cachedEntity.state;
                    return 1;
                }
                Log.d("PluginManager", "There is a other version cachedPreEntity in downloading");
                pluginEntity.state = -12;
                return -2;
            }
            DexClassLoader dexClassLoader = cachedEntity.classLoader;
            Log.d("PluginManager", "dexClassLoader = " + dexClassLoader);
            if (dexClassLoader == null) {
                pluginEntity.firstLoad = true;
                try {
                    if (eventName != null && !eventName.isEmpty()) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("status", 1);
                        if (pluginEntity.firstLoad) {
                            jSONObject.put("code", 1);
                        } else {
                            jSONObject.put("code", 2);
                        }
                        this.bridge.emitEvent(eventName, jSONObject.toString());
                    } else if (callback != null && !"".equals(callback)) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("first_load", pluginEntity.firstLoad);
                        this.bridge.evaluateJsFunction(callback, jSONObject.toString());
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "callback " + callback + " error." + e);
                }
                // The cached entity is the one that is loading, so it tells this listener too.
                if (cachedEntity.listeners == null) {
                    cachedEntity.listeners = new ArrayList();
                }
                cachedEntity.listeners.add(loadListener);
            } else {
                Log.d("PluginManager", "listener = " + loadListener);
                pluginEntity.firstLoad = false;
                try {
                    if (eventName != null && !eventName.isEmpty()) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("status", 1);
                        if (pluginEntity.firstLoad) {
                            jSONObject.put("code", 1);
                        } else {
                            jSONObject.put("code", 2);
                        }
                        this.bridge.emitEvent(eventName, jSONObject.toString());
                    } else if (callback != null && !"".equals(callback)) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("first_load", pluginEntity.firstLoad);
                        this.bridge.evaluateJsFunction(callback, jSONObject.toString());
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "callback " + callback + " error." + e);
                }
                pluginEntity.state = 5;
                sendStateMessage(5, pluginEntity);
                loadListener.onLoaded(packageName, preLoad, dexClassLoader);
            }
        }
        return 0;
    }

    /**
     * Loads an unpacked plugin as checkLocal describes it.
     */
    public final void loadLocal(String packageName, JSONObject localInfo) {
        loadDexClass(packageName, localInfo.optString("key_dex"), new File(localInfo.optString("key_odex")).getParent(),
                localInfo.optString("key_lib", null));
    }

    /**
     * Keeps the newest loaded version of a plugin on disk and forgets the older ones.
     */
    private void removeOldVersions(String packageName) {
        PluginEntity[] entities = getLoadedEntities(packageName);
        if (entities == null || entities.length < 2) {
            return;
        }
        try {
            JSONObject loaded = new JSONObject(this.prefs.getString("sp_name_plugin_load", ""));
            JSONObject versions = loaded.getJSONObject(packageName);
            for (int i = 1; i < entities.length; i++) {
                String version = "" + entities[i].versionCode;
                FileUtils2.deleteFileOrDir2(PluginConstants.rootDir + this.context.getPackageName() + File.separator
                        + "plugins_dir" + File.separator + packageName + File.separator + version);
                versions.remove(version);
            }
            this.prefs.edit().putString("sp_name_plugin_load", loaded.toString()).commit();
        } catch (JSONException e) {
            Log.e("PluginManager", ":: removeOldVersions error. ", e);
        }
    }

    public final void sendStateMessage(int i, PluginEntity pluginEntity) {
        Message message = new Message();
        message.what = i;
        message.obj = pluginEntity;
        this.handler.sendMessage(message);
    }
}
