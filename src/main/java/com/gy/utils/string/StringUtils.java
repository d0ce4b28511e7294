package com.gy.utils.string;

import java.util.Locale;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * True for a non-empty run of digits that fits in a long; false for null or "".
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0 || str.length() > 18) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Bytes as text: 512 gives "512B", 1536 gives "1.5K", 3145728 gives "3.0M".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return Math.max(0, bytes) + "B";
        }
        if (bytes < 1024L * 1024) {
            return String.format(Locale.US, "%.1fK", bytes / 1024f);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", bytes / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.2fG", bytes / 1024f / 1024f / 1024f);
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from an hour on: 75 gives "01:15".
     */
    public static String formatTimeSecond(long sec) {
        if (sec < 0) {
            sec = 0;
        }
        long h = sec / 3600;
        long m = sec % 3600 / 60;
        long s = sec % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
