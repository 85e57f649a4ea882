// Stand-in for the Bukkit API (stubs/, see the README): settings read from and written to a YAML file, where
// a dotted path such as "a.b.c" goes through nested sections, with defaults for what the file lacks.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration
{
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Options options = new Options();
    private Map<String, Object> values = new LinkedHashMap<>();
    private String header = "";
    private boolean copyDefaults;

    public class Options
    {
        public Options header(String text)
        {
            header = text;
            return this;
        }

        /** When true, saving writes the default of each path that the values lack. */
        public Options copyDefaults(boolean copy)
        {
            copyDefaults = copy;
            return this;
        }
    }

    public Options options()
    {
        return options;
    }

    public void addDefault(String path, Object value)
    {
        defaults.put(path, value);
    }

    public int getInt(String path)
    {
        Object value = get(path);
        // A value that is not a number gives 0 in this stub, whereas Bukkit gives the path's
        // default when that default is a number.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getString(String path)
    {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    private Object get(String path)
    {
        Object value = values;
        for (String key : path.split("\\."))
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value != null ? value : defaults.get(path);
    }

    @SuppressWarnings("unchecked")
    private void setIfAbsent(String path, Object value)
    {
        Map<String, Object> section = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++)
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        section.putIfAbsent(keys[keys.length - 1], value);
    }

    public void load(File file) throws IOException
    {
        values = new LinkedHashMap<>();
        // A missing file leaves the values empty in this stub, whereas Bukkit's
        // FileConfiguration.load throws FileNotFoundException.
        if (file.exists())
        {
            try (Reader in = new FileReader(file))
            {
                Map<String, Object> read = new Yaml().load(in);
                if (read != null)
                    values = read;
            }
        }
    }

    public void save(File file) throws IOException
    {
        if (copyDefaults)
            defaults.forEach(this::setIfAbsent);
        file.getParentFile().mkdirs();
        DumperOptions style = new DumperOptions();
        style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = new FileWriter(file))
        {
            out.write("# " + header.replace("\n", "\n# ") + "\n");
            new Yaml(style).dump(values, out);
        }
    }
}
