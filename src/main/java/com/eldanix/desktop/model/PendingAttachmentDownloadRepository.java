/*
 * Spring Data repository for the download queue, with derived finders and counts plus three JPQL
 * queries that drive retry scheduling. findDueAny returns the batch that is ready to run now.
 * findNextAttemptAtAny gives the earliest future retry time, which a scheduler can use as its next
 * wake-up. resetBackoffForStatus pulls pending retries forward to the current time.
 */
package com.eldanix.desktop.model;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PendingAttachmentDownloadRepository extends JpaRepository<PendingAttachmentDownload, Long> {

    /**
     * Because of the unique constraint on server URL and attachment ID, these two lookups match at
     * most one row.
     */
    boolean existsByServerUrlAndAttachmentId(String serverUrl, UUID attachmentId);

    Optional<PendingAttachmentDownload> findByServerUrlAndAttachmentId(String serverUrl, UUID attachmentId);

    List<PendingAttachmentDownload> findByServerUrlOrderByCreatedAtDesc(String serverUrl);

    List<PendingAttachmentDownload> findByServerUrlAndRequiresApprovalTrueOrderByUpdatedAtDesc(String serverUrl, Pageable pageable);

    List<PendingAttachmentDownload> findByServerUrlAndStatusOrderByUpdatedAtDesc(String serverUrl,
                                                                                 PendingAttachmentDownload.Status status,
                                                                                 Pageable pageable);

    List<PendingAttachmentDownload> findByStatus(PendingAttachmentDownload.Status status);

    /**
     * A row is due when it has no retry time or its retry time is not after now. Sorting by
     * priority, then creation time, then id gives a stable order, so equal-priority rows run
     * oldest first, and the Pageable caps the batch size.
     */
    @Query("""
            select p from PendingAttachmentDownload p
            where p.status in :statuses
              and (p.nextAttemptAt is null or p.nextAttemptAt <= :now)
            order by p.priority asc, p.createdAt asc, p.id asc
            """)
    List<PendingAttachmentDownload> findDueAny(@Param("statuses") List<PendingAttachmentDownload.Status> statuses,
                                               @Param("now") Instant now,
                                               Pageable pageable);

    /**
     * Only rows whose retry time is still in the future are moved to now. Rows with a null or past
     * retry time are already due and stay as they are. The return value is the number of rows
     * changed, and the annotation supplies the transaction that a bulk update needs.
     */
    @Modifying
    @Transactional
    @Query("""
            update PendingAttachmentDownload p
            set p.nextAttemptAt = :now
            where p.status = :status
              and p.nextAttemptAt is not null
              and p.nextAttemptAt > :now
            """)
    int resetBackoffForStatus(@Param("status") PendingAttachmentDownload.Status status,
                              @Param("now") Instant now);

    /**
     * This returns null when no row of the given statuses has a future retry time, because min
     * over no rows is null.
     */
    @Query("""
            select min(p.nextAttemptAt) from PendingAttachmentDownload p
            where p.status in :statuses
              and p.nextAttemptAt is not null
              and p.nextAttemptAt > :now
            """)
    Instant findNextAttemptAtAny(@Param("statuses") List<PendingAttachmentDownload.Status> statuses,
                                 @Param("now") Instant now);

    long countByStatus(PendingAttachmentDownload.Status status);

    /**
     * This counts rows in one status whose reason code is any of the given codes. Rows with a null
     * reason code never match.
     */
    long countByStatusAndReasonCodeIn(PendingAttachmentDownload.Status status, Collection<String> reasonCodes);

    long countByRequiresApprovalTrue();

    long countByServerUrlAndStatus(String serverUrl, PendingAttachmentDownload.Status status);

    long countByServerUrlAndStatusAndReasonCodeIn(String serverUrl,
                                                  PendingAttachmentDownload.Status status,
                                                  Collection<String> reasonCodes);

    long countByServerUrlAndRequiresApprovalTrue(String serverUrl);
}
