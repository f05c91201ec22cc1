// Stand-in server (stubs/): the link from a stand-in server to the stand-in proxy (standin.Proxy),
// not a Minecraft connection. Main opens it when -Dstandin.proxy=127.0.0.1:<port> is set. Plugin
// messages that players send go to the proxy over loopback TCP; what the proxy sends back is handed
// to the server on its main thread, once a player is online (a proxy has no other way in).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class ProxyLink {
    private final StandInServer server;
    private final DataOutputStream out;
    private final Queue<Object[]> incoming = new ConcurrentLinkedQueue<>();

    ProxyLink(StandInServer server, String address) throws IOException {
        this.server = server;
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    String channel = in.readUTF();
                    incoming.add(new Object[] {channel, readBytes(in)});
                }
            } catch (IOException ignored) {
                // the proxy closed the link
            }
        }, "StandIn proxy link");
        reader.setDaemon(true);
        reader.start();
        server.setProxy(this::send);
    }

    private void send(String channel, byte[] message) {
        try {
            write(out, channel, message);
        } catch (IOException e) {
            server.getLogger(null).warning("Plugin message on " + channel + " lost: " + e.getMessage());
        }
    }

    /** Hands the messages the proxy sent to the server; called on the main thread each tick. */
    void deliver() {
        if (server.getOnlinePlayers().isEmpty()) {
            return;
        }
        Object[] message;
        while ((message = incoming.poll()) != null) {
            server.receivePluginMessage((String) message[0], (byte[]) message[1]);
        }
    }

    /** One message on the link: the channel, then the length as an int and the bytes. */
    static void write(DataOutputStream out, String channel, byte[] message) throws IOException {
        synchronized (out) {
            out.writeUTF(channel);
            out.writeInt(message.length);
            out.write(message);
            out.flush();
        }
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        return message;
    }
}
