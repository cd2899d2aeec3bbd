package com.eldanix.payload.request;

import java.util.List;
import java.util.UUID;

/**
 * Импорт уже расшифрованной стенограммы встречи.
 */
public record ImportMeetingFromTextRequest(
        /** Название встречи. */
        String title,
        /** Время встречи. */
        String occurredAt,
        /** Язык стенограммы. */
        String language,
        /** Распознанный текст встречи. */
        String transcript,
        /** Строки диалога со спикерами. */
        List<Reply> replies,
        /** Родительский элемент, к которому относится встреча. */
        UUID parentId,
        /** Тип родителя. */
        String parentType
) {
    /**
     * One dialogue line; speaker is plain text, not a user UUID.
     */
    public record Reply(String speaker, String text) {}
}
