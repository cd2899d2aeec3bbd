/*
 * Spring Data repository whose update queries act as a guarded state machine for audit jobs.
 * markRunning moves QUEUED to RUNNING, cancelQueued moves QUEUED to CANCELLED, and finish moves
 * QUEUED or RUNNING to a final status. Each guard sits in the where clause, so the returned row
 * count tells the caller whether its transition won; 0 means the job had already moved or does not
 * exist. These bulk updates bypass the persistence context, so entities loaded earlier do not see
 * the change.
 */
package com.eldanix.archiveaudit;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ArchiveAuditJobRepository extends JpaRepository<ArchiveAuditJobRecord, UUID> {

    List<ArchiveAuditJobRecord> findByWorkspaceIdAndStatusIn(UUID workspaceId, Collection<String> statuses);

    /**
     * Returns at most 100 rows; rows with a null completedAt never match.
     */
    List<ArchiveAuditJobRecord> findTop100ByCompletedAtBefore(Instant limit);

    /**
     * Refuses a job that already has a cancel request, so a cancel recorded before a worker claims
     * the job blocks the claim.
     */
    @Modifying
    @Transactional
    @Query("""
            update ArchiveAuditJobRecord j
            set j.status = 'RUNNING', j.nodeId = :node, j.heartbeatAt = :now
            where j.id = :id and j.status = 'QUEUED' and j.cancelRequested = false
            """)
    int markRunning(@Param("id") UUID id, @Param("node") String node, @Param("now") Instant now);

    @Modifying
    @Transactional
    @Query("update ArchiveAuditJobRecord j set j.totalFiles = :total, j.heartbeatAt = :now where j.id = :id")
    int total(@Param("id") UUID id, @Param("total") int total, @Param("now") Instant now);

    /**
     * Writes absolute values, not increments, so the caller must pass cumulative counts and the
     * complete JSON.
     */
    @Modifying
    @Transactional
    @Query("""
            update ArchiveAuditJobRecord j
            set j.processedFiles = :processed, j.macros = :macros, j.autorun = :autorun,
                j.externalConnections = :external, j.embeddedObjects = :embedded,
                j.riskLevelsJson = :risks, j.antivirusJson = :antivirus, j.heartbeatAt = :now
            where j.id = :id
            """)
    int progress(@Param("id") UUID id, @Param("processed") int processed,
            @Param("macros") int macros, @Param("autorun") int autorun,
            @Param("external") int external, @Param("embedded") int embedded,
            @Param("risks") String risks, @Param("antivirus") String antivirus,
            @Param("now") Instant now);

    /**
     * Sets only the flag and leaves status and completedAt unchanged.
     */
    @Modifying
    @Transactional
    @Query("update ArchiveAuditJobRecord j set j.cancelRequested = true where j.id = :id")
    int requestCancel(@Param("id") UUID id);

    @Modifying
    @Transactional
    @Query("update ArchiveAuditJobRecord j set j.status = 'CANCELLED', j.completedAt = :now where j.id = :id and j.status = 'QUEUED'")
    int cancelQueued(@Param("id") UUID id, @Param("now") Instant now);

    /**
     * Empty when no job has this id.
     */
    @Query("select j.cancelRequested from ArchiveAuditJobRecord j where j.id = :id")
    Optional<Boolean> cancelRequested(@Param("id") UUID id);

    @Modifying
    @Transactional
    @Query("""
            update ArchiveAuditJobRecord j
            set j.status = :status, j.completedAt = :now, j.error = :error
            where j.id = :id and j.status in ('QUEUED', 'RUNNING')
            """)
    int finish(@Param("id") UUID id, @Param("status") String status,
            @Param("now") Instant now, @Param("error") String error);
}
