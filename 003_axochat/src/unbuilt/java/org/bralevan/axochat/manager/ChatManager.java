package org.bralevan.axochat.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.storage.PlayerData;
import org.bralevan.axochat.storage.PlayerDataStore;

/**
 * Gestor de chat de AxoChat
 * 
 * Esta clase centraliza el estado de chat de cada jugador, incluyendo:
 * - Objetivos de respuesta (tells/replies)
 * - Sistema social spy (espionaje)
 * - Sistema de ignoreos entre jugadores
 * - Advertencias de Unicode
 * - Silenciados
 * - Color de chat y filtro de chat
 *
 */
public class ChatManager {

    private final AxoChat plugin;
    private final PlayerDataStore playerDataStore;
    /**
     * Kept only in memory, unlike the rest of the state here, which goes through playerDataStore.
     * ConcurrentHashMap rejects null keys and values.
     */
    private final Map<UUID, UUID> replyTargets = new ConcurrentHashMap<>();

    public ChatManager(AxoChat plugin, PlayerDataStore playerDataStore) {
        this.plugin = plugin;
        this.playerDataStore = playerDataStore;
    }

    /**
     * Registra el objetivo actual de /reply para ambos jugadores.
     */
    public void setReplyTarget(UUID playerId, UUID targetId) {
        // Stored both ways so either side can reply. If A tells B and then C tells B, B and C now
        // point at each other while A still points at B.
        replyTargets.put(playerId, targetId);
        replyTargets.put(targetId, playerId);
    }

    /**
     * Obtiene el último jugador con el que este jugador cruzó un /tell.
     */
    public UUID getReplyTarget(UUID playerId) {
        return replyTargets.get(playerId);
    }

    /**
     * ============================================================
     * SOCIAL SPY (ESPIONAJE DE CHAT)
     * ============================================================
     <p>
     * Activa o desactiva el modo espionaje para un jugador.
     *
     * @param playerId UUID del jugador a modificar
     * @return el nuevo estado del modo espionaje
     */
    public boolean toggleSpy(UUID playerId) {
        // Every change in this class is saved right after it is made, so no separate flush is
        // needed.
        PlayerData data = playerDataStore.get(playerId);
        boolean newState = data.toggleSpying();
        playerDataStore.save(playerId);
        return newState;
    }

    /**
     * Verifica si un jugador tiene activado el modo espionaje.
     * Siempre es false si el módulo "spy" no está activado.
     *
     * @param playerId UUID del jugador a verificar
     * @return true si el jugador está en modo espionaje, false en caso contrario
     */
    public boolean isSpying(UUID playerId) {
        // Checked before touching the store, so a disabled module or a missing module manager
        // always reads as not spying.
        if (plugin.getModuleManager() == null
                || !plugin.getModuleManager().isModuleEnabled("spy")) {
            return false;
        }
        return playerDataStore.get(playerId).spying();
    }

    /**
     * ============================================================
     * SISTEMA DE IGNOREOS (BLOQUEO DE JUGADORES)
     * ============================================================
     <p>
     * Activa o desactiva el bloqueo de un jugador por parte de otro.
     *
     * @param playerId UUID del jugador que aplica el bloqueo
     * @param targetId UUID del jugador que está siendo bloqueado
     * @return true si el jugador queda ignorando al objetivo
     */
    public boolean toggleIgnore(UUID playerId, UUID targetId) {
        PlayerData data = playerDataStore.get(playerId);
        boolean ignoring = data.toggleIgnore(targetId);
        playerDataStore.save(playerId);
        return ignoring;
    }

    public boolean setIgnore(UUID playerId, UUID targetId, boolean enabled) {
        PlayerData data = playerDataStore.get(playerId);
        data.setIgnore(targetId, enabled);
        playerDataStore.save(playerId);
        // Returns the requested state, not whether it differed from the stored one.
        return enabled;
    }

    /**
     * Verifica si un jugador está ignorando a otro.
     *
     * @param playerId UUID del jugador que podría estar aplicando el bloqueo
     * @param targetId UUID del jugador que podría estar bloqueado
     * @return true si el primer jugador ignora al segundo, false en caso contrario
     */
    public boolean isIgnoring(UUID playerId, UUID targetId) {
        return playerDataStore.get(playerId).ignoring(targetId);
    }

    /**
     * ============================================================
     * SISTEMA DE ADVERTENCIAS DE UNICODE
     * ============================================================
     <p>
     * Obtiene el número de advertencias por Unicode que tiene un jugador.
     *
     * @param playerId UUID del jugador a verificar
     * @return Número de advertencias actuales
     */
    public int getUnicodeWarnings(UUID playerId) {
        return playerDataStore.get(playerId).unicodeWarnings();
    }

