package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxComposeAttachment;
import com.eldanix.mailbox.model.MailboxComposeAttachmentKind;
import com.eldanix.mailbox.repository.MailboxComposeAttachmentRepository;
import com.eldanix.service.EmailDeliveryQueueService;
import com.eldanix.service.MailAttachmentLimits;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Вложения композиции письма — встроенные картинки и файлы, прикреплённые к черновику или
 * письму, ещё не ушедшему. Хранит файл и достаёт его обратно, когда композиция дошла до отправки.
 */
@Service
@Profile("server")
public class MailboxComposeAttachmentService {

    /** После UUID в адресе может быть что-то ещё — берём ровно UUID. */
    private static final Pattern SRC_ID = Pattern.compile("/mailbox/compose-attachments/([0-9a-fA-F-]{36})");

    private final MailboxComposeAttachmentRepository repository;
    private final long maxBytes;

    @Autowired
    public MailboxComposeAttachmentService(MailboxComposeAttachmentRepository repository, MailAttachmentLimits limits) {
        this.repository = repository;
        // The ceiling is read once, here, and kept as a plain long.
        this.maxBytes = limits.composeMaxFileBytes();
    }

    /** С лимитами вложений по умолчанию. */
    public MailboxComposeAttachmentService(MailboxComposeAttachmentRepository repository) {
        this(repository, MailAttachmentLimits.defaults());
    }

    /**
     * @param id  id сохранённого вложения.
     * @param url внутренний путь {@code /v1/mailbox/...}, по которому клиент забирает файл.
     */
    public record Uploaded(UUID id, String url) {
    }

    /** Форматы, которые разумно вставлять в письмо как картинку. */
    private static final Set<String> ALLOWED_CONTENT_TYPES = Set.of(
            "image/png", "image/jpeg", "image/gif", "image/webp", "image/bmp");

    /** Типы, которые при открытии могут исполнять скрипты: не принимаются ни как картинка,
     *  ни как вложение. */
    private static final Set<String> DANGEROUS_CONTENT_TYPES = Set.of(
            "image/svg+xml", "text/html", "application/xhtml+xml");

