package com.eldanix.service.meetinganalysis.domain;

import java.util.Locale;

/**
 * Тип тезиса.
 */
public enum MeetingFindingKind {
    /** Высказанное намерение или цель. */
    THESIS,
    /** Инженерный или продуктовый принцип. */
    PRINCIPLE,
    /** Требование или потребность, обнаруженная в обсуждении. */
    REQUIREMENT,
    /** Принятое или подразумеваемое решение. */
    DECISION,
    /** Элемент дорожной карты или последовательность запуска. */
    PLAN,
    /** Возможный вариант реализации. */
    PROPOSAL,
    /** Конкретное действие. */
    ACTION,
    /** Открытый вопрос, требующий последующего шага. */
    OPEN_QUESTION,
    /** Риск вреда, влияния или неопределённости. */
    RISK,
    /** Зависимость от внешнего условия или решения. */
    DEPENDENCY,
    /** Жёсткое ограничение. */
    CONSTRAINT,
    /** Предположение, высказанное в обсуждении. */
    ASSUMPTION,
    /** Прямое возражение против предложения. */
    OBJECTION,
    /** Деталь ценообразования, модели дохода или упаковки. */
    COMMERCIAL_MODEL,
    /** Значение для неизвестных сохранённых типов. */
    UNKNOWN;

    /** Устаревший тип — при чтении становится THESIS. */
    public static final String LEGACY_KEY_STATEMENT = "KEY_STATEMENT";

    public static MeetingFindingKind fromStored(String value) {
        // Null, blank and any unrecognised name all read as UNKNOWN.
        if (value == null || value.isBlank()) return UNKNOWN;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        // This is checked before the scan because no constant has this name. "key_statement" in
        // any case reads as THESIS.
        if (LEGACY_KEY_STATEMENT.equals(normalized)) {
            return THESIS;
        }
        for (MeetingFindingKind k : values()) {
            if (k.name().equals(normalized)) return k;
        }
        return UNKNOWN;
    }

    /**
     * Only these three kinds may turn into an action. PROPOSAL, DECISION and OPEN_QUESTION return
     * false.
     */
    public boolean canBecomeAction() {
        return this == ACTION || this == PLAN || this == REQUIREMENT;
    }
}
