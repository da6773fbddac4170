/*
 * Static three-way comparison of dotted numeric version strings.
 */
package com.company.product.services.settings;

/**
 * Compares dotted numeric versions part by part ("1.10" > "1.9"); missing parts count as 0, so
 * "1.0" equals "1.0.0".
 */
public class VersionComparator {

    public static int compare(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            // E.g. "1.10" vs "1.9": part 0 gives 1 and 1, part 1 gives 10 and 9, so 1 is returned;
            // a non-numeric part makes Long.parseLong throw NumberFormatException.
            int c = Long.compare(part(p1, i), part(p2, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        return i < parts.length ? Long.parseLong(parts[i]) : 0;
    }
}
