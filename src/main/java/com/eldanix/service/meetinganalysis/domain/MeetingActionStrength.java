package com.eldanix.service.meetinganalysis.domain;

import java.util.Locale;

/**
 * Насколько обосновано действие.
 */
public enum MeetingActionStrength {
    /** Назначено на участника с явным глаголом-действия. */
    ASSIGNED_ACTION,
    /** Участник сам взял обязательство. */
    SELF_COMMITMENT,
    /** Запланировано, но владелец ещё уточняется. */
    PLANNED_ACTION,
    /** Необходимо сделать, но обсуждение ещё не подошло к распределению. */
    REQUIRED_ACTION,
    /** Последующий шаг. */
    FOLLOW_UP,
    /** Предложено, но не согласовано. */
    SUGGESTED_ACTION,
    /** Условное действие: «надо обсудить ...». */
    CONDITIONAL_ACTION;

    /**
     * Matching ignores case and surrounding whitespace. Null, blank or unknown text reads as
     * SUGGESTED_ACTION, so stored data never makes this throw.
     */
    public static MeetingActionStrength fromStored(String value) {
        if (value == null || value.isBlank()) return SUGGESTED_ACTION;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (MeetingActionStrength s : values()) {
            if (s.name().equals(normalized)) return s;
        }
        return SUGGESTED_ACTION;
    }

    /** true, когда у действия назван владелец. */
    public boolean namesAnOwner() {
        // Only these two count as having an owner. PLANNED_ACTION returns false.
        return this == ASSIGNED_ACTION || this == SELF_COMMITMENT;
    }
}
