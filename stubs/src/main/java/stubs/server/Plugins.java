// Stand-in for the Paper server: its plug-in manager, with the permissions and event listeners.
package stubs.server;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class Plugins implements PluginManager {

    private record Handler(Listener listener, Method method) {
    }

    private final List<Plugin> loaded = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    void add(Plugin plugin) {
        loaded.add(plugin);
    }

    @Override
    public Plugin[] getPlugins() {
        return loaded.toArray(new Plugin[0]);
    }

    @Override
    public Plugin getPlugin(String name) {
        return loaded.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException(permission.getName() + " is already registered");
        }
    }

    /** Each public @EventHandler method taking one event receives the events of that type. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException error) {
                    Logger.getLogger("Server").log(Level.WARNING, "Could not pass " + event, error);
                }
            }
        }
    }
}
