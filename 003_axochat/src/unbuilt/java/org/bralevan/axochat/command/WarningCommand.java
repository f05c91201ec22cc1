/*
 * Broadcasts a warning to all online players. One Component is built from an optional header, the
 * prefix plus the joined arguments, and an optional footer, all from config. An optional sound is
 * played for each player, and a legacy-serialized copy is sent to the console.
 */
package org.bralevan.axochat.command;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WarningCommand implements CommandExecutor {
    private final AxoChat plugin;

    public WarningCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("axochat.warning")) {
            CommandMessageSupport.sendParsedMessage(sender, plugin, "no-permission");
            return true;
        }

        if (args.length == 0) {
            CommandMessageSupport.sendParsedMessage(sender, plugin, "commands.warning.usage");
            return true;
        }

        String message = String.join(" ", args);
        String prefix = plugin.getConfigManager().getConfig().getString("warning.prefix", "");
        String header = plugin.getConfigManager().getConfig().getString("warning.header", "");
        String footer = plugin.getConfigManager().getConfig().getString("warning.footer", "");
        // An empty sound name turns the sound off.
        String soundName = plugin.getConfigManager().getConfig().getString("warning.sound", "");

        Component finalMessage = Component.empty();

        // An empty header or footer is skipped entirely, so no stray newline is added around the
        // message.
        if (!header.isEmpty()) {
            finalMessage = finalMessage.append(MessageParser.parse(plugin, header)).append(Component.newline());
        }

        // The prefix and the typed message are parsed as one string.
        finalMessage = finalMessage.append(MessageParser.parse(plugin, prefix + message));

        if (!footer.isEmpty()) {
            finalMessage = finalMessage.append(Component.newline()).append(MessageParser.parse(plugin, footer));
        }

        for (Player p : plugin.getServer().getOnlinePlayers()) {
            p.sendMessage(finalMessage);
            if (!soundName.isEmpty()) {
                try {
                    // The sound is looked up again for each player. The name is lowercased under
                    // the minecraft namespace, so "ENTITY.PLAYER.LEVELUP" resolves as
                    // "minecraft:entity.player.levelup". An invalid key throws and lands in the
                    // catch below.
                    NamespacedKey key = NamespacedKey.minecraft(soundName.toLowerCase(Locale.ROOT));
                    Sound sound = Registry.SOUNDS.get(key);

                    // An unknown sound logs this warning once for each online player.
                    if (sound != null) {
                        // Played at the player's own location with volume and pitch 1.0.
                        p.playSound(p.getLocation(), sound, 1.0F, 1.0F);
                    } else {
                        plugin.getLogger().warning("Sonido no válido configurado para la advertencia: " + soundName + ". El sonido no se ha encontrado en el registro.");
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Error al reproducir el sonido de la advertencia: " + soundName + " - " + e.getMessage());
                }
            }
        }

        // The console gets the same Component as section-sign legacy text.
        plugin.getServer().getConsoleSender().sendMessage(
            LegacyComponentSerializer.legacySection().serialize(finalMessage)
        );

        return true;
    }
}
