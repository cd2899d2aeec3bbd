/*
 * Validates a send request against the user's connected account, builds a string map of headers,
 * body and recipients, gathers attachments from several sources and enqueues one delivery task,
 * returning its id and client id. All three public entry points go through sendInternal. sendAs
 * separates the scope user from the actor: the scope user owns the account, identity, reply
 * source, forwarded message and draft, while the actor owns the compose and disk attachments.
 * Recipient limits and guards run before any inline image or compose attachment is resolved.
 * Outbox replacement and draft removal run only after enqueue returns, and each optional
 * collaborator is skipped when absent.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxMessageViews;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.connector.MailboxAttachmentContent;
import com.eldanix.mailbox.identity.MailSendIdentity;
import com.eldanix.mailbox.identity.MailSendIdentityService;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailType;
import com.eldanix.service.EmailDeliveryQueueService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Постановка исходящего письма в общую очередь доставки. */
@Service
@Profile("server")
public class MailboxSendService {

    /**
     * Applies to the combined to, cc and bcc count, so 30 to, 15 cc and 6 bcc makes 51 and is
     * rejected as MAILBOX_RECIPIENT_INVALID.
     */
    private static final int MAX_RECIPIENTS = 50;
    private static final int MAX_SUBJECT = 1000;
    /**
     * 524288 characters of string length, not bytes; the limit applies to the plain body and,
     * separately, to the HTML after inline images are taken out.
     */
    private static final int MAX_BODY = 512 * 1024;

    private final MailboxAccountService accountService;
    private final MailboxMessageRepository messages;
    private final MailboxAttachmentService attachments;
    private final MailboxComposeAttachmentService composeAttachments;
    private final MailboxDiskAttachmentService diskAttachments;
    private final EmailDeliveryQueueService queue;
    /**
     * May be null because its constructor parameter is optional; then a request's identityId is
     * ignored instead of rejected.
     */
    private final MailSendIdentityService identities;
    /** Проверки до постановки в очередь. */
    @Autowired(required = false)
    private List<MailboxSendGuard> sendGuards;
    /** Необязательная зависимость. */
    @Autowired(required = false)
    private MailboxOutboxService outbox;
    /** Необязательная зависимость. */
    @Autowired(required = false)
    private MailboxDraftService drafts;

    public MailboxSendService(
            MailboxAccountService accountService,
            MailboxMessageRepository messages,
            EmailDeliveryQueueService queue,
            MailboxAttachmentService attachments,
            MailboxComposeAttachmentService composeAttachments,
            MailboxDiskAttachmentService diskAttachments,
            @Autowired(required = false)
            MailSendIdentityService identities
    ) {
        this.accountService = accountService;
        this.messages = messages;
        this.attachments = attachments;
        this.composeAttachments = composeAttachments;
        this.diskAttachments = diskAttachments;
        this.queue = queue;
        this.identities = identities;
    }

    @Transactional
    public MailboxMessageViews.SendAccepted send(UUID userId, UUID accountId, MailboxRequests.Send request) {
        return sendInternal(userId, userId, accountId, request, null);
    }

    @Transactional
    public MailboxMessageViews.SendAccepted sendAs(UUID scopeUserId, UUID actorId, UUID accountId, MailboxRequests.Send request) {
        // The account, reply source and draft are looked up under scopeUserId, while compose and
        // disk attachments are looked up under actorId.
        return sendInternal(scopeUserId, actorId, accountId, request, null);
    }

    @Transactional
    public MailboxMessageViews.SendAccepted send(UUID userId, UUID accountId,
                                                 MailboxRequests.Send request, Integer autoForwardHops) {
        // A non-null hop count is copied into the payload as the string key autoForwardHops.
        return sendInternal(userId, userId, accountId, request, autoForwardHops);
    }

