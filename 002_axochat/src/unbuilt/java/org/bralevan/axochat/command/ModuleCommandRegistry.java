/*
 * Keeps Bukkit commands registered in a CommandMap only while their module reports itself enabled.
 * Each add wraps a command and its executor in a Registration, records it and syncs it at once. A
 * later synchronize call rechecks every recorded command after module states change, and remove
 * unregisters and forgets one executor's commands.
 */
package org.bralevan.axochat.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

public final class ModuleCommandRegistry {
    private final CommandMap commandMap;
    /**
     * Kept in insertion order with no duplicate check, so one executor may own several commands.
     */
    private final List<Registration> registrations = new ArrayList<>();

    public ModuleCommandRegistry(CommandMap commandMap) {
        this.commandMap = commandMap;
    }

    public void add(Command command, ModuleCommand executor) {
        Registration registration = new Registration(command, executor);
        this.registrations.add(registration);
        registration.synchronize();
    }

    public void synchronize() {
        for (Registration registration : this.registrations) {
            registration.synchronize();
        }
    }

    public void remove(ModuleCommand executor) {
        this.registrations.removeIf(registration -> {
            // Matches by identity rather than equals, so every registration created with this
            // exact executor is unregistered and dropped.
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
        /**
         * Guards registration and unregistration so each runs once per state change.
         */
        private boolean registered;

        private Registration(Command command, ModuleCommand executor) {
            this.command = command;
            this.executor = executor;
            // Aliases are snapshotted here so every later re-registration restores this original
            // list.
            this.aliases = List.copyOf(command.getAliases());
        }

        private void synchronize() {
            if (this.executor.isModuleEnabled()) {
                if (!this.registered) {
                    // Label and aliases are reset from the name and the saved copy, so a command
                    // that was unregistered comes back under its original names.
                    this.command.setLabel(this.command.getName());
                    this.command.setAliases(new ArrayList<>(this.aliases));
                    commandMap.register("axochat", this.command);
                    this.registered = true;
                }
                return;
            }
            if (this.registered) {
                this.unregister();
            }
        }

        private void unregister() {
            if (!this.registered) {
                return;
            }
            // Drop every label and alias the map still holds for this command
            commandMap.getKnownCommands().entrySet().removeIf(entry -> entry.getValue() == this.command);
            this.command.unregister(commandMap);
            this.registered = false;
        }
    }
}
