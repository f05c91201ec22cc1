// Stand-in server (stubs/): the console program. Usage: Main <server folder> <plug-in jar>
// [stand-in plug-ins to load first, e.g. PlaceholderAPI Vault LuckPerms].
// Reads console lines from standard input (see the README), one per tick at 20 ticks a second.
// With -Dstandin.proxy=127.0.0.1:<port> it links to the stand-in proxy (standin.Proxy).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Main <server folder> <plug-in jar> [PlaceholderAPI] [Vault] [LuckPerms]");
            System.exit(2);
        }
        File root = new File(args[0]);
        StandInServer server = new StandInServer(root, System.out);
        String proxy = System.getProperty("standin.proxy");
        ProxyLink link = proxy == null ? null : new ProxyLink(server, proxy);
        for (int i = 2; i < args.length; i++) {
            server.loadStandInPlugin(args[i]);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()}, Main.class.getClassLoader());
        server.loadPlugin(loader);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add(END);
        }, "StandIn console");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            long start = System.nanoTime();
            server.tick();
            if (link != null) {
                link.deliver();
            }
            String line = lines.poll();
            if (line != null) {
                if (line.equals(END) || line.strip().equalsIgnoreCase("stop")) {
                    break;
                }
                server.handle(line);
            }
            long sleep = TimeUnit.MILLISECONDS.toNanos(50) - (System.nanoTime() - start);
            if (sleep > 0) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            }
        }
        server.stop();
        System.out.flush();
        System.exit(0);
    }
}
