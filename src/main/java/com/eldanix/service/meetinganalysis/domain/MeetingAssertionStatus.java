package com.eldanix.service.meetinganalysis.domain;

import java.util.Locale;

/**
 * В каком статусе прозвучал тезис.
 */
public enum MeetingAssertionStatus {
    /** Подтверждено. */
    CONFIRMED,
    /** Принято в принципе. */
    AGREED_IN_PRINCIPLE,
    /** Запланировано, но ещё не реализовано. */
    PLANNED,
    /** Предложено; ещё не принято. */
    PROPOSED,
    /** Просто обсуждалось. */
    DISCUSSED,
    /** Вопрос открыт. */
    OPEN,
    /** Упомянута зависимость или ожидание. */
    BLOCKED,
    /** Предложенное направление отклонено. */
    REJECTED,
    /** Обсуждение зашло в тупик. */
    UNRESOLVED;

    /**
     * Matching ignores case and surrounding whitespace. Null, blank or unrecognised stored text
     * reads as DISCUSSED instead of throwing.
     */
    public static MeetingAssertionStatus fromStored(String value) {
        if (value == null || value.isBlank()) return DISCUSSED;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (MeetingAssertionStatus s : values()) {
            if (s.name().equals(normalized)) return s;
        }
        return DISCUSSED;
    }

    /** true для подтверждённых и принятых в принципе тезисов. */
    public boolean isSettled() {
        // Only these two count as settled. PLANNED and PROPOSED return false.
        return this == CONFIRMED || this == AGREED_IN_PRINCIPLE;
    }
}
