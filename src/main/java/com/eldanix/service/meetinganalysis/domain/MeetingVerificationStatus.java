package com.eldanix.service.meetinganalysis.domain;

import java.util.Locale;

/**
 * Статус привязки тезиса к исходной стенограмме.
 * <p>Только REJECTED позволяет скрыть тезис.
 */
public enum MeetingVerificationStatus {
    /** Дословная цитата найдена в диапазоне сегментов. */
    VERIFIED_EXACT,
    /** Текст тезиса лексически покрыт предложенным диапазоном сегментов. */
    VERIFIED_SPAN,
    /** Лексическое перекрытие цитаты с диапазоном достигает порога. */
    VERIFIED_FUZZY,
    /** Тезис не подтверждён текстом. */
    UNVERIFIED,
    /** Диапазон не удалось привязать к стенограмме. */
    REJECTED;

    /**
     * Null, blank or unknown text reads as UNVERIFIED, never REJECTED, so bad stored data cannot
     * make a finding hideable.
     */
    public static MeetingVerificationStatus fromStored(String value) {
        if (value == null || value.isBlank()) return UNVERIFIED;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (MeetingVerificationStatus s : values()) {
            if (s.name().equals(normalized)) return s;
        }
        return UNVERIFIED;
    }

    public boolean isVerified() {
        // All three verified levels count equally here. UNVERIFIED and REJECTED are excluded.
        return this == VERIFIED_EXACT || this == VERIFIED_SPAN || this == VERIFIED_FUZZY;
    }

    public boolean isHideable() {
        return this == REJECTED;
    }
}
