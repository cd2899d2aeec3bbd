package com.eldanix.network.moderation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Persistence for {@link NodeModeration}, looked up by node id. One finder returns every record
 * most-recent-first; the other returns only the {@code verified=true} rows.
 */
public interface NodeModerationRepository extends JpaRepository<NodeModeration, UUID> {

    /** The single curation record for a listed node, if any. */
    Optional<NodeModeration> findByNodeId(String nodeId);

    /** Every curation record, most-recently-updated first. */
    List<NodeModeration> findAllByOrderByUpdatedAtDesc();

    /** Only the verified nodes, most-recently-updated first. */
    List<NodeModeration> findByVerifiedTrueOrderByUpdatedAtDesc();
}
