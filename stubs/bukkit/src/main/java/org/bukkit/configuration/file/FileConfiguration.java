// Stand-in for the Bukkit API: a YAML configuration file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfiguration() {
        super(new LinkedHashMap<>(), null);
    }

    public FileConfigurationOptions options() { return options; }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public void load(Reader reader) {
        Map<String, Object> values = new Yaml().load(reader);
        map.clear();
        if (values != null) map.putAll(values);
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** With copyDefaults on, the default keys this file lacks are written too. */
    public void save(File file) throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        if (options.copyDefaults() && defaults != null) {
            for (String key : defaults.getKeys(false)) values.put(key, defaults.get(key));
        }
        // Defaults merge only at the top level: a section present in the file replaces the default
        // section whole, so its missing nested defaults are not written, unlike Bukkit.
        values.putAll(map);
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(dump).dump(values, writer);
        }
    }
}
