package com.eldanix.network.knowledge;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/** Read access for {@link RouteObservation}. */
public interface RouteObservationRepository extends JpaRepository<RouteObservation, UUID> {

    /**
     * At most one row can match because of the unique index on observation_id. The expiry query
     * below skips rows with a null expires_at, which isLive counts as live.
     */
    Optional<RouteObservation> findByObservationId(String observationId);

    /** All observations for one target node, newest first. */
    List<RouteObservation> findByTargetNodeIdOrderByObservedAtDesc(String targetNodeId);

    /** Distinct target node ids that have observations. */
    @Query("SELECT DISTINCT o.targetNodeId FROM RouteObservation o WHERE o.targetNodeId IS NOT NULL")
    List<String> findDistinctTargetNodeIds();

    /** Observations for a target node expiring after the given time, newest first. */
    List<RouteObservation> findByTargetNodeIdAndExpiresAtAfterOrderByObservedAtDesc(String targetNodeId,
                                                                                    Date expiresAfter);
}
