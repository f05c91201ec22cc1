/*
 * Wraps a command executor so it runs only while its owning module is enabled, and treats a null
 * module as always enabled. While the module is disabled, a command gets the sender's localized
 * "unknown-command" message and tab completion offers nothing. Otherwise both calls pass straight
 * to the wrapped executor, and tab completion is forwarded only when that executor also implements
 * TabCompleter.
 */
package org.bralevan.axochat.command;

import java.util.Collections;
import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleCommand implements CommandExecutor, TabCompleter {
    private final String name;
    private final List<String> aliases;
    private final org.bralevan.axochat.module.Module module;
    private final CommandExecutor executor;

    public ModuleCommand(String name, List<String> aliases, org.bralevan.axochat.module.Module module, CommandExecutor executor) {
        this.name = name;
        // List.copyOf keeps later changes to the caller's list out of this command, and it throws
        // if the list or any element is null.
        this.aliases = List.copyOf(aliases);
        this.module = module;
        this.executor = executor;
    }

    public ModuleCommand(String name, org.bralevan.axochat.module.Module module, CommandExecutor executor) {
        this.name = name;
        this.aliases = List.of();
        this.module = module;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public boolean isModuleEnabled() {
        return module == null || module.isEnabled();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String commandLabel, @NotNull String[] args) {
        if (!isModuleEnabled()) {
            sender.sendMessage(AxoChat.getInstance().getLanguageManager().getMessage(sender, "unknown-command"));
            // Returning true marks the command as handled, so Bukkit does not also print the
            // command's usage text.
            return true;
        }
        return executor.onCommand(sender, command, commandLabel, args);
    }

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!isModuleEnabled()) {
            return Collections.emptyList();
        }
        if (executor instanceof TabCompleter completer) {
            return completer.onTabComplete(sender, command, alias, args);
        }
        // Null lets Bukkit fall back to its default completion, while the empty list above
        // suppresses completion entirely.
        return null;
    }
}
