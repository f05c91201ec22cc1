package org.bralevan.axochat.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bralevan.axochat.AxoChat;

/**
 * Asks Modrinth for the latest published version of AxoChat.
 */
public class UpdateChecker {

    private static final String VERSIONS_URL = "https://api.modrinth.com/v2/project/axo-chat/version";
    private static final int TIMEOUT_MILLIS = 5000;

    private final AxoChat plugin;

    public UpdateChecker(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * The request runs off the main thread and the consumer is called on that same async thread
     * with the newest version number. On any failure a warning is logged and the consumer is not
     * called.
     */
    public void getVersion(Consumer<String> consumer) {
        plugin.getSchedulerAdapter().runAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(VERSIONS_URL).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("User-Agent", "AxoChat/" + plugin.getDescription().getVersion());
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    // Modrinth lists the versions newest first.
                    JsonArray versions = JsonParser.parseReader(reader).getAsJsonArray();
                    if (versions.isEmpty()) {
                        plugin.getLogger().warning("No se encontraron versiones de AxoChat en Modrinth.");
                        return;
                    }
                    consumer.accept(versions.get(0).getAsJsonObject().get("version_number").getAsString());
                } finally {
                    connection.disconnect();
                }
            } catch (Exception exception) {
                plugin.getLogger().warning("No se pudo comprobar si hay actualizaciones: " + exception.getMessage());
            }
        });
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. "1.10.0" is newer than "1.9.2". A
     * missing part counts as 0 and only the leading digits of a part are read, so "1.2.0-beta"
     * reads as 1.2.0. Equal versions and null input give false.
     */
    public static boolean isNewerVersion(String latest, String current) {
        if (latest == null || current == null) {
            return false;
        }
        String[] latestParts = latest.trim().split("\\.");
        String[] currentParts = current.trim().split("\\.");
        int length = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            int latestPart = i < latestParts.length ? leadingNumber(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? leadingNumber(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
