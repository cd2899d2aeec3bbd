package com.eldanix.desktop.sync;

import com.eldanix.log.LoggingService;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.ChangeLogService;

import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Desktop: отражение удалений сущностей в локальной копии.
 *
 * По пути запроса определяются тип и id сущности, после чего удаление применяется
 * через EntityManager в режиме local-only.
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopRemoteDeleteMirrorService {

    private final EntityManager entityManager;
    private final LoggingService loggingService;

    /**
     * Сопоставляет путь `/v1/attachments/{id}` -> entity type ATTACHMENT и т.д.
     *
     * @return null если путь не относится к entity (пропустить mirror)
     */
    public static String entityTypeForPath(String path) {
        // The prefix match ignores case.
        if (path == null) return null;
        String p = path.toLowerCase(Locale.ROOT);
        if (p.startsWith("/v1/attachments/")) return "ATTACHMENT";
        if (p.startsWith("/v1/folders/")) return "FOLDER";
        return null;
    }

    public static UUID entityIdForPath(String path) {
        if (path == null) return null;
        // "/v1/folders/<uuid>" splits into "", "v1", "folders", "<uuid>". A trailing slash is
        // dropped by split, and deeper paths give more than 4 parts and are skipped.
        String[] parts = path.split("/");
        if (parts.length != 4) return null; // ""/"v1"/"<collection>"/"<uuid>"
        try {
            return UUID.fromString(parts[3]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Отразить одно удаление в локальной копии.
     * Ошибки не пробрасываются и только логируются.
     */
    public void mirrorDelete(String path, UUID userId, UUID deviceId) {
        String entityType = entityTypeForPath(path);
        UUID entityId = entityIdForPath(path);
        if (entityType == null || entityId == null) return;

        try {
            // The delete is applied in local-only mode. The poke listener ignores local-only
            // entries, so this delete does not start a sync.
            ChangeLogService.withLocalOnly(() -> {
                try {
                    entityManager.applyDeleteChange(entityType, entityId, null, userId, deviceId, null);
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so they are wrapped and caught
                    // by the outer handler.
                    throw new RuntimeException(e);
                }
            });
            loggingService.logInfo("[desktop-sync] удаление отражено в локальной копии: "
                    + entityType + " " + entityId);
        } catch (Exception e) {
            // Failures are only logged at info level and never reach the caller.
            loggingService.logInfo("[desktop-sync] не удалось отразить удаление "
                    + entityType + " " + entityId + ": " + e.getMessage());
        }
    }
}
