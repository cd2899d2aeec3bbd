package com.eldanix.network;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Access to the stored node identity. */
public interface NodeIdentityRepository extends JpaRepository<NodeIdentity, UUID> {

    /** All node records, earliest-created first. */
    List<NodeIdentity> findAllByOrderByCreatedAtAsc();
}
