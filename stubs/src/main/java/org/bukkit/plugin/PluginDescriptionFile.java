// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The fields of plugin.yml that the plug-in and the stand-in server read. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String apiVersion;
    private final List<String> authors;
    private final List<String> softDepend;
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        this.name = text(map, "name");
        this.main = text(map, "main");
        this.version = text(map, "version");
        // Bukkit throws InvalidDescriptionException instead, rejects names with characters other
        // than letters, digits, space, underscore, dot and dash, turns spaces into underscores and
        // refuses a main class under org.bukkit.
        if (name == null || main == null || version == null) throw new IllegalArgumentException("plugin.yml needs name, main and version");
        this.apiVersion = text(map, "api-version");
        this.authors = new ArrayList<>();
        if (map.get("author") != null) authors.add(map.get("author").toString());
        authors.addAll(list(map, "authors"));
        this.softDepend = list(map, "softdepend");
        if (map.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, declared) -> {
                if (declared instanceof Map<?, ?> fields && fields.get("default") != null) {
                    permissionDefaults.put(node.toString().toLowerCase(Locale.ROOT),
                            fields.get("default").toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", ""));
                }
            });
        }
    }

    private static String text(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    private static List<String> list(Map<?, ?> map, String key) {
        List<String> result = new ArrayList<>();
        if (map.get(key) instanceof List<?> values) {
            for (Object value : values) result.add(String.valueOf(value));
        }
        return result;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getAPIVersion() { return apiVersion; }
    public List<String> getAuthors() { return authors; }
    public List<String> getSoftDepend() { return softDepend; }
    public String getFullName() { return name + " v" + version; }
    /** Each declared permission's `default` (true, false, op, notop, ...), lower-cased, by node. */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
