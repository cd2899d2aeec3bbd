/*
 * Reads the event log newest first, either as one page across all remote nodes or as the full
 * unpaged history of a single remote node.
 */
package com.eldanix.network.primarycontact;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PrimaryContactEventRepository extends JpaRepository<PrimaryContactEvent, UUID> {

    List<PrimaryContactEvent> findByOrderByCreatedAtDesc(Pageable pageable);

    List<PrimaryContactEvent> findByRemoteNodeIdOrderByCreatedAtDesc(String remoteNodeId);
}
