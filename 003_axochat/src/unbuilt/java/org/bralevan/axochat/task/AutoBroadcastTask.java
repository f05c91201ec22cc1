/*
 * Broadcasts groups of configured lines to the whole server on a repeating timer. start reads the
 * auto-broadcast config, caches every non-empty string list under "messages" as one group, and
 * schedules broadcastNext through the plugin's scheduler adapter; stop cancels that timer so a
 * later start can schedule again. Each tick picks one group, either in rotation or at random, and
 * sends each of its lines through MessageParser. The cache and the order flag are reloaded only by
 * start, so config edits apply after a stop and start.
 */
package org.bralevan.axochat.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.utils.TaskWrapper;
import org.bukkit.configuration.ConfigurationSection;

public class AutoBroadcastTask {

    private final AxoChat plugin;
    /**
     * Position of the next group in order mode; reset to 0 on each reload and kept in range by the
     * modulo in broadcastNext.
     */
    private int currentIndex = 0;
    private final Random random = new Random();
    private TaskWrapper task;

    /**
     * One inner list per config key, in key order; broadcastNext does nothing while this is empty.
     */
    private List<List<String>> cachedMessages = List.of();
    private boolean inOrder = true;

    public AutoBroadcastTask(AxoChat plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (!plugin.getConfigManager().getAutoBroadcast().getBoolean("enabled", true)) return;
        // Guards against scheduling a second timer while one is already running.
        if (task != null) return;

        cacheMessages();

        long intervalSeconds = plugin.getConfigManager().getAutoBroadcast().getLong("interval", 300L);

        // The interval is both the first delay and the period, so with the default of 300 the
        // first broadcast comes 300 seconds after start.
        task = plugin.getSchedulerAdapter().runTimer(this::broadcastNext, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void broadcastNext() {
        // With nobody online the rotation does not advance, so no group is skipped while the
        // server is empty.
        if (plugin.getServer().getOnlinePlayers().isEmpty()) return;
        if (cachedMessages.isEmpty()) return;

        List<String> messages;
        if (inOrder) {
            messages = cachedMessages.get(currentIndex);
            // With 3 groups the index runs 0, 1, 2, 0, and so on.
            currentIndex = (currentIndex + 1) % cachedMessages.size();
        } else {
            messages = cachedMessages.get(random.nextInt(cachedMessages.size()));
        }

        for (String message : messages) {
            plugin.getServer().broadcast(MessageParser.parse(plugin, message));
        }
    }

    private void cacheMessages() {
        ConfigurationSection section = plugin.getConfigManager().getAutoBroadcast().getConfigurationSection("messages");
        if (section == null) {
            cachedMessages = List.of();
            return;
        }

        List<List<String>> loadedMessages = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            List<String> messages = plugin.getConfigManager().getAutoBroadcast().getStringList("messages." + key);
            if (!messages.isEmpty()) {
                // Each group is copied into its own read-only list.
                loadedMessages.add(Collections.unmodifiableList(new ArrayList<>(messages)));
            }
        }
        cachedMessages = List.copyOf(loadedMessages);
        // Read only when a messages section exists; otherwise the previous order flag is kept.
        inOrder = plugin.getConfigManager().getAutoBroadcast().getBoolean("in-order", true);
        currentIndex = 0;
    }
}
