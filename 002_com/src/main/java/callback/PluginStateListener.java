/*
 * A single callback that receives a plugin's new state code together with its entity.
 */
package callback;

import entity.PluginEntity;

/**
 * Told on the main thread of each state a plugin reaches.
 */
public interface PluginStateListener {
    void onStateChanged(int state, PluginEntity entity);
}
