package com.eldanix.username;

import java.util.Locale;

/** Кто может найти пользователя по имени: все, только взаимные контакты или никто. */
public enum UsernameDiscoverability {
    EVERYONE,
    CONTACTS,
    NOBODY;

    /** Политика для пользователя, который её не выбирал. */
    public static final UsernameDiscoverability DEFAULT = EVERYONE;

    /** Без учёта регистра; пустое или неизвестное значение даёт DEFAULT. */
    public static UsernameDiscoverability parse(String raw) {
        if (raw == null || raw.isBlank()) return DEFAULT;
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }
}
