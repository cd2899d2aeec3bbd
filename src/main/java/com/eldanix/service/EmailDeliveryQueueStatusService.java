/*
 * Builds a snapshot of the email delivery queue: a count per status, the number of PENDING or
 * FAILED tasks whose next attempt is due, and up to 20 dead-lettered task headers with a compact
 * error reason. All figures use one clock reading inside a read-only transaction.
 */
package com.eldanix.service;

import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailDeliveryTaskHeader;
import com.eldanix.model.EmailType;
import com.eldanix.repository.EmailDeliveryTaskRepository;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmailDeliveryQueueStatusService {
    private final EmailDeliveryTaskRepository tasks;
    private final Clock clock;

    @Autowired
    public EmailDeliveryQueueStatusService(EmailDeliveryTaskRepository tasks) { this(tasks, Clock.systemUTC()); }
    /**
     * Package-private so a fixed clock can pin generatedAt and the due-now cut-off.
     */
    EmailDeliveryQueueStatusService(EmailDeliveryTaskRepository tasks, Clock clock) {
        this.tasks = tasks; this.clock = clock;
    }

    @Transactional(readOnly = true)
    public QueueStatus status() {
        Instant now = clock.instant();
        // Only the first page of 20 DEAD headers is listed, in whatever order the repository query
        // defines, while the dead count covers all of them.
        List<DeadLetter> deadLetters = tasks
                .findHeadersByStatus(EmailDeliveryStatus.DEAD, PageRequest.of(0, 20))
                .stream().map(EmailDeliveryQueueStatusService::deadLetter).toList();
        // dueNow compares against the same instant as generatedAt, so a task whose nextAttemptAt
        // equals it counts as due.
        return new QueueStatus(now,
                tasks.countByStatus(EmailDeliveryStatus.PENDING),
                tasks.countByStatus(EmailDeliveryStatus.SENDING),
                tasks.countByStatus(EmailDeliveryStatus.SENT),
                tasks.countByStatus(EmailDeliveryStatus.FAILED),
                tasks.countByStatus(EmailDeliveryStatus.DEAD),
                tasks.countByStatusInAndNextAttemptAtLessThanEqual(
                        List.of(EmailDeliveryStatus.PENDING, EmailDeliveryStatus.FAILED), Date.from(now)),
                deadLetters);
    }

    private static DeadLetter deadLetter(EmailDeliveryTaskHeader task) {
        return new DeadLetter(task.id(), task.emailType(), task.attempts(), task.maxAttempts(),
                safeReason(task.lastError()), instant(task.updatedAt()));
    }

    /** Collapses line breaks in the stored error and truncates it to 240 characters. */
    private static String safeReason(String value) {
        // Null or blank errors are reported as MAIL_DELIVERY_FAILED so every dead letter carries a
        // reason.
        if (value == null || value.isBlank()) return "MAIL_DELIVERY_FAILED";
        String compact = value.replaceAll("[\\r\\n]+", " ").trim();
        // A 300-character reason keeps its first 240 characters; 240 or fewer pass unchanged.
        return compact.length() <= 240 ? compact : compact.substring(0, 240);
    }
    private static Instant instant(Date value) { return value == null ? null : value.toInstant(); }

    public record QueueStatus(Instant generatedAt, long pending, long sending, long sent, long failed,
                              long dead, long dueNow, List<DeadLetter> deadLetters) {}
    public record DeadLetter(Long id, EmailType type, int attempts, int maxAttempts,
                             String reason, Instant updatedAt) {}
}
