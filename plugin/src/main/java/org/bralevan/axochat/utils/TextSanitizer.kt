/*
 * Removes byte-order marks and tries to repair text whose UTF-8 bytes were read as ISO-8859-1.
 * sanitize rebuilds the text only when looksMisencoded finds a marker character. transcode turns
 * the text back into Latin-1 bytes and decodes them as UTF-8, and isCleaner keeps that result only
 * if it scores lower.
 */
package org.bralevan.axochat.utils

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

object TextSanitizer {

    @JvmStatic
    fun sanitize(input: String?): String {
        if (input.isNullOrEmpty()) return ""

        val cleaned = input.replace("\uFEFF", "")
        // Text with no marker characters is returned as it is, apart from BOM removal.
        if (!looksMisencoded(cleaned)) {
            return cleaned
        }

        // Retry as if UTF-8 bytes had been decoded as ISO-8859-1
        val candidateIso = transcode(cleaned, StandardCharsets.ISO_8859_1)
        return if (isCleaner(candidateIso, cleaned)) {
            candidateIso
        } else {
            cleaned
        }
    }

    @JvmStatic
    fun looksMisencoded(input: String?): Boolean {
        if (input.isNullOrEmpty()) return false
        return input.contains("\uFFFD") ||
            input.contains("Ã") ||
            input.contains("Â") ||
            input.contains("ð") ||
            input.contains("â") ||
            input.contains("Ê")
    }

    private fun transcode(input: String, source: Charset): String {
        // Characters outside Latin-1 could not come from that misreading, so the input is returned
        // unchanged; equal scores then make isCleaner reject it.
        if (!source.newEncoder().canEncode(input)) return input
        val bytes = input.toByteArray(source)
        return String(bytes, StandardCharsets.UTF_8)
    }

    private fun isCleaner(candidate: String, original: String): Boolean {
        // A replacement character here means the bytes were not valid UTF-8.
        if (candidate.isEmpty() || candidate.contains("\uFFFD")) return false
        val candidateScore = suspiciousScore(candidate)
        val originalScore = suspiciousScore(original)
        // Strictly lower is required, so a tie keeps the original.
        return candidateScore < originalScore
    }

    private fun suspiciousScore(value: String): Int {
        var score = 0
        value.forEach { current ->
            if (current == '\uFFFD') {
                // Weighs 5 against 2 for each marker letter in either case, so one replacement
                // character outweighs two markers.
                score += 5
                return@forEach
            }
            when (current.lowercaseChar()) {
                'ã', 'â', 'ð', 'ê' -> score += 2
                else -> {}
            }
        }
        return score
    }
}
