/*
 * Resolves disk-stored attachments for a mailbox user, with every lookup going through require,
 * which checks existence, deletion and view permission and reports each failure as a
 * MailboxException code. preview turns the checked row into a metadata response without reading
 * file content. filesFor also loads each file's bytes and wraps them as inline delivery
 * attachments. displayName and contentType supply the fallbacks for both paths, so a preview and
 * an outgoing file carry the same name and type.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.model.Attachment;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.EmailDeliveryQueueService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("server")
public class MailboxDiskAttachmentService {
    private final AttachmentService attachmentService;

    public MailboxDiskAttachmentService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    /**
     * Returns only metadata; the file content is never read here, so an unreadable file still
     * previews.
     */
    public MailboxResponses.DiskAttachment preview(UUID userId, UUID attachmentId) {
        Attachment attachment = require(userId, attachmentId);
        return toDto(attachment);
    }

    /**
     * Output follows input order, and a duplicate id yields a duplicate entry whose content is
     * loaded again. Null ids are skipped here rather than hitting require's FIELD_INVALID, while
     * any other failing id aborts the whole call with no partial list.
     */
    public List<EmailDeliveryQueueService.Attachment> filesFor(UUID userId, List<UUID> attachmentIds) {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return List.of();
        }
        List<EmailDeliveryQueueService.Attachment> files = new ArrayList<>(attachmentIds.size());
        for (UUID attachmentId : attachmentIds) {
            if (attachmentId == null) {
                continue;
            }
            Attachment attachment = require(userId, attachmentId);
            byte[] content;
            try {
                // Missing content and an I/O failure both surface as ATTACHMENT_NOT_FOUND, and the
                // IOException is kept as the cause.
                content = attachmentService.loadAttachmentContent(attachmentId)
                        .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_NOT_FOUND));
            } catch (IOException unreadable) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_NOT_FOUND, unreadable);
            }
            files.add(EmailDeliveryQueueService.Attachment.inline(
                    displayName(attachment),
                    contentType(attachment),
                    content
            ));
        }
        return files;
    }

    /**
     * Checks run in a fixed order: null id gives FIELD_INVALID, an absent or soft-deleted row
     * gives NOT_FOUND, and only an existing live row reaches the permission check and
     * ACCESS_DENIED.
     */
    private Attachment require(UUID userId, UUID attachmentId) {
        if (attachmentId == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        Attachment attachment = attachmentService.findById(attachmentId)
                .filter(row -> !row.isDeleted())
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_NOT_FOUND));
        if (!attachmentService.canViewAttachmentContent(attachment, userId)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_ACCESS_DENIED);
        }
        return attachment;
    }

    private static MailboxResponses.DiskAttachment toDto(Attachment attachment) {
        return new MailboxResponses.DiskAttachment(
                attachment.getId(),
                displayName(attachment),
                contentType(attachment),
                attachment.getFileSize()
        );
    }

    /**
     * The original name wins only when non-blank; otherwise the stored file name is used even if
     * blank. For example, original "  " with file name "a1.bin" gives "a1.bin", and "attachment"
     * appears only when the file name is null.
     */
    private static String displayName(Attachment attachment) {
        if (attachment.getOriginalFileName() != null && !attachment.getOriginalFileName().isBlank()) {
            return attachment.getOriginalFileName();
        }
        return attachment.getFileName() == null ? "attachment" : attachment.getFileName();
    }

    /**
     * A null or blank stored type falls back to the generic binary type.
     */
    private static String contentType(Attachment attachment) {
        return attachment.getContentType() == null || attachment.getContentType().isBlank()
                ? "application/octet-stream"
                : attachment.getContentType();
    }
}
