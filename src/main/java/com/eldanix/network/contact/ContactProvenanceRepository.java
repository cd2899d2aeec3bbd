/*
 * Spring Data repository whose derived queries list a contact's provenance and fetch a single
 * deduplicated record.
 */
package com.eldanix.network.contact;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ContactProvenanceRepository extends JpaRepository<ContactProvenance, UUID> {
    List<ContactProvenance> findByContactIdOrderByFirstSeenAtAsc(UUID contactId);

    /**
     * Mirrors the unique dedup index, so it finds at most one row.
     */
    Optional<ContactProvenance> findByContactIdAndSourceAndSourceNodeId(
            UUID contactId,
            String source,
            String sourceNodeId);
}
