package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The inboxes of all of a user's mailboxes merged into one list, newest first. */
@Service
@Profile("server")
public class MailboxUnifiedInboxService {

    private static final int MAX_LIMIT = 200;

    /** One message with the mailbox it belongs to. */
    public record UnifiedMessage(UUID accountId, String accountEmail, String accountDisplayName,
                                 MailboxResponses.MessageHeader message) {
    }

    private final MailboxMessageRepository messages;
    private final MailboxAccountRepository accounts;
    private final MailboxSyncService sync;

    public MailboxUnifiedInboxService(MailboxMessageRepository messages, MailboxAccountRepository accounts,
                                      MailboxSyncService sync) {
        this.messages = messages;
        this.accounts = accounts;
        this.sync = sync;
    }

    @Transactional(readOnly = true)
    public List<UnifiedMessage> inbox(UUID userId, int limit) {
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        Map<UUID, MailboxAccount> byId = new HashMap<>();
        for (MailboxAccount account : accounts.findByUserIdOrderByCreatedAtAsc(userId)) {
            byId.put(account.getId(), account);
        }
        return messages.findInboxAcrossAccounts(userId, PageRequest.of(0, limit)).stream()
                .filter(message -> byId.containsKey(message.getAccountId()))
                .map(message -> unified(userId, byId.get(message.getAccountId()), message))
                .toList();
    }

    private UnifiedMessage unified(UUID userId, MailboxAccount account, MailboxMessage message) {
        return new UnifiedMessage(account.getId(), account.getEmail(), account.getDisplayName(),
                sync.headerOf(userId, message));
    }
}
