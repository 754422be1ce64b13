// Stand-in for the Paper server: how a YamlConfiguration saves itself.
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions {

    private List<String> header = List.of();
    private boolean copyDefaults;

    /** Lines written as # comments above the values. */
    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines;
        return this;
    }

    public YamlConfigurationOptions header(String text) {
        return setHeader(List.of(text.split("\n")));
    }

    /** Whether save writes the defaults that the file lacks. */
    public YamlConfigurationOptions copyDefaults(boolean copy) {
        copyDefaults = copy;
        return this;
    }

    List<String> getHeader() {
        return header;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }
}
