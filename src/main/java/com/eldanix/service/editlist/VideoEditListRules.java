package com.eldanix.service.editlist;

import com.eldanix.model.editlist.VideoEditClipKind;

import java.util.Optional;

/** Чистые правила списка редактирования — без БД и Spring. */
public final class VideoEditListRules {

    /** Потолок заголовка. */
    public static final int MAX_TITLE = 200;

    /**
     * Holds only static rules, so it is never instantiated.
     */
    private VideoEditListRules() {}

    /**
     * Корректность видимого диапазона. Границы — неотрицательные миллисекунды; обе обязательны.
     * Минимальная длина диапазона не проверяется — это правило шорта, не диапазона.
     */
    public static Optional<String> rejectVisibleRange(Long startMs, Long endMs, long durationMs) {
        if (startMs == null || endMs == null) return Optional.of("Нужны обе границы: startMs и endMs");
        if (startMs < 0) return Optional.of("startMs не может быть отрицательным");
        // Equal bounds are rejected, so a valid range spans at least 1 ms.
        if (endMs <= startMs) return Optional.of("endMs должен быть больше startMs");
        // Длительность 0 означает, что она неизвестна, и тогда выход за конец записи не проверяется.
        if (durationMs > 0 && endMs > durationMs) {
            return Optional.of("Диапазон выходит за длительность записи (" + durationMs + " мс)");
        }
        if (durationMs > 0 && startMs >= durationMs) {
            return Optional.of("Начало диапазона за концом записи");
        }
        return Optional.empty();
    }

    /**
     * Корректность куска: границы проверяются как у диапазона, шорт длится от 1.0 до 600.0 с.
     * Длина момента не проверяется.
     */
    public static Optional<String> rejectClip(VideoEditClipKind kind, Long startMs, Long endMs, long durationMs) {
        // A null kind is reported before any bound errors.
        if (kind == null) return Optional.of("kind должен быть SHORT или MOMENT");
        Optional<String> bound = rejectVisibleRange(startMs, endMs, durationMs);
        if (bound.isPresent()) return bound;
        if (kind == VideoEditClipKind.SHORT) {
            // Milliseconds become seconds. For example, 1500 ms gives 1.5 s. Exactly 1000 ms and
            // exactly 600000 ms both pass, while 999 ms and 600001 ms fail.
            double seconds = (endMs - startMs) / 1000.0;
            if (seconds < 1.0) {
                return Optional.of("Шортс короче 1.0 с — это промах");
            }
            if (seconds > 600.0) {
                return Optional.of("Шортс не может быть длиннее 600.0 с");
            }
        }
        return Optional.empty();
    }

    /** Управляющие символы заменяются пробелом, заголовок режется по потолку; пустой — null. */
    public static String sanitizeTitle(String raw) {
        if (raw == null) return null;
        // Each run of control characters becomes one space, so "a\n\tb" becomes "a b". The trim
        // then removes any edge spaces this creates.
        String cleaned = raw.replaceAll("[\\p{Cntrl}]+", " ").trim();
        if (cleaned.isBlank()) return null;
        // The cut is trimmed again, so a title cut at 200 characters can end up shorter.
        return cleaned.length() > MAX_TITLE ? cleaned.substring(0, MAX_TITLE).trim() : cleaned;
    }
}
