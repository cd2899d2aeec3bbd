package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Отдаёт исходник письма ({@code .eml}) с сервера почтового ящика. Для писем без
 * remoteId или с remoteId вида «sent:» исходника нет: «исходник не найден».
 */
@Service
@Profile("server")
public class MailboxRawMessageService {

    private final MailboxMessageRepository messages;
    private final MailboxAccountService accounts;
    private final MailboxConnectorRegistry connectors;
    private final MailboxCredentialCrypto crypto;

    public MailboxRawMessageService(MailboxMessageRepository messages, MailboxAccountService accounts,
                                    MailboxConnectorRegistry connectors, MailboxCredentialCrypto crypto) {
        this.messages = messages;
        this.accounts = accounts;
        this.connectors = connectors;
        this.crypto = crypto;
    }

    /** Исходник сообщения ({@code .eml}) вместе с безопасным именем файла. */
    public record Raw(byte[] bytes, String fileName) {
    }

    /** Имя файла строится по теме письма и отдаётся отдельным полем. */
    public Raw raw(UUID scope, UUID messageId) {
        MailboxMessage local = messages.findByIdAndUserId(messageId, scope)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        // The account check and the remote fetch only happen for a remoteId that can be fetched.
        // Every other case falls through to the throw.
        if (local.getRemoteId() != null && !local.getRemoteId().startsWith("sent:")) {
            MailboxAccount account = accounts.requireConnected(scope, local.getAccountId());
            byte[] bytes = connectors.require(account.getProvider())
                    .fetchRaw(account, crypto.decrypt(account), local.getFolderName(), local.getRemoteId());
            return new Raw(bytes, fileName(local.getSubject()));
        }
        throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
    }

    /** Имя файла из темы: без запрещённых символов, не длиннее 120 знаков. */
    static String fileName(String subject) {
        // A null subject becomes empty and ends up as "message.eml".
        String base = subject == null ? "" : subject
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Whitespace runs collapse to one space and leading dots and spaces are stripped. For
        // example, "..  report" gives "report.eml".
        base = base.replaceAll("\\s+", " ").replaceAll("^[.\\s]+", "");
        if (base.length() > 120) {
            // The cut happens before ".eml" is added, so the whole name is at most 124 characters.
            // It is trimmed again because the cut can end on a space.
            base = base.substring(0, 120).trim();
        }
        // A subject made only of dots or spaces is empty by this point.
        if (base.isEmpty()) {
            base = "message";
        }
        return base + ".eml";
    }
}
