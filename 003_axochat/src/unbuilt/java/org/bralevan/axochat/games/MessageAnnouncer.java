/*
 * Turns game events into chat, console, action-bar, title and sound output. Message templates come
 * first from the language manager, then from legacy keys in the games file, then from built-in
 * defaults. Their % and {} placeholders are rewritten to MiniMessage tags and resolved together
 * with a prefix tag and the game's common resolvers. Start, winner and no-winner messages are
 * looked up for each recipient; the console uses the lookup with a null player.
 */
package org.bralevan.axochat.games;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bralevan.axochat.AxoChat;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MessageAnnouncer {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final AxoChat plugin;
    /**
     * Both configuration references are taken once in the constructor and never fetched again.
     */
    private final FileConfiguration config;
    private final FileConfiguration gamesConfig;

    public MessageAnnouncer(AxoChat plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager().getConfig();
        this.gamesConfig = plugin.getConfigManager().getGames();
    }

    public String getPrefix() {
        return config.getString("games.prefix", "<gold>[Games]</gold> ");
    }

    /**
     * The question is inserted with Placeholder.parsed, so MiniMessage tags inside it render as
     * formatting. Player names and answers elsewhere use unparsed placeholders, which show as
     * plain text.
     */
    public void announceStart(Game game, String question) {
        String defaultTemplate = "%prefix%<yellow>Nuevo juego iniciado.</yellow>\n<white>%question%</white>\n<gray>Tienes %time_limit% segundos para responder.</gray>";
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(deserializeTemplate(
                getTemplate(player, "games.start", "messages.game-start", defaultTemplate),
                game.getCommonResolvers().resolver(Placeholder.parsed("question", question)).build()
            ));
        }
        plugin.getServer().getConsoleSender().sendMessage(deserializeTemplate(
            getTemplate(null, "games.start", "messages.game-start", defaultTemplate),
            game.getCommonResolvers().resolver(Placeholder.parsed("question", question)).build()
        ));
        // The default sound is already in namespaced form, so resolveSound finds it with its first
        // lookup.
        playConfiguredSound("games.sounds.start", "sounds.game-start", "minecraft:entity.experience_orb.pickup");
    }

    /**
     * The player and winner tags carry the same name, and the answer and palabra_secreta tags
     * carry the same text, so templates written with either name work. The sound plays for
     * everyone; the title is shown only to the winner.
     */
    public void announceWinner(Game game, Player winner, String answer, List<String> rewardPreviewLines) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Component message = deserializeTemplate(
                getWinnerTemplate(game, player),
                game.getCommonResolvers()
                    .resolver(Placeholder.unparsed("player", winner.getName()))
                    .resolver(Placeholder.unparsed("winner", winner.getName()))
                    .resolver(Placeholder.unparsed("answer", answer))
                    .resolver(Placeholder.unparsed("palabra_secreta", answer))
                .build()
            );
            // The reward preview is attached as hover text to the whole message, only when the
            // feature is enabled and there are lines to show.
            if (config.getBoolean("games.visual.hover-reward.enabled", true) && !rewardPreviewLines.isEmpty()) {
                message = message.hoverEvent(HoverEvent.showText(parseLines(rewardPreviewLines)));
            }
            player.sendMessage(message);
        }
        plugin.getServer().getConsoleSender().sendMessage(deserializeTemplate(
            getWinnerTemplate(game, null),
            game.getCommonResolvers()
                .resolver(Placeholder.unparsed("player", winner.getName()))
                .resolver(Placeholder.unparsed("winner", winner.getName()))
                .resolver(Placeholder.unparsed("answer", answer))
                .resolver(Placeholder.unparsed("palabra_secreta", answer))
            .build()
        ));
        // For ENTITY_PLAYER_LEVELUP, resolveSound first looks up "entity_player_levelup". If that
        // is not found, it looks up minecraft:entity.player.levelup.
        playConfiguredSound("games.sounds.win", "sounds.game-win", "ENTITY_PLAYER_LEVELUP");
        showWinnerTitle(winner);
    }

    public void announceNoWinner(Game game, String answer) {
        String defaultTemplate = "%prefix%<red>Nadie ganó el juego.</red>\n<gray>La respuesta correcta era: <yellow>%answer%</yellow></gray>";
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(deserializeTemplate(
                getTemplate(player, "games.no-winner", "messages.game-timeout", defaultTemplate),
                game.getCommonResolvers().resolver(Placeholder.unparsed("answer", answer)).build()
            ));
        }
        plugin.getServer().getConsoleSender().sendMessage(deserializeTemplate(
            getTemplate(null, "games.no-winner", "messages.game-timeout", defaultTemplate),
            game.getCommonResolvers().resolver(Placeholder.unparsed("answer", answer)).build()
        ));
        playConfiguredSound("games.sounds.no-winner", "sounds.game-timeout", "ENTITY_VILLAGER_NO");
    }

    /**
     * Reads only messages.<key> from the games file. A missing or empty format sends nothing and
     * plays no sound. The sound default is empty, so a sound plays only when one is configured
     * under either path.
     */
    public void announceLegacy(String messageKey, TagResolver... resolvers) {
        String messageFormat = gamesConfig.getString("messages." + messageKey);
        if (messageFormat == null || messageFormat.isEmpty()) {
            return;
        }

        Component message = deserializeTemplate(
            messageFormat,
            TagResolver.builder()
                .resolver(Placeholder.parsed("prefix", getPrefix()))
                .resolvers(resolvers)
                .build()
        );
        Bukkit.broadcast(message);
        playConfiguredSound("games.sounds." + messageKey, "sounds." + messageKey, "");
    }

    /**
     * Builds one component and sends it to everyone, with no per-player language lookup. The
     * seconds value is inserted unparsed.
     */
    public void broadcastActionBar(Game game, int secondsLeft) {
        String format = config.getString(
            "games.visual.actionbar.format",
            "<gold>[Games]</gold> <yellow>%game_name%</yellow> termina en <red>%seconds%s</red>"
        );
        Component actionBar = deserializeTemplate(
            format,
            game.getCommonResolvers().resolver(Placeholder.unparsed("seconds", String.valueOf(secondsLeft))).build()
        );
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendActionBar(actionBar);
        }
    }

    private void showWinnerTitle(Player winner) {
        if (!config.getBoolean("games.visual.title.enabled", true)) {
            return;
        }

        Component title = deserializeTemplate(
            config.getString("games.visual.title.title", "<gold>GANADOR</gold>"),
            TagResolver.empty()
        );
        Component subtitle = deserializeTemplate(
            config.getString("games.visual.title.subtitle", "<yellow>%player%</yellow>"),
            Placeholder.unparsed("player", winner.getName())
        );

        // Fades in over 300 ms, stays for 2 s, and fades out over 600 ms.
        winner.showTitle(Title.title(title, subtitle, Title.Times.times(
            Duration.ofMillis(300L),
            Duration.ofSeconds(2L),
            Duration.ofMillis(600L)
        )));
    }

    /**
     * Placeholders are converted first, and the prefix resolver is always placed before the
     * caller's resolvers. Example: "%prefix%<yellow>Hi %player%" becomes "<prefix><yellow>Hi
     * <player>" before it is parsed.
     */
    private Component deserializeTemplate(String template, TagResolver... resolvers) {
        String converted = convertPlaceholders(template);
        TagResolver merged = TagResolver.builder()
            .resolver(Placeholder.parsed("prefix", getPrefix()))
            .resolvers(resolvers)
            .build();

        return MINI_MESSAGE.deserialize(converted, merged);
    }

    /**
     * Joining with newlines yields one multi-line component, which is used as hover text.
     */
    private Component parseLines(List<String> lines) {
        return deserializeTemplate(String.join("\n", lines), TagResolver.empty());
    }

    /**
     * Blank strings count as missing at each step, so a whitespace-only translation falls through
     * to the legacy key and then to the default. A null player is passed through to the language
     * manager for the console copy.
     */
    private String getTemplate(Player player, String messagesPath, String legacyPath, String defaultValue) {
        String deMensajes = plugin.getLanguageManager().getMessage(player, messagesPath, null);
        if (deMensajes != null && !deMensajes.isBlank()) {
            return deMensajes;
        }

        String deLegado = gamesConfig.getString(legacyPath);
        if (deLegado != null && !deLegado.isBlank()) {
            return deLegado;
        }

        return defaultValue;
    }

    /**
     * Tries a per-game list under games.templates.<gameName>.juego_del_chat, then the shared
     * games.juego_del_chat list, and joins the lines with newlines. Unlike getTemplate, it has no
     * legacy games-file fallback before the built-in template.
     */
    private String getWinnerTemplate(Game game, Player player) {
        List<String> porJuego = plugin.getLanguageManager().getMessageList(
            player,
            "games.templates." + game.getGameName() + ".juego_del_chat"
        );
        if (!porJuego.isEmpty()) {
            return String.join("\n", porJuego);
        }

        List<String> compartido = plugin.getLanguageManager().getMessageList(
            player,
            "games.juego_del_chat"
        );
        if (!compartido.isEmpty()) {
            return String.join("\n", compartido);
        }

        return defaultWinnerTemplate();
    }

    /**
     * Names may hold letters, digits and underscores. "%time_limit%" becomes "<time_limit>" and
     * "{winner}" becomes "<winner>". Text such as "50 % off" has no name between markers and is
     * left as it is.
     */
    private String convertPlaceholders(String template) {
        return template
            .replaceAll("%([a-zA-Z0-9_]+)%", "<$1>")
            .replaceAll("\\{([a-zA-Z0-9_]+)}", "<$1>");
    }

    /**
     * games.sounds.enabled is a master switch. The sound name comes from configPath in the main
     * config, or else from legacyPath in the games file, or else from defaultSound. An unknown
     * name logs a warning and plays nothing. Each player hears the sound at their own location, at
     * volume 1 and pitch 1.
     */
    private void playConfiguredSound(String configPath, String legacyPath, String defaultSound) {
        if (!config.getBoolean("games.sounds.enabled", true)) {
            return;
        }

        String soundName = config.getString(configPath);
        if (soundName == null || soundName.isBlank()) {
            soundName = gamesConfig.getString(legacyPath, defaultSound);
        }

        if (soundName == null || soundName.isBlank()) {
            return;
        }

        Sound sound = resolveSound(soundName);
        if (sound == null) {
            plugin.getLogger().warning("[AxoChat Games] Sonido no válido: " + soundName);
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    /**
     * The first lookup treats the lowercased name as a namespaced key, with minecraft as the
     * namespace when none is given. The fallback turns underscores into dots, so an enum-style
     * name like ENTITY_VILLAGER_NO is tried as minecraft:entity.villager.no.
     */
    private Sound resolveSound(String soundName) {
        String normalized = soundName.toLowerCase(Locale.ROOT);

        Sound sound = Registry.SOUNDS.get(NamespacedKey.fromString(normalized));
        if (sound != null) {
            return sound;
        }

        return Registry.SOUNDS.get(NamespacedKey.minecraft(normalized.replace('_', '.')));
    }

    /**
     * Uses the {palabra_secreta} and {winner} placeholders, which convertPlaceholders turns into
     * the tags announceWinner fills. It has no prefix placeholder.
     */
    private String defaultWinnerTemplate() {
        return "<yellow>\u2588\n<gold>\u2588 <yellow>\u2588 <gold>\u2588     <dark_gray>\u00ab <gold><bold>JUEGO DEL CHAT </bold><dark_gray>\u00bb\n<gold>\u2588\u2588<yellow>\u2588\u2588\u2588<gold>\u2588\u2588   <dark_gray>\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n<gold>\u2588\u2588<yellow>\u2588<white>\u2588<yellow>\u2588<gold>\u2588\u2588   <dark_gray>\u25aa <white>El primero en escribir:\n<gold>\u2588\u2588\u2588\u2588\u2588    <dark_gray>\u25aa <yellow><italic>' {palabra_secreta} ' </italic><white>gana!\n<dark_gray>\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d\n<green>Ganador: <yellow>{winner}\n";
    }
}
