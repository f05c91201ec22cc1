// Stand-in server (stubs/): the command map plug-ins reach through Server.getCommandMap().
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

final class StandInCommandMap implements CommandMap {
    private final StandInServer server;
    private final Map<String, Command> knownCommands = new LinkedHashMap<>();

    StandInCommandMap(StandInServer server) {
        this.server = server;
    }

    /** As Bukkit: the plain label goes to the first command that claims it; "prefix:label" always. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName(), prefix, command, false);
        for (String alias : command.getAliases()) {
            register(alias, prefix, command, true);
        }
        command.register(this);
        return registered;
    }

    private boolean register(String label, String prefix, Command command, boolean alias) {
        String key = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + key, command);
        // Here any earlier entry keeps the plain key, even one held only as another command's
        // alias; in Bukkit a command's own name displaces a key held only as an alias.
        if (knownCommands.containsKey(key)) {
            return false;
        }
        knownCommands.put(key, command);
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            server.getLogger(null).log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
