package com.company.product.services.settings;

/**
 * Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9"; a missing part counts as 0.
 */
public class VersionComparator {

    public static int compare(String v1, String v2) {
        // split drops trailing empty parts, so "1." reads as "1".
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        // Runs to the longer version, so "1.0" and "1" compare equal.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            long p1 = i < parts1.length ? parsePart(parts1[i]) : 0;
            long p2 = i < parts2.length ? parsePart(parts2[i]) : 0;
            if (p1 != p2) {
                return Long.compare(p1, p2);
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        // Keeps only the leading digits: "10-beta" gives 10, "rc1" gives 0.
        String digits = part.trim().replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
