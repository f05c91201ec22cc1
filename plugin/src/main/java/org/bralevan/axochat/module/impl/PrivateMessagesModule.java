/*
 * Handles private messages. registerCommands registers /msg (aliases tell, w) and /reply (alias r)
 * once. While enabled, a listener also intercepts those typed commands and their tab completion.
 * Interception cancels the typed command and calls the MsgCommand or ReplyCommand objects
 * directly, so those must already exist from registerCommands. listenerRegistered records whether
 * enable has registered the listener; disable resets it so a later enable can register again.
 */
package org.bralevan.axochat.module.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.MsgCommand;
import org.bralevan.axochat.command.PrivateMessageSupport;
import org.bralevan.axochat.command.ReplyCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.TabCompleteEvent;

public class PrivateMessagesModule extends org.bralevan.axochat.module.Module implements Listener {

    private MsgCommand msgCommand;
    private ReplyCommand replyCommand;
    private boolean commandsRegistered;
    private boolean listenerRegistered;
    /**
     * The keys include the leading slash and are lowercase, matching how the handlers lowercase
     * the first token.
     */
    private final List<String> msgAliases = Arrays.asList("/msg", "/tell", "/w");
    private final List<String> replyAliases = Arrays.asList("/reply", "/r");

    public PrivateMessagesModule(AxoChat plugin) {
        super(plugin, "private-messages");
    }

    @Override
    public void enable() {
        if (!this.listenerRegistered) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            this.listenerRegistered = true;
        }
    }

    @Override
    public void registerCommands() {
        if (!this.commandsRegistered) {
            this.msgCommand = new MsgCommand(plugin);
            this.replyCommand = new ReplyCommand(plugin);

            plugin.registerCommand("msg", new org.bralevan.axochat.command.ModuleCommand(
                "msg", Arrays.asList("tell", "w"), this, msgCommand));
            plugin.registerCommand("reply", new org.bralevan.axochat.command.ModuleCommand(
                "reply", Arrays.asList("r"), this, replyCommand));

            this.commandsRegistered = true;
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        this.listenerRegistered = false;
    }

    /**
     * LOWEST runs before handlers at higher priorities. Without ignoreCancelled, it also handles
     * events that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!isEnabled()) return;

        String message = event.getMessage();
        // split(" ") drops trailing empty strings but keeps empty ones between repeated spaces.
        // Example: "/W Steve hi" gives ["/W", "Steve", "hi"], the key "/w", the label "w" and the
        // arguments ["Steve", "hi"].
        String[] split = message.split(" ");
        String command = split[0].toLowerCase(Locale.ROOT);

        if (msgAliases.contains(command)) {
            // Cancelling stops the server from dispatching the typed command, so the command runs
            // once, here.
            event.setCancelled(true);
            String[] arguments = Arrays.copyOfRange(split, 1, split.length);

            // The Command argument is null, and the label is the alias with its slash stripped.
            msgCommand.onCommand(
                event.getPlayer(),
                null,
                command.substring(1),
                arguments
            );
        } else if (replyAliases.contains(command)) {
            event.setCancelled(true);
            String[] arguments = Arrays.copyOfRange(split, 1, split.length);

            replyCommand.onCommand(
                event.getPlayer(),
                null,
                command.substring(1),
                arguments
            );
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTabComplete(TabCompleteEvent event) {
        if (!isEnabled()) return;

        String buffer = event.getBuffer();

        if (buffer.startsWith("/")) {
            // The -1 limit keeps trailing empty strings. "/msg " splits to ["/msg", ""] and is
            // completed with prefix ""; "/msg St" uses prefix "St"; "/msg Steve " has three parts
            // and leaves the completions alone.
            String[] split = buffer.split(" ", -1);
            String command = split[0].toLowerCase(Locale.ROOT);

            if (msgAliases.contains(command)) {
                // Only suggest player names for the first argument after /msg or /tell or /w
                if (split.length == 2 || (split.length == 1 && buffer.endsWith(" "))) {
                    String prefix = split.length == 2 ? split[1] : "";
                    // The names are copied into a new list before they are set on the event.
                    event.setCompletions(new ArrayList<>(PrivateMessageSupport.completeOnlinePlayerNames(plugin, prefix)));
                }
            } else if (replyAliases.contains(command)) {
                // No completions for reply
                event.setCompletions(new ArrayList<>());
            }
        }
    }
}
