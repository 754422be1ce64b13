// Stand-in for the Paper server: the loaded plug-ins, the permissions and the event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {

    /** Every loaded plug-in, enabled or not, in load order. */
    Plugin[] getPlugins();

    Plugin getPlugin(String name);

    Permission getPermission(String name);

    /** Throws when a permission of that name is already registered. */
    void addPermission(Permission permission);

    void registerEvents(Listener listener, Plugin plugin);
}
