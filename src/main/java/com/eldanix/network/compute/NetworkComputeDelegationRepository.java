/*
 * Spring Data access to delegation rows. It finds the latest row for a video and kind so requests
 * can be reused, lists all rows for a video newest first to report progress, and selects rows
 * whose next step is due.
 */
package com.eldanix.network.compute;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NetworkComputeDelegationRepository extends JpaRepository<NetworkComputeDelegation, UUID> {

    Optional<NetworkComputeDelegation> findFirstByVideoIdAndKindOrderByCreatedAtDesc(UUID videoId, String kind);

    List<NetworkComputeDelegation> findByVideoIdOrderByCreatedAtDesc(UUID videoId);

    /**
     * Only PENDING and SUBMITTED rows whose retry time is unset or past are returned, oldest
     * first; APPLIED and FAILED rows never come back here. The pageable caps the count.
     */
    @Query("SELECT d FROM NetworkComputeDelegation d " +
           "WHERE d.state IN ('PENDING', 'SUBMITTED') " +
           "AND (d.nextAttemptAt IS NULL OR d.nextAttemptAt <= :now) " +
           "ORDER BY d.createdAt ASC")
    List<NetworkComputeDelegation> findDue(@Param("now") Date now, Pageable pageable);
}
