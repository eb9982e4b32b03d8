/*
 * Exposes plugin loading to page JavaScript. loadPlugin turns a JSON string into a PluginEntity,
 * stores it in the normal or the preload map under its package name, and starts
 * PluginManager.loadPlugin with a listener that reports back through the page interface. The other
 * bridge methods pass cancel, delete and version queries straight to PluginManager. The entity
 * maps are public and concurrent, so other code can look entities up while requests keep adding to
 * them.
 */
package app.dispatch;

import android.webkit.JavascriptInterface;

import com.solvetra.pluginbase.PluginBaseInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import entity.PluginEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The side that asked for plugins: its entities by package name and its JS interface. A mini
 * app's page reaches it as the bridge BRIDGE_NAME.
 */
public class PluginHost {
    public static final String BRIDGE_NAME = "jPluginManager";

    /**
     * Keyed by package name, so a second request for the same package replaces the earlier entity
     * in its map.
     */
    public final Map<String, PluginEntity> entities = new ConcurrentHashMap<>();
    public final Map<String, PluginEntity> preEntities = new ConcurrentHashMap<>();
    public PluginBaseInterface pluginInterface;
    private PluginManager manager;

    public PluginHost() {
    }

    public PluginHost(PluginManager manager, PluginBaseInterface pluginInterface) {
        this.manager = manager;
        this.pluginInterface = pluginInterface;
    }

    /**
     * Asks for a plugin; params holds PluginEntity's fields by name. The page hears the load's
     * status through the entity's event, or else its callback: {"status":5} once loaded, or the
     * failure code. Returns what PluginManager.loadPlugin does.
     */
    @JavascriptInterface
    public int loadPlugin(String params) throws JSONException {
        JSONObject json = new JSONObject(params);
        PluginEntity entity = new PluginEntity();
        entity.packageName = json.optString("packageName");
        entity.downloadUrl = json.optString("downloadUrl");
        // Optional strings default to null, while packageName and downloadUrl become empty strings
        // when absent; the version bounds default to 0 and preLoad to false.
        entity.downloadParam = json.optString("downloadParam", null);
        entity.md5 = json.optString("md5", null);
        entity.callback = json.optString("callback", null);
        entity.eventName = json.optString("eventName", null);
        entity.versionName = json.optString("versionName", null);
        entity.platform = json.optString("platform", null);
        entity.minVersionCode = json.optInt("minVersionCode");
        entity.maxVersionCode = json.optInt("maxVersionCode");
        entity.preLoad = json.optBoolean("preLoad");
        (entity.preLoad ? preEntities : entities).put(entity.packageName, entity);
        // The listener keeps this particular entity, so each request reports on its own entity
        // even if a later request replaces it in the map.
        PluginLoadListener listener = new PluginLoadListener() {
            @Override
            public void onLoaded(String packageName, boolean preLoad, ClassLoader classLoader) {
                tell(entity, 5);
            }

            @Override
            public void onLoadFailed(String packageName, boolean preLoad, int code) {
                tell(entity, code);
            }
        };
        listener.host = this;
        // Every request sets the manager's bridge to this host's interface before the load starts.
        manager.bridge = pluginInterface;
        return manager.loadPlugin(entity, listener);
    }

    /**
     * Builds the status JSON by string concatenation, for example {"status":-4}. A non-empty event
     * name wins over a callback, and when neither is set nothing is sent.
     */
    private void tell(PluginEntity entity, int status) {
        String data = "{\"status\":" + status + "}";
        if (entity.eventName != null && !entity.eventName.isEmpty()) {
            pluginInterface.emitEvent(entity.eventName, data);
        } else if (entity.callback != null && !entity.callback.isEmpty()) {
            pluginInterface.evaluateJsFunction(entity.callback, data);
        }
    }

    @JavascriptInterface
    public void cancelDownload(String packageName, boolean preLoad) {
        PluginManager.cancelDownload(packageName, preLoad);
    }

    @JavascriptInterface
    public void deletePreLoadPlugin(String packageName, boolean deleteFiles) {
        manager.deletePreLoadPlugin(packageName, deleteFiles);
    }

    @JavascriptInterface
    public int getPreLoadVersion(String packageName) {
        return manager.getPreLoadVersion(packageName);
    }
}
