package com.solvetra.jsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.core.JsViewStaticSetting;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's view over one core (JsViewCore): calls go through a ViewProxy, and those made before
 * the core is attached wait in a queue.
 */
public class JsView extends FrameLayout {
    private static final StaticSettings sStaticSettings = new StaticSettings();
    /** Static settings made before a core version is ready. */
    private static final List<Runnable> sPendingSettings = new ArrayList<>();

    private final List<Runnable> mQueued = new ArrayList<>();
    private final ViewProxy mProxy = new ViewProxy(mQueued::add, new Handler(Looper.getMainLooper()));

    public JsView(Context context) {
        super(context);
    }

    /**
     * Makes the bundled core ready for a version range: it is unpacked once, then preloaded from
     * the unpacked folders, with the debug port as the cores' first context id. The callback
     * hears ready (status 3, state 1) or the failure.
     */
    public static void requestCoreVersion(Context context, String range, int debugPort, JsViewReadyCallback callback) {
        String version = EmbeddedSdk.getVersion(context);
        if (version == null || !EmbeddedSdk.testLibFileValid(context)) {
            callback.onVersionFailed(range, "no bundled core");
            return;
        }
        if (!isInRange(version, range)) {
            callback.onVersionFailed(range, "core " + version + " is not in " + range);
            return;
        }
        try {
            EmbeddedSdk.extractSdk(context, null, null);
            Bundle paths = EmbeddedSdk.getPathes(context);
            JsViewCore.preloadWithAnt(context, JsView.class.getDeclaredMethod("runOnMainThread", Runnable.class), null,
                    context.getCacheDir().getPath(), paths.getString("v8Dir"), paths.getString("forgeDir"),
                    paths.getString("jsDir"), debugPort, null);
        } catch (Exception e) {
            callback.onVersionFailed(range, String.valueOf(e));
            return;
        }
        List<Runnable> pending;
        synchronized (sPendingSettings) {
            sStaticSettings.setSettingsClass(JsViewStaticSetting.class);
            pending = new ArrayList<>(sPendingSettings);
            sPendingSettings.clear();
        }
        for (Runnable call : pending) {
            call.run();
        }
        callback.onVersionReady(range, 3, 1);
    }

    /**
     * A range is one version ("1022296") or the first and last joined by '-' ("1022000-1022999");
     * one that isn't numbers holds no version.
     */
    public static boolean isInRange(String version, String range) {
        int dash = range.indexOf('-');
        if (dash < 0) {
            return range.equals(version);
        }
        try {
            long v = Long.parseLong(version);
            return Long.parseLong(range.substring(0, dash)) <= v && v <= Long.parseLong(range.substring(dash + 1));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * The core versions unpacked in the app's files, and the bundled one while its libraries are
     * valid: it is the version that requestCoreVersion makes ready.
     */
    public static List<String> listValidRevisions(Context context) {
        List<String> versions = LocalCoreDirs.listRevisions(context);
        String bundled = EmbeddedSdk.getVersion(context);
        if (bundled != null && !versions.contains(bundled) && EmbeddedSdk.testLibFileValid(context)) {
            versions.add(bundled);
        }
        return versions;
    }

    /** Registers a font for all cores; one set before a core version is ready waits for it. */
    public static void applyTypeface(String name, Typeface typeface) {
        synchronized (sPendingSettings) {
            if (StaticSettings.getSettingsClass(sStaticSettings) == null) {
                sPendingSettings.add(new DispatchRunnable(null, name, typeface, 0));
                return;
            }
        }
        sStaticSettings.addFont(name, typeface);
    }

    /** Creates the core under this view (main thread) and runs the calls made before. */
    public void attachCore(Activity activity) {
        JsViewCore core = new JsViewCore(getContext());
        addView(core, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mProxy.attachView(core, activity);
        for (Runnable task : mQueued) {
            task.run();
        }
        mQueued.clear();
    }

    public ViewProxy getProxy() {
        return mProxy;
    }

    public void addJavascriptInterface(Object jsInterface, String name) {
        mProxy.addJavascriptInterface(jsInterface, name);
    }

    public void loadUrl(String url, Runnable loadedCallback) {
        mProxy.loadUrl(url, loadedCallback);
    }

    public interface ScreenShotCallback {
        void onScreenShotDone(int width, int height, IntBuffer pixels);
    }

    public interface RemoteAppConfigCallback {
        void onResult(Bundle config);
    }

    public interface JsViewOnJsException {
        void onException(Bundle exception);
    }

    /** Told how a requested core version gets ready. */
    public abstract static class JsViewReadyCallback {
        public abstract void onVersionReady(String coreVersion, int coreStatus, int readyState);

        public abstract void onDownloadProgress(String coreVersion, int downloadedBytes, int totalBytes, int percent, int speed, String message);

        public abstract void onVersionFailed(String coreVersion, String message);
    }
}
