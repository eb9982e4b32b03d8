/*
 * A mutable record of one plugin request, which the manager updates while it loads, as the tests
 * read downloadSize during a download.
 */
package entity;

import java.util.ArrayList;
import java.util.concurrent.Future;

import dalvik.system.DexClassLoader;

/**
 * One plugin package: what is asked for, where it comes from, and how far its load has got.
 */
public class PluginEntity {
    public String packageName = "";
    public String downloadUrl = "";
    public String downloadParam;
    public String md5;
    public String callback;
    public String eventName;
    public String versionName;
    public String platform;
    public int versionCode;
    /**
     * The tests set min and max to one code to ask for exactly that version, or widen max to allow
     * a range.
     */
    public int minVersionCode;
    public int maxVersionCode;
    public int state;
    public boolean preLoad;
    public boolean firstLoad;
    public long loadTime;
    /**
     * Stays 0 when the version is loaded from disk, as the tests check.
     */
    public long downloadSize;
    public long totalSize;
    public ArrayList listeners;
    public Future future;
    public DexClassLoader classLoader;
}
