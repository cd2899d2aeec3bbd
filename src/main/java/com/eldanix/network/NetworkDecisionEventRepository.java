package com.eldanix.network;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Persistence for {@link NetworkDecisionEvent}. */
public interface NetworkDecisionEventRepository extends JpaRepository<NetworkDecisionEvent, UUID> {
}
