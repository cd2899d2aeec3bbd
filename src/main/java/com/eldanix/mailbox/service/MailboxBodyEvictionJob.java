/*
 * Periodically asks the storage service to evict message bodies over the limit for each account
 * that is not disconnected, then sums the bytes it reports freed. A property flag can turn the
 * sweep off. An exception on one account is logged by its class name only, and the loop moves on
 * to the next account.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.repository.MailboxAccountRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Фоновая уборка тел писем сверх лимита хранения по всем подключённым ящикам.
 *
 * Сбой по одному ящику пишется в лог и не прерывает проход по остальным.
 */
@Component
@Profile("server")
public class MailboxBodyEvictionJob {

    private static final Logger log = LoggerFactory.getLogger(MailboxBodyEvictionJob.class);

    private final MailboxAccountRepository accounts;
    private final MailboxStorageService storage;

    /**
     * Read when the bean is built. When false, sweep still fires on schedule but returns at once.
     */
    @Value("${mailbox.storage.eviction-enabled:true}")
    private boolean enabled;

    public MailboxBodyEvictionJob(MailboxAccountRepository accounts, MailboxStorageService storage) {
        this.accounts = accounts;
        this.storage = storage;
    }

    /**
     * The defaults come to a 10-minute first delay and then 6 hours between runs. A fixed delay
     * counts from the end of the previous run, so slow sweeps never overlap.
     */
    @Scheduled(
            initialDelayString = "${mailbox.storage.eviction-initial-delay-ms:600000}",
            fixedDelayString = "${mailbox.storage.eviction-interval-ms:21600000}"
    )
    public void sweep() {
        if (!enabled) {
            return;
        }
        long freedTotal = 0;
        int touched = 0;
        for (MailboxAccount account : accounts.findAll()) {
            if (account.getStatus() == MailboxAccountStatus.DISCONNECTED) {
                continue;
            }
            try {
                long freed = storage.evictOverLimit(account);
                // Only accounts where something was freed count toward touched, so a pass that
                // frees nothing writes no info line.
                if (freed > 0) {
                    freedTotal += freed;
                    touched++;
                }
            } catch (Exception oneAccountFailed) {
                log.warn("Уборка тел не прошла по ящику. accountId={} причина={}",
                        account.getId(), oneAccountFailed.getClass().getSimpleName());
            }
        }
        if (touched > 0) {
            log.info("Уборка тел писем прошла. ящиков={} освобождено={}Б", touched, freedTotal);
        }
    }
}
