/*
 * Newest-first reads of anti-entropy events, where the Pageable bounds the result. For example,
 * PageRequest.of(0, 50) yields the latest 50 rows.
 */
package com.eldanix.network.gossip;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AntiEntropyEventRepository extends JpaRepository<AntiEntropyEvent, UUID> {

    List<AntiEntropyEvent> findByOrderByCreatedAtDesc(Pageable pageable);

    List<AntiEntropyEvent> findByPeerNodeIdOrderByCreatedAtDesc(String peerNodeId, Pageable pageable);
}
