/*
 * Spring Data repository for probe-state rows, with queries derived from the method names.
 */
package com.eldanix.network.endpoint;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodeProbeStateRepository extends JpaRepository<NodeProbeState, UUID> {

    /**
     * Returns Optional, so Spring Data throws if more than one row shares the endpoint id.
     */
    Optional<NodeProbeState> findByEndpointId(UUID endpointId);

    List<NodeProbeState> findByNodeId(String nodeId);
}
