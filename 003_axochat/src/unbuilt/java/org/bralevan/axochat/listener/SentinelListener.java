/*
 * Routes player activity and text into the sentinel service. Joins, quits, real position changes
 * and teleports are recorded, and commands are checked and may be rewritten. Sign lines, book
 * pages and anvil renames are screened per surface, then the combined text and its final blocked
 * state go to the social spy handler. Clicks in the social spy menu are cancelled and forwarded to
 * the service for the menu's owner.
 */
package org.bralevan.axochat.listener;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.sentinel.SentinelService;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class SentinelListener implements Listener {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final AxoChat plugin;

    public SentinelListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        service().recordJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service().recordQuit(event.getPlayer());
    }

    /**
     * Only changes in X, Y or Z are reported; a move event with equal coordinates, such as a pure
     * head turn, is skipped.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getFrom().getX() == event.getTo().getX()
                && event.getFrom().getY() == event.getTo().getY()
                && event.getFrom().getZ() == event.getTo().getZ()) {
            return;
        }
        service().recordMove(event.getPlayer(), event.getTo());
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        service().recordTeleport(event.getPlayer());
    }

    /**
     * LOWEST runs first, so later listeners see the cancellation or the rewritten command;
     * ignoreCancelled skips commands that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommandGuard(PlayerCommandPreprocessEvent event) {
        SentinelService.CommandResult result = service().processCommand(event.getPlayer(), event.getMessage());
        if (!result.allowed()) {
            event.setCancelled(true);
            return;
        }
        // A null command line means no rewrite, and the message is replaced only when the service
        // returns different text.
        if (result.commandLine() != null && !result.commandLine().equals(event.getMessage())) {
            event.setMessage(result.commandLine());
        }
    }

    /**
     * MONITOR runs last and ignoreCancelled is not set, so social spy also sees cancelled
     * commands, along with their final cancelled flag.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommandSocialSpy(PlayerCommandPreprocessEvent event) {
        service().handleSocialSpyCommand(event.getPlayer(), event.getMessage(), event.isCancelled());
    }

    /**
     * No ignoreCancelled here, so signs that are already cancelled are still collected for social
     * spy but never screened or rewritten.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSign(SignChangeEvent event) {
        Player player = event.getPlayer();
        StringBuilder combined = new StringBuilder();
        // Lines are joined with " | " only after non-empty text has been collected, so lines "",
        // "hi", "", "yo" combine to "hi |  | yo". Once a line is blocked, the remaining lines are
        // still collected but not screened.
        for (int index = 0; index < event.lines().size(); index++) {
            String plain = PLAIN.serialize(event.line(index) == null ? net.kyori.adventure.text.Component.empty() : event.line(index));
            if (combined.length() > 0) {
                combined.append(" | ");
            }
            combined.append(plain);
            if (event.isCancelled()) {
                continue;
            }
            SentinelService.SurfaceResult result = service().processSurface(player, plain, "signs");
            if (!result.allowed()) {
                event.setCancelled(true);
            } else {
                // An allowed line is always replaced by the parsed form of the service's returned
                // text, even when that text is unchanged.
                event.line(index, MessageParser.parseChatMessage(plugin, player, result.message()));
            }
        }
        service().handleSocialSpySurface(player, "signs", combined.toString(), event.isCancelled());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBook(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        BookMeta meta = event.getNewBookMeta();
        List<net.kyori.adventure.text.Component> pages = new ArrayList<>();
        StringBuilder combined = new StringBuilder();
        // Each screened page is replaced by its parsed result. Once the event is cancelled, the
        // blocked page and every later page are added unchanged.
        for (net.kyori.adventure.text.Component page : meta.pages()) {
            String plain = PLAIN.serialize(page);
            if (combined.length() > 0) {
                combined.append(" | ");
            }
            combined.append(plain);
            if (event.isCancelled()) {
                pages.add(page);
                continue;
            }
            SentinelService.SurfaceResult result = service().processSurface(player, plain, "books");
            if (!result.allowed()) {
                event.setCancelled(true);
                pages.add(page);
                continue;
            }
            pages.add(MessageParser.parseChatMessage(plugin, player, result.message()));
        }
        // The new pages are written back only if no page was blocked; a cancelled edit leaves the
        // book as it was.
        if (!event.isCancelled()) {
            meta.pages(pages);
            event.setNewBookMeta(meta);
        }
        service().handleSocialSpySurface(player, "books", combined.toString(), event.isCancelled());
    }

    /**
     * A blocked rename empties the result slot. An allowed but altered rename rewrites the display
     * name on a copy of the result item, and an unchanged rename leaves the result untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnvil(PrepareAnvilEvent event) {
        HumanEntity viewer = event.getView().getPlayer();
        if (!(viewer instanceof Player player)) {
            return;
        }
        String rename = event.getView().getRenameText();
        if (rename == null || rename.isBlank()) {
            return;
        }
        boolean blocked = false;
        SentinelService.SurfaceResult result = service().processSurface(player, rename, "anvils");
        if (!result.allowed()) {
            event.setResult(null);
            blocked = true;
        } else if (event.getResult() != null && !rename.equals(result.message())) {
            ItemStack resultItem = event.getResult().clone();
            ItemMeta meta = resultItem.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageParser.parseChatMessage(plugin, player, result.message()));
                resultItem.setItemMeta(meta);
                event.setResult(resultItem);
            }
        }
        service().handleSocialSpySurface(player, "anvils", rename, blocked);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSocialSpyMenu(InventoryClickEvent event) {
        // Any click in a social spy inventory is cancelled, whoever clicks, so items can't be
        // taken out; only clicks by the menu's owner reach the service.
        if (!(event.getInventory().getHolder() instanceof SentinelService.SocialSpyHolder holder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!holder.owner().equals(player.getUniqueId())) {
            return;
        }
        // Raw slot numbers count across the whole view, with the menu's own slots starting at 0.
        service().handleSocialSpyMenuClick(player, event.getRawSlot());
    }

    private SentinelService service() {
        return plugin.getSentinelService();
    }
}
