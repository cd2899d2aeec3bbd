/*
 * Spring Data repository for stored message attachments. Single lookups are scoped by user.
 * findAllFiles pages a projection that joins each attachment to its message for the account-wide
 * file list. The derived deletes remove attachments for one message or for one user, and each
 * starts a transaction when the caller has none.
 */
package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.model.MailboxAttachment;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface MailboxAttachmentRepository extends JpaRepository<MailboxAttachment, UUID> {

    /** Les pièces d'un message, triées par chemin de partie MIME. */
    List<MailboxAttachment> findByMessageIdOrderByPartPathAsc(UUID messageId);

    /**
     * Empty when the attachment exists but belongs to another user, so a caller checks ownership
     * with the same query that loads it.
     */
    Optional<MailboxAttachment> findByIdAndUserId(UUID id, UUID userId);

    /**
     * Tous les fichiers reçus par un compte, du plus récent au plus ancien, sans les pièces
     * inline ni ceux des dossiers corbeille et spam.
     */
    @Query(value = """
            select a.id as attachmentId, a.messageId as messageId, a.fileName as fileName,
                   a.contentType as contentType, a.sizeBytes as sizeBytes,
                   m.subject as subject, m.senderJson as senderJson, m.receivedAt as receivedAt
              from MailboxAttachment a join MailboxMessage m on m.id = a.messageId
             where a.userId = :userId and m.userId = :userId and m.accountId = :accountId
               and a.inline = false
               and (m.folderRole is null
                    or m.folderRole not in (com.eldanix.mailbox.model.MailboxFolderRole.TRASH,
                                            com.eldanix.mailbox.model.MailboxFolderRole.JUNK))
             order by m.receivedAt desc, a.id desc
            """,
            countQuery = """
            select count(a.id)
              from MailboxAttachment a join MailboxMessage m on m.id = a.messageId
             where a.userId = :userId and m.userId = :userId and m.accountId = :accountId
               and a.inline = false
               and (m.folderRole is null
                    or m.folderRole not in (com.eldanix.mailbox.model.MailboxFolderRole.TRASH,
                                            com.eldanix.mailbox.model.MailboxFolderRole.JUNK))
            """)
    Page<MailboxAttachmentListRow> findAllFiles(@Param("userId") UUID userId,
                                                @Param("accountId") UUID accountId,
                                                Pageable pageable);

    /**
     * With Spring Data, a derived delete first loads the matching entities and then removes them
     * one by one. The annotation opens a transaction when the caller has none, so the load and the
     * removals succeed or fail together.
     */
    @Transactional
    void deleteByMessageId(UUID messageId);

    /**
     * Removes every attachment of the user across all of that user's accounts, under the same
     * transaction rule as deleteByMessageId.
     */
    @Transactional
    void deleteByUserId(UUID userId);
}
