/*
 * Cancels asynchronous chat messages when too large a share of their characters falls outside a
 * configured whitelist, then escalates per player from warnings to console commands. A precompiled
 * whitelist pattern is a fast path that lets fully allowed messages through before any counting.
 * Otherwise each character is checked against the whitelist string read from config, and the
 * resulting percentage is compared with the strict, normal or relaxed threshold. Warning counts
 * are kept by the chat manager, keyed by player UUID, and are reset once the configured maximum is
 * reached.
 */
package org.bralevan.axochat.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class AntiUnicodeListener implements Listener {

    private final AxoChat plugin;
    /**
     * Character-class pattern built by loadConfig; it reflects the whitelist as of the last
     * loadConfig call, while isWhitelisted reads the whitelist from config on every call.
     */
    private Pattern allowedPattern;

    public AntiUnicodeListener(AxoChat plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        String whitelist = plugin.getConfigManager().getConfig().getString("anti-unicode.whitelist", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 áéíóúñ¿¡!?.,_");
        // Quoting keeps whitelist characters such as ] or - literal inside the class, and the
        // trailing * means an empty message matches too.
        this.allowedPattern = Pattern.compile("[" + Pattern.quote(whitelist) + "]*");
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        if (!plugin.getModuleManager().isModuleEnabled("anti-unicode")) return;

        Player player = event.getPlayer();
        if (player.hasPermission("axochat.unicode.bypass")) return;

        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        // Empty messages also match here, so the percentage below never divides by zero.
        if (allowedPattern.matcher(message).matches()) {
            return;
        }

        // Count non-whitelisted chars
        long errors = 0;
        for (char c : message.toCharArray()) {
            if (!isWhitelisted(c)) {
                errors++;
            }
        }

        if (errors == 0) return; 

        // Example: a 10-character message with 5 characters outside the whitelist gives 50.0,
        // which is above the default normal threshold of 40.
        double percentage = (double) errors / message.length() * 100.0;
        String sensitivity = plugin.getConfigManager().getConfig().getString("anti-unicode.sensitivity", "normal");
        double threshold = getThreshold(sensitivity);

        // The comparison is strictly greater, so a message exactly at the threshold passes.
        if (percentage > threshold) {
            event.setCancelled(true);
            
            int currentWarnings = plugin.getChatManager().getUnicodeWarnings(player.getUniqueId());
            int maxWarnings = plugin.getConfigManager().getConfig().getInt("anti-unicode.max-warnings", 3);

            // With the default maximum of 3, the first three blocked messages each add a warning,
            // and the fourth runs the commands and resets the count so the cycle starts over.
            if (currentWarnings < maxWarnings) {
                plugin.getChatManager().addUnicodeWarning(player.getUniqueId());
                String warningMsg = plugin.getConfigManager().getConfig().getString("anti-unicode.warning-message", "<red>Tu mensaje contiene demasiados caracteres no permitidos.</red>");
                player.sendMessage(MessageParser.parse(plugin, warningMsg));
            } else {
                plugin.getChatManager().clearUnicodeWarnings(player.getUniqueId());
                List<String> commands = plugin.getConfigManager().getConfig().getStringList("anti-unicode.run-commands");
                for (String cmd : commands) {
                    // Console commands are queued through the scheduler adapter rather than
                    // dispatched directly, since this handler can run off the main thread;
                    // %player% is replaced with the sender's name.
                    plugin.getSchedulerAdapter().run(() -> 
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()))
                    );
                }
            }

            boolean notifyStaff = plugin.getConfigManager().getConfig().getBoolean("anti-unicode.notify-staff", false);
            if (notifyStaff) {
                // The blocked text is tag-escaped so player input cannot add MiniMessage
                // formatting to the staff notice.
                String notifyMsg = "<red>[Anti-Unicode]</red> <yellow>" + player.getName() + " ha intentado usar caracteres no permitidos (" + String.format("%.2f", percentage) + "%): " + MiniMessage.miniMessage().escapeTags(message) + "</yellow>";
                for (Player staff : Bukkit.getOnlinePlayers()) {
                    if (staff.hasPermission("axochat.unicode.notify")) {
                        staff.sendMessage(MessageParser.parse(plugin, notifyMsg));
                    }
                }
            }
        }
    }

    private boolean isWhitelisted(char c) {
        String whitelist = plugin.getConfigManager().getConfig().getString("anti-unicode.whitelist", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 áéíóúñ¿¡!?.,_");
        return whitelist.indexOf(c) != -1;
    }

    private double getThreshold(String sensitivity) {
        // Matching is case-insensitive, and any value other than strict or relaxed uses the normal
        // threshold.
        String lowSens = sensitivity.toLowerCase(Locale.ROOT);
        if (lowSens.equals("strict")) {
            return plugin.getConfigManager().getConfig().getDouble("anti-unicode.thresholds.strict", 20.0);
        }
        if (lowSens.equals("relaxed")) {
            return plugin.getConfigManager().getConfig().getDouble("anti-unicode.thresholds.relaxed", 60.0);
        }
        return plugin.getConfigManager().getConfig().getDouble("anti-unicode.thresholds.normal", 40.0);
    }
}
