/*
 * Stores podcast jobs looked up by page or counted by user, and serves status-based batches of
 * jobs to process or to recover.
 */
package com.eldanix.repository;

import com.eldanix.model.PodcastJob;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PodcastJobRepository extends JpaRepository<PodcastJob, UUID> {
    /**
     * Returns an Optional, so a second job for the same page makes the lookup throw.
     */
    Optional<PodcastJob> findByPageId(UUID pageId);
    long countByUserId(UUID userId);

    @Transactional
    long deleteByPageId(UUID pageId);

    /**
     * Returns the oldest jobs with the given status first; the Pageable sets the batch size.
     */
    @Query("SELECT j FROM PodcastJob j WHERE j.status = :status ORDER BY j.createdAt ASC")
    List<PodcastJob> findNextByStatus(@Param("status") String status, Pageable pageable);

    /**
     * Matches jobs in any of the statuses whose updatedAt is earlier than before; there is no
     * ORDER BY, so the database decides which matches fill a page.
     */
    @Query("SELECT j FROM PodcastJob j WHERE j.status IN :statuses AND j.updatedAt < :before")
    List<PodcastJob> findStuckJobs(@Param("statuses") Collection<String> statuses,
                                   @Param("before") Date before,
                                   Pageable pageable);
}
