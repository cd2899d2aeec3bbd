/*
 * Deletes stored compose attachments that have outlived their age limit, one repository delete per
 * kind. By default it runs hourly after a 10-minute first delay. All three deletes share one try
 * block, so if one throws, the ones after it wait for the next run. The failure is logged by
 * exception class only.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.model.MailboxComposeAttachmentKind;
import com.eldanix.mailbox.repository.MailboxComposeAttachmentRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Уборка временных вложений композиции, которые так и не вошли в отправленное письмо.
 *
 * Сроки хранения:
 *   kind = INLINE_IMAGE     → удалить (сутки)
 *   kind = DRAFT_ATTACHMENT → удалить (3 дня)
 *   kind IS NULL            → удалить (сутки)
 */
@Component
@Profile("server")
public class MailboxComposeAttachmentCleanupJob {

    private static final Logger log = LoggerFactory.getLogger(MailboxComposeAttachmentCleanupJob.class);

    private static final Duration INLINE_IMAGE_MAX_AGE = Duration.ofHours(24);
    private static final Duration DRAFT_ATTACHMENT_MAX_AGE = Duration.ofHours(72);

    private final MailboxComposeAttachmentRepository repository;

    public MailboxComposeAttachmentCleanupJob(MailboxComposeAttachmentRepository repository) {
        this.repository = repository;
    }

    @Scheduled(
            initialDelayString = "${mailbox.compose-attachments.cleanup-initial-delay-ms:600000}",
            fixedDelayString = "${mailbox.compose-attachments.cleanup-interval-ms:3600000}"
    )
    public void sweep() {
        // Cutoffs are recomputed from the current time on every run. Rows with no kind share the
        // 24-hour inline cutoff: a run at noon deletes such rows created before noon the day
        // before, and draft files created before noon three days earlier.
        Date inlineThreshold = Date.from(Instant.now().minus(INLINE_IMAGE_MAX_AGE));
        Date draftThreshold = Date.from(Instant.now().minus(DRAFT_ATTACHMENT_MAX_AGE));
        try {
            // The null-kind delete runs first, so if it fails, neither the inline nor the draft
            // rows are cleaned in this pass.
            repository.deleteByKindIsNullAndCreatedAtBefore(inlineThreshold);
            repository.deleteByKindAndCreatedAtBefore(MailboxComposeAttachmentKind.INLINE_IMAGE, inlineThreshold);
            repository.deleteByKindAndCreatedAtBefore(MailboxComposeAttachmentKind.DRAFT_ATTACHMENT, draftThreshold);
        } catch (Exception failure) {
            log.warn("Уборка временных вложений композиции не прошла. причина={}",
                    failure.getClass().getSimpleName());
        }
    }
}