    private MailboxMessageViews.SendAccepted sendInternal(
            UUID scopeUserId,
            UUID actorId,
            UUID accountId,
            MailboxRequests.Send request,
            Integer autoForwardHops
    ) {
        UUID userId = scopeUserId;
        if (request == null) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        MailboxAccount account = accountService.requireConnected(userId, accountId);
        // Only to is required: an empty or null to list throws MAILBOX_RECIPIENT_REQUIRED, while
        // empty cc or bcc become empty lists.
        List<String> to = addresses(request.to(), true);
        List<String> cc = addresses(request.cc(), false);
        List<String> bcc = addresses(request.bcc(), false);
        if (to.size() + cc.size() + bcc.size() > MAX_RECIPIENTS) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID);
        }
        // Guards run after the size cap and receive the same total recipient count; any guard can
        // stop the send by throwing.
        if (sendGuards != null) for (MailboxSendGuard guard : sendGuards) guard.beforeSend(account, to.size() + cc.size() + bcc.size());
        MailSendIdentity identity = null;
        // Trimmed, at most 1000 characters and rejected if it has a CR or LF, so it stays a single
        // line.
        String subject = text(request.subject(), MAX_SUBJECT);
        // The plain body is not trimmed, and null becomes an empty string that is still stored
        // under body.
        String body = request.body() == null ? "" : request.body();
        if (body.length() > MAX_BODY) throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
        // Встроенные в HTML картинки отделяются и уходят встроенными вложениями.
        String bodyHtml = MailboxHtmlSanitizer.clean(request.bodyHtml());
        MailboxComposeAttachmentService.Resolved resolvedBody =
                composeAttachments.resolveInline(actorId, bodyHtml);
        bodyHtml = resolvedBody.html();
        // Checked again because resolveInline returns rewritten HTML that differs from the
        // sanitized input.
        if (bodyHtml != null && bodyHtml.length() > MAX_BODY) throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
        if (request.identityId() != null && identities != null) identity = identities.require(userId, accountId, request.identityId());
        // LinkedHashMap keeps keys in the order they are put here.
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("subject", subject);
        payload.put("body", body);
        if (bodyHtml != null) payload.put("bodyHtml", bodyHtml);
        if (identity != null) {
            payload.put("identityId", identity.getId().toString());
            payload.put("identityEmail", identity.getEmail());
            payload.put("identityType", identity.getIdentityType().name());
            if (identity.getDisplayName() != null) payload.put("identityName", identity.getDisplayName());
        }
        if (autoForwardHops != null) payload.put("autoForwardHops", String.valueOf(autoForwardHops));
        // The full list is joined with commas here, while only to.get(0) is passed to the queue as
        // the primary address.
        payload.put("to", String.join(",", to));
        if (!cc.isEmpty()) payload.put("cc", String.join(",", cc));
        if (!bcc.isEmpty()) payload.put("bcc", String.join(",", bcc));
        // Запрос уведомления о прочтении — только по явному флагу.
        if (Boolean.TRUE.equals(request.requestReadReceipt())) payload.put("requestReadReceipt", "true");
        applyThread(userId, account, request.replyToMessageId(), payload);
        // Copied into a mutable list because four more sources are appended below.
        List<EmailDeliveryQueueService.Attachment> files = new ArrayList<>(attachments(request.attachments()));
        // Пересылка — исходные вложения пересылаемого письма.
        files.addAll(forwardedFiles(userId, request.forwardOfMessageId()));
        // Файлы с диска.
        files.addAll(diskAttachments.filesFor(actorId, request.diskAttachmentIds()));
        // Картинки, вынутые из HTML, — встроенные вложения.
        files.addAll(resolvedBody.images());
        // Вложения, выбранные в compose.
        files.addAll(composeAttachments.consumeAttachmentsForSend(actorId, request.attachmentIds()));
        EmailDeliveryTask task;
        try {
            task = queue.enqueue(
                    EmailType.MAILBOX,
                    null,
                    to.get(0),
                    payload,
                    clientId(account, request.clientId()),
                    files,
                    account.getId(),
                    sendAt(request.sendAt())
            );
        } catch (IllegalArgumentException limitExceeded) {
            // Any IllegalArgumentException from enqueue is reported as
            // MAILBOX_ATTACHMENT_TOO_LARGE, and the original exception is kept as the cause.
            throw new MailboxException(MailboxErrorCode.MAILBOX_ATTACHMENT_TOO_LARGE, limitExceeded);
        }
        // Отправка заменяет свою запись в исходящих, а не плодит вторую.
        if (request.replacesOutboxTaskId() != null && outbox != null) {
            // The outbox record is updated only when the request names a task to replace and the
            // outbox service exists.
            outbox.replacedBy(account.getId(), request.replacesOutboxTaskId());
        }
        // Письмо ушло — черновик больше не нужен.
        if (request.draftRemoteId() != null && drafts != null) {
            drafts.discardAfterSend(userId, account.getId(), request.draftRemoteId());
        }
        return new MailboxMessageViews.SendAccepted(task.getId(), task.getClientId());
    }

    /** Исходные вложения пересылаемого письма. */
    private List<EmailDeliveryQueueService.Attachment> forwardedFiles(UUID userId, UUID forwardOfMessageId) {
        // A null id adds nothing; otherwise every stored attachment of that message is re-sent,
        // and a missing file name becomes "attachment".
        if (forwardOfMessageId == null) {
            return List.of();
        }
        List<EmailDeliveryQueueService.Attachment> files = new ArrayList<>();
        for (MailboxAttachmentContent file :
                attachments.contentsOfMessage(userId, forwardOfMessageId)) {
            files.add(EmailDeliveryQueueService.Attachment.inline(
                    file.fileName() == null ? "attachment" : file.fileName(),
                    file.contentType(),
                    file.content()
            ));
        }
        return files;
    }

    /**
     * The source message must belong to the user and to this same account, or
     * MAILBOX_MESSAGE_NOT_FOUND is thrown. If it has no Message-ID, neither threading headers nor
     * replyToMessageId are added. For references, its own References header is preferred over its
     * In-Reply-To, whitespace is collapsed and the parent is appended, so "<a>\n <b>" with parent
     * "<c>" becomes "<a> <b> <c>".
     */
    private void applyThread(UUID userId, MailboxAccount account, UUID replyToMessageId, Map<String, String> payload) {
        if (replyToMessageId == null) return;
        MailboxMessage source = messages.findByIdAndUserId(replyToMessageId, userId)
                .filter(value -> account.getId().equals(value.getAccountId()))
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        String parent = source.getInternetMessageId();
        if (parent == null || parent.isBlank()) return;
        payload.put("inReplyTo", parent);
        payload.put("replyToMessageId", source.getId().toString());
        String previous = source.getReferencesHeader() == null || source.getReferencesHeader().isBlank()
                ? source.getInReplyTo()
                : source.getReferencesHeader();
        payload.put("references", previous == null || previous.isBlank()
                ? parent
                : previous.replaceAll("\\s+", " ").trim() + " " + parent);
    }

    /**
     * The prefix "mailbox-send:" plus a 36-character account UUID and a colon is 50 characters, so
     * a client-supplied suffix may be at most 140 characters before the 190 limit. A blank or
     * missing value gets a random UUID, so such sends never share a key.
     */
    private static String clientId(MailboxAccount account, String value) {
        String suffix = value == null || value.isBlank() ? UUID.randomUUID().toString() : value.trim();
        String key = "mailbox-send:" + account.getId() + ":" + suffix;
        if (key.length() > 190) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        return key;
    }

    /**
     * Every field is required. The Base64 text is decoded only to check it is valid; the original
     * encoded string is what goes into the attachment.
     */
    private static List<EmailDeliveryQueueService.Attachment> attachments(List<MailboxRequests.Attachment> values) {
        if (values == null || values.isEmpty()) return List.of();
        List<EmailDeliveryQueueService.Attachment> result = new ArrayList<>(values.size());
        for (MailboxRequests.Attachment value : values) {
            if (value == null || value.name() == null || value.contentType() == null || value.contentBase64() == null) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
            }
            try {
                Base64.getDecoder().decode(value.contentBase64());
            } catch (IllegalArgumentException invalid) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID, invalid);
            }
            result.add(new EmailDeliveryQueueService.Attachment(value.name(), value.contentType(), value.contentBase64()));
        }
        return result;
    }

    private static List<String> addresses(List<String> values, boolean required) {
        if (values == null || values.isEmpty()) {
            if (required) throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_REQUIRED);
            return List.of();
        }
        List<String> result = new ArrayList<>(values.size());
        for (String value : values) {
            if (value == null) throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID);
            String normalized = value.trim();
            if (!normalized.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID);
            }
            result.add(normalized.toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Null becomes an empty string, and the length limit is checked after trimming.
     */
    private static String text(String value, int max) {
        String result = value == null ? "" : value.trim();
        if (result.length() > max || result.indexOf('\r') >= 0 || result.indexOf('\n') >= 0) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        return result;
    }

    /** Потолок отложенной отправки. */
    private static final Duration MAX_DELAY = Duration.ofDays(366);

    /**
     * Время в прошлом или «сейчас» — обычная отправка без отложки.
     * Дальше потолка вперёд — ошибка поля.
     */
    private Date sendAt(Instant requested) {
        // A null or non-future time means immediate send (null Date). More than 366 days ahead
        // throws MAILBOX_FIELD_INVALID. Ten minutes ahead returns that instant as a Date.
        if (requested == null) return null;
        Instant now = Instant.now();
        if (!requested.isAfter(now)) return null; // уже наступило — обычная отправка
        if (requested.isAfter(now.plus(MAX_DELAY))) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        return Date.from(requested);
    }
}
