/*
 * Keeps per-player chat settings in memory and persists them either as one YAML file per UUID
 * under the player-data folder or as rows in a single SQLite or MySQL/MariaDB table, chosen once
 * from the config when the store is built. Reads go through a concurrent cache filled on first
 * access, and writes go to whichever backend was opened, with YAML as the fallback whenever SQL
 * setup is not chosen or fails. Every load or save also feeds two name indexes that back lookup by
 * last known name and tab completion. A record whose stored data could not be read is marked so
 * its defaults are never written over it, until it is unloaded.
 */
package org.bralevan.axochat.storage;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import org.bralevan.axochat.AxoChat;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Callers go through get or load to fill the cache, then save, saveAll or unload to persist, and
 * close when done so an open SQL connection is released.
 */
public final class PlayerDataStore {
    /**
     * Used both to build each player's file name and to recognise such files when scanning the
     * folder.
     */
    private static final String FILE_EXTENSION = ".yml";

    private final AxoChat plugin;
    /**
     * Resolved once in the constructor; the YAML backend reads and writes here, and the folder is
     * created even when SQL is used.
     */
    private final Path dataFolder;
    /**
     * Null means the YAML backend is active; every read and write branches on this field.
     */
    private final SqlStorage sqlStorage;
    /**
     * One live PlayerData per UUID; entries leave only through unload, so records fetched for
     * offline players stay cached until then.
     */
    private final ConcurrentMap<UUID, PlayerData> cache = new ConcurrentHashMap<>();
    /**
     * UUIDs whose stored record could not be read. Their cached defaults are not saved, so the
     * stored record is kept.
     */
    private final Set<UUID> failedLoads = ConcurrentHashMap.newKeySet();
    /**
     * Maps a trimmed, lower-cased name to the UUID last seen with it; entries are overwritten but
     * never removed, so an old name keeps pointing at its UUID.
     */
    private final ConcurrentMap<String, UUID> nameIndex = new ConcurrentHashMap<>();
    /**
     * Same keys as nameIndex, but keeps the name with its original casing so completions show it
     * as players wrote it.
     */
    private final ConcurrentMap<String, String> displayNameIndex = new ConcurrentHashMap<>();

    /**
     * The order matters: sqlStorage must be assigned before refreshNameIndexFromDisk runs, because
     * that method picks SQL or the folder scan based on it.
     */
    public PlayerDataStore(AxoChat plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder().toPath().resolve("player-data");
        ensureFolder();
        this.sqlStorage = createSqlStorage();
        refreshNameIndexFromDisk();
    }

    /**
     * computeIfAbsent runs loadFromDisk at most once per absent key, so concurrent callers for the
     * same UUID share one PlayerData.
     */
    public PlayerData get(UUID uuid) {
        return cache.computeIfAbsent(uuid, this::loadFromDisk);
    }

    /**
     * Stamps the current name onto the record and saves right away, so a rename reaches storage
     * and the index on join; the save is skipped when the stored record failed to load.
     */
    public PlayerData load(Player player) {
        PlayerData data = get(player.getUniqueId());
        data.lastKnownName(player.getName());
        indexName(player.getName(), player.getUniqueId());
        save(player.getUniqueId());
        return data;
    }

