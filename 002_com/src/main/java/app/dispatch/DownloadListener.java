/*
 * Handles the download callbacks for plugin packages: it finds the matching PluginEntity in
 * PluginManager by URL and moves it through states. The state is 1 while bytes arrive, 2 once the
 * zip is checked and unpacked, or a negative failure code. After unpacking, a preload only records
 * its version code in the manager's preferences, while a normal load checks the unpacked files
 * with checkLocal and hands the result to loadLocal. Every failure goes through onFailure, which
 * updates the entity when it exists and always notifies PluginManager.
 */
package app.dispatch;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvetra.jsview.core.internal.Md5Util;

import java.io.File;

import entity.PluginEntity;
import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;

/**
 * Follows a plugin package download: progress, then MD5 check, unpack and load, or the failure.
 */
public class DownloadListener {
    private final PluginManager manager;

    public DownloadListener(PluginManager manager) {
        this.manager = manager;
    }

    public void onProgress(String url, long downloadSize, long totalSize, boolean preLoad) {
        // Progress for a URL with no registered entity is dropped without any notice.
        PluginEntity entity = PluginManager.findByDownloadUrl(url, preLoad);
        if (entity != null) {
            entity.downloadSize = downloadSize;
            entity.totalSize = totalSize;
            entity.state = 1;
            manager.sendStateMessage(1, entity);
        }
    }

    public void onSuccess(String url, long size, String dir, String name, boolean preLoad) {
        PluginEntity entity = PluginManager.findByDownloadUrl(url, preLoad);
        if (entity == null) {
            return;
        }
        File zip = new File(dir, name);
        // A null or empty md5 skips the check; otherwise the digests are compared ignoring case,
        // so an upper-case hex value still matches.
        if (!TextUtils.isEmpty(entity.md5) && !entity.md5.equalsIgnoreCase(Md5Util.md5FileRange(zip.getPath(), 0, 0))) {
            onFailure(url, dir, entity.packageName, preLoad, -5);
            return;
        }
        try {
            new ZipFile(zip).extractAll(dir);
        } catch (Exception e) {
            onFailure(url, dir, entity.packageName, preLoad, -6);
            return;
        }
        // The zip is deleted only after a successful extract; on an MD5 or unpack failure the
        // method returns first and the file stays in dir.
        zip.delete();
        entity.state = 2;
        manager.sendStateMessage(2, entity);
        PluginManager.notifyStatusChanged(entity.packageName, preLoad, 2);
        if (preLoad) {
            try {
                SharedPreferences prefs = manager.prefs;
                // The preference holds a single JSON object mapping package name to version code;
                // storing a new version for the same package replaces the old entry.
                JSONObject versions = new JSONObject(prefs.getString("sp_name_pre_plugin_load", "{}"));
                versions.put(entity.packageName, entity.versionCode);
                prefs.edit().putString("sp_name_pre_plugin_load", versions.toString()).commit();
            } catch (Exception e) {
                onFailure(url, dir, entity.packageName, true, -6);
            }
            return;
        }
        JSONObject local = manager.checkLocal(entity);
        if (local == null) {
            onFailure(url, dir, entity.packageName, false, -6);
            return;
        }
        manager.loadLocal(entity.packageName, local);
    }

    public void onFailure(String url, String path, String packageName, boolean preLoad, int code) {
        // Looked up by package name, not URL, because the callers pass the package;
        // notifyDownloadFailed runs even when no entity is found.
        PluginEntity entity = PluginManager.getEntry(packageName, preLoad);
        if (entity != null) {
            entity.state = code;
            manager.sendStateMessage(code, entity);
        }
        PluginManager.notifyDownloadFailed(packageName, preLoad, code, path);
    }
}
