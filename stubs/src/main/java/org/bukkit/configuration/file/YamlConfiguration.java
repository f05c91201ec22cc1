// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** YAML over SnakeYAML, keeping block and inline comments of each key across load and save. */
public class YamlConfiguration extends FileConfiguration {
    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final YamlConstructor constructor = new YamlConstructor(loaderOptions);
    private final YamlRepresenter representer;
    private final Yaml yaml;
    private List<String> footer = new ArrayList<>();

    /**
     * Indent and comment parsing are fixed here, unlike Bukkit, which applies its options (indent,
     * width, parseComments) on each load and save.
     */
    public YamlConfiguration() {
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(true);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setSplitLines(false);
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        representer = new YamlRepresenter(dumperOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        MappingNode node = toNodeTree(this);
        StringWriter writer = new StringWriter();
        String header = options().header();
        if (!header.isEmpty()) {
            for (String line : header.split("\r?\n", -1)) writer.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            writer.append('\n');
        }
        if (!node.getValue().isEmpty() || !footer.isEmpty()) {
            node.setEndComments(commentNodes(footer, CommentType.BLOCK));
            yaml.serialize(node, writer);
        }
        return writer.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        MappingNode node;
        try (Reader reader = new StringReader(contents)) {
            Node rawNode = yaml.compose(reader);
            if (rawNode != null && !(rawNode instanceof MappingNode)) {
                throw new InvalidConfigurationException("Top level is not a Map.");
            }
            node = (MappingNode) rawNode;
        } catch (YAMLException | IOException e) {
            throw new InvalidConfigurationException(e);
        }
        map.clear();
        footer = new ArrayList<>();
        if (node != null) {
            footer = commentLines(node.getEndComments());
            // This stub never fills the header option when loading, so the leading comments stay
            // with the first key, unlike Bukkit, which reads that first comment block back into
            // the header.
            fromNodeTree(node, this);
        }
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) throws InvalidConfigurationException {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key;
            try {
                key = String.valueOf(constructor.construct(keyNode));
                if (valueNode instanceof MappingNode mapping && !isSerializedObject(mapping)) {
                    fromNodeTree(mapping, section.createSection(key));
                } else {
                    section.set(key, constructor.construct(valueNode));
                }
            } catch (YAMLException e) {
                throw new InvalidConfigurationException(e);
            }
            section.setComments(key, commentLines(keyNode.getBlockComments()));
            section.setInlineComments(key, commentLines(valueNode instanceof MappingNode
                    ? keyNode.getInLineComments() : valueNode.getInLineComments()));
        }
    }

    private boolean isSerializedObject(MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode scalar
                    && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(scalar.getValue())) {
                return true;
            }
        }
        return false;
    }

    private MappingNode toNodeTree(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection child
                    ? toNodeTree(child) : representer.represent(entry.getValue());
            key.setBlockComments(commentNodes(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentNodes(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode) key.setInLineComments(inline);
            else value.setInLineComments(inline);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<String> commentLines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments == null) return lines;
        for (CommentLine comment : comments) {
            if (comment.getCommentType() == CommentType.BLANK_LINE) {
                lines.add(null);
            } else {
                String line = comment.getValue();
                lines.add(line.startsWith(" ") ? line.substring(1) : line);
            }
        }
        return lines;
    }

    private static List<CommentLine> commentNodes(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null) lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else lines.add(new CommentLine(null, null, comment.isEmpty() ? comment : " " + comment, type));
        }
        return lines;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    /** Loads the file; on failure logs the problem and returns what was read (possibly empty). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** Rebuilds maps holding a "==" key through ConfigurationSerialization. */
    private static final class YamlConstructor extends SafeConstructor {
        YamlConstructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructYamlMap() {
                @Override
                public Object construct(Node node) {
                    Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                    if (!raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) return raw;
                    Map<String, Object> typed = new LinkedHashMap<>();
                    raw.forEach((k, v) -> typed.put(k.toString(), v));
                    try {
                        return ConfigurationSerialization.deserializeObject(typed);
                    } catch (IllegalArgumentException e) {
                        throw new YAMLException("Could not deserialize object", e);
                    }
                }
            });
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** Writes sections as maps and serializable objects as maps with their "==" alias. */
    private static final class YamlRepresenter extends Representer {
        YamlRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false), DumperOptions.FlowStyle.AUTO));
            multiRepresenters.put(ConfigurationSerializable.class, data -> {
                ConfigurationSerializable serializable = (ConfigurationSerializable) data;
                Map<String, Object> values = new LinkedHashMap<>();
                values.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(serializable.getClass()));
                values.putAll(serializable.serialize());
                return representMapping(Tag.MAP, values, DumperOptions.FlowStyle.AUTO);
            });
        }
    }
}
