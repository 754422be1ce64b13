// Stand-in for the Paper server: a plug-in's plugin.yml.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml with SnakeYAML and checks nothing: in this stub a missing name, version or main
 * comes back as the text "null", whereas Bukkit's constructor throws InvalidDescriptionException.
 */
public class PluginDescriptionFile implements PluginMeta {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    @Override
    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    @Override
    public String getDescription() {
        Object description = yaml.get("description");
        return description == null ? null : description.toString();
    }

    /** author and authors together, as Bukkit reads them. */
    @Override
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yaml.get("author") != null) {
            authors.add(yaml.get("author").toString());
        }
        authors.addAll(list("authors"));
        return authors;
    }

    @Override
    public List<String> getPluginSoftDependencies() {
        return list("softdepend");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }

    private List<String> list(String key) {
        List<String> found = new ArrayList<>();
        if (yaml.get(key) instanceof List<?> entries) {
            entries.forEach(entry -> found.add(String.valueOf(entry)));
        }
        return found;
    }
}
