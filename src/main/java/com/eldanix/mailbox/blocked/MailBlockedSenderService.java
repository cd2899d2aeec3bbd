/*
 * Keeps a per-account list of blocked sender emails and answers whether a sender is blocked. The
 * list, block and unblock operations call accountService.require before touching rows. Emails are
 * stored and compared in normalized form.
 */
package com.eldanix.mailbox.blocked;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxPassMemo;
import com.eldanix.mailbox.service.MailboxAccountService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gerencia remetentes bloqueados por conta e verifica se um remetente está bloqueado.
 */
@Service
@Profile("server")
public class MailBlockedSenderService {

    private final MailboxAccountService accountService;
    private final MailBlockedSenderRepository blocked;

    public MailBlockedSenderService(
            MailboxAccountService accountService,
            MailBlockedSenderRepository blocked
    ) {
        this.accountService = accountService;
        this.blocked = blocked;
    }

    public List<MailBlockedSender> listOf(UUID userId, UUID accountId) {
        accountService.require(userId, accountId);
        return blocked.findByAccountIdOrderByCreatedAtDesc(accountId);
    }

    @Transactional
    public MailBlockedSender block(UUID userId, UUID accountId, String email, String displayName) {
        accountService.require(userId, accountId);
        String normalized = normalize(email);
        if (normalized == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        MailBlockedSender row = blocked.findByAccountIdAndEmailIgnoreCase(accountId, normalized)
                .orElseGet(MailBlockedSender::new);
        row.setAccountId(accountId);
        row.setUserId(userId);
        row.setEmail(normalized);
        // A null or blank display name keeps the name already on a reused row.
        if (displayName != null && !displayName.isBlank()) {
            row.setDisplayName(displayName.trim());
        }
        return blocked.save(row);
    }

    @Transactional
    public void unblock(UUID userId, UUID accountId, UUID blockedId) {
        accountService.require(userId, accountId);
        // The account filter stops a caller with access to one account from deleting another
        // account's row by its id. Unknown ids are ignored.
        blocked.findById(blockedId)
                .filter(row -> accountId.equals(row.getAccountId()))
                .ifPresent(blocked::delete);
    }

    /** Verifica se o remetente está bloqueado (uma leitura por account no pass). */
    public boolean isBlocked(UUID accountId, String email) {
        String normalized = normalize(email);
        if (normalized == null) {
            return false;
        }
        // Inside an open pass, all of the account's blocked emails are loaded into a set and
        // reused for later lookups under the same key.
        if (MailboxPassMemo.isOpen()) {
            Set<String> all = MailboxPassMemo.memo(List.of("mail-blocked", accountId), () -> {
                Set<String> emails = new HashSet<>();
                for (MailBlockedSender row : blocked.findByAccountIdOrderByCreatedAtDesc(accountId)) {
                    // Stored emails are normalized again, and any that fail normalization are left
                    // out of the set.
                    String e = normalize(row.getEmail());
                    if (e != null) {
                        emails.add(e);
                    }
                }
                return emails;
            });
            return all.contains(normalized);
        }
        // Outside a pass, a single case-insensitive existence query answers the check.
        return blocked.existsByAccountIdAndEmailIgnoreCase(accountId, normalized);
    }

    private static String normalize(String email) {
        if (email == null) {
            return null;
        }
        String trimmed = email.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty() || !trimmed.contains("@")) {
            return null;
        }
        return trimmed;
    }
}
