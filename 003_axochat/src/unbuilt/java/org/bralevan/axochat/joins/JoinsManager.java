/*
 * Reads join formats from the joins config, picks one per player on join or quit, and runs its
 * actions in order through the plugin's scheduler adapter. load sorts formats by descending
 * priority, so findFormat returns the highest-priority match. Actions run as a queue that pauses
 * at each positive DelayAction by rescheduling itself at the next index. A generation counter,
 * bumped by load and unload, stops queues started before a reload or unload at their next step.
 */
package org.bralevan.axochat.joins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.actions.DelayAction;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class JoinsManager {

    private static final String JOIN_PERMISSION_PREFIX = "axochat.join.";
    private static final String LEGACY_JOIN_PERMISSION_PREFIX = "axojoin.";
    /**
     * Holding this permission suppresses both join and quit actions, while each of the two below
     * suppresses only its own side.
     */
    private static final String SILENT_PERMISSION = "axochat.join.silent";
    private static final String SILENT_JOIN_PERMISSION = "axochat.join.silentjoin";
    private static final String SILENT_QUIT_PERMISSION = "axochat.join.silentquit";

    private final AxoChat plugin;
    private final List<JoinFormat> formats = new ArrayList<>();
    private final ActionFactory actionFactory;
    /**
     * Each queue captures this value when it starts and stops as soon as the value differs.
     */
    private int actionGeneration;

    public JoinsManager(AxoChat plugin) {
        this.plugin = plugin;
        this.actionFactory = new ActionFactory(plugin);
    }

    public void load() {
        actionGeneration++;
        // Clearing first makes a reload replace the formats rather than append to them. With no
        // "formats" section, the list stays empty and every join and quit finds no format.
        formats.clear();
        ConfigurationSection formatsSection = plugin.getConfigManager().getJoins().getConfigurationSection("formats");
        if (formatsSection == null) return;

        for (String key : formatsSection.getKeys(false)) {
            ConfigurationSection formatSection = formatsSection.getConfigurationSection(key);
            if (formatSection == null) continue;

            int priority = formatSection.getInt("priority", 0);
            // Legacy permissions are rewritten, for example "axojoin.vip" becomes
            // "axochat.join.vip". A blank value becomes "", which findFormat treats as no
            // requirement.
            String permission = normalizeJoinPermission(formatSection.getString("permission", ""));
            boolean firstJoin = formatSection.getBoolean("first-join", false);
            List<String> joinActions = formatSection.getStringList("join.actions");
            List<String> quitActions = formatSection.getStringList("quit.actions");

            formats.add(new JoinFormat(priority, permission, firstJoin, joinActions, quitActions));
        }

        // Formats are sorted by descending priority, so 1, 5, 3 become 5, 3, 1. List.sort is
        // stable, so equal priorities keep their config order.
        formats.sort(Comparator.comparingInt(JoinFormat::getPriority).reversed());
    }

    public void unload() {
        actionGeneration++;
        formats.clear();
    }

    public void handleJoin(Player player) {
        // Check silent join permission
        if (player.hasPermission(SILENT_PERMISSION) || player.hasPermission(SILENT_JOIN_PERMISSION)) return;

        // Only a player who has never played before gets first-join formats.
        boolean isFirstJoin = !player.hasPlayedBefore();
        JoinFormat format = findFormat(player, isFirstJoin);
        if (format == null) return;

        executeActions(player, format.getJoinActions(), true);
    }

    public void handleQuit(Player player) {
        if (player.hasPermission(SILENT_PERMISSION) || player.hasPermission(SILENT_QUIT_PERMISSION)) return;

        // Quit always asks for non-first-join formats, so a first-join format never supplies quit
        // actions.
        JoinFormat format = findFormat(player, false);
        if (format == null) return;

        executeActions(player, format.getQuitActions(), false);
    }

    private JoinFormat findFormat(Player player, boolean isFirstJoinFormat) {
        for (JoinFormat format : formats) {
            // A format matches only when its first-join flag equals the one requested and its
            // permission is empty or held by the player.
            if (format.isFirstJoin() != isFirstJoinFormat) continue;

            String permission = format.getPermission();
            if (permission != null && !permission.isEmpty() && !player.hasPermission(permission)) continue;

            return format;
        }
        return null;
    }

    private String normalizeJoinPermission(String permission) {
        if (permission == null || permission.isBlank()) {
            return "";
        }
        String normalized = permission.trim();
        if (normalized.startsWith(LEGACY_JOIN_PERMISSION_PREFIX)) {
            return JOIN_PERMISSION_PREFIX + normalized.substring(LEGACY_JOIN_PERMISSION_PREFIX.length());
        }
        return normalized;
    }

    private void executeActions(Player player, List<String> actionStrings, boolean requireOnline) {
        if (actionStrings == null || actionStrings.isEmpty()) return;

        // Actions are built anew on every call, and strings that the factory cannot build are
        // dropped here.
        List<Action> actions = actionStrings.stream()
                .map(actionFactory::createAction)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (actions.isEmpty()) return;

        int generation = actionGeneration;
        Runnable actionQueue = () -> processActionQueue(player, actions, 0, requireOnline, generation);
        // Join queues are scheduled for the player and stop once the player is offline. Quit
        // queues use the general scheduler and skip the online check.
        if (requireOnline) {
            plugin.getSchedulerAdapter().runAt(player, actionQueue);
        } else {
            plugin.getSchedulerAdapter().run(actionQueue);
        }
    }

    private void processActionQueue(Player player, List<Action> actions, int currentIndex, boolean requireOnline, int generation) {
        // These checks run before the loop and again at every step, because a delay or action can
        // span a reload or a logout.
        if (generation != actionGeneration) {
            return;
        }
        if (requireOnline && !player.isOnline()) {
            return;
        }

        for (int i = currentIndex; i < actions.size(); i++) {
            if (generation != actionGeneration) {
                return;
            }
            if (requireOnline && !player.isOnline()) {
                return;
            }

            Action action = actions.get(i);
            // A DelayAction with positive ticks schedules the rest of the list from the next index
            // and returns. One with zero or fewer ticks is passed over without waiting.
            if (action instanceof DelayAction) {
                long delayTicks = ((DelayAction) action).getTicks();
                int nextIndex = i + 1;
                if (delayTicks > 0) {
                    Runnable delayedQueue = () -> processActionQueue(player, actions, nextIndex, requireOnline, generation);
                    if (requireOnline) {
                        plugin.getSchedulerAdapter().runLater(player, delayedQueue, delayTicks);
                    } else {
                        // This path takes a time in milliseconds, so each tick becomes 50 ms: 2
                        // seconds give 40 ticks, which give 2000 ms.
                        plugin.getSchedulerAdapter().runLater(delayedQueue, delayTicks * 50L, TimeUnit.MILLISECONDS);
                    }
                    return;
                }
            } else {
                action.execute(player);
            }
        }
    }
}
