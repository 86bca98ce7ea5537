/*
 * Turns byte sizes, dates, file names and durations into display text. Durations become message
 * keys carrying numeric arguments, so the wording is left to LangPlatformComponents.
 */
package com.company.product.utils;

import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.i18n.LangPlatformComponentsKey;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class RenderingUtils {
    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * 1536 gives "1.5 KB".
     */
    public static String prettyBytes(long bytes) {
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches PB. For example, 1536
        // is divided once, giving 1.5 with unit KB. Math.abs lets negative sizes scale the same
        // way.
        while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Counts below 1024 print as the whole number with no decimal. Locale.US keeps a dot as
        // the decimal separator whatever the default locale.
        return unit == 0 ? bytes + " B" : String.format(java.util.Locale.US, "%.1f %s", value, BYTE_UNITS[unit]);
    }

    public static String prettyDate(DateTime dateTime, String pattern) {
        return DateTimeFormat.forPattern(pattern).print(dateTime);
    }

    /**
     * Replaces every character that is not safe in a file name with the replacement.
     */
    public static String renderFilename(String text, String replacement) {
        // Each character outside ASCII letters, digits, dot, underscore and hyphen is replaced one
        // for one, including non-ASCII letters. For example, "a b/c" with "_" gives "a_b_c".
        return text.replaceAll("[^A-Za-z0-9._-]", replacement);
    }

    public static String prettyDuration(long millis) {
        return prettyMilliseconds(millis).toString();
    }

    /**
     * The duration as a message key, so it can be shown in the reader's language or in English.
     */
    public static LangPlatformComponentsKey prettyMilliseconds(long millis) {
        // Integer division drops remainders, so each branch shows at most two units. For example,
        // 3725000 ms is 3725 s, which reaches the hour branch with 1 and 125/60 = 2; the last 5 s
        // are lost.
        long seconds = millis / 1000;
        if (seconds < 1) {
            return LangPlatformComponents.toKey("common.duration.ms", millis);
        } else if (seconds < 60) {
            return LangPlatformComponents.toKey("common.duration.s", seconds);
        } else if (seconds < 3600) {
            return LangPlatformComponents.toKey("common.duration.m", seconds / 60, seconds % 60);
        } else if (seconds < 86400) {
            return LangPlatformComponents.toKey("common.duration.h", seconds / 3600, seconds % 3600 / 60);
        }
        return LangPlatformComponents.toKey("common.duration.d", seconds / 86400, seconds % 86400 / 3600);
    }
}
