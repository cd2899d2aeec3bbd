/*
 * Spring Data JPA access to stored knowledge snapshots keyed by UUID, with derived lookups by wire
 * snapshot id and by time received.
 */
package com.eldanix.network.knowledge;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface KnowledgeSnapshotRepository extends JpaRepository<KnowledgeSnapshot, UUID> {

    Optional<KnowledgeSnapshot> findBySnapshotId(String snapshotId);

    List<KnowledgeSnapshot> findByOrderByReceivedAtDesc(Pageable pageable);

    /**
     * Newest snapshot from one publisher, or empty if it has none.
     */
    Optional<KnowledgeSnapshot> findFirstByPublisherNodeIdOrderByReceivedAtDesc(String publisherNodeId);
}
