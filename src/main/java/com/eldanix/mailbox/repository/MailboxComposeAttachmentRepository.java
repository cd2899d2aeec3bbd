package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.model.MailboxComposeAttachment;
import com.eldanix.mailbox.model.MailboxComposeAttachmentKind;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rows whose kind is null are not reached by deleteByKindAndCreatedAtBefore. To purge everything
 * older than a date, call both delete methods.
 */
public interface MailboxComposeAttachmentRepository extends JpaRepository<MailboxComposeAttachment, UUID> {

    /**
     * The owner is part of the lookup.
     */
    Optional<MailboxComposeAttachment> findByIdAndUserId(UUID id, UUID userId);

    /** Supprime les pièces d'un genre donné créées avant une date. */
    @Transactional
    void deleteByKindAndCreatedAtBefore(MailboxComposeAttachmentKind kind, Date createdBefore);

    /** Supprime les pièces sans genre créées avant une date. */
    @Transactional
    void deleteByKindIsNullAndCreatedAtBefore(Date createdBefore);
}
