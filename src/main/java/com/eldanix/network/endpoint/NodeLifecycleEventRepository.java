/*
 * Spring Data repository for node lifecycle audit rows, keyed by UUID, with a per-node history
 * query.
 */
package com.eldanix.network.endpoint;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodeLifecycleEventRepository extends JpaRepository<NodeLifecycleEvent, UUID> {

    /**
     * Returns one node's transitions newest first; the (node_id, occurred_at) index on the entity
     * covers this query.
     */
    List<NodeLifecycleEvent> findByNodeIdOrderByOccurredAtDesc(String nodeId);
}
