/*
 * Queries over the upload rows, each scoped by server URL and status. findDue returns the rows
 * that are ready now, oldest first, with the page limiting how many come back. countDue counts the
 * same set, and findNextAttemptAt gives the earliest future attempt time, so a caller can tell
 * when the next row becomes due.
 */
package com.eldanix.desktop.model;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PendingAttachmentUploadRepository extends JpaRepository<PendingAttachmentUpload, Long> {

    boolean existsByServerUrlAndAttachmentId(String serverUrl, UUID attachmentId);

    /**
     * The unique constraint on this pair means at most one row can match.
     */
    Optional<PendingAttachmentUpload> findByServerUrlAndAttachmentId(String serverUrl, UUID attachmentId);

    long countByServerUrlAndStatus(String serverUrl, PendingAttachmentUpload.Status status);

    List<PendingAttachmentUpload> findByStatus(PendingAttachmentUpload.Status status);

    /**
     * A null nextAttemptAt counts as due. With a page size of 10, this returns the 10 oldest due
     * rows by createdAt.
     */
    @Query("""
            select p from PendingAttachmentUpload p
            where p.serverUrl = :serverUrl
              and p.status = :status
              and (p.nextAttemptAt is null or p.nextAttemptAt <= :now)
            order by p.createdAt asc
            """)
    List<PendingAttachmentUpload> findDue(@Param("serverUrl") String serverUrl,
                                          @Param("status") PendingAttachmentUpload.Status status,
                                          @Param("now") Instant now,
                                          Pageable pageable);

    @Query("""
            select count(p) from PendingAttachmentUpload p
            where p.serverUrl = :serverUrl
              and p.status = :status
              and (p.nextAttemptAt is null or p.nextAttemptAt <= :now)
            """)
    long countDue(@Param("serverUrl") String serverUrl,
                  @Param("status") PendingAttachmentUpload.Status status,
                  @Param("now") Instant now);

    /**
     * Only non-null times strictly after now count, so it returns null when no such row exists.
     * Rows that are already due are left to findDue.
     */
    @Query("""
            select min(p.nextAttemptAt) from PendingAttachmentUpload p
            where p.serverUrl = :serverUrl
              and p.status = :status
              and p.nextAttemptAt is not null
              and p.nextAttemptAt > :now
            """)
    Instant findNextAttemptAt(@Param("serverUrl") String serverUrl,
                              @Param("status") PendingAttachmentUpload.Status status,
                              @Param("now") Instant now);
}
