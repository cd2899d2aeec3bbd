/*
 * Sends a manual read receipt for a stored message by putting an email on the shared delivery
 * queue, then records the send time on the message. The request address and Message-ID are read
 * from fields already stored on the message. A message that already has a send time is answered
 * from that field without enqueueing again.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.model.EmailType;
import com.eldanix.service.EmailDeliveryQueueService;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Отправляет ручное уведомление о прочтении.
 */
@Service
@Profile("server")
public class MailboxReadReceiptService {

    private final MailboxMessageRepository messages;
    private final MailboxAccountService accounts;
    private final EmailDeliveryQueueService queue;

    public MailboxReadReceiptService(MailboxMessageRepository messages, MailboxAccountService accounts,
                                     EmailDeliveryQueueService queue) {
        this.messages = messages;
        this.accounts = accounts;
        this.queue = queue;
    }

    @Transactional
    public Result send(UUID userId, UUID messageId) {
        MailboxMessage message = messages.findByIdAndUserId(messageId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        // Repeated calls are idempotent: they return the first recorded send time and enqueue
        // nothing.
        if (message.getMdnSentAt() != null) {
            return new Result(message.getMdnSentAt().toInstant());
        }
        // Both the requested address and the original Message-ID must be present and non-blank,
        // because the payload and the recipient are built from them.
        if (message.getMdnRequestedTo() == null || message.getMdnRequestedTo().isBlank()
                || message.getInternetMessageId() == null || message.getInternetMessageId().isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        MailboxAccount account = accounts.requireConnected(userId, message.getAccountId());
        Map<String, String> payload = new LinkedHashMap<>();
        // A null subject becomes an empty string in the payload.
        payload.put("subject", message.getSubject() == null ? "" : message.getSubject());
        payload.put("mdnOriginalMessageId", message.getInternetMessageId());
        payload.put("to", message.getMdnRequestedTo());
        // The receipt goes to the requested address and carries the original Message-ID and
        // subject; the account id is passed as the last argument.
        queue.enqueue(EmailType.MAILBOX, null, message.getMdnRequestedTo(), payload,
                "mailbox-mdn:" + message.getId(), List.of(), account.getId());
        // The send time is taken after enqueue succeeds, so a failing enqueue leaves mdnSentAt
        // unset and a later call can try again.
        Date sentAt = new Date();
        message.setMdnSentAt(sentAt);
        messages.save(message);
        return new Result(sentAt.toInstant());
    }

    public record Result(Instant sentAt) {
    }
}
