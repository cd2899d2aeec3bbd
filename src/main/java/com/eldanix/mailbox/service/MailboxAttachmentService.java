/*
 * Lists a message's attachments from stored rows and fetches their bytes on demand from the mail
 * server behind the user's account. Both content entry points end in the private content(userId,
 * row). That method checks that the message belongs to the user and requires a connected account.
 * It then decrypts the account's credentials and asks the provider's connector for the part at the
 * row's part path.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.connector.MailboxAttachmentContent;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.connector.MailboxHeaderWords;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAttachment;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxAttachmentRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Вложения письма. Содержимое вложений не храним: каждый раз забираем его
 * через коннектор учётной записи.
 */
@Service
@Profile("server")
public class MailboxAttachmentService {

    private final MailboxAccountService accountService;
    private final MailboxMessageRepository messages;
    private final MailboxAttachmentRepository attachments;
    private final MailboxConnectorRegistry connectors;
    private final MailboxCredentialCrypto crypto;

    public MailboxAttachmentService(MailboxAccountService accountService,
                                    MailboxMessageRepository messages,
                                    MailboxAttachmentRepository attachments,
                                    MailboxConnectorRegistry connectors,
                                    MailboxCredentialCrypto crypto) {
        this.accountService = accountService;
        this.messages = messages;
        this.attachments = attachments;
        this.connectors = connectors;
        this.crypto = crypto;
    }

    @Transactional(readOnly = true)
    public List<MailboxResponses.Attachment> forMessage(UUID messageId) {
        // Builds the list from stored rows only, without contacting the mail server; rows come
        // sorted by part path, and each file name is decoded from its RFC 2047 form.
        return attachments.findByMessageIdOrderByPartPathAsc(messageId).stream()
                .map(row -> new MailboxResponses.Attachment(row.getId(),
                        MailboxHeaderWords.decode(row.getFileName()), row.getContentType(),
                        row.getSizeBytes(), row.getContentId(), row.isInline()))
                .toList();
    }

    /**
     * Содержимое вложения: проверяем владение, забираем файл через коннектор учётки и
     * декодируем RFC 2047-имя.
     */
    @Transactional(readOnly = true)
    public MailboxAttachmentContent content(UUID userId, UUID attachmentId) {
        // The lookup is scoped to userId, so another user's attachment is reported as a missing
        // message, with the same code as an unknown id.
        MailboxAttachment row = attachments.findByIdAndUserId(attachmentId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        return content(userId, row);
    }

    /**
     * Все вложения письма целиком (имя, тип, байты).
     */
    @Transactional(readOnly = true)
    public List<MailboxAttachmentContent> contentsOfMessage(UUID userId, UUID messageId) {
        // Fetches attachments one by one in part-path order; the first failing fetch throws, so no
        // list is returned, and a message without attachment rows gives an empty list.
        return attachments.findByMessageIdOrderByPartPathAsc(messageId).stream()
                .map(row -> content(userId, row))
                .toList();
    }

    private MailboxAttachmentContent content(UUID userId, MailboxAttachment row) {
        // Ownership is checked on the message here because contentsOfMessage reaches this point
        // with rows found by message id alone.
        MailboxMessage message = messages.findByIdAndUserId(row.getMessageId(), userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        MailboxAccount account = accountService.requireConnected(userId, message.getAccountId());
        // The connector is chosen by the account's provider and gets the decrypted credentials,
        // the message's folder name and remote id, and the row's part path.
        MailboxAttachmentContent fetched = connectors.require(account.getProvider())
                .fetchAttachment(account, crypto.decrypt(account), message.getFolderName(),
                        message.getRemoteId(), row.getPartPath());
        // The stored name is used unless it is null, in which case the server's name is used; the
        // content type always comes from the row, and only the bytes come from the connector.
        return new MailboxAttachmentContent(
                MailboxHeaderWords.decode(row.getFileName() == null ? fetched.fileName() : row.getFileName()),
                row.getContentType(), fetched.content());
    }
}
