/*
 * Runs background mailbox synchronization on a fixed delay. Each tick, unless disabled, asks the
 * repository for up to batchSize due accounts and syncs each with a window reaching FIRST_WINDOW
 * back from the tick time. Each sync requests at most BATCH letters, and the created counts are
 * added up. An exception from one account is logged at debug level and the loop continues. dueFor
 * and dueNow apply the timing rule to accounts already in memory, while tick relies on the
 * repository query. Interval, backoff and batch-size settings below 1 are raised to 1.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.repository.MailboxAccountRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Фоновая синхронизация почтовых ящиков: по расписанию вызывает
 * {@link MailboxSyncService#sync} для ящиков, которым пора. Сбой одного
 * ящика не мешает остальным и только пишется в лог.
 */
@Component
@Profile("server")
public class MailboxPollingJob {
    private static final Logger log = LoggerFactory.getLogger(MailboxPollingJob.class);

    /** Насколько назад от текущего момента синхронизация забирает письма. */
    private static final Duration FIRST_WINDOW = Duration.ofDays(14);

    /**
     * Passed in each Sync request. It is separate from batchSize, which limits how many accounts
     * one tick takes.
     */
    private static final int BATCH = 100;
    private final MailboxAccountRepository accounts;
    private final MailboxSyncService sync;

    /**
     * Checked at the start of each tick. When false, the schedule keeps firing but each tick
     * returns at once.
     */
    @Value("${mailbox.polling.enabled:true}")
    private boolean enabled;
    @Value("${mailbox.polling.interval-minutes:5}")
    private int intervalMinutes;
    @Value("${mailbox.polling.error-backoff-minutes:30}")
    private int errorBackoffMinutes;
    /**
     * The page size for findDue. Values below 1 become 1.
     */
    @Value("${mailbox.polling.batch-size:50}")
    private int batchSize;

    public MailboxPollingJob(MailboxAccountRepository accounts, MailboxSyncService sync) {
        this.accounts = accounts;
        this.sync = sync;
    }

    /**
     * By default the first run is two minutes after startup. Each later run starts 60 seconds
     * after the previous one finishes, so a slow tick delays the next.
     */
    @Scheduled(initialDelayString = "${mailbox.polling.initial-delay-ms:120000}",
            fixedDelayString = "${mailbox.polling.tick-ms:60000}")
    public void tick() {
        if (!enabled) {
            return;
        }
        // One instant serves as the cutoff for due accounts and as the base of every sync window
        // in this tick.
        Instant now = Instant.now();
        int walked = 0;
        int brought = 0;
        // сбой одного ящика ловится здесь, остальные идут дальше
        for (MailboxAccount account : due(now)) {
            walked++;
            try {
                var result = sync.sync(account.getUserId(), account.getId(),
                        new MailboxRequests.Sync(now.minus(FIRST_WINDOW), BATCH, null));
                // A null result counts as zero letters.
                brought += result == null ? 0 : result.created();
            } catch (Exception oneMailboxFailed) {
                log.debug("Фоновый поход за почтой не удался. accountId={} причина={}",
                        account.getId(), oneMailboxFailed.getClass().getSimpleName());
            }
        }
        // Ticks that bring no new letters log nothing at info level.
        if (brought > 0) {
            log.info("Фоновый поход за почтой: обошли {} ящиков, принесли {} писем", walked, brought);
        }
    }

    /** Нужно ли синхронизировать этот ящик прямо сейчас. */
    boolean dueFor(MailboxAccount account, Instant now) {
        // A null or DISCONNECTED account is never due.
        if (account == null || account.getStatus() == MailboxAccountStatus.DISCONNECTED) {
            return false;
        }
        // ящик с ошибкой ждёт дольше обычного
        Duration wait = account.getStatus() == MailboxAccountStatus.ERROR
                ? Duration.ofMinutes(Math.max(1, errorBackoffMinutes))
                : Duration.ofMinutes(Math.max(1, intervalMinutes));
        // For example, with an interval of 5 minutes and a last sync at 10:00, the account is due
        // from 10:05 inclusive. An ERROR account with the default 30-minute backoff is due from
        // 10:30.
        java.util.Date last = account.getLastSyncAt();
        if (last == null) {
            return true; // ещё ни разу не синхронизировался
        }
        // The boundary is inclusive: due means last sync plus wait is not after now.
        return !last.toInstant().plus(wait).isAfter(now);
    }

    private List<MailboxAccount> due(Instant now) {
        // These cutoffs use the same clamped durations as dueFor: now minus the interval, and now
        // minus the error backoff.
        java.util.Date before = java.util.Date.from(now.minus(Duration.ofMinutes(Math.max(1, intervalMinutes))));
        java.util.Date errorBefore = java.util.Date.from(
                now.minus(Duration.ofMinutes(Math.max(1, errorBackoffMinutes))));
        // Only the first page is read, so each tick takes at most batchSize accounts.
        return accounts.findDue(before, errorBefore, PageRequest.of(0, Math.max(1, batchSize)));
    }

    /** То же правило для уже загруженного списка, без запроса к БД. */
    List<MailboxAccount> dueNow(List<MailboxAccount> all, Instant now) {
        // Null entries drop out because dueFor returns false for them.
        return all.stream().filter(account -> dueFor(account, now)).toList();
    }
}
