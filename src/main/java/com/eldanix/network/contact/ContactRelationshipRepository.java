/*
 * Spring Data repository for ContactRelationship rows keyed by UUID, with lookups by contact id or
 * remote node id.
 */
package com.eldanix.network.contact;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ContactRelationshipRepository
    extends JpaRepository<ContactRelationship, UUID> {
  Optional<ContactRelationship> findByContactId(UUID contactId);

  /**
   * Both columns carry unique indexes, so each finder matches at most one row.
   */
  Optional<ContactRelationship> findByRemoteNodeId(String remoteNodeId);
}
