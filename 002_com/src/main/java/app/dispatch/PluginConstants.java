/*
 * Holds mutable static settings for the plugin root and server, plus the fixed array of failure
 * states that a caller can test a state against.
 */
package app.dispatch;

/**
 * Where plugins live and which states end a load without it.
 */
public final class PluginConstants {
    /** Plugins go under rootDir + package name + "/plugins_dir/". */
    public static String rootDir = "/data/data/";

    /** The plugin server; a setting, so that it can point at this machine. */
    public static String serverUrl = "http://plugin-service.example";

    /** The states that end a load without a plugin: -1 bad params, -2 no download url, -3 request
     *  failed, -4 download failed, -5 MD5 mismatch, -6 unpack or load failed, down to -11. */
    public static final int[] failedStates = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11};

    /**
     * The private constructor blocks instantiation, so the class only serves as a holder of
     * statics.
     */
    private PluginConstants() {
    }
}
