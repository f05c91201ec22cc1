/*
 * Builds and delivers every game broadcast: start, winner, no-winner, keyed legacy messages, the
 * countdown action bar, the winner title and their sounds. Templates come from the language
 * manager for a given player, then from the games config, then from hard-coded defaults. Each
 * template passes through convertPlaceholders and MiniMessage, with the prefix resolver always
 * merged in. The start, winner and no-winner methods render once per online player, because the
 * language lookup takes the player, and once more for the console with a null player. Each of them
 * then plays one sound to everyone.
 */
package org.bralevan.axochat.games;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Sends stylish announcements for game start/end.
 */
public class MessageAnnouncer {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final AxoChat plugin;
    /**
     * Main plugin config, read once in the constructor and used for the prefix, visual settings
     * and sound settings.
     */
    private final FileConfiguration config;
    /**
     * Games config, used for legacy message templates and legacy sound names.
     */
    private final FileConfiguration gamesConfig;

    public MessageAnnouncer(AxoChat plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager().getConfig();
        this.gamesConfig = plugin.getConfigManager().getGames();
    }

    /**
     * The default prefix ends in a space, so templates can put %prefix% directly before text. It
     * is inserted as a parsed placeholder, so its tags render as formatting.
     */
    public String getPrefix() {
        return config.getString("games.prefix", "<gold>[Games]</gold> ");
    }

