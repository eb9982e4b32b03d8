/*
 * Returns a new empty JSONObject on each call, so callers can add headers without affecting any
 * shared object.
 */
package jsv.layout;

import org.json.JSONObject;

/**
 * The JSON request headers the runtime's own requests start from: none beyond URLClient's.
 */
public final class NetDefaults {
    public static JSONObject defaultJsonHeaders() {
        return new JSONObject();
    }

    private NetDefaults() {
    }
}
