/*
 * Moves email delivery tasks through claim, send and failure states using a repository whose
 * conditional updates return how many rows changed. A worker reclaims stale claims, lists due ids,
 * claims each one to get a random token, and then reports sent or failed with that token. Each
 * write that needs the claim matches on both id and token, so a count other than 1 means the
 * worker no longer holds the task. A failure sets the next attempt time either from jittered
 * exponential backoff or, for mailbox email, from MailboxDeliveryRetryPolicy. It also stores
 * failure details, and every timestamp comes from the injected Clock.
 */
package com.eldanix.service;

import com.eldanix.mailbox.service.MailboxDeliveryRetryPolicy;
import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailType;
import com.eldanix.repository.EmailDeliveryTaskRepository;

import jakarta.mail.MessagingException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.mail.MailSendException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmailDeliveryLifecycleService {

    private static final Logger log = LoggerFactory.getLogger(EmailDeliveryLifecycleService.class);

    /**
     * Only PENDING and FAILED tasks are listed and claimed, so a DEAD task is never picked up
     * again through these queries.
     */
    private static final List<EmailDeliveryStatus> READY =
        List.of(EmailDeliveryStatus.PENDING, EmailDeliveryStatus.FAILED);

    private final EmailDeliveryTaskRepository tasks;
    private final Clock clock;

    @Autowired
    public EmailDeliveryLifecycleService(EmailDeliveryTaskRepository tasks) {
        this(tasks, Clock.systemUTC());
    }

    /**
     * Tests can pass a fixed Clock here; the public constructor uses UTC system time.
     */
    EmailDeliveryLifecycleService(EmailDeliveryTaskRepository tasks, Clock clock) {
        this.tasks = tasks;
        this.clock = clock;
    }

    @Transactional
    public int reclaimStale(Duration timeout) {
        // The cutoff is now minus timeout: at 12:00 with a 10 minute timeout it is 11:50. The
        // repository query decides which claims older than that count as stale.
        Date now = Date.from(clock.instant());
        return tasks.reclaimStale(Date.from(clock.instant().minus(timeout)), now);
    }

    @Transactional(readOnly = true)
    public List<Long> dueIds(int limit) {
        // The limit becomes the page size of the first page, and PageRequest rejects a limit below
        // 1.
        return tasks.findDueIds(
            READY,
            Date.from(clock.instant()),
            PageRequest.of(0, limit)
        );
    }

    @Transactional
    public Optional<Claim> claim(Long id) {
        // Each claim gets a fresh token, and sent and failed must present it.
        String token = UUID.randomUUID().toString();
        Date now = Date.from(clock.instant());

        // Any count other than 1 means the task was not in a ready state or another worker took it
        // first.
        if (tasks.claim(id, token, now, READY) != 1) {
            return Optional.empty();
        }

        // The task is reloaded after the update so the Claim carries the stored state; this can
        // still be empty if the row has disappeared.
        return tasks.findById(id).map(task -> new Claim(task, token));
    }

    @Transactional
    public boolean sent(Claim claim) {
        // False means the token no longer matches, for example after the task was reclaimed and
        // claimed by another worker.
        return tasks.markSent(claim.task().getId(), claim.token(), Date.from(clock.instant())) == 1;
    }

    @Transactional
    public EmailDeliveryStatus failed(Claim claim, String error, double jitterUnit) {
        EmailDeliveryTask task = claim.task();
        // The count comes from the claim snapshot. With maxAttempts 5 and 4 earlier attempts,
        // attempts becomes 5 and the status is DEAD.
        int attempts = task.getAttempts() + 1;
        EmailDeliveryStatus status =
                attempts >= task.getMaxAttempts()
                    ? EmailDeliveryStatus.DEAD
                    : EmailDeliveryStatus.FAILED;

        Instant next = clock.instant().plus(backoff(attempts, jitterUnit));
        int changed = tasks.markFailed(
            task.getId(),
            claim.token(),
            status,
            attempts,
            Date.from(next),
            safeError(error),
            Date.from(clock.instant())
        );
        // Throwing a RuntimeException rolls back this transaction.
        if (changed != 1) {
            throw new IllegalStateException("EMAIL_CLAIM_LOST");
        }
        return status;
    }

    /**
     * Persist mailbox-specific failure details. System email uses the generic
     * policy but still records the SMTP reply.
     */
    @Transactional
    public EmailDeliveryStatus failed(Claim claim, String error, RuntimeException failure, double jitterUnit) {
        EmailDeliveryTask task = claim.task();
        // Non-mailbox email reuses the generic overload. The kind is PERMANENT when the task is
        // DEAD and TEMPORARY otherwise, and an existing first failure time is kept.
        if (task.getEmailType() != EmailType.MAILBOX) {
            EmailDeliveryStatus status = failed(claim, error, jitterUnit);
            String reply = smtpReply(failure);
            tasks.markFailureDetails(task.getId(), status == EmailDeliveryStatus.DEAD ? "PERMANENT" : "TEMPORARY",
                "SYSTEM_SMTP", reply, task.getFirstFailedAt() == null
                    ? Date.from(clock.instant())
                    : task.getFirstFailedAt());
            // The log adds 1 because the snapshot still holds the earlier attempt count.
            log.warn("System email {} type={} attempt={} failed: {}",
                task.getId(), task.getEmailType(), task.getAttempts() + 1, reply);
            return status;
        }
        int attempts = task.getAttempts() + 1;
        Instant now = clock.instant();
        MailboxDeliveryRetryPolicy.Decision decision =
            MailboxDeliveryRetryPolicy.decide(
                failure,
                attempts,
                task.getFirstFailedAt() == null ? null : task.getFirstFailedAt().toInstant(),
                now
            );
        int changed = tasks.markFailed(
            task.getId(), claim.token(), decision.status(), attempts,
            Date.from(decision.nextAttemptAt()), safeError(error), Date.from(now));
        if (changed != 1) {
            throw new IllegalStateException("EMAIL_CLAIM_LOST");
        }
        // Failure details are written only after markFailed has confirmed the claim.
        tasks.markFailureDetails(
            task.getId(),
            decision.kind(),
            decision.reason(),
            decision.reply(),
            Date.from(decision.firstFailedAt())
        );
        return decision.status();
    }

    /**
     * Walks the exception graph breadth-first through causes, next exceptions and
     * MailSendException message exceptions. The identity set visits each throwable only once, so
     * cycles end.
     */
    static String smtpReply(Throwable failure) {
        StringBuilder out = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Avoid recursive descent into pathological cause cycles while retaining related
        // MailSendException#getMessageExceptions() from the same failed transport attempt.
        ArrayDeque<Throwable> queue = new ArrayDeque<>();
        if (failure != null) {
            queue.add(failure);
        }
        // The length is checked before each poll, so one message can overshoot 1000 characters;
        // the text is cut back to 1000 at the end.
        while (!queue.isEmpty() && out.length() < 1000) {
            Throwable t = queue.poll();
            if (t == null || !seen.add(t)) {
                continue;
            }
            String message = t.getMessage();
            if (message != null && !message.isBlank()) {
                if (out.length() > 0) {
                    out.append(" | ");
                }
                out.append(t.getClass().getSimpleName()).append(": ").append(message.trim());
            }
            if (t instanceof MailSendException send) {
                queue.addAll(Arrays.asList(send.getMessageExceptions()));
            }
            // Include the next-exception chain of MessagingException.
            if (t instanceof MessagingException messaging && messaging.getNextException() != null) {
                queue.add(messaging.getNextException());
            }
            if (t.getCause() != null) {
                queue.add(t.getCause());
            }
        }
        String text = out.toString().replaceAll("[\\r\\n]+", " ").trim();
        // When no message was found, the result is the exception's simple class name, or null when
        // there was no exception.
        if (text.isEmpty()) return failure == null ? null : failure.getClass().getSimpleName();
        return text.length() <= 1000 ? text : text.substring(0, 1000);
    }

    static Duration backoff(int attempt, double jitterUnit) {
        // The base is 30 seconds doubled per earlier attempt, with the exponent capped at 10 and
        // the total at 21600. At attempt 3 the base is 120; attempt 11 would give 30720, which is
        // capped to 21600.
        long base = Math.min(21600L, 30L * (1L << Math.min(10, Math.max(0, attempt - 1))));
        // Jitter is clamped to 0..1, so the factor runs from 0.8 to 1.2. At attempt 3 that gives
        // 96 to 144 seconds, and the result always stays between 1 and 21600.
        double bounded = Math.max(0.0, Math.min(1.0, jitterUnit));
        return Duration.ofSeconds(Math.min(21600L, Math.max(1L, Math.round(base * (0.8 + bounded * 0.4)))));
    }

    private static String safeError(String value) {
        // A null or blank error becomes a fixed code; otherwise line breaks collapse to spaces and
        // the text is cut to 1000 characters.
        if (value == null || value.isBlank()) return "MAIL_DELIVERY_FAILED";
        String compact = value.replaceAll("[\\r\\n]+", " ").trim();
        return compact.length() <= 1000 ? compact : compact.substring(0, 1000);
    }

    public record Claim(EmailDeliveryTask task, String token) {}
}
