package com.eldanix.network.compute;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Keyed by the job id, which the service generates before the first save.
 */
public interface NetworkComputeJobRepository extends JpaRepository<NetworkComputeJob, UUID> {

    /**
     * The key is stored trimmed, so callers must trim before looking it up. The same key under two
     * nodes is two different jobs.
     */
    Optional<NetworkComputeJob> findByNodeIdAndRequestKey(String nodeId, String requestKey);

    Optional<NetworkComputeJob> findBySourceAttachmentId(UUID attachmentId);

    /** The jobs issued under one grant that are in any of the given states. */
    List<NetworkComputeJob> findByGrantIdAndStateIn(UUID grantId, List<String> states);

    /**
     * How much a node is currently holding, for {@code maxConcurrentJobs}.
     * Counted at submission so the request can be refused before anything
     * is stored.
     */
    long countByNodeIdAndStateIn(String nodeId, List<String> states);

    /**
     * A job never retried has no next attempt time and is due at once. Jobs come oldest first, so
     * the page size caps one worker batch.
     */
    @Query("SELECT j FROM NetworkComputeJob j WHERE j.state = 'QUEUED'"
            + " AND (j.nextAttemptAt IS NULL OR j.nextAttemptAt <= :now)"
            + " ORDER BY j.createdAt ASC")
    List<NetworkComputeJob> findDue(@Param("now") Date now, Pageable pageable);

    /** Work picked up but not finished inside its lease: its worker is gone or stuck. */
    @Query("SELECT j FROM NetworkComputeJob j WHERE j.state = 'RUNNING'"
            + " AND (j.leaseUntil IS NULL OR j.leaseUntil <= :now)")
    List<NetworkComputeJob> findAbandoned(@Param("now") Date now);

    /** Source media past its purge time that has not been purged yet. */
    @Query("SELECT j FROM NetworkComputeJob j WHERE j.sourcePurgedAt IS NULL"
            + " AND j.sourceAttachmentId IS NOT NULL"
            + " AND j.sourcePurgeAt IS NOT NULL AND j.sourcePurgeAt <= :now")
    List<NetworkComputeJob> findSourcesToPurge(@Param("now") Date now, Pageable pageable);

    /** Stored meeting models past their purge time. */
    @Query("SELECT j FROM NetworkComputeJob j WHERE j.resultJson IS NOT NULL"
            + " AND j.resultPurgeAt IS NOT NULL AND j.resultPurgeAt <= :now")
    List<NetworkComputeJob> findResultsToPurge(@Param("now") Date now, Pageable pageable);

    /** The most recent jobs submitted by one node. */
    List<NetworkComputeJob> findTop50ByNodeIdOrderByCreatedAtDesc(String nodeId);
}
