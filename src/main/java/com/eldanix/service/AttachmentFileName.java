package com.eldanix.service;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Normalizes file names sent by browsers/tools into attachment display names: no path
 * segments, no control characters, and reserved characters replaced with '_'.
 */
public final class AttachmentFileName {

    private AttachmentFileName() {}

    public static String normalizeDisplayName(String input) {
        if (input == null) return null;
        String decoded = input;
        try {
            // Preserve literal '+' characters while still decoding %XX sequences.
            decoded = URLDecoder.decode(input.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            // Keep the original value.
        }
        // Backslashes count as path separators, so only the last segment survives. For example,
        // "a\b/c.txt" becomes "c.txt".
        decoded = decoded.replace('\\', '/');
        int lastSlash = decoded.lastIndexOf('/');
        if (lastSlash >= 0) decoded = decoded.substring(lastSlash + 1);

        StringBuilder safe = new StringBuilder(decoded.length());
        for (int i = 0; i < decoded.length(); i++) {
            char c = decoded.charAt(i);
            if (Character.isISOControl(c)) continue;
            safe.append(switch (c) {
                case '<', '>', ':', '|', '?', '*' -> '_';
                default -> c;
            });
        }
        // Because control characters are dropped and the result is trimmed, the name can come out
        // empty.
        return safe.toString().trim();
    }
}
