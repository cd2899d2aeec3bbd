/*
 * Spring Data JPA repository for NodeHelperBinding rows keyed by UUID, whose query methods are
 * derived from their names to find rows by node, status and helper host or list them newest first.
 */
package com.eldanix.network.helper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodeHelperBindingRepository extends JpaRepository<NodeHelperBinding, UUID> {

    List<NodeHelperBinding> findByNodeId(String nodeId);

    List<NodeHelperBinding> findByNodeIdAndStatus(String nodeId, String status);

    Optional<NodeHelperBinding> findByNodeIdAndHelperHostId(String nodeId, UUID helperHostId);

    List<NodeHelperBinding> findAllByOrderByCreatedAtDesc();
}