    public void loadOnlinePlayers() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            load(player);
        }
    }

    /**
     * A UUID not in the cache is ignored, so nothing is written for players never loaded.
     */
    public void save(UUID uuid) {
        PlayerData data = cache.get(uuid);
        if (data != null) {
            save(data);
        }
    }

    /**
     * Iterates the concurrent map's live view, so entries added or removed during the loop may or
     * may not be saved.
     */
    public void saveAll() {
        for (PlayerData data : cache.values()) {
            save(data);
        }
    }

    public void close() {
        if (sqlStorage != null) {
            sqlStorage.close();
        }
    }

    /**
     * Saving before removal keeps the last changes; clearing failedLoads lets the next get retry
     * reading storage instead of staying locked out of saves.
     */
    public void unload(UUID uuid) {
        save(uuid);
        cache.remove(uuid);
        failedLoads.remove(uuid);
    }

    /**
     * An online player's current name wins; otherwise get loads and caches the stored record, and
     * a null or blank stored name becomes empty.
     */
    public Optional<String> getLastKnownName(UUID uuid) {
        Player onlinePlayer = plugin.getServer().getPlayer(uuid);
        if (onlinePlayer != null) {
            return Optional.of(onlinePlayer.getName());
        }

        String storedName = get(uuid).lastKnownName();
        return storedName == null || storedName.isBlank() ? Optional.empty() : Optional.of(storedName);
    }

    /**
     * A cache miss triggers a full rescan of storage before giving up, so the first lookup of a
     * name not yet indexed costs a pass over every file or row.
     */
    public Optional<UUID> findUuidByLastKnownName(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }

        // Normalising matches indexName, so " Steve " and "steve" find the same entry.
        String normalized = normalizeName(name);
        UUID cached = nameIndex.get(normalized);
        if (cached != null) {
            return Optional.of(cached);
        }

        refreshNameIndexFromDisk();
        return Optional.ofNullable(nameIndex.get(normalized));
    }

    /**
     * A null prefix becomes "" and matches every name; the prefix is lower-cased but not trimmed.
     */
    public List<String> completeKnownPlayerNames(String prefix) {
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                suggestions.add(player.getName());
            }
        }

        for (String name : displayNameIndex.values()) {
            if (!name.isBlank() && name.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                suggestions.add(name);
            }
        }
        // Sorting before distinct keeps the result ordered; for prefix "st" with online "Steve"
        // and indexed "Steve" and "Stan", the sorted list [Stan, Steve, Steve] becomes [Stan,
        // Steve]. distinct compares exactly, so names that differ only in case both stay.
        suggestions.sort(Comparator.comparing(value -> value.toLowerCase(Locale.ROOT)));
        return suggestions.stream().distinct().toList();
    }

    /**
     * SQL is tried first when enabled; an absent row, or a failed query, falls back to the YAML
     * file for the same UUID.
     */
    private PlayerData loadFromDisk(UUID uuid) {
        if (sqlStorage != null) {
            Optional<PlayerData> sqlData = sqlStorage.load(uuid);
            if (sqlData.isPresent()) {
                PlayerData data = sqlData.get();
                indexName(data.lastKnownName(), uuid);
                return data;
            }
        }

        return loadFromYaml(uuid);
    }

    /**
     * A missing file gives plain defaults that are not marked as failed, so the first save creates
     * the file.
     */
    private PlayerData loadFromYaml(UUID uuid) {
        PlayerData data = new PlayerData(uuid);
        Path file = fileFor(uuid);
        if (!Files.isRegularFile(file)) {
            return data;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        // Any read or parse error lands in the catch below; fields already set before the error
        // stay in the returned object.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            configuration.load(reader);
            data.lastKnownName(configuration.getString("last-known-name", ""));
            data.spying(configuration.getBoolean("spy", false));
            data.ignoredPlayers(readUuidList(configuration.getStringList("ignored-players")));
            data.selectedChannel(configuration.getString("selected-channel", ""));
            data.listeningChannels(configuration.getStringList("listening-channels"));
            data.unicodeWarnings(configuration.getInt("unicode-warnings", 0));
            data.chatColor(configuration.getString("chat-color", ""));
            data.chatFilterEnabled(configuration.getBoolean("chat-filter-enabled", true));
            data.sentinelNotify(configuration.getBoolean("sentinel.notify", true));
            data.sentinelSpy(configuration.getBoolean("sentinel.spy", false));
            data.autocorrectEnabled(configuration.getBoolean("sentinel.autocorrect-enabled", true));
            data.socialSpyEnabledModules(configuration.getStringList("sentinel.social-spy.enabled-modules"));
            data.socialSpyDisabledModules(configuration.getStringList("sentinel.social-spy.disabled-modules"));
            // Mute fields are read only when the muted flag is true, so leftover expiry or reason
            // values on an unmuted record are ignored.
            if (configuration.getBoolean("mute.muted", false)) {
                data.mute(
                        configuration.getLong("mute.expires-at-millis", 0L),
                        configuration.getString("mute.reason", ""),
                        configuration.getBoolean("mute.shadow", false)
                );
                // When the expiry check reports a change, the record is written back at once so
                // storage matches what was just loaded.
                if (data.expireMuteIfNeeded(System.currentTimeMillis())) {
                    save(data);
                }
            }
            indexName(data.lastKnownName(), uuid);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "No se pudo cargar player-data/" + uuid + FILE_EXTENSION + ": " + exception.getMessage(), exception);
            // Marks the UUID so save skips it, keeping the unreadable file intact instead of
            // overwriting it with defaults.
            failedLoads.add(uuid);
        }

        return data;
    }

    /**
     * The failedLoads check comes first and covers both backends; only one backend is written per
     * call.
     */
    private void save(PlayerData data) {
        if (failedLoads.contains(data.uuid())) {
            return;
        }
        if (sqlStorage != null) {
            sqlStorage.save(data);
            indexName(data.lastKnownName(), data.uuid());
            return;
        }

        saveYaml(data);
    }

    /**
     * Writes the whole record each time, so every key is rewritten; collections are sorted so the
     * same data gives the same file text.
     */
    private void saveYaml(PlayerData data) {
        ensureFolder();
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("uuid", data.uuid().toString());
        configuration.set("last-known-name", data.lastKnownName());
        configuration.set("spy", data.spying());
        configuration.set("ignored-players", data.ignoredPlayersSnapshot().stream().map(UUID::toString).sorted().toList());
        configuration.set("mute.muted", data.muted());
        configuration.set("mute.expires-at-millis", data.muteExpiresAtMillis());
        configuration.set("mute.reason", data.muteReason());
        configuration.set("mute.shadow", data.shadowMuted());
        configuration.set("selected-channel", data.selectedChannel());
        configuration.set("listening-channels", data.listeningChannelsSnapshot().stream().sorted().toList());
        configuration.set("unicode-warnings", data.unicodeWarnings());
        configuration.set("chat-color", data.chatColor());
        configuration.set("chat-filter-enabled", data.chatFilterEnabled());
        configuration.set("sentinel.notify", data.sentinelNotify());
        configuration.set("sentinel.spy", data.sentinelSpy());
        configuration.set("sentinel.autocorrect-enabled", data.autocorrectEnabled());
        configuration.set("sentinel.social-spy.enabled-modules", data.socialSpyEnabledModulesSnapshot().stream().sorted().toList());
        configuration.set("sentinel.social-spy.disabled-modules", data.socialSpyDisabledModulesSnapshot().stream().sorted().toList());

        try {
            // The name is indexed only after the write succeeds; a failed write is logged and the
            // cache keeps the unsaved values.
            Files.writeString(fileFor(data.uuid()), configuration.saveToString(), StandardCharsets.UTF_8);
            indexName(data.lastKnownName(), data.uuid());
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "No se pudo guardar player-data/" + data.uuid() + FILE_EXTENSION + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Each bad entry is dropped on its own, so ["not-a-uuid", a valid UUID] yields a list with
     * just the valid one.
     */
    private List<UUID> readUuidList(List<String> values) {
        List<UUID> uuids = new ArrayList<>();
        for (String value : values) {
            try {
                uuids.add(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
                // Ignore invalid UUID entries instead of failing the complete file.
            }
        }
        return uuids;
    }

    /**
     * With SQL the whole table is read; with YAML each matching file in the folder is read, except
     * for cached players, whose in-memory name is used because it may be newer than the file.
     */
    private void refreshNameIndexFromDisk() {
        if (sqlStorage != null) {
            sqlStorage.indexKnownPlayers();
            return;
        }

        ensureFolder();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dataFolder, "*" + FILE_EXTENSION)) {
            for (Path path : stream) {
                UUID uuid = uuidFromFileName(path.getFileName().toString()).orElse(null);
                // Files whose base name is not a UUID are skipped silently.
                if (uuid == null) {
                    continue;
                }
                PlayerData cached = cache.get(uuid);
                if (cached != null) {
                    indexName(cached.lastKnownName(), uuid);
                    continue;
                }

                YamlConfiguration configuration = new YamlConfiguration();
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    configuration.load(reader);
                    indexName(configuration.getString("last-known-name", ""), uuid);
                } catch (Exception exception) {
                    // A single unreadable file is logged at fine level and the scan continues with
                    // the next one.
                    plugin.getLogger().fine("No se pudo indexar " + path.getFileName() + ": " + exception.getMessage());
                }
            }
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "No se pudo listar player-data: " + exception.getMessage(), exception);
        }
    }

    /**
     * Strips the four-character ".yml" suffix, so "<uuid>.yml" yields the UUID and "notes.yml"
     * yields empty.
     */
    private Optional<UUID> uuidFromFileName(String fileName) {
        if (fileName == null || !fileName.endsWith(FILE_EXTENSION)) {
            return Optional.empty();
        }

        String uuidText = fileName.substring(0, fileName.length() - FILE_EXTENSION.length());
        try {
            return Optional.of(UUID.fromString(uuidText));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Blank names are not indexed; when two UUIDs share a normalised name, the last one indexed
     * wins.
     */
    private void indexName(String name, UUID uuid) {
        if (name == null || name.isBlank()) {
            return;
        }

        String normalized = normalizeName(name);
        nameIndex.put(normalized, uuid);
        displayNameIndex.put(normalized, name);
    }

    private String normalizeName(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private Path fileFor(UUID uuid) {
        return dataFolder.resolve(uuid + FILE_EXTENSION);
    }

    /**
     * Errors are only logged, so a later read or write reports its own failure instead.
     */
    private void ensureFolder() {
        try {
            Files.createDirectories(dataFolder);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "No se pudo crear la carpeta player-data", exception);
        }
    }

    /**
     * Returns null, meaning YAML, for a missing config, the yaml/file/files methods, an unknown
     * method, a missing MySQL URL, a missing driver or any failure while opening the connection;
     * the catches below turn each of those errors into a warning.
     */
    private SqlStorage createSqlStorage() {
        if (plugin.getConfigManager() == null || plugin.getConfigManager().getConfig() == null) {
            return null;
        }

        String method = plugin.getConfigManager().getConfig().getString("player-data.storage.method", "yaml").toLowerCase(Locale.ROOT);
        if (method.equals("yaml") || method.equals("file") || method.equals("files")) {
            return null;
        }

        try {
            if (method.equals("sqlite")) {
                String fileName = plugin.getConfigManager().getConfig().getString("player-data.storage.sqlite-file", "axochat-data.db");
                // A null or blank file name falls back to the default, and the path is taken
                // relative to the plugin data folder.
                Path sqliteFile = plugin.getDataFolder().toPath().resolve(fileName == null || fileName.isBlank() ? "axochat-data.db" : fileName);
                Files.createDirectories(sqliteFile.getParent());
                // Loading the driver class through the plugin's class loader makes the driver
                // available before DriverManager is asked for a connection.
                loadJdbcDriver("org.sqlite.JDBC");
                // One connection is opened and kept for the store's lifetime. It is closed by
                // close(), or right away if schema setup fails.
                SqlStorage storage = new SqlStorage(DriverManager.getConnection("jdbc:sqlite:" + sqliteFile), tableName());
                // If schema setup fails, the connection is closed before rethrowing, so the outer
                // catch can fall back to YAML without leaving it open.
                try {
                    storage.ensureSchema();
                } catch (SQLException exception) {
                    storage.close();
                    throw exception;
                }
                plugin.getLogger().info("[AxoChat Storage] Usando SQLite para datos de jugadores.");
                return storage;
            }

            if (method.equals("mysql") || method.equals("mariadb")) {
                String jdbcUrl = plugin.getConfigManager().getConfig().getString("player-data.storage.mysql.jdbc-url", "");
                String username = plugin.getConfigManager().getConfig().getString("player-data.storage.mysql.username", "");
                String password = plugin.getConfigManager().getConfig().getString("player-data.storage.mysql.password", "");
                // An empty URL gives a warning and YAML before any driver is loaded or connection
                // tried; empty username and password are passed as is.
                if (jdbcUrl == null || jdbcUrl.isBlank()) {
                    plugin.getLogger().warning("[AxoChat Storage] MySQL esta seleccionado, pero falta player-data.storage.mysql.jdbc-url. Se usara YAML.");
                    return null;
                }
                loadJdbcDriver("com.mysql.cj.jdbc.Driver");
                SqlStorage storage = new SqlStorage(DriverManager.getConnection(jdbcUrl, username, password), tableName());
                try {
                    storage.ensureSchema();
                } catch (SQLException exception) {
                    storage.close();
                    throw exception;
                }
                plugin.getLogger().info("[AxoChat Storage] Usando MySQL/MariaDB para datos de jugadores.");
                return storage;
            }

            plugin.getLogger().warning("[AxoChat Storage] Metodo desconocido '" + method + "'. Se usara YAML.");
        } catch (ClassNotFoundException exception) {
            plugin.getLogger().warning("[AxoChat Storage] No se encontro el driver SQL. Si acabas de activar SQLite o MySQL, reinicia el servidor para que Paper cargue la libreria. Se usara YAML.");
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "[AxoChat Storage] No se pudo abrir el almacenamiento SQL. Se usara YAML.", exception);
        }

        return null;
    }

    /**
     * Class.forName with initialize set to true runs the driver's static setup, which JDBC drivers
     * use to register with DriverManager.
     */
    private void loadJdbcDriver(String className) throws ClassNotFoundException {
        Class.forName(className, true, getClass().getClassLoader());
    }

    /**
     * The table name is pasted into SQL text and cannot be bound as a parameter, so only letters,
     * digits and underscores are accepted; "chat-data" falls back to the default.
     */
    private String tableName() {
        String configured = plugin.getConfigManager().getConfig().getString("player-data.storage.table", "axochat_player_data");
        if (configured == null || !configured.matches("[A-Za-z0-9_]+")) {
            return "axochat_player_data";
        }
        return configured;
    }

    /**
     * UUIDs are sorted and joined with commas, so the same set always gives the same text; null or
     * empty gives "".
     */
    private String serializeUuids(Collection<UUID> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return String.join(",", values.stream().map(UUID::toString).sorted().toList());
    }

    /**
     * Blank entries are dropped and the rest trimmed and lower-cased before sorting, so ["
     * Global", "staff", ""] becomes "global,staff".
     */
    private String serializeStrings(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return String.join(",", values.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .sorted()
                .toList());
    }

    /**
     * Reverses serializeUuids; each malformed part is skipped, so "bad,<uuid>" gives a one-element
     * list.
     */
    private List<UUID> parseUuids(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }

        List<UUID> result = new ArrayList<>();
        for (String part : value.split(",")) {
            try {
                result.add(UUID.fromString(part.trim()));
            } catch (IllegalArgumentException ignored) {
                // Ignore malformed UUID values.
            }
        }
        return result;
    }

    /**
     * Reverses serializeStrings and applies the same trim and lower-casing, so values read back
     * from SQL are always lower-case.
     */
    private List<String> parseStrings(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }

        List<String> result = new ArrayList<>();
        for (String part : value.split(",")) {
            String normalized = part.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isBlank()) {
                result.add(normalized);
            }
        }
        return result;
    }

    /**
     * Inner class, so it reads the outer plugin, failedLoads and indexName directly; one
     * connection serves every query and is held until close.
     */
    private final class SqlStorage {
        private final Connection connection;
        private final String table;

        private SqlStorage(Connection connection, String table) {
            this.connection = connection;
            this.table = table;
        }

        /**
         * CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so the ensureColumn calls
         * below add these five columns to a table that was created without them.
         */
        private void ensureSchema() throws SQLException {
            String sql = """
                    CREATE TABLE IF NOT EXISTS %s (
                        uuid VARCHAR(36) PRIMARY KEY,
                        last_known_name VARCHAR(32),
                        spying BOOLEAN,
                        ignored_players TEXT,
                        muted BOOLEAN,
                        mute_expires_at_millis BIGINT,
                        mute_reason TEXT,
                        shadow_muted BOOLEAN,
                        selected_channel VARCHAR(64),
                        listening_channels TEXT,
                        unicode_warnings INTEGER,
                        chat_color VARCHAR(64),
                        chat_filter_enabled BOOLEAN,
                        sentinel_notify BOOLEAN,
                        sentinel_spy BOOLEAN,
                        autocorrect_enabled BOOLEAN,
                        social_spy_enabled_modules TEXT,
                        social_spy_disabled_modules TEXT
                    )
                    """.formatted(table);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.executeUpdate();
            }

            // The defaults make rows that already exist read notify and autocorrect as on, and spy
            // as off, matching the YAML defaults.
            ensureColumn("sentinel_notify", "BOOLEAN DEFAULT 1");
            ensureColumn("sentinel_spy", "BOOLEAN DEFAULT 0");
            ensureColumn("autocorrect_enabled", "BOOLEAN DEFAULT 1");
            ensureColumn("social_spy_enabled_modules", "TEXT");
            ensureColumn("social_spy_disabled_modules", "TEXT");
        }

        /**
         * If the metadata lookup fails, the ALTER is still tried; an ALTER that fails, for
         * instance because the column exists, is only logged at fine level.
         */
        private void ensureColumn(String column, String definition) {
            try (ResultSet columns = connection.getMetaData().getColumns(null, null, table, column)) {
                if (columns.next()) {
                    return;
                }
            } catch (SQLException exception) {
                plugin.getLogger().fine("No se pudo inspeccionar columna " + column + ": " + exception.getMessage());
            }

            String sql = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.executeUpdate();
            } catch (SQLException exception) {
                plugin.getLogger().fine("No se pudo agregar columna " + column + ": " + exception.getMessage());
            }
        }

        /**
         * A row that is present is always returned, even with null columns; a query error marks
         * the UUID as failed and returns empty, so loadFromDisk then tries YAML but any save stays
         * blocked.
         */
        private Optional<PlayerData> load(UUID uuid) {
            String sql = "SELECT * FROM " + table + " WHERE uuid = ?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, uuid.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (!resultSet.next()) {
                        return Optional.empty();
                    }

                    PlayerData data = new PlayerData(uuid);
                    data.lastKnownName(resultSet.getString("last_known_name"));
                    data.spying(readBoolean(resultSet, "spying", false));
                    data.ignoredPlayers(parseUuids(resultSet.getString("ignored_players")));
                    data.selectedChannel(resultSet.getString("selected_channel"));
                    data.listeningChannels(parseStrings(resultSet.getString("listening_channels")));
                    // JDBC getInt and getLong return 0 for a SQL NULL, so missing counts and
                    // expiry times become zero.
                    data.unicodeWarnings(resultSet.getInt("unicode_warnings"));
                    data.chatColor(resultSet.getString("chat_color"));
                    data.chatFilterEnabled(readBoolean(resultSet, "chat_filter_enabled", true));
                    data.sentinelNotify(readBoolean(resultSet, "sentinel_notify", true));
                    data.sentinelSpy(readBoolean(resultSet, "sentinel_spy", false));
                    data.autocorrectEnabled(readBoolean(resultSet, "autocorrect_enabled", true));
                    data.socialSpyEnabledModules(parseStrings(resultSet.getString("social_spy_enabled_modules")));
                    data.socialSpyDisabledModules(parseStrings(resultSet.getString("social_spy_disabled_modules")));
                    if (readBoolean(resultSet, "muted", false)) {
                        data.mute(
                                resultSet.getLong("mute_expires_at_millis"),
                                resultSet.getString("mute_reason"),
                                readBoolean(resultSet, "shadow_muted", false)
                        );
                        if (data.expireMuteIfNeeded(System.currentTimeMillis())) {
                            // Inside this inner class the call resolves to its own save, so it
                            // writes SQL directly and does not pass through the outer failedLoads
                            // check.
                            save(data);
                        }
                    }
                    return Optional.of(data);
                }
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "No se pudo cargar datos SQL del jugador " + uuid + ".", exception);
                failedLoads.add(uuid);
                return Optional.empty();
            }
        }

        /**
         * Accepts the forms boolean columns take across drivers: NULL gives the fallback, a
         * Boolean is used as is, a number is true when non-zero (1 gives true, 0 false), and any
         * other value goes through Boolean.parseBoolean, so "TRUE" gives true and "yes" false.
         */
        private boolean readBoolean(ResultSet resultSet, String column, boolean fallback) throws SQLException {
            Object value = resultSet.getObject(column);
            if (value == null) {
                return fallback;
            }
            if (value instanceof Boolean booleanValue) {
                return booleanValue;
            }
            if (value instanceof Number numberValue) {
                return numberValue.intValue() != 0;
            }
            return Boolean.parseBoolean(value.toString());
        }

        /**
         * Upserts the full row; the first statement uses MySQL syntax, and is replaced with
         * SQLite's ON CONFLICT form when the connection URL is SQLite.
         */
        private void save(PlayerData data) {
            String sql = """
                    INSERT INTO %s (
                        uuid, last_known_name, spying, ignored_players, muted, mute_expires_at_millis,
                        mute_reason, shadow_muted, selected_channel, listening_channels, unicode_warnings,
                        chat_color, chat_filter_enabled, sentinel_notify, sentinel_spy, autocorrect_enabled,
                        social_spy_enabled_modules, social_spy_disabled_modules
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON DUPLICATE KEY UPDATE
                        last_known_name = VALUES(last_known_name),
                        spying = VALUES(spying),
                        ignored_players = VALUES(ignored_players),
                        muted = VALUES(muted),
                        mute_expires_at_millis = VALUES(mute_expires_at_millis),
                        mute_reason = VALUES(mute_reason),
                        shadow_muted = VALUES(shadow_muted),
                        selected_channel = VALUES(selected_channel),
                        listening_channels = VALUES(listening_channels),
                        unicode_warnings = VALUES(unicode_warnings),
                        chat_color = VALUES(chat_color),
                        chat_filter_enabled = VALUES(chat_filter_enabled),
                        sentinel_notify = VALUES(sentinel_notify),
                        sentinel_spy = VALUES(sentinel_spy),
                        autocorrect_enabled = VALUES(autocorrect_enabled),
                        social_spy_enabled_modules = VALUES(social_spy_enabled_modules),
                        social_spy_disabled_modules = VALUES(social_spy_disabled_modules)
                    """.formatted(table);

            // When the metadata call fails, isSqlite returns false and the MySQL form is kept.
            if (isSqlite()) {
                sql = """
                        INSERT INTO %s (
                            uuid, last_known_name, spying, ignored_players, muted, mute_expires_at_millis,
                            mute_reason, shadow_muted, selected_channel, listening_channels, unicode_warnings,
                            chat_color, chat_filter_enabled, sentinel_notify, sentinel_spy, autocorrect_enabled,
                            social_spy_enabled_modules, social_spy_disabled_modules
                        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        ON CONFLICT(uuid) DO UPDATE SET
                            last_known_name = excluded.last_known_name,
                            spying = excluded.spying,
                            ignored_players = excluded.ignored_players,
                            muted = excluded.muted,
                            mute_expires_at_millis = excluded.mute_expires_at_millis,
                            mute_reason = excluded.mute_reason,
                            shadow_muted = excluded.shadow_muted,
                            selected_channel = excluded.selected_channel,
                            listening_channels = excluded.listening_channels,
                            unicode_warnings = excluded.unicode_warnings,
                            chat_color = excluded.chat_color,
                            chat_filter_enabled = excluded.chat_filter_enabled,
                            sentinel_notify = excluded.sentinel_notify,
                            sentinel_spy = excluded.sentinel_spy,
                            autocorrect_enabled = excluded.autocorrect_enabled,
                            social_spy_enabled_modules = excluded.social_spy_enabled_modules,
                            social_spy_disabled_modules = excluded.social_spy_disabled_modules
                        """.formatted(table);
            }

            // Parameter positions 1 to 18 must follow the column list order in both statements;
            // collections are stored as comma-joined text through the serialize helpers.
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, data.uuid().toString());
                statement.setString(2, data.lastKnownName());
                statement.setBoolean(3, data.spying());
                statement.setString(4, serializeUuids(data.ignoredPlayersSnapshot()));
                statement.setBoolean(5, data.muted());
                statement.setLong(6, data.muteExpiresAtMillis());
                statement.setString(7, data.muteReason());
                statement.setBoolean(8, data.shadowMuted());
                statement.setString(9, data.selectedChannel());
                statement.setString(10, serializeStrings(data.listeningChannelsSnapshot()));
                statement.setInt(11, data.unicodeWarnings());
                statement.setString(12, data.chatColor());
                statement.setBoolean(13, data.chatFilterEnabled());
                statement.setBoolean(14, data.sentinelNotify());
                statement.setBoolean(15, data.sentinelSpy());
                statement.setBoolean(16, data.autocorrectEnabled());
                statement.setString(17, serializeStrings(data.socialSpyEnabledModulesSnapshot()));
                statement.setString(18, serializeStrings(data.socialSpyDisabledModulesSnapshot()));
                statement.executeUpdate();
            } catch (SQLException exception) {
                // A failed write is only logged; the cached record keeps its values and is written
                // again on the next save.
                plugin.getLogger().log(Level.WARNING, "No se pudo guardar datos SQL del jugador " + data.uuid() + ".", exception);
            }
        }

        /**
         * Reads only uuid and last_known_name for every row; rows with an unparsable uuid are
         * skipped one by one, and a query error stops the pass with a warning.
         */
        private void indexKnownPlayers() {
            String sql = "SELECT uuid, last_known_name FROM " + table;
            try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    try {
                        indexName(resultSet.getString("last_known_name"), UUID.fromString(resultSet.getString("uuid")));
                    } catch (IllegalArgumentException ignored) {
                        // Ignore invalid UUID rows instead of failing indexing.
                    }
                }
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "No se pudo indexar jugadores desde SQL.", exception);
            }
        }

        /**
         * Detection is by URL prefix, so "JDBC:SQLITE:..." also counts thanks to the lower-casing.
         */
        private boolean isSqlite() {
            try {
                return connection.getMetaData().getURL().toLowerCase(Locale.ROOT).startsWith("jdbc:sqlite:");
            } catch (SQLException exception) {
                return false;
            }
        }

        /**
         * Close errors are logged at fine level and not rethrown, so shutdown carries on.
         */
        private void close() {
            try {
                connection.close();
            } catch (SQLException exception) {
                plugin.getLogger().fine("No se pudo cerrar la conexion SQL: " + exception.getMessage());
            }
        }
    }
}
