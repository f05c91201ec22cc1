package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/** Two servers on one Redis (CI starts it on 127.0.0.1:6379). */
class NetworkRedisTest {

    @Test
    void chatCrossesToTheOtherServerThroughRedis() throws Exception {
        try (ServerProcess beta = ServerProcess.server("beta", "REDIS");
             ServerProcess alpha = ServerProcess.server("alpha", "REDIS")) {
            beta.await(line -> line.contains("[Redis] Conectado"));
            alpha.await(line -> line.contains("[Redis] Conectado"));
            beta.send("join Bob");
            // Waiting for Bob's first received line confirms his join was handled before Alice
            // speaks.
            beta.await(line -> line.startsWith("[Bob] "));
            alpha.send("join Alice", "chat Alice hola red");
            beta.await(line -> line.equals("[Bob] [alpha] Alice » hola red"));
        }
    }

    /**
     * A stand-in server (or the stand-in proxy) in its own JVM, since the stand-in Bukkit holds one
     * server per JVM: console lines go to its standard input, its printed lines are read back.
     */
    static final class ServerProcess implements AutoCloseable {
        private final Process process;
        private final Writer input;
        /**
         * Filled by the reader thread and drained by await; a line consumed by one await is not
         * offered to later ones.
         */
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Every line await has consumed, kept only so a failure can print them.
         */
        private final List<String> seen = new ArrayList<>();

        ServerProcess(List<String> properties, String mainClass, String... args) throws Exception {
            // The proxy properties point the child's HTTP and HTTPS traffic at port 9 on
            // localhost, so its outbound web requests do not reach the network.
            List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Dbstats.relocatecheck=false", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9",
                    "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=9"));
            command.addAll(properties);
            command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
            command.addAll(List.of(args));
            // Standard error is merged into standard output, so warnings and stack traces also
            // reach await.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    out.lines().forEach(lines::add);
                } catch (Exception ignored) {
                    // the process ended
                }
            });
            // A daemon thread, so a reader blocked on a hung child never keeps the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** A stand-in server with AxoChat from the test classpath, on the network as serverName. */
        static ServerProcess server(String serverName, String method, String... properties) throws Exception {
            // A fresh temporary directory for each server, so the two servers keep separate data
            // folders and configs.
            File root = Files.createTempDirectory("axochat-" + serverName).toFile();
            File config = new File(root, "plugins/AxoChat/config.yml");
            Files.createDirectories(config.getParentFile().toPath());
            // Writes only the multi-server section; for example, server("alpha", "REDIS") sets
            // server-name alpha and method REDIS.
            Files.writeString(config.toPath(), "multi-server:\n  enabled: true\n  server-name: " + serverName + "\n  method: " + method + "\n");
            // The location of the compiled plugin classes, passed to standin.Main after the server
            // root.
            File classes = new File(AxoChat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new ServerProcess(List.of(properties), "standin.Main", root.getPath(), classes.getPath());
        }

        void send(String... consoleLines) throws Exception {
            for (String line : consoleLines) {
                input.write(line + "\n");
            }
            // Flushes once after the batch; the writer buffers, so without this the child might
            // not see the lines.
            input.flush();
        }

        /** The first line from now on that matches, within 30 seconds. */
        String await(Predicate<String> expected) throws Exception {
            // A single 30-second deadline covers the whole search, not each line: every poll waits
            // only for the time that is left.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (System.nanoTime() < end) {
                String line = lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (line == null) {
                    break;
                }
                seen.add(line);
                if (expected.test(line)) {
                    return line;
                }
            }
            // fail throws, so this return never completes; it only satisfies the String return
            // type.
            return fail("Expected line not printed; got:\n" + String.join("\n", seen));
        }

        @Override
        public void close() throws Exception {
            try {
                // Asks for a clean shutdown through the console; if the process has already
                // exited, the write fails and that is ignored.
                send("stop");
            } catch (Exception ignored) {
                // already ended
            }
            // Gives the clean stop 10 seconds before killing the process.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
