/*
 * Spring Data builds both queries from the method names: one finds the single row for a peer, the
 * other lists all rows by latest update first.
 */
package com.eldanix.network.gossip;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * JPA access for {@link GossipPeerState} rows.
 */
public interface GossipPeerStateRepository extends JpaRepository<GossipPeerState, UUID> {

    Optional<GossipPeerState> findByPeerNodeId(String peerNodeId);

    List<GossipPeerState> findByOrderByUpdatedAtDesc();
}
