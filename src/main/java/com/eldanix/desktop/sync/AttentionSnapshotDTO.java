package com.eldanix.desktop.sync;

import java.time.Instant;
import java.util.List;

/**
 * Snapshot внимания для сервера: сводка фактов об изменениях/реакциях/действиях,
 * которые могут потребовать внимания пользователя.
 *
 * <p>Факты разделены на два списка:
 * - "нужно внимание" (inboxAction)
 * - "к сведению" (inboxInfo)
 * </p>
 */
public record AttentionSnapshotDTO(

        // KEY
        String serverUrl,

        // момент, на который составлен snapshot
        Instant at,

        Instant pulseSince,

        // общее количество изменений
        int changesCount,

        // количество изменений, нуждающихся во внимании пользователя
        int needAttentionCount,

        // краткое описание свежего факта
        String lastFactSummary,

        // факты, нуждающиеся во внимании пользователя
        List<AttentionFactDTO> inboxAction,

        // факты к сведению, не требующие действий пользователя
        List<AttentionFactDTO> inboxInfo

) {
    /**
     * Минимальный DTO одного факта.
     */
    public record AttentionFactDTO(
            String id,

            String reasonType,

            String priority,

            // отображаемый заголовок
            String title,

            String snippet,
            Instant createdAt,

            // ссылка на action
            String link,

            // контекст рабочей группы
            String workspaceId,
            String objectId
    ) {}
}
