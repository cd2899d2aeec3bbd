package com.eldanix.mailbox.service;

import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxBodyState;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Local cache of message bodies per account: how much it holds, and dropping the oldest bodies
 * when an account holds more than {@code mailbox.storage.body-limit-bytes}. A dropped body is
 * fetched from the server again when the message is opened; headers always stay.
 */
@Service
@Profile("server")
public class MailboxStorageService {

    private static final int EVICTION_BATCH = 200;

    /** One account's share: messages, bodies held, their size in characters and the limit. */
    public record Usage(UUID accountId, String email, long messages, long cachedBodies, long bodyBytes,
                        long limitBytes) {
    }

    private final MailboxAccountRepository accounts;
    private final MailboxMessageRepository messages;

    @Value("${mailbox.storage.body-limit-bytes:524288000}")
    private long limitBytes = 500L * 1024 * 1024;

    public MailboxStorageService(MailboxAccountRepository accounts, MailboxMessageRepository messages) {
        this.accounts = accounts;
        this.messages = messages;
    }

    @Transactional(readOnly = true)
    public List<Usage> usageOfUser(UUID userId) {
        List<Usage> result = new ArrayList<>();
        for (MailboxAccount account : accounts.findByUserIdOrderByCreatedAtAsc(userId)) {
            result.add(new Usage(account.getId(), account.getEmail(), messages.countByAccountId(account.getId()),
                    messages.countCachedBodies(account.getId()), messages.sumBodyBytes(account.getId()), limitBytes));
        }
        return result;
    }

    /** Drops the oldest cached bodies until the account is within the limit; returns what was freed. */
    @Transactional
    public long evictOverLimit(MailboxAccount account) {
        long used = messages.sumBodyBytes(account.getId());
        long freed = 0;
        while (used - freed > limitBytes) {
            List<MailboxMessage> oldest = messages.findOldestCachedBodies(account.getId(), PageRequest.of(0, EVICTION_BATCH));
            if (oldest.isEmpty()) {
                break;
            }
            Date now = new Date();
            for (MailboxMessage message : oldest) {
                if (used - freed <= limitBytes) {
                    break;
                }
                freed += length(message.getTextBody()) + length(message.getHtmlBody());
                message.setTextBody(null);
                message.setHtmlBody(null);
                message.setBodyState(MailboxBodyState.HEADERS);
                message.setUpdatedAt(now);
            }
            messages.saveAllAndFlush(oldest);
        }
        return freed;
    }

    private static long length(String value) {
        return value == null ? 0 : value.length();
    }
}
