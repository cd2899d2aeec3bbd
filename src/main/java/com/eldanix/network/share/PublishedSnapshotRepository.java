/*
 * Spring Data JPA derives each query from its method name, over snapshots keyed by UUID.
 */
package com.eldanix.network.share;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PublishedSnapshotRepository extends JpaRepository<PublishedSnapshot, UUID> {
    Optional<PublishedSnapshot> findByShareToken(String shareToken);
    List<PublishedSnapshot> findAllByOrderByCreatedAtDesc();
    /**
     * Returns only unrevoked rows of the given visibility, newest first.
     */
    List<PublishedSnapshot> findByVisibilityAndRevokedAtIsNullOrderByCreatedAtDesc(String visibility);
}
