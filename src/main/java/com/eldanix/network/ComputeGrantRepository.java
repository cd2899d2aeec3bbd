package com.eldanix.network;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Queries that back grant management and the bearer-token check on delegated work. */
public interface ComputeGrantRepository extends JpaRepository<ComputeGrant, UUID> {

    List<ComputeGrant> findAllByOrderByIssuedAtDesc();

    /**
     * The status must match the stored enum name exactly; the service upper-cases filters before
     * calling this.
     */
    List<ComputeGrant> findByStatusOrderByIssuedAtDesc(String status);

    /** The inbound auth lookup: find the grant whose stored hash matches the presented token's. */
    Optional<ComputeGrant> findByTokenHash(String tokenHash);

    /** Grants for one node in the given status. */
    List<ComputeGrant> findByGranteeNodeIdAndStatus(String granteeNodeId, String status);
}
