// Stand-in for the Paper server: Bukkit's YAML configuration, on SnakeYAML. Paths are dotted, so
// "a.b" is the key b of the section a.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** Empty when the file is missing; an unreadable file is logged and also gives empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                if (new Yaml().load(reader) instanceof Map<?, ?> loaded) {
                    loaded.forEach((key, value) -> config.values.put(String.valueOf(key), value));
                }
            } catch (IOException | YAMLException error) {
                Logger.getLogger("Server").warning("Cannot load " + file + ": " + error);
            }
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void set(String path, Object value) {
        put(values, path, value);
    }

    public void createSection(String path) {
        put(values, path, new LinkedHashMap<String, Object>());
    }

    public boolean isSet(String path) {
        return find(values, path) != null;
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    /** Only a real boolean counts; anything else gives the fallback. */
    public boolean getBoolean(String path, boolean fallback) {
        return find(values, path) instanceof Boolean value ? value : fallback;
    }

    public String getString(String path) {
        Object fallback = find(defaults, path);
        return getString(path, fallback == null ? null : fallback.toString());
    }

    /** The value's text, or the fallback when it is missing or a section. */
    public String getString(String path, String fallback) {
        Object value = find(values, path);
        return value == null || value instanceof Map ? fallback : value.toString();
    }

    /**
     * Writes the header as # lines, then the values, with the defaults when copyDefaults is on. The
     * file's folder is made when missing.
     */
    public void save(File file) throws IOException {
        if (options.copyDefaults()) {
            defaults.forEach(values::putIfAbsent);
        }
        StringBuilder text = new StringBuilder();
        for (String line : options.getHeader()) {
            text.append(("# " + line).strip()).append('\n');
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        text.append(new Yaml(dumper).dump(values));
        Files.createDirectories(file.getAbsoluteFile().toPath().getParent());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private static Object find(Map<String, Object> root, String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.compute(keys[i],
                    (key, old) -> old instanceof Map ? old : new LinkedHashMap<String, Object>());
        }
        section.put(keys[keys.length - 1], value);
    }
}
