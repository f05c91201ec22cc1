/*
 * Repairs text that looks like UTF-8 bytes read as ISO-8859-1: sanitize strips byte-order marks,
 * gates on looksMisencoded, then re-decodes the Latin-1 bytes as UTF-8, keeping that only when
 * isCleaner finds no replacement character and a lower suspiciousScore.
 */
package org.bralevan.axochat.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class TextSanitizer {

    private TextSanitizer() {
    }

    public static String sanitize(String input) {
        if (input == null || input.isEmpty()) {
            // Null becomes an empty string, so callers never get null back.
            return input == null ? "" : input;
        }
        String sanitized = input.replace("\uFEFF", "");
        if (!looksMisencoded(sanitized)) {
            return sanitized;
        }

        String isoCandidate = transcode(sanitized, StandardCharsets.ISO_8859_1);
        // Without this check, unmappable characters would be replaced during getBytes and the
        // candidate would lose text.
        if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(sanitized)
                && isCleaner(isoCandidate, sanitized)) {
            sanitized = isoCandidate;
        }
        return sanitized;
    }

    public static boolean looksMisencoded(String input) {
        if (input == null || input.isEmpty()) {
            return false;
        }
        return input.contains("Ã")
                || input.contains("Â")
                || input.contains("ð")
                || input.contains("â")
                || input.contains("Ê")
                || input.contains("\uFFFD");
    }

    private static String transcode(String input, Charset source) {
        return new String(input.getBytes(source), StandardCharsets.UTF_8);
    }

    private static boolean isCleaner(String candidate, String original) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        if (candidate.contains("\uFFFD")) {
            return false;
        }
        return suspiciousScore(candidate) < suspiciousScore(original);
    }

    /**
     * Each U+FFFD adds 5; each ã, â, ð or ê, in either case, adds 2. For example, "Ã©" scores 2
     * and its repair "é" scores 0.
     */
    private static int suspiciousScore(String value) {
        int score = 0;
        for (char current : value.toCharArray()) {
            if (current == '\uFFFD') {
                score += 5;
                continue;
            }
            String sample = String.valueOf(current).toLowerCase(Locale.ROOT);
            if ("ãâðê".contains(sample)) {
                score += 2;
            }
        }
        return score;
    }
}
