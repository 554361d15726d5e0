/*
 * Formats byte counts as short text with 1024-step units.
 */
package net.zalsarix.app.util;

import java.text.DecimalFormat;

public class HFileSystem {

    private static final String[] UNITS = {"B", "kB", "MB", "GB", "TB"};

    // size in bytes as readable text, e.g. 1572864 gives "1.5 MB"
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        int unit = 0;
        double value = size;
        // The unit stops at TB, so larger sizes are shown as many TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // One decimal at most, with trailing zero dropped: 1024 gives "1 kB".
        return new DecimalFormat("#,##0.#").format(value) + " " + UNITS[unit];
    }
}
