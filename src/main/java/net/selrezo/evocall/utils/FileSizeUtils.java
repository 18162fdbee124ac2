package net.selrezo.evocall.utils;

import java.util.Locale;

/**
 * Formats file sizes for the file rows of the chats.
 */
public class FileSizeUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FileSizeUtils() {
    }

    /**
     * @return e.g. "512 B", "1.5 KB", "2.0 MB" (steps of 1024)
     */
    public static String convertToStringRepresentation(long size) {
        if (size < 1024) {
            return size + " " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit]);
    }
}
