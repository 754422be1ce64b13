// Stand-in for the Paper server: a loaded plug-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    Logger getLogger();

    File getDataFolder();
}
