package com.eldanix.mailbox.service;

import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.connector.MailboxAttachmentContent;
import com.eldanix.mailbox.model.MailboxAttachment;
import com.eldanix.mailbox.model.MailboxAttachmentDiskCopy;
import com.eldanix.mailbox.repository.MailboxAttachmentDiskCopyRepository;
import com.eldanix.mailbox.repository.MailboxAttachmentRepository;
import com.eldanix.service.AttachmentService;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Открывает вложение письма как файл на Диске: копирует его через
 * GuestTemplateCopyService один раз на (пользователь, письмо, часть письма)
 * и дальше отдаёт ту же копию, пока она существует.
 */
@Service
@Profile("server")
public class MailboxAttachmentOpenService {

    private static final Logger log = LoggerFactory.getLogger(MailboxAttachmentOpenService.class);

    private final MailboxAttachmentRepository attachments;
    private final MailboxAttachmentService attachmentContent;
    private final MailboxAttachmentDiskCopyRepository copies;
    private final GuestTemplateCopyService disk;

    public MailboxAttachmentOpenService(MailboxAttachmentRepository attachments,
                                        MailboxAttachmentService attachmentContent,
                                        MailboxAttachmentDiskCopyRepository copies,
                                        GuestTemplateCopyService disk) {
        this.attachments = attachments;
        this.attachmentContent = attachmentContent;
        this.copies = copies;
        this.disk = disk;
    }

    /**
     * Файл на Диске, в котором открыто вложение.
     *
     * {@code again} — копия уже существовала, новая не создавалась.
     */
    public record Opened(UUID attachmentId, UUID folderId, UUID workspaceId, String fileName,
                         boolean again) {
        static Opened of(GuestTemplateCopyService.Copy copy, boolean again) {
            return new Opened(copy.attachmentId(), copy.folderId(), copy.workspaceId(),
                    copy.fileName(), again);
        }
    }

    /**
     * Возвращает {@link Opened} для {@code mailAttachmentId} — id вложения
     * письма, а не id Диска.
     *
     * Доступ к вложению проверяется по {@code scopeUserId}, а копия на Диске
     * создаётся для {@code userId}.
     *
     * Неизвестный или чужой mailAttachmentId, как и пустое вложение, даёт
     * {@link MailboxException}.
     */
    public Opened open(UUID userId, UUID scopeUserId, UUID mailAttachmentId) {
        // Access is checked against scopeUserId before anything touches Disk. An unknown id, or
        // one owned by someone else, ends with MAILBOX_MESSAGE_NOT_FOUND.
        MailboxAttachment row = attachments.findByIdAndUserId(mailAttachmentId, scopeUserId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        // The link is keyed by userId, message and part path, not by the mail attachment id. Each
        // user therefore gets their own copy of the same part.
        Optional<MailboxAttachmentDiskCopy> link =
                copies.findByUserIdAndMessageIdAndPartPath(userId, row.getMessageId(), row.getPartPath());
        // A stored link counts only while Disk still returns its file. If the file is gone, the
        // request falls through and makes a new copy.
        Optional<GuestTemplateCopyService.Copy> alive =
                link.flatMap(known -> disk.existing(userId, known.getDiskAttachmentId()));
        if (alive.isPresent()) {
            return Opened.of(alive.get(), true);
        }
        // The body is fetched through the connector only when no live copy exists, so a reuse
        // costs no mail download.
        MailboxAttachmentContent file = attachmentContent.content(scopeUserId, mailAttachmentId);
        // A null or zero-length body ends here, so an empty file is never put on Disk.
        if (file.content() == null || file.content().length == 0) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_NOT_FOUND);
        }
        GuestTemplateCopyService.Copy copy = copyToDisk(userId, file);
        // When the link existed but its file is gone, the same record is updated with the new Disk
        // id instead of a second row being inserted.
        MailboxAttachmentDiskCopy record = link.orElseGet(() -> MailboxAttachmentDiskCopy.builder()
                .userId(userId).messageId(row.getMessageId()).partPath(row.getPartPath()).build());
        record.setDiskAttachmentId(copy.attachmentId());
        try {
            // saveAndFlush makes the insert run now, so a key conflict is raised inside this try
            // and not later at commit.
            copies.saveAndFlush(record);
        } catch (DataIntegrityViolationException raced) {
            // Другой запрос параллельно записал копию этого же вложения:
            // если его файл на Диске жив, отдаём его.
            log.warn("Копию вложения письма уже записал параллельный запрос. messageId={}", row.getMessageId());
            // The row is re-read after the conflict. If it points to a live file, that file is
            // returned; otherwise execution falls through to return this request's own copy.
            Optional<GuestTemplateCopyService.Copy> winner =
                    copies.findByUserIdAndMessageIdAndPartPath(userId, row.getMessageId(), row.getPartPath())
                            .flatMap(known -> disk.existing(userId, known.getDiskAttachmentId()));
            if (winner.isPresent()) {
                return Opened.of(winner.get(), true);
            }
        }
        return Opened.of(copy, false);
    }

    private GuestTemplateCopyService.Copy copyToDisk(UUID userId, MailboxAttachmentContent file) {
        try {
            return disk.copyFile(userId, fileNameOf(file), file.contentType(), file.content());
        } catch (GuestTemplateCopyService.NoDiskException | AttachmentService.ParentInTrashException
                 | IllegalAccessException e) {
            // Нет Диска, папка в корзине или нет доступа.
            throw new MailboxException(MailboxErrorCode.MAILBOX_DISK_UNAVAILABLE, e);
        } catch (RuntimeException e) {
            // Runtime exceptions, MailboxException among them, pass through unchanged so the next
            // catch does not wrap them.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось положить вложение письма на Диск", e);
        }
    }

    /** Пустое имя заменяется на «attachment». */
    static String fileNameOf(MailboxAttachmentContent file) {
        // A null or whitespace-only name becomes "attachment". For example, "  " gives
        // "attachment" and " a.pdf " gives "a.pdf".
        String name = file.fileName() == null ? "" : file.fileName().trim();
        return name.isEmpty() ? "attachment" : name;
    }
}
