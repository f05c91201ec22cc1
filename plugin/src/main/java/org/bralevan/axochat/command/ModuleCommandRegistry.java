/*
 * Keeps Bukkit commands in the server command map in step with their modules' enabled state. Each
 * added command gets a Registration that remembers the command's original aliases and whether it
 * is currently in the map. add syncs the new entry at once, synchronize re-checks every entry and
 * should be called after modules are toggled, and remove unregisters every entry for a given
 * executor and drops it.
 */
package org.bralevan.axochat.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

public final class ModuleCommandRegistry {
    private final CommandMap commandMap;
    private final List<Registration> registrations = new ArrayList<>();

    public ModuleCommandRegistry(CommandMap commandMap) {
        this.commandMap = commandMap;
    }

    public void add(Command command, ModuleCommand executor) {
        Registration registration = new Registration(command, executor);
        registrations.add(registration);
        registration.synchronize();
    }

    public void synchronize() {
        for (Registration registration : registrations) {
            registration.synchronize();
        }
    }

    public void remove(ModuleCommand executor) {
        registrations.removeIf(registration -> {
            // The check compares by identity, so the caller must pass the same ModuleCommand
            // instance that was given to add.
            if (registration.executor != executor) {
                return false;
            }
            registration.unregister();
            return true;
        });
    }

    private final class Registration {
        private final Command command;
        private final ModuleCommand executor;
        private final List<String> aliases;
        private boolean registered;

        private Registration(Command command, ModuleCommand executor) {
            this.command = command;
            this.executor = executor;
            // The aliases are captured once, so each re-registration restores the same alias set.
            this.aliases = List.copyOf(command.getAliases());
        }

        private void synchronize() {
            if (executor.isModuleEnabled()) {
                if (!registered) {
                    command.setLabel(command.getName());
                    // Each call hands the command a fresh mutable copy, so the stored snapshot
                    // never reaches the command map.
                    command.setAliases(new ArrayList<>(aliases));
                    // The "axochat" fallback prefix also makes the command reachable as
                    // axochat:<name>.
                    commandMap.register("axochat", command);
                    registered = true;
                }
                return;
            }
            if (registered) {
                unregister();
            }
        }

        private void unregister() {
            if (!registered) {
                return;
            }

            Map<String, Command> commands = commandMap.getKnownCommands();
            // Labels are collected first and removed afterwards, so the entry set is not changed
            // while it is being streamed. This catches the plain name, the prefixed name and every
            // alias that maps to this exact object.
            List<String> labels = commands.entrySet().stream()
                    .filter(entry -> entry.getValue() == command)
                    .map(Map.Entry::getKey)
                    .toList();
            for (String label : labels) {
                // The two-argument remove drops a label only while it still points to this
                // command, and leaves labels that another plugin has taken over.
                commands.remove(label, command);
            }
            command.unregister(commandMap);
            registered = false;
        }
    }
}
