package org.bralevan.axochat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Starts the stand-in server with AxoChat from the test classpath, as the README's start command
 * does with the jar, and reads back what the console and the players received.
 */
public final class StandInHarness implements AutoCloseable {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final StandInServer server;
    public final AxoChat plugin;
    private int mark;

    public StandInHarness() {
        try {
            File root = Files.createTempDirectory("axochat-standin").toFile();
            server = new StandInServer(root, new PrintStream(buffer, true, StandardCharsets.UTF_8));
            plugin = (AxoChat) server.loadPlugin(StandInHarness.class.getClassLoader());
            server.settle();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets values in a data-folder file (e.g. "config.yml", "modules.games", true) and runs /axochat reload. */
    public StandInHarness configure(String file, Object... pathsAndValues) {
        try {
            File target = new File(plugin.getDataFolder(), file);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
            for (int i = 0; i < pathsAndValues.length; i += 2) {
                yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
            }
            yaml.save(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return run("/axochat reload");
    }

    /** One console line (see the README's console words), then the ticks it needs. */
    public StandInHarness run(String... lines) {
        for (String line : lines) {
            server.handle(line);
            server.settle();
        }
        return this;
    }

    /** Everything printed since the last call, one element a line. */
    public List<String> take() {
        String all = buffer.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(Math.min(mark, all.length()));
        mark = all.length();
        return Arrays.stream(fresh.split("\n")).filter(line -> !line.isEmpty()).collect(Collectors.toList());
    }

    /** The lines since the last take() that the given receiver ("Alice", "console") got. */
    public List<String> received(String receiver) {
        String prefix = "[" + receiver + "] ";
        return take().stream().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length())).collect(Collectors.toList());
    }

    @Override
    public void close() {
        server.stop();
    }
}
