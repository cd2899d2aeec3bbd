/*
 * Spring Data derives both queries from method names: the first finds one unreleased block for a
 * node, the second lists that node's blocks newest first.
 */
package com.eldanix.network.contact;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ContactBlockRepository extends JpaRepository<ContactBlock, UUID> {

    Optional<ContactBlock> findFirstByRemoteNodeIdAndReleasedAtIsNull(String remoteNodeId);

    List<ContactBlock> findByRemoteNodeIdOrderByCreatedAtDesc(String remoteNodeId);

}
