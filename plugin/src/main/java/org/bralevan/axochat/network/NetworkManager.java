/*
 * Exposes the plugin's cross-server operations as one-line forwards to a NetworkService built in
 * the constructor: chat, staff chat, private message, spy and announcement broadcasts,
 * reply-target and snapshot storage, plus init and shutdown. No method adds checks, logic or state
 * of its own. Arguments and return values pass through unchanged, so behavior on null or failing
 * input is whatever NetworkService does.
 */
package org.bralevan.axochat.network;

import java.util.UUID;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.ReplyTarget;
import org.bukkit.entity.Player;

/**
 * Facade that delegates network operations to {@link NetworkService}.
 */
public class NetworkManager {

    /**
     * The only state. It is created once per manager and shared by every forwarding call, so all
     * callers reach the same service instance.
     */
    private final NetworkService service;

    public NetworkManager(AxoChat plugin) {
        this.service = new NetworkService(plugin);
    }

    public void init() {
        service.init();
    }

    public void shutdown() {
        service.shutdown();
    }

    public boolean isNetworkActive() {
        return service.isNetworkActive();
    }

    public String getServerName() {
        return service.getServerName();
    }

    public void broadcastChat(Player sender, String message, String format) {
        service.broadcastChat(sender, message, format);
    }

    /**
     * The three staff-chat overloads differ only in which sender details they hand over. Choosing
     * what to do with them is left to the service.
     */
    public void broadcastStaffChat(Player sender, String message) {
        service.broadcastStaffChat(sender, message);
    }

    public void broadcastStaffChat(String senderName, String message) {
        service.broadcastStaffChat(senderName, message);
    }

    public void broadcastStaffChat(String senderName, UUID senderUniqueId, String message) {
        service.broadcastStaffChat(senderName, senderUniqueId, message);
    }

    public void broadcastPrivateMessage(Player sender, String targetPlayerName, String message) {
        service.broadcastPrivateMessage(sender, targetPlayerName, message);
    }

    public void saveReplyTarget(UUID playerId, UUID targetId, String targetName) {
        service.saveReplyTarget(playerId, targetId, targetName);
    }

    public ReplyTarget resolveReplyTarget(UUID playerId) {
        return service.resolveReplyTarget(playerId);
    }

    /**
     * ttlSeconds is passed on unchanged, so the service decides how zero or negative values are
     * handled.
     */
    public void saveSnapshot(String id, String snapshotJson, int ttlSeconds) {
        service.saveSnapshot(id, snapshotJson, ttlSeconds);
    }

    public String getSnapshot(String id) {
        return service.getSnapshot(id);
    }

    public void broadcastSpy(String senderName, String targetName, String message) {
        service.broadcastSpy(senderName, targetName, message);
    }

    public void broadcastCommandSpy(String senderName, String command) {
        service.broadcastCommandSpy(senderName, command);
    }

    public void broadcastNetworkAnnouncement(String message) {
        service.broadcastNetworkAnnouncement(message);
    }
}
