package com.eldanix.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Что именно viewer может совершить с просматриваемым профилем.
 */
public record ProfileCapabilities(
        boolean canEdit,
        boolean canMessage,
        boolean canCall,
        boolean canAddContact,
        boolean canBlock,
        boolean canReport,
        boolean canViewMedia) {

    /**
     * LinkedHashMap keeps the flags in the record's component order in the output.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("canEdit", canEdit);
        m.put("canMessage", canMessage);
        m.put("canCall", canCall);
        m.put("canAddContact", canAddContact);
        m.put("canBlock", canBlock);
        m.put("canReport", canReport);
        m.put("canViewMedia", canViewMedia);
        return m;
    }

    /** Свой профиль: редактируем, медиа смотрим, остальное — нельзя. */
    public static ProfileCapabilities own() {
        // The booleans are positional: canEdit, canMessage, canCall, canAddContact, canBlock,
        // canReport, canViewMedia. Reordering the record components silently changes every
        // factory.
        return new ProfileCapabilities(true, false, false, false, false, false, true);
    }

    /** Заблокировавший: можно только заблокировать в ответ или пожаловаться. */
    public static ProfileCapabilities blocked() {
        // Only canBlock and canReport are true.
        return new ProfileCapabilities(false, false, false, false, true, true, false);
    }

    /** Я сам заблокировал: можно только пожаловаться. */
    public static ProfileCapabilities blockedByMe() {
        return new ProfileCapabilities(false, false, false, false, false, true, false);
    }
}
