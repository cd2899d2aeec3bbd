package com.eldanix.network.endpoint;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Persistence for {@link NodeEndpoint}.
 */
public interface NodeEndpointRepository extends JpaRepository<NodeEndpoint, UUID> {

    /**
     * Live doors for a node, lowest priority value first.
     */
    List<NodeEndpoint> findByNodeIdAndRetiredAtIsNullOrderByPriorityAsc(String nodeId);

    /** Every door a node holds, retired or not. */
    List<NodeEndpoint> findByNodeId(String nodeId);

    /** Every live door across all nodes. */
    List<NodeEndpoint> findByRetiredAtIsNull();
}
