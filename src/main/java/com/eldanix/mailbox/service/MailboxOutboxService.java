/*
 * Lists, cancels and reopens for editing a user's unsent mailbox delivery tasks. The public
 * methods list, remove and forEdit first resolve the account through accounts.require(userId,
 * accountId), then work only on that account's tasks. Removal and editing are limited to REMOVABLE
 * statuses, so a task in SENDING is never deleted or reopened. Editing copies stored attachments
 * into new compose uploads and leaves the task itself in place. Only replacedBy, called with the
 * old task id, deletes it later. replacedBy takes the account id as given, without the userId
 * check the other public methods perform.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxMessageViews;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxComposeAttachmentKind;
import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailDeliveryTaskHeader;
import com.eldanix.model.EmailType;
import com.eldanix.repository.EmailDeliveryTaskRepository;
import com.eldanix.service.EmailDeliveryQueueService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Список «Исходящие» — задачи доставки почтового ящика, ещё не ставшие
 * отправленным письмом: ожидают отправки, отправляются, упали с повтором
 * или насовсем. Показываются задачи за последние {@link #KEEP}.
 *
 * <p>Отмена и правка доступны только задачам, которые сейчас не отправляются.
 */
@Service
@Profile("server")
public class MailboxOutboxService {
    /**
     * Thirty days. It serves as the cutoff passed to the unsent-task query in list.
     */
    static final Duration KEEP = Duration.ofDays(30);
    /**
     * All four not-yet-sent statuses, passed as the status filter when listing.
     */
    private static final List<EmailDeliveryStatus> UNSENT = List.of(EmailDeliveryStatus.PENDING,
            EmailDeliveryStatus.SENDING, EmailDeliveryStatus.FAILED, EmailDeliveryStatus.DEAD);
    // что можно убрать из очереди: всё неотправленное, кроме SENDING
    private static final List<EmailDeliveryStatus> REMOVABLE =
            List.of(EmailDeliveryStatus.PENDING, EmailDeliveryStatus.FAILED, EmailDeliveryStatus.DEAD);
    private final MailboxAccountService accounts;
    private final EmailDeliveryTaskRepository tasks;
    private final EmailDeliveryQueueService queue;
    private final MailboxComposeAttachmentService composeAttachments;

    public MailboxOutboxService(MailboxAccountService accounts, EmailDeliveryTaskRepository tasks,
                                EmailDeliveryQueueService queue,
                                MailboxComposeAttachmentService composeAttachments) {
        this.accounts = accounts;
        this.tasks = tasks;
        this.queue = queue;
        this.composeAttachments = composeAttachments;
    }

    /** Неотправленные письма ящика за {@link #KEEP}, кроме отложенных на будущее. */
    @Transactional(readOnly = true)
    public List<MailboxMessageViews.OutboxLetter> list(UUID userId, UUID accountId) {
        // Resolves the account first, so listing is scoped to an account the user may access.
        MailboxAccount account = accounts.require(userId, accountId);
        java.util.Date now = new java.util.Date();
        // A single now is used for the cutoff. The scheduling check uses its own Date taken just
        // before.
        java.util.Date since = java.util.Date.from(Instant.now().minus(KEEP));
        List<MailboxMessageViews.OutboxLetter> result = new ArrayList<>();
        for (EmailDeliveryTaskHeader task : tasks.findUnsentHeaders(account.getId(), UNSENT, since)) {
            // только письма почтового ящика
            if (task.emailType() != EmailType.MAILBOX) {
                continue;
            }
            // отложенные на будущее в списке не показываются
            if (isScheduled(task, now)) {
                continue;
            }
            // The payload is read once per shown task to fill the subject and recipients.
            result.add(view(task, queue.payload(task)));
        }
        return result;
    }

