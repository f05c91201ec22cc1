/*
 * Registers /msg (aliases tell and w) and /reply (alias r) and shapes tab completion for them.
 * enable registers this object as a listener only when listenerRegistered is false. disable
 * unregisters it and resets that flag, so a later enable registers it again. The tab-complete
 * handler runs at LOWEST priority while the module is enabled. For the msg labels it offers online
 * player names for the first argument, and for the reply labels it empties the completion list.
 */
package org.bralevan.axochat.module.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.MsgCommand;
import org.bralevan.axochat.command.PrivateMessageSupport;
import org.bralevan.axochat.command.ReplyCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.TabCompleteEvent;

public class PrivateMessagesModule extends org.bralevan.axochat.module.Module implements Listener {
    private MsgCommand msgCommand;
    private ReplyCommand replyCommand;
    private boolean commandsRegistered;
    private boolean listenerRegistered;
    /**
     * The labels include the leading slash because they are compared with the lowercased first
     * space-separated token of the raw buffer, slash included.
     */
    private final List<String> msgAliases = Arrays.asList("/msg", "/tell", "/w");
    private final List<String> replyAliases = Arrays.asList("/reply", "/r");

    public PrivateMessagesModule(AxoChat plugin) {
        super(plugin, "private-messages");
    }

    @Override
    public void enable() {
        if (!listenerRegistered) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            listenerRegistered = true;
        }
    }

    @Override
    public void registerCommands() {
        if (!commandsRegistered) {
            msgCommand = new MsgCommand(plugin);
            replyCommand = new ReplyCommand(plugin);
            
            plugin.registerCommand("msg", 
                new ModuleCommand("msg", Arrays.asList("tell", "w"), this, msgCommand));
            plugin.registerCommand("reply", 
                new ModuleCommand("reply", Arrays.asList("r"), this, replyCommand));
            
            commandsRegistered = true;
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        listenerRegistered = false;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTabComplete(TabCompleteEvent event) {
        if (!isEnabled()) {
            return;
        }

        String buffer = event.getBuffer();
        if (!buffer.startsWith("/")) {
            return;
        }

        // split with limit -1 keeps trailing empty strings: "/msg " gives ["/msg", ""], "/msg St"
        // gives ["/msg", "St"].
        String[] segments = buffer.split(" ", -1);
        String commandLabel = segments[0].toLowerCase(Locale.ROOT);

        if (this.msgAliases.contains(commandLabel)) {
            // Completion only applies while the first argument is being typed. "/msg Al" splits
            // into two segments and completes from the prefix "Al", and "/msg " gives the prefix
            // "". "/msg" alone gives one segment and "/msg Al x" gives three, so neither is
            // changed.
            if (segments.length == 2 || (segments.length == 1 && buffer.endsWith(" "))) {
                String prefix = segments.length == 2 ? segments[1] : "";
                event.setCompletions(new ArrayList<>(PrivateMessageSupport.completeOnlinePlayerNames(
                        this.plugin,
                        prefix
                )));
            }
            // Returning here leaves whatever completions already exist for later arguments of a
            // msg label.
            return;
        }

        if (this.replyAliases.contains(commandLabel)) {
            // Any completion is cleared for the reply labels, no matter which argument is being
            // typed.
            event.setCompletions(new ArrayList<>());
        }
    }
}
