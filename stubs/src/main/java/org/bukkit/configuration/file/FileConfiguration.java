package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Bukkit API's YAML configuration, not the real thing: top-level keys only. */
public class FileConfiguration {

    private final Map<?, ?> values;

    /** Reads YAML from the stream; a null stream gives an empty configuration. */
    public FileConfiguration(InputStream in) {
        Object loaded = in == null ? null : new Yaml().load(in);
        values = loaded instanceof Map<?, ?> map ? map : Map.of();
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number value ? value.longValue() : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }
}
