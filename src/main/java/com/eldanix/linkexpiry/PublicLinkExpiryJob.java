package com.eldanix.linkexpiry;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.WorkspaceItemService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Снимает просроченные публичные ссылки.
 *
 * Раз в тик берёт кандидатов из {@code public_link_expiry} и запирает каждого через
 * {@link PublicLinkExpiryService#claim} — он ставит {@code closed_at}, так что другой стенд
 * эту запись уже не возьмёт. Затем снимает публикацию через
 * {@link WorkspaceItemService#unpublishHierarchy} (папка) или
 * {@link AccessManager#deletePermission} (скрепка). При неудаче claim откатывается,
 * и запись вернётся в обработку на следующем тике. В конце чистятся старые закрытые записи.
 */
@Component
@RequiredArgsConstructor
public class PublicLinkExpiryJob {

    private final PublicLinkExpiryService expiry;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final WorkspaceItemService workspaceItemService;
    private final LoggingService loggingService;

    /**
     * fixedDelay starts the next tick 60 s after the previous one ends, so ticks never overlap
     * within one instance. The first tick runs 90 s after startup. Both values come from
     * properties.
     */
    @Scheduled(
            fixedDelayString = "${layers.public-link-expiry.sweep-ms:60000}",
            initialDelayString = "${layers.public-link-expiry.initial-delay-ms:90000}")
    public void sweep() {
        List<PublicLinkExpiry> due;
        try {
            // If the candidate fetch fails, the whole tick is skipped, including the purge.
            due = expiry.due();
        } catch (RuntimeException unavailable) {
            // Выборка недоступна — пропускаем тик.
            return;
        }
        for (PublicLinkExpiry row : due) {
            try {
                // A false claim means another runner closed the row or its expiry moved later. A
                // thrown claim leaves the row for a later tick.
                if (!expiry.claim(row.getItemId())) {
                    continue; // запись уже закрыта или срок перенесён
                }
            } catch (RuntimeException unavailable) {
                continue;
            }
            try {
                close(row);
                loggingService.logInfo("[link-expiry] срок вышел, публикация снята: "
                        + row.getItemType() + " " + row.getItemId());
            } catch (Exception failure) {
                // Claim уже прошёл — откатим его, чтобы запись вернулась в выборку.
                try {
                    // If unclaim also fails, closed_at stays set and the row no longer appears
                    // among candidates.
                    expiry.unclaim(row.getItemId());
                } catch (RuntimeException ignored) {
                    // best-effort
                }
                loggingService.logInfo("[link-expiry] не снялось " + row.getItemId()
                        + ": " + failure.getClass().getSimpleName());
            }
        }
        // Чистим старые закрытые записи.
        try {
            expiry.purgeOldClosed();
        } catch (RuntimeException ignored) {
            // best-effort
        }
    }

    /** Снять публичную ссылку предмета. Исключение — неуспех, запись вернётся в обработку. */
    void close(PublicLinkExpiry row) throws Exception {
        UUID itemId = row.getItemId();
        UUID actor = row.getSetBy();
        // The actor is the user who set the expiry. Each close uses a new random device id.
        UUID device = UUID.randomUUID();

        if (ParentType.FOLDER.name().equals(row.getItemType())) {
            Optional<WorkspaceItem> folder = entityManager.findWorkspaceItemById(itemId, ParentType.FOLDER);
            // A folder that no longer exists returns normally, so the claim stands and the row
            // counts as done.
            if (folder.isPresent()) {
                workspaceItemService.unpublishHierarchy(folder.get(), actor, device);
            }
            return;
        }

        // ATTACHMENT: снимаем собственные публичные доступы на VIEW.
        List<Permission> perms = accessManager.getPermissionsForItem(itemId).stream()
                .filter(p -> !p.isDeleted())
                .filter(p -> p.getAccessType() == AccessType.PUBLIC)
                .filter(p -> p.getAccessRight() == AccessRight.VIEW)
                .toList();
        // If a delete throws, permissions deleted before it stay deleted. The row is unclaimed,
        // and a later tick removes the remaining ones.
        for (Permission p : perms) {
            accessManager.deletePermission(p.getId(), actor, device);
        }
    }
}
