/*
 * Changes a message's seen or flagged state on the remote server through the provider connector,
 * then stores the same value locally. Because the remote call comes first, a connector failure
 * leaves the local row unchanged. markFolderRead works in batches of at most 500 locally known
 * unread remote ids, and sends each batch to the server before marking it seen in the database.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxMessageViews;
import com.eldanix.mailbox.connector.MailboxConnector;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Прочитанность и флажки писем: сначала на сервере, затем локально.
 */
@Service
@Profile("server")
public class MailboxSeenService {

    /** Размер одной пачки при пометке всей папки прочитанной. */
    private static final int FOLDER_BATCH_SIZE = 500;

    private final MailboxAccountService accountService;
    private final MailboxMessageRepository messages;
    private final MailboxConnectorRegistry connectors;
    private final MailboxCredentialCrypto crypto;

    public MailboxSeenService(MailboxAccountService accountService, MailboxMessageRepository messages,
                              MailboxConnectorRegistry connectors, MailboxCredentialCrypto crypto) {
        this.accountService = accountService;
        this.messages = messages;
        this.connectors = connectors;
        this.crypto = crypto;
    }

    /**
     * Явная установка прочитанности письма.
     */
    @Transactional
    public MailboxMessageViews.SeenResult mark(UUID userId, UUID messageId, Boolean seen) {
        // A null value is rejected before any lookup or remote call.
        if (seen == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_SEEN_STATE_REQUIRED);
        }
        MailboxMessage local = messages.findByIdAndUserId(messageId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        MailboxAccount account = accountService.requireConnected(userId, local.getAccountId());
        // The remote update runs before the local save; if it throws, the local seen value and
        // updatedAt stay as they were.
        connectors.require(account.getProvider()).setSeen(account, crypto.decrypt(account),
                local.getFolderName(), local.getRemoteId(), seen);
        local.setSeen(seen);
        local.setUpdatedAt(new Date());
        messages.save(local);
        return new MailboxMessageViews.SeenResult(messageId, seen, true);
    }

    /**
     * Помечает прочитанными все непрочитанные письма в папке, но только те, что уже
     * есть локально. Серверная пачка и локальное обновление получают одно и то же
     * множество id.
     */
    @Transactional
    public MailboxMessageViews.FolderSeenResult markFolderRead(UUID userId, UUID accountId, String folderName) {
        // A null or blank folder name is reported as folder not found.
        if (folderName == null || folderName.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_NOT_FOUND);
        }
        // The trimmed name is used both for the remote call and for the local queries.
        folderName = folderName.trim();
        MailboxAccount account = accountService.requireConnected(userId, accountId);
        // The connector and the decrypted credential are resolved once and reused for every batch.
        MailboxConnector connector = connectors.require(account.getProvider());
        String credential = crypto.decrypt(account);
        int marked = 0;
        while (true) {
            // The query always asks for page 0: each batch is marked seen locally before the next
            // query, so it drops out of the unread results. E.g. 1,200 unread gives batches of
            // 500, 500 and 200, and the loop stops after the 200.
            List<String> remoteIds = messages.findUnreadRemoteIds(userId, accountId, folderName,
                    PageRequest.of(0, FOLDER_BATCH_SIZE));
            if (remoteIds.isEmpty()) {
                // With exactly 1,000 unread, the third query comes back empty and the loop ends
                // here.
                break;
            }
            connector.setSeenBatch(account, credential, folderName, remoteIds, true);
            // marked adds the row count returned by the local update, not the batch size.
            marked += messages.markRemoteIdsSeen(userId, accountId, folderName, remoteIds, new Date());
            // Короткая пачка значит, что непрочитанных больше не осталось.
            if (remoteIds.size() < FOLDER_BATCH_SIZE) {
                break;
            }
        }
        return new MailboxMessageViews.FolderSeenResult(accountId, folderName, marked, true);
    }

    /** Ставит или снимает флажок письма. */
    @Transactional
    public MailboxMessageViews.FlagResult flag(UUID userId, UUID messageId, Boolean flagged) {
        // A null flag value is rejected with the same error code that mark uses for a missing seen
        // value.
        if (flagged == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_SEEN_STATE_REQUIRED);
        }
        MailboxMessage local = messages.findByIdAndUserId(messageId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        MailboxAccount account = accountService.requireConnected(userId, local.getAccountId());
        // As in mark, the server is updated first and the local flag is saved only after that call
        // returns.
        connectors.require(account.getProvider()).setFlagged(account, crypto.decrypt(account),
                local.getFolderName(), local.getRemoteId(), flagged);
        local.setFlagged(flagged);
        local.setUpdatedAt(new Date());
        messages.save(local);
        return new MailboxMessageViews.FlagResult(messageId, flagged, true);
    }
}
