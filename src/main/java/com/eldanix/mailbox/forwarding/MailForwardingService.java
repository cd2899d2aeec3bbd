/*
 * Reads and upserts an account's forwarding rule. of and save first require that the account
 * belongs to the user, while forAccount skips that check for automatic forwarding. save normalizes
 * and validates the target, then copies the fields onto the existing row or a new one, within one
 * transaction.
 */
package com.eldanix.mailbox.forwarding;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.service.MailboxAccountService;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRUD правила авто-пересылки ящика. Владение — через
 * {@link MailboxAccountService#require}. Целевой адрес нормализуется
 * (trim+lowercase) перед валидацией.
 */
@Profile("server")
@Service
public class MailForwardingService {

    private final MailboxAccountService accountService;
    private final MailForwardingRepository forwardings;

    public MailForwardingService(MailboxAccountService accountService,
                                 MailForwardingRepository forwardings) {
        this.accountService = accountService;
        this.forwardings = forwardings;
    }

    /** Правило аккаунта пользователя; пустой Optional, если правила нет. */
    public Optional<MailForwarding> of(UUID userId, UUID accountId) {
        accountService.require(userId, accountId);
        return forwardings.findByAccountId(accountId);
    }

    /** Правило без проверки владельца — для автоматической пересылки. */
    public Optional<MailForwarding> forAccount(UUID accountId) {
        return forwardings.findByAccountId(accountId);
    }

    /** Upsert правила; невалидный target при включённом правиле — ошибка. */
    @Transactional
    public MailForwarding save(UUID userId, UUID accountId, MailForwarding incoming) {
        MailboxAccount account = accountService.require(userId, accountId);
        if (incoming == null) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        // normalize runs even for a disabled rule, so a malformed target is rejected either way,
        // while a blank one is saved as null.
        String target = normalize(incoming.getTargetEmail());
        if (incoming.isEnabled()) {
            // An enabled rule needs a target; null here means the input was missing or blank.
            if (target == null) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
            // пересылка на адрес самого ящика запрещена
            if (target.equalsIgnoreCase(normalize(account.getEmail()))) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID);
            }
        }
        // There is one row per account: a found row is updated in place, otherwise a fresh entity
        // with a new id and createdAt is saved.
        MailForwarding row = forwardings.findByAccountId(accountId).orElseGet(MailForwarding::new);
        row.setUserId(userId);
        row.setAccountId(accountId);
        row.setEnabled(incoming.isEnabled());
        row.setTargetEmail(target);
        row.setMarkSeen(incoming.isMarkSeen());
        row.setToTrash(incoming.isToTrash());
        row.setUpdatedAt(new Date());
        return forwardings.save(row);
    }

    private static String normalize(String email) {
        if (email == null) return null;
        String e = email.trim().toLowerCase(Locale.ROOT);
        if (e.isEmpty()) return null;
        if (!e.contains("@") || e.startsWith("@") || e.endsWith("@")) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID);
        }
        return e;
    }
}
