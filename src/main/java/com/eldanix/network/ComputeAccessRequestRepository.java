/*
 * Spring Data derives each query from its method name, and the three finders sort newest first by
 * createdAt.
 */
package com.eldanix.network;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ComputeAccessRequestRepository extends JpaRepository<ComputeAccessRequest, UUID> {
    List<ComputeAccessRequest> findAllByOrderByCreatedAtDesc();
    List<ComputeAccessRequest> findByStatusOrderByCreatedAtDesc(String status);
    /**
     * The status argument must match the stored text exactly, such as "PENDING"; the result is
     * empty when no row matches.
     */
    Optional<ComputeAccessRequest> findFirstByRequesterNodeIdAndStatusOrderByCreatedAtDesc(String requesterNodeId, String status);
}
