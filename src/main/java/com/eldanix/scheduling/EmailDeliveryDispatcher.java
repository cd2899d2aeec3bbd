/*
 * Dispatches queued email deliveries on server nodes. Each tick takes a 30-second database lease
 * so only the holder scans, and reclaims claims stale for five minutes. It then claims and sends
 * each ID returned by dueIds(50), one at a time. Outcomes go back to the lifecycle service: a
 * failure returns a status, and DEAD mailbox-type tasks are reported to the optional notifier. The
 * lease is released and a per-tick summary is logged in finally, even when the scan throws.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.service.MailSendFailedNotifier;
import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailType;
import com.eldanix.service.EmailDeliveryLifecycleService;
import com.eldanix.service.EmailDeliverySender;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("server")
@ConditionalOnBean(EmailDeliverySender.class)
@ConditionalOnProperty(name = "app.jobs.emailDelivery.enabled", havingValue = "true", matchIfMissing = true)
public class EmailDeliveryDispatcher {

    private static final Logger log = LoggerFactory.getLogger(EmailDeliveryDispatcher.class);

    private final EmailDeliveryLifecycleService lifecycle;
    private final EmailDeliverySender sender;
    private final DbLeaseService leases;

    /** Optional: may be absent when no such bean is configured. */
    @Autowired(required = false)
    private MailSendFailedNotifier mailFailures;

    public EmailDeliveryDispatcher(EmailDeliveryLifecycleService lifecycle,
                                   EmailDeliverySender sender,
                                   DbLeaseService leases) {
        this.lifecycle = lifecycle;
        this.sender = sender;
        this.leases = leases;
    }

    @Scheduled(initialDelayString = "${app.jobs.emailDelivery.initialDelayMs:15000}",
            fixedDelayString = "${app.jobs.emailDelivery.delayMs:3000}")
    public void tick() {
        // An empty result means the lease was not obtained, and the tick does nothing.
        Optional<DbLeaseService.Lease> scan =
                leases.tryAcquire("email-delivery-scan", Duration.ofSeconds(30));
        if (scan.isEmpty()) {
            return;
        }
        int reclaimed = 0;
        int sent = 0;
        int failed = 0;
        int dead = 0;
        try {
            reclaimed = lifecycle.reclaimStale(Duration.ofMinutes(5));
            for (Long id : lifecycle.dueIds(50)) {
                // An empty claim skips the ID without counting it anywhere.
                Optional<EmailDeliveryLifecycleService.Claim> claim = lifecycle.claim(id);
                if (claim.isEmpty()) {
                    continue;
                }
                try {
                    sender.send(claim.get().task());
                    // Counts as sent only when lifecycle.sent returns true; a false result is
                    // counted as neither sent nor failed.
                    if (lifecycle.sent(claim.get())) {
                        sent++;
                    }
                } catch (RuntimeException deliveryFailure) {
                    // failed receives a code from failureCode, the exception and a random value in
                    // [0.0, 1.0), and returns the status it recorded.
                    EmailDeliveryStatus status = lifecycle.failed(
                            claim.get(),
                            failureCode(deliveryFailure),
                            deliveryFailure,
                            ThreadLocalRandom.current().nextDouble()
                    );
                    if (status == EmailDeliveryStatus.DEAD) {
                        dead++;
                        // mailFailures is null without a notifier bean. Only DEAD tasks of type
                        // MAILBOX are reported; other statuses just increment failed.
                        if (mailFailures != null
                                && claim.get().task().getEmailType() == EmailType.MAILBOX) {
                            mailFailures.notifyFailed(claim.get().task());
                        }
                    } else {
                        failed++;
                    }
                }
            }
        } finally {
            leases.release(scan.get());
            log.info("EmailDelivery tick reclaimed={} sent={} failed={} dead={}",
                    reclaimed, sent, failed, dead);
        }
    }

    /**
     * Picks a short failure code. A MailboxException gives its code's enum name. Otherwise a
     * message that wholly matches an uppercase token of 3 to 120 characters starting with a letter
     * is used as is, for example "SMTP_TIMEOUT:421". Anything else, such as "Connection refused",
     * falls back to the simple class name, for example "IllegalStateException".
     */
    static String failureCode(RuntimeException failure) {
        if (failure instanceof MailboxException mailboxFailure) {
            return mailboxFailure.code().name();
        }
        String message = failure.getMessage();
        if (message != null && message.matches("[A-Z][A-Z0-9_:-]{2,119}")) {
            return message;
        }
        return failure.getClass().getSimpleName();
    }
}