    /**
     * The question is inserted with Placeholder.parsed, so MiniMessage tags inside it are
     * rendered. The winner name and the answer in the other methods are unparsed and print as
     * plain text.
     */
    public void announceStart(Game game, String question) {
        String defaultTemplate = "%prefix%<yellow>Nuevo juego iniciado.</yellow>\n<white>%question%</white>\n<gray>Tienes %time_limit% segundos para responder.</gray>";

        // The template is resolved per player, so players can see different wording, and the
        // resolver set is rebuilt for each of them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Text.send(player, deserializeTemplate(
                    getTemplate(player, "games.start", "messages.game-start", defaultTemplate),
                    game.getCommonResolvers()
                            .resolver(Placeholder.parsed("question", question))
                            .build()));
        }

        // The console copy looks up the same template with a null player.
        Text.send(plugin.getServer().getConsoleSender(), deserializeTemplate(
                getTemplate(null, "games.start", "messages.game-start", defaultTemplate),
                game.getCommonResolvers()
                        .resolver(Placeholder.parsed("question", question))
                        .build()));
        // The sound name comes from games.sounds.start in the main config, then sounds.game-start
        // in the games config, then this built-in name.
        playConfiguredSound("games.sounds.start", "sounds.game-start", "ENTITY_EXPERIENCE_ORB_PICKUP");
    }

    /**
     * Both player and winner map to the winner's name, and both answer and palabra_secreta map to
     * the answer, so a template may use either name. All four are unparsed, so a name or answer
     * containing tags prints literally.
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
                            .build());

            // The hover preview is attached only when enabled (default true) and the preview list
            // has lines. The lines are joined into one hover component, and the console copy below
            // never gets a hover.
            if (config.getBoolean("games.visual.hover-reward.enabled", true) && !rewardPreviewLines.isEmpty()) {
                message = message.hoverEvent(HoverEvent.showText(parseLines(rewardPreviewLines)));
            }

            Text.send(player, message);
        }

        Text.send(plugin.getServer().getConsoleSender(), deserializeTemplate(
                getWinnerTemplate(game, null),
                game.getCommonResolvers()
                        .resolver(Placeholder.unparsed("player", winner.getName()))
                        .resolver(Placeholder.unparsed("winner", winner.getName()))
                        .resolver(Placeholder.unparsed("answer", answer))
                        .resolver(Placeholder.unparsed("palabra_secreta", answer))
                        .build()));
        playConfiguredSound("games.sounds.win", "sounds.game-win", "ENTITY_PLAYER_LEVELUP");

        // The title goes only to the winner, after the chat lines and the sound.
        showWinnerTitle(winner);
    }

    public void announceNoWinner(Game game, String answer) {
        String defaultTemplate = "%prefix%<red>Nadie ganó el juego.</red>\n<gray>La respuesta correcta era: <yellow>%answer%</yellow></gray>";

        for (Player player : Bukkit.getOnlinePlayers()) {
            Text.send(player, deserializeTemplate(
                    getTemplate(player, "games.no-winner", "messages.game-timeout", defaultTemplate),
                    game.getCommonResolvers()
                            .resolver(Placeholder.unparsed("answer", answer))
                            .build()));
        }

        Text.send(plugin.getServer().getConsoleSender(), deserializeTemplate(
                getTemplate(null, "games.no-winner", "messages.game-timeout", defaultTemplate),
                game.getCommonResolvers()
                        .resolver(Placeholder.unparsed("answer", answer))
                        .build()));
        playConfiguredSound("games.sounds.no-winner", "sounds.game-timeout", "ENTITY_VILLAGER_NO");
    }

    /**
     * Looks up messages.<key> in the games config only, with no language lookup and no hard-coded
     * fallback. A missing or empty entry sends nothing and plays no sound. The message is rendered
     * once and sent through Text.broadcast instead of per player.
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
                        .build());

        Text.broadcast(message);
        // The empty default means a key with nothing set at games.sounds.<key> or sounds.<key>
        // stays silent, because playConfiguredSound returns on a blank name.
        playConfiguredSound("games.sounds." + messageKey, "sounds." + messageKey, "");
    }

    /**
     * The seconds go in as a string: with 30 left, the default format's %seconds%s becomes
     * <seconds>s and renders as 30s.
     */
    public void broadcastActionBar(Game game, int secondsLeft) {
        String format = config.getString("games.visual.actionbar.format", "<gold>[Games]</gold> <yellow>%game_name%</yellow> termina en <red>%seconds%s</red>");
        Component actionBar = deserializeTemplate(format,
                game.getCommonResolvers()
                        .resolver(Placeholder.unparsed("seconds", String.valueOf(secondsLeft)))
                        .build());

        // The bar has no per-player parts, so it is rendered once and the same component goes to
        // every online player.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Text.sendActionBar(player, actionBar);
        }
    }

    /**
     * Turned off by games.visual.title.enabled. The subtitle's %player% becomes <player> and is
     * filled with the winner's name as plain text.
     */
    private void showWinnerTitle(Player winner) {
        if (!config.getBoolean("games.visual.title.enabled", true)) {
            return;
        }

        Component title = deserializeTemplate(
                config.getString("games.visual.title.title", "<gold>GANADOR</gold>"),
                TagResolver.empty());
        Component subtitle = deserializeTemplate(
                config.getString("games.visual.title.subtitle", "<yellow>%player%</yellow>"),
                Placeholder.unparsed("player", winner.getName()));
        Text.sendTitle(winner, title, subtitle, 6, 40, 12);
    }

    /**
     * Converts %name% and {name} markers to MiniMessage tags, then parses with a prefix resolver
     * plus the caller's resolvers, so every template can use %prefix% without the caller supplying
     * it.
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
     * Reward preview lines are joined with newlines and parsed with only the prefix resolver, so
     * no other placeholder in them is filled.
     */
    private Component parseLines(List<String> lines) {
        return deserializeTemplate(String.join("\n", lines), TagResolver.empty());
    }

    /**
     * Returns the first non-blank value of three: the language message at messagesPath for the
     * player (null for the console), the games config value at legacyPath, then defaultValue. A
     * blank string counts as missing, so an entry of only spaces falls through to the next source.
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
     * Prefers the per-game list games.templates.<game name>.juego_del_chat, then the shared
     * games.juego_del_chat list, then the built-in template. List entries are joined with
     * newlines, and an empty list counts as absent.
     */
    private String getWinnerTemplate(Game game, Player player) {
        List<String> porJuego = plugin.getLanguageManager().getMessageList(player,
                "games.templates." + game.getGameName() + ".juego_del_chat");
        if (!porJuego.isEmpty()) {
            return String.join("\n", porJuego);
        }

        List<String> compartido = plugin.getLanguageManager().getMessageList(player,
                "games.juego_del_chat");
        if (!compartido.isEmpty()) {
            return String.join("\n", compartido);
        }

        return defaultWinnerTemplate();
    }

    /**
     * Turns %name% and {name} into <name>: "Winner: {winner} in %seconds%s" becomes "Winner:
     * <winner> in <seconds>s". Only letters, digits and underscores count as a name, so a lone %
     * or an empty {} is left as is.
     */
    private String convertPlaceholders(String template) {
        return template
                .replaceAll("%([a-zA-Z0-9_]+)%", "<$1>")
                .replaceAll("\\{([a-zA-Z0-9_]+)}", "<$1>");
    }

    /**
     * Nothing plays when games.sounds.enabled is false. The name comes from configPath in the main
     * config, then legacyPath in the games config, then defaultSound. A blank result means
     * silence, and a name resolveSound cannot match logs a warning and plays nothing.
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
            // Each player hears it at their own location, with volume and pitch both 1.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    /**
     * First tries the name as a namespaced key, e.g. "minecraft:entity.player.levelup". If that
     * finds nothing, underscores become dots, so "ENTITY_PLAYER_LEVELUP" resolves to
     * "minecraft:entity.player.levelup". Last, a sound whose key reads the same with its dots as
     * underscores is taken, so "ENTITY_EXPERIENCE_ORB_PICKUP" finds
     * "minecraft:entity.experience_orb.pickup".
     */
    private Sound resolveSound(String soundName) {
        // Lowercased with the root locale, so the match does not depend on the server's default
        // locale.
        String normalized = soundName.toLowerCase(Locale.ROOT);
        Sound sound = Registry.SOUNDS.get(NamespacedKey.fromString(normalized));
        if (sound != null) {
            return sound;
        }
        sound = Registry.SOUNDS.get(NamespacedKey.fromString("minecraft:" + normalized.replace('_', '.')));
        if (sound != null) {
            return sound;
        }
        // The fallback walks every registered sound and returns the first whose key, with dots
        // turned to underscores, equals the name. The namespace is not compared.
        for (Sound candidate : Registry.SOUNDS) {
            if (candidate.getKey().getKey().replace('.', '_').equals(normalized)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Built-in winner template. Its {palabra_secreta} and {winner} markers become tags through
     * convertPlaceholders and are filled from the resolvers built in announceWinner.
     */
    private String defaultWinnerTemplate() {
        return "<yellow>\u2588\n<gold>\u2588 <yellow>\u2588 <gold>\u2588     <dark_gray>\u00ab <gold><bold>JUEGO DEL CHAT </bold><dark_gray>\u00bb\n<gold>\u2588\u2588<yellow>\u2588\u2588\u2588<gold>\u2588\u2588   <dark_gray>\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n<gold>\u2588\u2588<yellow>\u2588<white>\u2588<yellow>\u2588<gold>\u2588\u2588   <dark_gray>\u25aa <white>El primero en escribir:\n<gold>\u2588\u2588\u2588\u2588\u2588    <dark_gray>\u25aa <yellow><italic>' {palabra_secreta} ' </italic><white>gana!\n<dark_gray>\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d\n<green>Ganador: <yellow>{winner}\n";
    }
}
