// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration kept in a YAML file; Location and ItemStack values are written as maps marked by "==" and read back as such. */
public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> map) {
        super(map);
    }

    /** A file that is missing or can't be read gives an empty configuration. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        // Only read errors give an empty configuration here. Malformed YAML throws from SnakeYAML,
        // where Bukkit logs it and loads an empty one.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (fromYaml(new Yaml().load(reader)) instanceof Map<?, ?> root) return new YamlConfiguration((Map<String, Object>) root);
        } catch (IOException ignored) {
            // as a new, empty configuration
        }
        return new YamlConfiguration(new LinkedHashMap<>());
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(toYaml(map)), StandardCharsets.UTF_8);
    }

    private static Object toYaml(Object value) {
        if (value instanceof Location location) return location.serialize();
        if (value instanceof ItemStack item) return item.serialize();
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::toYaml).toList();
        if (value instanceof Map<?, ?> section) {
            Map<String, Object> out = new LinkedHashMap<>();
            section.forEach((k, v) -> out.put(String.valueOf(k), toYaml(v)));
            return out;
        }
        return value;
    }

    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) return new ArrayList<>(list.stream().map(YamlConfiguration::fromYaml).toList());
        if (!(value instanceof Map<?, ?> section)) return value;
        if ("Location".equals(section.get("=="))) return Location.deserialize(section);
        if ("ItemStack".equals(section.get("=="))) return ItemStack.deserialize(section);
        Map<String, Object> out = new LinkedHashMap<>();
        section.forEach((k, v) -> out.put(String.valueOf(k), fromYaml(v)));
        return out;
    }
}
