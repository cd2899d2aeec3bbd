/*
 * Spring Data repository that reads and bulk-deletes the persisted rows of one audit job.
 */
package com.eldanix.archiveaudit;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ArchiveAuditRowRepository extends JpaRepository<ArchiveAuditRowRecord, UUID> {

    /**
     * Derived query returns the job's rows sorted by rowIndex ascending, or an empty list when
     * none exist.
     */
    List<ArchiveAuditRowRecord> findByJobIdOrderByRowIndexAsc(UUID jobId);

    /**
     * Bulk JPQL delete returns the count removed and bypasses loaded entities.
     */
    @Modifying @Transactional
    @Query("delete from ArchiveAuditRowRecord r where r.jobId = :jobId")
    int deleteByJob(@Param("jobId") UUID jobId);
}