    /** Отменить отправку вручную; чужая или уже отправляемая задача считается не найденной. */
    @Transactional
    public void remove(UUID userId, UUID accountId, Long taskId) {
        MailboxAccount account = accounts.require(userId, accountId);
        // A result of zero covers a missing task, a task on another account and a task in SENDING.
        // All of these are reported as MAILBOX_MESSAGE_NOT_FOUND.
        if (tasks.deleteUnsent(taskId, account.getId(), REMOVABLE) == 0) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND);
        }
    }

    /**
     * Снимок ещё не отправленного письма для правки в «Написать письмо».
     * Вложения заново сохраняются как загрузки из base64-копии в задаче;
     * inline-картинки подставляются в HTML вместо ссылок {@code cid:},
     * остальные возвращаются списком.
     */
    @Transactional
    public MailboxMessageViews.OutboxLetterForEdit forEdit(UUID userId, UUID accountId, Long taskId) {
        MailboxAccount account = accounts.require(userId, accountId);
        // Four checks apply: the task must exist, belong to this account, be of type MAILBOX and
        // be in a REMOVABLE status. Failing any of them throws not found.
        EmailDeliveryTask task = tasks.findById(taskId)
                .filter(t -> account.getId().equals(t.getMailboxAccountId()))
                .filter(t -> t.getEmailType() == EmailType.MAILBOX)
                .filter(t -> REMOVABLE.contains(t.getStatus()))
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        java.util.Map<String, String> payload = queue.payload(task);
        String bodyHtml = payload.get("bodyHtml");
        List<MailboxMessageViews.OutboxAttachment> files = new ArrayList<>();
        for (EmailDeliveryQueueService.Attachment file : queue.attachments(task)) {
            // Text that is not valid Base64 throws IllegalArgumentException out of the method.
            byte[] content = Base64.getDecoder().decode(file.contentBase64());
            // A non-blank content id marks an inline image, and it is stored as the INLINE_IMAGE
            // kind.
            boolean inline = file.contentId() != null && !file.contentId().isBlank();
            var stored = composeAttachments.store(userId, file.name(), file.contentType(), content,
                    inline ? MailboxComposeAttachmentKind.INLINE_IMAGE
                            : MailboxComposeAttachmentKind.DRAFT_ATTACHMENT);
            // Every "cid:" reference to that id in the HTML is replaced by the new upload's URL.
            // An inline image with no HTML body falls through and is listed as an ordinary file.
            if (inline && bodyHtml != null) {
                bodyHtml = bodyHtml.replace("cid:" + file.contentId(), stored.url());
            } else {
                files.add(new MailboxMessageViews.OutboxAttachment(stored.id(), file.name(),
                        file.contentType(), content.length, stored.url()));
            }
        }
        // A missing subject or plain body becomes an empty string. bodyHtml stays null when the
        // payload has none.
        return new MailboxMessageViews.OutboxLetterForEdit(task.getId(), split(payload.get("to")),
                split(payload.get("cc")), split(payload.get("bcc")),
                payload.getOrDefault("subject", ""), payload.getOrDefault("body", ""),
                bodyHtml, files);
    }

    /**
     * Убирает задачу, заменённую отредактированной копией. Если она уже
     * отправляется, среди {@code REMOVABLE} её нет и ничего не происходит.
     */
    @Transactional
    public void replacedBy(UUID accountId, Long replacedTaskId) {
        // Without an id, nothing was replaced.
        if (replacedTaskId == null) {
            return;
        }
        // The deleted count is ignored, so a missing or already sending task is left silently.
        tasks.deleteUnsent(replacedTaskId, accountId, REMOVABLE);
    }

    /** Отложенная задача: попыток ещё не было, а первая назначена на будущее. */
    static boolean isScheduled(EmailDeliveryTaskHeader task, java.util.Date now) {
        // For example, PENDING with attempts null and nextAttemptAt tomorrow is scheduled and
        // hidden. PENDING with attempts 1 is a retry and is shown. A nextAttemptAt equal to now is
        // not after now, so that task is shown.
        return task.status() == EmailDeliveryStatus.PENDING
                && (task.attempts() == null || task.attempts() == 0)
                && task.nextAttemptAt() != null
                && task.nextAttemptAt().after(now);
    }

    /** Состояние для показа: DEAD — FAILED, FAILED — RETRYING, остальное — SENDING. */
    static MailboxMessageViews.OutboxLetter view(EmailDeliveryTaskHeader task,
            java.util.Map<String, String> payload) {
        // PENDING and SENDING both show as SENDING.
        String state = switch (task.status()) {
            case DEAD -> "FAILED";
            case FAILED -> "RETRYING";
            default -> "SENDING";
        };
        // The recipients fall back to the task's own address when the payload has no "to". A null
        // attempt count shows as 0. A next attempt time is given only for RETRYING.
        return new MailboxMessageViews.OutboxLetter(
                task.id(), payload.getOrDefault("subject", ""),
                payload.getOrDefault("to", task.recipientEmail()), state,
                task.attempts() == null ? 0 : task.attempts(),
                "RETRYING".equals(state) && task.nextAttemptAt() != null
                        ? task.nextAttemptAt().toInstant() : null,
                task.failureKind(), task.failureReason(), task.failureReply(),
                task.createdAt() == null ? null : task.createdAt().toInstant());
    }

    /**
     * Comma-separated text becomes trimmed, non-empty items. For example, "a, ,b" gives [a, b].
     * Null or blank gives an empty list.
     */
    private static List<String> split(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }
}
