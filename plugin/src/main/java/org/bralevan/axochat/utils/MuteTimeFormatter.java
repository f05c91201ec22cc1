/*
 * Turns mute duration text into an absolute expiry time and formats the time left for display.
 * parseExpirationMillis returns PERMANENT (0) for blank input or a permanent keyword, INVALID (-1)
 * for malformed text, and Long.MAX_VALUE when the sums overflow. formatExpiration shows an expiry
 * as the time left from the current clock through formatRemainingMillis, which prints at most two
 * units.
 */
package org.bralevan.axochat.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MuteTimeFormatter {

    public static final long PERMANENT = 0L;
    public static final long INVALID = -1L;

    /**
     * One segment of a duration: a run of digits and a unit letter, in either case, such as "30m".
     */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)([smhdw])", Pattern.CASE_INSENSITIVE);
    private static final long SECOND_MILLIS = 1000L;
    private static final long MINUTE_MILLIS = 60L * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60L * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24L * HOUR_MILLIS;
    private static final long WEEK_MILLIS = 7L * DAY_MILLIS;

    private MuteTimeFormatter() {
    }

    public static long parseExpirationMillis(String input, long nowMillis) {
        if (input == null || input.isBlank()) {
            return PERMANENT;
        }

        // Spaces are removed, so "1d 2h" parses the same as "1d2h".
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (normalized.equals("permanent") || normalized.equals("perm") || normalized.equals("perma")
                || normalized.equals("forever")) {
            return PERMANENT;
        }

        Matcher matcher = DURATION_PART.matcher(normalized);
        int index = 0;
        long durationMillis = 0L;

        while (matcher.find()) {
            // Segments must follow each other with nothing between: in "1dx2h" the second match
            // starts at 3 while index is 2, so the input is rejected.
            if (matcher.start() != index) {
                return INVALID;
            }

            index = matcher.end();
            long amount;
            try {
                // The group holds digits only, so this fails only when the number is too big for a
                // long.
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException exception) {
                return INVALID;
            }

            // A zero segment rejects the whole input, so both "0s" and "1h0m" are invalid.
            if (amount <= 0) {
                return INVALID;
            }

            long unitMillis = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
                case "s" -> SECOND_MILLIS;
                case "m" -> MINUTE_MILLIS;
                case "h" -> HOUR_MILLIS;
                case "d" -> DAY_MILLIS;
                case "w" -> WEEK_MILLIS;
                // The pattern captures only these five letters, so this branch is not reached.
                default -> 0L;
            };

            try {
                durationMillis = Math.addExact(durationMillis, Math.multiplyExact(amount, unitMillis));
            } catch (ArithmeticException exception) {
                // Overflow gives the largest possible expiry rather than an invalid result.
                return Long.MAX_VALUE;
            }
        }

        // Trailing text or no match at all is invalid: "1h30" and "abc" both fail, while "1h30m"
        // at now = 0 gives 3,600,000 + 1,800,000 = 5,400,000.
        if (index != normalized.length() || durationMillis <= 0L) {
            return INVALID;
        }

        try {
            return Math.addExact(nowMillis, durationMillis);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    public static String formatExpiration(long expiresAtMillis) {
        // Covers both PERMANENT and INVALID.
        if (expiresAtMillis <= PERMANENT) {
            return "permanente";
        }

        // An expiry already in the past gives a negative amount, which formatRemainingMillis shows
        // as "0s".
        return formatRemainingMillis(expiresAtMillis - System.currentTimeMillis());
    }

    public static String formatRemainingMillis(long millis) {
        // For 93,784,000 ms: 93,784 s is 1 day, 7,384 s left gives 2 h, 184 s gives 3 m and 4 s,
        // so the result is "1d 2h"; smaller units are cut off, not rounded.
        long seconds = Math.max(0L, millis / SECOND_MILLIS);
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;

        if (days > 0L) {
            return days + "d " + hours + "h";
        }

        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }

        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }

        return seconds + "s";
    }
}
