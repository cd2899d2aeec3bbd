package com.eldanix.security;

/**
 * Where to send a user after e-mail confirmation: only a path inside the app is kept, so the link can
 * never lead to another site.
 */
public final class ConfirmReturnPath {

    private static final int MAX_LENGTH = 2000;

    private ConfirmReturnPath() {
    }

    /**
     * The trimmed path when it starts with a single "/" and holds no backslash or control character;
     * otherwise null (absolute and protocol-relative URLs included).
     */
    public static String clean(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty() || value.length() > MAX_LENGTH) return null;
        if (!value.startsWith("/") || value.startsWith("//")) return null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7F || c == '\\') return null;
        }
        return value;
    }
}
