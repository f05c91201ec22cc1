// Stand-in proxy (stubs/): not BungeeCord or Velocity, only the part of one that relays plugin
// messages between the stand-in servers on this machine (each linked by ProxyLink over loopback
// TCP). It answers the "BungeeCord" channel's "Forward" subchannel with target "ALL" as BungeeCord
// does: every other server gets the subchannel, then the data's length as a short and the data.
// Usage: Proxy <port> (0 takes a free one); prints the port it listens on and stops at "stop" or
// the end of standard input.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Proxy {
    private static final List<DataOutputStream> SERVERS = new CopyOnWriteArrayList<>();

    private Proxy() {
    }

    public static void main(String[] args) throws Exception {
        ServerSocket listener = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 0, 50, InetAddress.getLoopbackAddress());
        System.out.println("[proxy] listening on 127.0.0.1:" + listener.getLocalPort());
        Thread acceptor = new Thread(() -> {
            try {
                while (!listener.isClosed()) {
                    Socket socket = listener.accept();
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    SERVERS.add(out);
                    System.out.println("[proxy] server " + SERVERS.size() + " linked");
                    Thread reader = new Thread(() -> read(socket, out), "Proxy server link");
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException ignored) {
                // listener closed
            }
        }, "Proxy listener");
        acceptor.setDaemon(true);
        acceptor.start();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && !line.strip().equalsIgnoreCase("stop")) {
                // only "stop" means something here
            }
        }
        listener.close();
        System.out.flush();
        System.exit(0);
    }

    private static void read(Socket socket, DataOutputStream from) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                String channel = in.readUTF();
                relay(from, channel, ProxyLink.readBytes(in));
            }
        } catch (IOException ignored) {
            // the server closed the link
        }
        SERVERS.remove(from);
    }

    /** BungeeCord's "Forward": target, subchannel, data length as a short, data. */
    private static void relay(DataOutputStream from, String channel, byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        String subchannel = channel.equals("BungeeCord") ? in.readUTF() : "";
        if (!subchannel.equals("Forward")) {
            System.out.println("[proxy] ignored " + channel + " " + subchannel);
            return;
        }
        String target = in.readUTF();
        String forwarded = in.readUTF();
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        if (!target.equals("ALL")) {
            System.out.println("[proxy] ignored Forward to " + target);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(forwarded);
        out.writeShort(data.length);
        out.write(data);
        int sent = 0;
        for (DataOutputStream server : SERVERS) {
            if (server == from) {
                continue;
            }
            try {
                ProxyLink.write(server, "BungeeCord", bytes.toByteArray());
                sent++;
            } catch (IOException e) {
                SERVERS.remove(server);
            }
        }
        System.out.println("[proxy] Forward ALL " + forwarded + " (" + data.length + " bytes) to " + sent + " server(s)");
    }
}