    /**
     * Añade una advertencia por Unicode a un jugador.
     *
     * @param playerId UUID del jugador a advertir
     */
    public void addUnicodeWarning(UUID playerId) {
        playerDataStore.get(playerId).addUnicodeWarning();
        playerDataStore.save(playerId);
    }

    /**
     * Reinicia las advertencias por Unicode de un jugador.
     *
     * @param playerId UUID del jugador al que se le perdonan las advertencias
     */
    public void clearUnicodeWarnings(UUID playerId) {
        playerDataStore.get(playerId).clearUnicodeWarnings();
        playerDataStore.save(playerId);
    }

    /**
     * ============================================================
     * SISTEMA DE SILENCIADOS (TEMPORALES)
     * ============================================================
     <p>
     * Silencia a un jugador hasta el instante indicado.
     *
     * @param playerId   UUID del jugador a silenciar
     * @param expiresAtMillis Timestamp en milisegundos en que expira el mute
     */
    public void mutePlayer(UUID playerId, long expiresAtMillis) {
        // Muted with an empty reason and without shadow mode.
        mutePlayer(playerId, expiresAtMillis, "", false);
    }

    public void mutePlayer(UUID playerId, long expiresAtMillis, String reason, boolean shadowMuted) {
        playerDataStore.get(playerId).mute(expiresAtMillis, reason, shadowMuted);
        playerDataStore.save(playerId);
    }

    /**
     * Remueve el silenciamiento de un jugador.
     *
     * @param playerId UUID del jugador a des-silenciar
     */
    public void unmutePlayer(UUID playerId) {
        playerDataStore.get(playerId).unmute();
        playerDataStore.save(playerId);
    }

    /**
     * Verifica si un jugador está silenciado.
     * Comprueba tanto el tiempo de expiración del silenciamiento
     * como si el silenciamiento aún está activo.
     *
     * @param playerId UUID del jugador a verificar
     * @return true si el jugador está silenciado, false en caso contrario
     */
    public boolean isPlayerMuted(UUID playerId) {
        PlayerData data = playerDataStore.get(playerId);
        // When the mute has just expired it is persisted as cleared and reported as not muted. The
        // other mute getters do the same check first.
        if (data.expireMuteIfNeeded(System.currentTimeMillis())) {
            playerDataStore.save(playerId);
            return false;
        }
        return data.muted();
    }

    public long getMuteExpiresAtMillis(UUID playerId) {
        PlayerData data = playerDataStore.get(playerId);
        if (data.expireMuteIfNeeded(System.currentTimeMillis())) {
            playerDataStore.save(playerId);
            // 0L means there is no active mute.
            return 0L;
        }
        return data.muteExpiresAtMillis();
    }

    public String getMuteReason(UUID playerId) {
        PlayerData data = playerDataStore.get(playerId);
        if (data.expireMuteIfNeeded(System.currentTimeMillis())) {
            playerDataStore.save(playerId);
            return "";
        }
        return data.muteReason();
    }

    public boolean isShadowMuted(UUID playerId) {
        PlayerData data = playerDataStore.get(playerId);
        if (data.expireMuteIfNeeded(System.currentTimeMillis())) {
            playerDataStore.save(playerId);
            return false;
        }
        // The shadow flag only counts while a mute is active.
        return data.muted() && data.shadowMuted();
    }

    /**
     * ============================================================
     * SISTEMA DE COLORES DE CHAT
     * ============================================================
     <p>
     * Establece el color de chat de un jugador.
     *
     * @param playerId UUID del jugador
     * @param color Color de chat
     */
    public void setChatColor(UUID playerId, String color) {
        playerDataStore.get(playerId).chatColor(color);
        playerDataStore.save(playerId);
    }

    /**
     * Obtiene el color de chat de un jugador.
     *
     * @param playerId UUID del jugador
     * @return Color configurado
     */
    public String getChatColor(UUID playerId) {
        return playerDataStore.get(playerId).chatColor();
    }

    /**
     * ============================================================
     * SISTEMA DE FILTROS DE CHAT
     * ============================================================
     <p>
     * Activa o desactiva el filtro de chat para un jugador específico.
     *
     * @param playerId UUID del jugador
     * @param enabled true para activar el filtro, false para desactivarlo
     */
    public void setChatFilterEnabled(UUID playerId, boolean enabled) {
        playerDataStore.get(playerId).chatFilterEnabled(enabled);
        playerDataStore.save(playerId);
    }

    /**
     * Verifica si el filtro de chat está activado para un jugador específico.
     *
     * @param playerId UUID del jugador a verificar
     * @return true si el filtro de chat está activado, false en caso contrario
     */
    public boolean isChatFilterEnabled(UUID playerId) {
        return playerDataStore.get(playerId).chatFilterEnabled();
    }
}
