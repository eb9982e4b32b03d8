package app.dispatch;

import com.solvetra.pluginbase.PluginBaseInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import entity.PluginEntity;

/**
 * The side that asked for plugins: its entities by package name and its JS interface.
 */
public class PluginHost {
    public final Map<String, PluginEntity> entities = new ConcurrentHashMap<>();
    public final Map<String, PluginEntity> preEntities = new ConcurrentHashMap<>();
    public PluginBaseInterface pluginInterface;
}
