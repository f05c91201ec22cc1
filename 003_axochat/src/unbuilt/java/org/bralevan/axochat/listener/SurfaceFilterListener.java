/*
 * Screens sign lines, book pages and anvil renames through the sensitive word filter, but only
 * when the sentinel module is not both enabled and active. Each handler first checks whether a
 * muted player may edit that surface. It then filters each piece of text, stopping at the first
 * rejection and otherwise replacing the text with the parsed filter result. Handlers run at HIGH,
 * before the sentinel listener's HIGHEST handlers, and skip events that are already cancelled.
 */
package org.bralevan.axochat.listener;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.service.SensitiveWordFilterService;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class SurfaceFilterListener implements Listener {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private final AxoChat plugin;

    public SurfaceFilterListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        // Checked on every event, so turning sentinel on or off switches which listener screens
        // text without re-registering.
        if (plugin.getModuleManager().isModuleEnabled("sentinel") && plugin.getSentinelService().isActive()) {
            return;
        }
        Player player = event.getPlayer();
        if (blockedByMute(player, "signs")) {
            event.setCancelled(true);
            return;
        }

        // Lines are filtered and rewritten in order. On a rejection the method returns at once,
        // leaving earlier lines rewritten on the now-cancelled event.
        for (int i = 0; i < event.lines().size(); i++) {
            // A null line is filtered as empty text.
            String plain = PLAIN.serialize(event.line(i) == null ? net.kyori.adventure.text.Component.empty() : event.line(i));
            SensitiveWordFilterService.FilterResult result = plugin.getSensitiveWordFilterService().filter(player, plain, SensitiveWordFilterService.Surface.SIGN);
            if (!result.allowed()) {
                event.setCancelled(true);
                return;
            }
            event.line(i, MessageParser.parseChatMessage(plugin, player, result.message()));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBook(PlayerEditBookEvent event) {
        if (plugin.getModuleManager().isModuleEnabled("sentinel") && plugin.getSentinelService().isActive()) {
            return;
        }
        Player player = event.getPlayer();
        if (blockedByMute(player, "books")) {
            event.setCancelled(true);
            return;
        }

        BookMeta meta = event.getNewBookMeta();
        List<net.kyori.adventure.text.Component> pages = new ArrayList<>();
        // Pages go into a new list that is written back only if every page passes; one rejected
        // page cancels the whole edit.
        for (net.kyori.adventure.text.Component page : meta.pages()) {
            SensitiveWordFilterService.FilterResult result = plugin.getSensitiveWordFilterService().filter(player, PLAIN.serialize(page), SensitiveWordFilterService.Surface.BOOK);
            if (!result.allowed()) {
                event.setCancelled(true);
                return;
            }
            pages.add(MessageParser.parseChatMessage(plugin, player, result.message()));
        }

        meta.pages(pages);
        event.setNewBookMeta(meta);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAnvil(PrepareAnvilEvent event) {
        if (plugin.getModuleManager().isModuleEnabled("sentinel") && plugin.getSentinelService().isActive()) {
            return;
        }
        HumanEntity viewer = event.getView().getPlayer();
        if (!(viewer instanceof Player player)) {
            return;
        }
        // Anvil preparation is blocked by emptying the result slot, not by cancelling.
        if (blockedByMute(player, "anvils")) {
            event.setResult(null);
            return;
        }

        String rename = event.getView().getRenameText();
        if (rename == null || rename.isBlank()) {
            return;
        }

        SensitiveWordFilterService.FilterResult result = plugin.getSensitiveWordFilterService().filter(player, rename, SensitiveWordFilterService.Surface.ANVIL);
        if (!result.allowed()) {
            event.setResult(null);
            return;
        }

        // Only a rename that the filter changed alters the item, and the display name is set on a
        // clone of the result.
        if (!rename.equals(result.message()) && event.getResult() != null) {
            ItemStack resultItem = event.getResult().clone();
            ItemMeta meta = resultItem.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageParser.parseChatMessage(plugin, player, result.message()));
                resultItem.setItemMeta(meta);
                event.setResult(resultItem);
            }
        }
    }

    /**
     * Returns true only when "surface-filter.block-when-muted.<surface>" is on (default true), the
     * player lacks the mute bypass permission, and the chat manager reports them muted. In that
     * case it also sends the configured message, so callers only need to block. Example: with the
     * "anvils" entry set to false, a muted player can still rename items, subject to the word
     * filter.
     */
    private boolean blockedByMute(Player player, String surface) {
        if (!plugin.getConfigManager().getConfig().getBoolean("surface-filter.block-when-muted." + surface, true)) {
            return false;
        }
        if (player.hasPermission("axochat.mute.bypass")) {
            return false;
        }
        if (plugin.getChatManager().isPlayerMuted(player.getUniqueId())) {
            player.sendMessage(MessageParser.parse(plugin, player, plugin.getConfigManager().getConfig().getString("surface-filter.muted-message", "<red>No puedes editar texto mientras estas silenciado.</red>")));
            return true;
        }
        return false;
    }
}
