// Stand-in server (stubs/): the console sender; it holds every permission and prints as "console".
package standin;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    /**
     * Grants every node, even one whose declared default is false, which a Bukkit console lacks.
     */
    @Override public boolean hasPermission(String name) { return true; }
    @Override public void sendMessage(String message) { server.print("console", message); }
    @Override public void sendMessage(Identity source, Component message, MessageType type) { server.print("console", message); }
}
