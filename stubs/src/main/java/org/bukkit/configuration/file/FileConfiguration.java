// Stand-in for the Bukkit API: a YAML configuration.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new HashMap<>();

    public void load(InputStream in) {
        Map<String, Object> read = new Yaml().load(in);
        if (read != null) values.putAll(read);
    }

    public String getString(String path) {
        // Top-level keys only, while Bukkit follows dotted paths.
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }
}
