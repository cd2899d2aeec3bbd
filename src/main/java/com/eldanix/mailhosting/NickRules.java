package com.eldanix.mailhosting;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Правила ника: 3–30 символов из a–z, 0–9, точки и дефиса; разделитель не первым, не последним и
 * не два подряд; не из запрещённых и не с запрещённого префикса. Запрещённые сравниваются после
 * {@link #squash}, чтобы «no.reply» и «no-reply» не обходили «noreply».
 */
public final class NickRules {

    static final int MIN_LENGTH = 3;
    static final int MAX_LENGTH = 30;

    private static final Pattern ALLOWED = Pattern.compile("^[a-z0-9.-]+$");

    private NickRules() {
    }

    /** Обрезанный ник в нижнем регистре; null — пустая строка. */
    public static String normalize(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    /** Ник без разделителей — форма, в которой сравниваются запрещённые ники и префиксы. */
    public static String squash(String value) {
        return value == null ? "" : value.replace(".", "").replace("-", "").replace("_", "");
    }

    /** Бросает {@link MailHostingException} с кодом первого нарушенного правила. */
    public static void validate(String nick, Set<String> reserved, Set<String> reservedPrefixes) {
        if (nick == null || nick.isEmpty()) {
            throw new MailHostingException(MailHostingErrorCode.NICK_REQUIRED);
        }
        if (!ALLOWED.matcher(nick).matches()) {
            throw new MailHostingException(MailHostingErrorCode.NICK_BAD_CHARS);
        }
        if (nick.length() < MIN_LENGTH) {
            throw new MailHostingException(MailHostingErrorCode.NICK_TOO_SHORT);
        }
        if (nick.length() > MAX_LENGTH) {
            throw new MailHostingException(MailHostingErrorCode.NICK_TOO_LONG);
        }
        if (separator(nick.charAt(0)) || separator(nick.charAt(nick.length() - 1))) {
            throw new MailHostingException(MailHostingErrorCode.NICK_EDGE_SEPARATOR);
        }
        for (int i = 1; i < nick.length(); i++) {
            if (separator(nick.charAt(i)) && separator(nick.charAt(i - 1))) {
                throw new MailHostingException(MailHostingErrorCode.NICK_DOUBLE_SEPARATOR);
            }
        }
        String squashed = squash(nick);
        if (reserved != null) {
            for (String word : reserved) {
                if (nick.equals(word) || squashed.equals(squash(word))) {
                    throw new MailHostingException(MailHostingErrorCode.NICK_RESERVED);
                }
            }
        }
        if (reservedPrefixes != null) {
            for (String prefix : reservedPrefixes) {
                if (!squash(prefix).isEmpty() && squashed.startsWith(squash(prefix))) {
                    throw new MailHostingException(MailHostingErrorCode.NICK_RESERVED);
                }
            }
        }
    }

    private static boolean separator(char c) {
        return c == '.' || c == '-';
    }
}
