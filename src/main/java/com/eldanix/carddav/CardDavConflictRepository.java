/*
 * Spring Data repository whose query methods are derived from their names.
 */
package com.eldanix.carddav;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CardDavConflictRepository extends JpaRepository<CardDavConflict, UUID> {

    /**
     * Unresolved conflicts for one owner, newest first.
     */
    List<CardDavConflict> findByOwnerIdAndResolvedAtIsNullOrderByCreatedAtDesc(UUID ownerId);

    /**
     * Counts the same unresolved rows.
     */
    long countByOwnerIdAndResolvedAtIsNull(UUID ownerId);
}
