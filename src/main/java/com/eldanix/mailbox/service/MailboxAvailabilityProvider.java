/*
 * Answers free/busy questions about e-mail addresses by asking Exchange through EWS with one of
 * the asking user's mailbox accounts. No state is kept between calls: each lookup reads the user's
 * accounts, picks one, decrypts its credentials and passes the addresses and time range to the EWS
 * connector.
 */
package com.eldanix.mailbox.service;

import com.eldanix.calendar.freebusy.ExternalAvailability;
import com.eldanix.mailbox.connector.EwsMailboxConnector;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.model.MailboxProvider;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

// Занятость адресов по Exchange: запрос идёт через первую неотключённую
// EWS-учётку спрашивающего. Ошибка Exchange даёт пустой ответ, а не исключение.
@Service
@Profile("server")
public class MailboxAvailabilityProvider implements ExternalAvailability {

    private static final Logger log = LoggerFactory.getLogger(MailboxAvailabilityProvider.class);

    private final MailboxAccountRepository accounts;
    private final MailboxCredentialCrypto crypto;
    private final EwsMailboxConnector ews;

    public MailboxAvailabilityProvider(MailboxAccountRepository accounts, MailboxCredentialCrypto crypto,
                                       EwsMailboxConnector ews) {
        this.accounts = accounts;
        this.crypto = crypto;
        this.ews = ews;
    }

    @Override
    public List<Answer> lookup(UUID askingUserId, List<String> emails,
                               Instant from, Instant to) {
        // A missing user or an empty address list returns an empty answer without reading any
        // accounts.
        if (askingUserId == null || emails == null || emails.isEmpty()) {
            return List.of();
        }
        // Самая ранняя по созданию EWS-учётка, которая не отключена.
        MailboxAccount account = accounts.findByUserIdOrderByCreatedAtAsc(askingUserId).stream()
                .filter(a -> a.getProvider() == MailboxProvider.EWS)
                .filter(a -> a.getStatus() != MailboxAccountStatus.DISCONNECTED)
                .findFirst().orElse(null);
        // A user with no EWS account, or with only disconnected ones, also gets an empty list
        // rather than an error.
        if (account == null) {
            return List.of();
        }
        try {
            return ews.availability(account, crypto.decrypt(account), emails, from, to);
        } catch (RuntimeException failure) {
            // Only the number of addresses and the failure message are logged, not the addresses
            // themselves.
            log.warn("[free-busy] Exchange не ответил про занятость для {} адресов: {}",
                    emails.size(), failure.getMessage());
            return List.of();
        }
    }
}
