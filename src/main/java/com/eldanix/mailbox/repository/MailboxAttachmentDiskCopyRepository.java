/*
 * Repository for saved disk copies of attachments, found by user, message and MIME part path, or
 * empty when no copy exists.
 */
package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.model.MailboxAttachmentDiskCopy;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailboxAttachmentDiskCopyRepository extends JpaRepository<MailboxAttachmentDiskCopy, UUID> {

    Optional<MailboxAttachmentDiskCopy> findByUserIdAndMessageIdAndPartPath(
            UUID userId, UUID messageId, String partPath);
}