    @Transactional
    public Uploaded upload(UUID userId, MultipartFile file, MailboxComposeAttachmentKind kind) {
        // Null and empty uploads are rejected before the type is looked at.
        if (file == null || file.isEmpty()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        String contentType = file.getContentType();
        if (contentType == null || contentType.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_TYPE_INVALID);
        }
        String normalizedType = contentType.toLowerCase(Locale.ROOT);
        String baseType = normalizedType.split(";", 2)[0].trim();
        // The check uses the lower-cased type without parameters, so upper-case spellings of a
        // listed type are rejected too. This applies to every kind.
        if (DANGEROUS_CONTENT_TYPES.contains(baseType)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_TYPE_INVALID);
        }
        // The image allow-list applies only to INLINE_IMAGE. Other kinds, including a null kind,
        // accept any type outside the dangerous set.
        if (kind == MailboxComposeAttachmentKind.INLINE_IMAGE
                && !ALLOWED_CONTENT_TYPES.contains(normalizedType)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_TYPE_INVALID);
        }
        // Потолок — до чтения в память.
        if (file.getSize() > maxBytes) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_TOO_LARGE);
        }
        byte[] content;
        try {
            content = file.getBytes();
        } catch (Exception unreadable) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID, unreadable);
        }
        if (content.length > maxBytes) {
            // getSize() мог соврать: настоящую длину знаем только после чтения.
            throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_TOO_LARGE);
        }
        // The stored type keeps the client's original casing. Lower-casing is used only for the
        // checks above.
        MailboxComposeAttachment saved = repository.save(MailboxComposeAttachment.builder()
                .userId(userId)
                .fileName(file.getOriginalFilename())
                .contentType(contentType)
                .sizeBytes(content.length)
                .content(content)
                .kind(kind)
                .build());
        return new Uploaded(saved.getId(), url(saved.getId()));
    }

    /**
     * Сохранить готовые байты как вложение композиции. Без типа сохраняется
     * {@code application/octet-stream}. Возвращает ссылку того же вида, что даёт {@link #upload}.
     */
    @Transactional
    public Uploaded store(UUID userId, String fileName, String contentType, byte[] content,
            MailboxComposeAttachmentKind kind) {
        // Only a null array is rejected here. An empty array is stored with size 0.
        if (content == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        MailboxComposeAttachment saved = repository.save(MailboxComposeAttachment.builder()
                .userId(userId)
                .fileName(fileName)
                .contentType(contentType == null || contentType.isBlank()
                        ? "application/octet-stream" : contentType)
                .sizeBytes(content.length)
                .content(content)
                .kind(kind)
                .build());
        return new Uploaded(saved.getId(), url(saved.getId()));
    }

    @Transactional(readOnly = true)
    public MailboxComposeAttachment content(UUID userId, UUID id) {
        // The lookup is scoped by owner, so another user's id gives the same NOT_FOUND as a
        // missing one.
        return repository.findByIdAndUserId(id, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_NOT_FOUND));
    }

    /**
     * Удалить временное вложение — только своё.
     */
    @Transactional
    public void delete(UUID userId, UUID id) {
        MailboxComposeAttachment row = repository.findByIdAndUserId(id, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_NOT_FOUND));
        repository.delete(row);
    }

    /**
     * Результат подготовки письма к отправке: тело с подставленными адресами и список картинок,
     * которые к телу ещё надо приложить.
     */
    public record Resolved(String html, List<EmailDeliveryQueueService.Attachment> images) {
    }

    /**
     * Подготовить тело к отправке: найти загруженные здесь картинки по адресу, подставить
     * {@code cid:}, вернуть их самих для приложения. Найденные строки удаляются.
     *
     * Тело не трогаем, если находить нечего.
     */
    @Transactional
    public Resolved resolveInline(UUID userId, String bodyHtml) {
        if (bodyHtml == null || bodyHtml.isBlank()) {
            return new Resolved(bodyHtml, List.of());
        }
        Document doc = Jsoup.parseBodyFragment(bodyHtml);
        // The selector is only a substring filter. Images whose id does not parse, or does not
        // belong to this user, keep their original src.
        Elements images = doc.body().select("img[src*=/mailbox/compose-attachments/]");
        if (images.isEmpty()) {
            return new Resolved(bodyHtml, List.of());
        }
        List<EmailDeliveryQueueService.Attachment> resolved = new ArrayList<>();
        for (Element image : images) {
            UUID id = idOf(image.attr("src"));
            if (id == null) {
                continue;
            }
            MailboxComposeAttachment row = repository.findByIdAndUserId(id, userId).orElse(null);
            if (row == null) {
                continue;
            }
            // The same value goes into the cid: reference and into the embedded attachment, so the
            // two can be paired.
            String contentId = row.getId() + "@mail.layers.internal";
            image.attr("src", "cid:" + contentId);
            resolved.add(EmailDeliveryQueueService.Attachment.embedded(
                    row.getFileName() == null ? "image" : row.getFileName(),
                    row.getContentType(), row.getContent(), contentId));
            // Строка удаляется сразу: повторная ссылка на тот же файл останется без замены.
            repository.delete(row);
        }
        // When nothing was replaced, the original string is returned rather than jsoup's
        // re-serialised HTML.
        if (resolved.isEmpty()) {
            return new Resolved(bodyHtml, List.of());
        }
        // From here on the body is jsoup's serialisation of the parsed fragment, not the input
        // string.
        return new Resolved(doc.body().html(), resolved);
    }

    /**
     * Достать вложения черновика для показа в композиции — без удаления.
     */
    @Transactional(readOnly = true)
    public List<EmailDeliveryQueueService.Attachment> attachmentsForDraft(UUID userId, List<UUID> attachmentIds) {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return List.of();
        }
        List<EmailDeliveryQueueService.Attachment> resolved = new ArrayList<>();
        for (UUID id : attachmentIds) {
            // Ids that are missing or belong to another user are skipped silently. The result
            // keeps the order of attachmentIds.
            repository.findByIdAndUserId(id, userId).ifPresent(row -> resolved.add(toAttachment(row)));
        }
        return resolved;
    }

    /**
     * Достать вложения композиции для приложения к письму и удалить строки.
     */
    @Transactional
    public List<EmailDeliveryQueueService.Attachment> consumeAttachmentsForSend(
            UUID userId, List<UUID> attachmentIds) {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return List.of();
        }
        List<EmailDeliveryQueueService.Attachment> resolved = new ArrayList<>();
        for (UUID id : attachmentIds) {
            // A repeated id is consumed on its first occurrence. Later occurrences find no row and
            // are skipped.
            MailboxComposeAttachment row = repository.findByIdAndUserId(id, userId).orElse(null);
            if (row == null) {
                continue;
            }
            resolved.add(toAttachment(row));
            repository.delete(row);
        }
        return resolved;
    }

    /**
     * Regular attachments carry Base64 text, whereas inline images go to embedded as raw bytes.
     */
    private static EmailDeliveryQueueService.Attachment toAttachment(MailboxComposeAttachment row) {
        return new EmailDeliveryQueueService.Attachment(
                row.getFileName() == null ? "attachment" : row.getFileName(),
                row.getContentType(),
                Base64.getEncoder().encodeToString(row.getContent()));
    }

    /**
     * The pattern accepts any 36 hex-or-dash characters, so a match can still fail
     * UUID.fromString. That case returns null, like no match.
     */
    private static UUID idOf(String src) {
        if (src == null) {
            return null;
        }
        Matcher matcher = SRC_ID.matcher(src);
        if (!matcher.find()) {
            return null;
        }
        try {
            return UUID.fromString(matcher.group(1));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static String url(UUID id) {
        // The path carries a /v1 prefix that SRC_ID does not require, so both this path and a full
        // URL containing it are matched.
        return "/v1/mailbox/compose-attachments/" + id;
    }
}
