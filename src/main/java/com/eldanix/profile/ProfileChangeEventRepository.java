/*
 * Reads the profile change log in two ways. findSince returns one user's events after a given
 * version in ascending order, so sinceVersion 5 yields 6, 7 and later.
 */
package com.eldanix.profile;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProfileChangeEventRepository extends JpaRepository<ProfileChangeEventRow, Long> {

    @Query("SELECT e FROM ProfileChangeEventRow e WHERE e.userId = :userId AND e.profileVersion > :sinceVersion"
            + " ORDER BY e.profileVersion ASC")
    List<ProfileChangeEventRow> findSince(@Param("userId") UUID userId, @Param("sinceVersion") long sinceVersion);

    /**
     * Pages through undelivered events that are still under the attempt limit, oldest id first.
     */
    @Query("SELECT e FROM ProfileChangeEventRow e WHERE e.federatedAt IS NULL AND e.federationAttempts < :maxAttempts"
            + " ORDER BY e.id ASC")
    List<ProfileChangeEventRow> findPendingFederation(@Param("maxAttempts") int maxAttempts, Pageable pageable);
}
