// Stand-in for the Paper server: what a plug-in says of itself in its plugin.yml.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {

    String getVersion();

    String getDescription();

    List<String> getAuthors();

    List<String> getPluginSoftDependencies();
}
