/*
 * Stores and drives an outbound email queue. A worker lists due ids with findDueIds and takes each
 * with claim, which sets SENDING, the caller's token and lockedAt. It then finishes with markSent
 * or markFailed, and both apply only while the row is still SENDING under that same token.
 * reclaimStale releases claims whose lockedAt has aged past a cutoff. Every update and delete
 * returns its affected-row count, so 0 tells the caller a guard did not match.
 */
package com.eldanix.repository;

import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailDeliveryTaskHeader;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EmailDeliveryTaskRepository extends JpaRepository<EmailDeliveryTask, Long> {

    Optional<EmailDeliveryTask> findByClientId(String clientId);

    long countByStatus(EmailDeliveryStatus status);

    /**
     * Counts tasks in any of the given statuses that are due at or before the given time, the same
     * backlog findDueIds would see for equal arguments.
     */
    long countByStatusInAndNextAttemptAtLessThanEqual(List<EmailDeliveryStatus> statuses, Date nextAttemptAt);

    /**
     * Constructor projection into EmailDeliveryTaskHeader reads only the listed columns, so
     * claimToken, lockedAt and attachmentsJson are not loaded; the most recently updated come
     * first and the Pageable limits the window.
     */
    @Query("select new com.eldanix.model.EmailDeliveryTaskHeader(" +
            "task.id, task.emailType, task.recipientEmail, task.payloadJson, task.status, task.attempts, " +
            "task.maxAttempts, task.nextAttemptAt, task.failureKind, task.failureReason, task.failureReply, " +
            "task.lastError, task.createdAt, task.updatedAt) " +
            "from EmailDeliveryTask task where task.status = :status " +
            "order by task.updatedAt desc")
    List<EmailDeliveryTaskHeader> findHeadersByStatus(@Param("status") EmailDeliveryStatus status, Pageable pageable);

    /**
     * Returns only ids of due tasks, earliest nextAttemptAt first with id as the tiebreak;
     * selecting reserves nothing, so each id must still be taken with claim.
     */
    @Query("select task.id from EmailDeliveryTask task " +
            "where task.status in :statuses and task.nextAttemptAt <= :now " +
            "order by task.nextAttemptAt asc, task.id asc")
    List<Long> findDueIds(@Param("statuses") List<EmailDeliveryStatus> statuses, @Param("now") Date now, Pageable pageable);

    /**
     * The claim succeeds only if the row is still in one of the statuses and still due, so when
     * two workers race for one id, one gets 1 and the other 0. The lockedAt set here is what
     * reclaimStale compares with its cutoff, and as a bulk JPQL update it bypasses entities
     * already loaded in the persistence context.
     */
    @Modifying
    @Query("update EmailDeliveryTask task " +
            "set task.status = com.eldanix.model.EmailDeliveryStatus.SENDING, task.claimToken = :token, " +
            "    task.lockedAt = :now, task.updatedAt = :now " +
            "where task.id = :id and task.status in :statuses and task.nextAttemptAt <= :now")
    int claim(@Param("id") Long id, @Param("token") String token, @Param("now") Date now,
              @Param("statuses") List<EmailDeliveryStatus> statuses);

    /**
     * Returns SENDING tasks locked before cutoff to PENDING and clears their token and lock;
     * nextAttemptAt keeps the past value it had at claim. A worker still holding such a task then
     * matches 0 rows in markSent or markFailed, because its token is gone.
     */
    @Modifying
    @Query("update EmailDeliveryTask task " +
            "set task.status = com.eldanix.model.EmailDeliveryStatus.PENDING, task.claimToken = null, " +
            "    task.lockedAt = null, task.updatedAt = :now " +
            "where task.status = com.eldanix.model.EmailDeliveryStatus.SENDING and task.lockedAt < :cutoff")
    int reclaimStale(@Param("cutoff") Date cutoff, @Param("now") Date now);

    /**
     * Completes a send only for the current claim holder; it also clears lastError and
     * attachmentsJson. A result of 0 means the claim was lost, for example to reclaimStale.
     */
    @Modifying
    @Query("update EmailDeliveryTask task " +
            "set task.status = com.eldanix.model.EmailDeliveryStatus.SENT, task.sentAt = :now, task.claimToken = null, " +
            "    task.lockedAt = null, task.lastError = null, task.attachmentsJson = null, task.updatedAt = :now " +
            "where task.id = :id and task.status = com.eldanix.model.EmailDeliveryStatus.SENDING and task.claimToken = :token")
    int markSent(@Param("id") Long id, @Param("token") String token, @Param("now") Date now);

    /**
     * Marks every PENDING or FAILED task of one mailbox account DEAD, with the reason stored in
     * lastError; SENDING rows do not match, so a send in progress keeps its claim.
     */
    @Modifying
    @Query("update EmailDeliveryTask task " +
            "set task.status = com.eldanix.model.EmailDeliveryStatus.DEAD, task.claimToken = null, " +
            "    task.lockedAt = null, task.lastError = :reason, task.updatedAt = :now " +
            "where task.mailboxAccountId = :accountId " +
            "  and task.status in (com.eldanix.model.EmailDeliveryStatus.PENDING, com.eldanix.model.EmailDeliveryStatus.FAILED)")
    int abandonByMailboxAccount(@Param("accountId") UUID accountId, @Param("reason") String reason, @Param("now") Date now);

    /**
     * Uses the same claim guard as markSent; the caller supplies the next status, attempt count
     * and nextAttemptAt, as nothing here increments or computes them.
     */
    @Modifying
    @Query("update EmailDeliveryTask task " +
            "set task.status = :status, task.attempts = :attempts, task.nextAttemptAt = :nextAttemptAt, " +
            "    task.claimToken = null, task.lockedAt = null, task.lastError = :error, task.updatedAt = :now " +
            "where task.id = :id and task.status = com.eldanix.model.EmailDeliveryStatus.SENDING and task.claimToken = :token")
    int markFailed(@Param("id") Long id, @Param("token") String token, @Param("status") EmailDeliveryStatus status,
                   @Param("attempts") int attempts, @Param("nextAttemptAt") Date nextAttemptAt,
                   @Param("error") String error, @Param("now") Date now);

    // Stamps the failure taxonomy fields independently of markFailed.
    @Modifying
    @Query("update EmailDeliveryTask task " +
            "set task.failureKind = :kind, task.failureReason = :reason, task.failureReply = :reply, " +
            "    task.firstFailedAt = :firstFailedAt " +
            "where task.id = :id")
    int markFailureDetails(@Param("id") Long id, @Param("kind") String kind, @Param("reason") String reason,
                           @Param("reply") String reply, @Param("firstFailedAt") Date firstFailedAt);

    /**
     * One account's tasks in the given statuses created strictly after createdAfter, newest first;
     * with no Pageable, every match is returned.
     */
    @Query("select new com.eldanix.model.EmailDeliveryTaskHeader(" +
            "task.id, task.emailType, task.recipientEmail, task.payloadJson, task.status, task.attempts, " +
            "task.maxAttempts, task.nextAttemptAt, task.failureKind, task.failureReason, task.failureReply, " +
            "task.lastError, task.createdAt, task.updatedAt) " +
            "from EmailDeliveryTask task " +
            "where task.mailboxAccountId = :accountId and task.status in :statuses " +
            "  and task.createdAt > :createdAfter " +
            "order by task.createdAt desc")
    List<EmailDeliveryTaskHeader> findUnsentHeaders(@Param("accountId") UUID accountId,
                                                    @Param("statuses") List<EmailDeliveryStatus> statuses,
                                                    @Param("createdAfter") Date createdAfter);

    /**
     * Deletes by primary key only if the task belongs to accountId and is in one of the statuses,
     * so the result is 1 or 0.
     */
    @Modifying
    @Query("delete from EmailDeliveryTask task " +
            "where task.id = :id and task.mailboxAccountId = :accountId and task.status in :statuses")
    int deleteUnsent(@Param("id") Long id, @Param("accountId") UUID accountId,
                     @Param("statuses") List<EmailDeliveryStatus> statuses);

    @Query("select new com.eldanix.model.EmailDeliveryTaskHeader(" +
            "task.id, task.emailType, task.recipientEmail, task.payloadJson, task.status, task.attempts, " +
            "task.maxAttempts, task.nextAttemptAt, task.failureKind, task.failureReason, task.failureReply, " +
            "task.lastError, task.createdAt, task.updatedAt) " +
            "from EmailDeliveryTask task " +
            "where task.mailboxAccountId = :accountId and task.status = :status " +
            "order by task.nextAttemptAt asc")
    List<EmailDeliveryTaskHeader> findHeadersByAccountAndStatus(@Param("accountId") UUID accountId,
                                                                @Param("status") EmailDeliveryStatus status);

    /**
     * Deletes only while the task has the given status and nextAttemptAt is still after now; a
     * task already due is left alone for claim. The result is 0 or 1.
     */
    @Modifying
    @Query("delete from EmailDeliveryTask task " +
            "where task.id = :id and task.mailboxAccountId = :accountId " +
            "  and task.status = :status and task.nextAttemptAt > :now")
    int deleteScheduled(@Param("id") Long id, @Param("accountId") UUID accountId,
                        @Param("status") EmailDeliveryStatus status, @Param("now") Date now);
}
