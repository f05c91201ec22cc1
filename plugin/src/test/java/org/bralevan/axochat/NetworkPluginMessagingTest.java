package org.bralevan.axochat;

import java.util.List;

import org.bralevan.axochat.NetworkRedisTest.ServerProcess;
import org.junit.jupiter.api.Test;

/** Two servers behind a proxy, over BungeeCord's "Forward" plugin messages. */
class NetworkPluginMessagingTest {

    @Test
    void privateMessageCrossesToTheOtherServerThroughTheProxy() throws Exception {
        try (ServerProcess proxy = new ServerProcess(List.of(), "standin.Proxy", "0")) {
            // The proxy is started on port 0 and prints the address it actually bound; the text
            // after the fixed prefix is handed to both servers.
            String address = proxy.await(line -> line.startsWith("[proxy] listening on ")).substring("[proxy] listening on ".length());
            try (ServerProcess beta = ServerProcess.server("beta", "PLUGIN_MESSAGING", "-Dstandin.proxy=" + address);
                 ServerProcess alpha = ServerProcess.server("alpha", "PLUGIN_MESSAGING", "-Dstandin.proxy=" + address)) {
                beta.await(line -> line.contains("[PluginMessaging] Conectado"));
                alpha.await(line -> line.contains("[PluginMessaging] Conectado"));
                beta.send("join Bob");
                beta.await(line -> line.startsWith("[Bob] "));
                alpha.send("join Alice", "perm Alice axochat.msg", "cmd Alice msg Bob hola Bob");
                beta.await(line -> line.equals("[Bob] [alpha] [Alice -> Tú]: hola Bob"));
            }
        }
    }
}
