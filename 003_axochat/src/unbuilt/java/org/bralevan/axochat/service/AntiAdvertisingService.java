package org.bralevan.axochat.service;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bralevan.axochat.AxoChat;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Servicio encargado de identificar publicidad encubierta o enlaces externos inyectados
 * en los mensajes del chat mediante el análisis de expresiones regulares (Regex) y dominios
 * restringidos. Incluye soporte para IPs, URLs explícitas, y extensiones TLD genéricas.
 */
public class AntiAdvertisingService {

    private final AxoChat plugin;
    
    // Patrón regex base para validar direcciones IPv4
    private static final Pattern DEFAULT_IP_PATTERN = Pattern.compile("(?i)\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b");
    
    // Patrón regex base para URLs protocoladas explícitas (http://, https://, www.)
    private static final Pattern EXPLICIT_URL_PATTERN = Pattern.compile("(?i)\\b(https?://|www\\.)[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)");
    
    // Lista base de extensiones TLD
    private static final List<String> DEFAULT_EXTENSIONS = List.of(
            "com", "net", "org", "es", "gg", "co", "io", "dev", "xyz", 
            "app", "store", "online", "me", "live", "info", "pe", "cl", 
            "mx", "ar", "tv", "us", "uk", "de", "eu", "biz", "top", 
            "vip", "space", "club"
    );

    /**
     * reload replaces this field as a whole. It stays null when no usable extension is configured,
     * which turns off the bare-domain check.
     */
    private Pattern linkPattern;
    private List<Pattern> customPatterns = new ArrayList<>();
    private List<String> whitelist = new ArrayList<>();

    /**
     * Constructor del servicio anti-publicidad inicializando y compilando reglas regex.
     *
     * @param plugin Instancia central de AxoChat.
     */
    public AntiAdvertisingService(AxoChat plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Recarga en caliente las reglas regex y de extensiones dinámicas.
     */
    public void reload() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.whitelist = config.getStringList("filters.advertising.whitelist");

        // Compilar patrón regex de dominios TLD personalizados
        List<String> configuredExtensions = config.getStringList("filters.advertising.blocked-extensions");
        // An empty list falls back to the defaults. A list holding only blank entries leaves
        // extensionsRegex empty and disables the check instead.
        if (configuredExtensions.isEmpty()) {
            configuredExtensions = DEFAULT_EXTENSIONS;
        }
        
        // A leading dot is stripped and each extension is quoted, so ".com" and "com" behave the
        // same. For example, "gg" and ".io" become \Qgg\E|\Qio\E.
        String extensionsRegex = configuredExtensions.stream()
                .filter(ext -> ext != null && !ext.isBlank())
                .map(ext -> ext.startsWith(".") ? ext.substring(1) : ext)
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));
                
        if (!extensionsRegex.isEmpty()) {
            String patternString = "(?i)\\b[-a-zA-Z0-9@:%._+~#=]{1,256}\\.(" + extensionsRegex + ")\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)";
            this.linkPattern = Pattern.compile(patternString);
        } else {
            this.linkPattern = null;
        }

        // Cargar patrones avanzados personalizados en Regex desde config
        List<String> rawPatterns = config.getStringList("filters.advertising.custom-patterns");
        List<Pattern> compiled = new ArrayList<>();
        // Patterns are compiled as written, so they are case-sensitive unless they carry their own
        // flag. An invalid pattern is logged and skipped without stopping the others.
        for (String raw : rawPatterns) {
            if (raw == null || raw.isBlank()) continue;
            try {
                compiled.add(Pattern.compile(raw));
            } catch (Exception e) {
                plugin.getLogger().warning("[AntiAdvertising] Patrón regex personalizado inválido: " + raw);
            }
        }
        this.customPatterns = compiled;
    }

    /**
     * Comprueba si un texto plano contiene publicidad, links o IPs.
     *
     * @param message Texto a verificar.
     * @return {@code true} si el contenido está clasificado como publicitario.
     */
    public boolean isAdvertising(String message) {
        if (message == null || message.isBlank()) return false;

        FileConfiguration config = plugin.getConfigManager().getConfig();
        // The flags are read on every call, while the whitelist and patterns change only on
        // reload. The IP check does not range-check octets: any four dot-separated groups of 1 to
        // 3 digits count.
        boolean blockIps = config.getBoolean("filters.advertising.block-ips", true);
        boolean blockLinks = config.getBoolean("filters.advertising.block-links", true);

        // 1. Validar si alguna de las palabras excluidas (dominios/palabras permitidas) está en el mensaje
        for (String allowed : whitelist) {
            // A whitelisted entry anywhere in the message, compared case-insensitively, passes the
            // whole message before any other check. This holds even if the message contains other
            // links.
            if (allowed != null && !allowed.isEmpty() && message.toLowerCase().contains(allowed.toLowerCase())) {
                return false;
            }
        }

        // 2. Comprobar expresiones regulares avanzadas del administrador
        for (Pattern customPattern : customPatterns) {
            // Custom patterns apply regardless of block-ips and block-links.
            if (customPattern.matcher(message).find()) {
                return true;
            }
        }

        // 3. Comprobar dirección IP
        if (blockIps && DEFAULT_IP_PATTERN.matcher(message).find()) {
            return true;
        }

        // 4. Comprobar URL y Links plantillas
        if (blockLinks) {
            if (EXPLICIT_URL_PATTERN.matcher(message).find()) {
                return true;
            }
            if (linkPattern != null && linkPattern.matcher(message).find()) {
                return true;
            }
        }

        return false;
    }
}
