package com.eldanix.service.meetinganalysis.domain;

import java.util.Locale;
import java.util.Optional;

/**
 * Тип ребра между тезисами.
 * <p>Неизвестные типы дают пустой результат при чтении.
 */
public enum MeetingFindingRelationType {
    /** Источник обосновывает цель. */
    GROUNDS,
    /** Источник ведёт к результату. */
    LEADS_TO,
    /** Источник реализует цель. */
    IMPLEMENTS,
    /** Источник зависит от цели. */
    DEPENDS_ON,
    /** Источник блокирует цель. */
    BLOCKS,
    /** Источник разрешает цель. */
    RESOLVES,
    /** Источник противоречит цели. */
    CONTRADICTS,
    /** Источник расширяет или уточняет цель. */
    REFINES,
    /** Источник назначает цель ответственному. */
    ASSIGNS;

    /**
     * Unlike the other stored enums, this has no fallback constant. Null, blank or unknown text
     * gives an empty Optional, so each caller must decide what to do with the edge.
     */
    public static Optional<MeetingFindingRelationType> fromStored(String value) {
        if (value == null || value.isBlank()) return Optional.empty();
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (MeetingFindingRelationType relation : values()) {
            if (relation.name().equals(normalized)) return Optional.of(relation);
        }
        return Optional.empty();
    }
}
