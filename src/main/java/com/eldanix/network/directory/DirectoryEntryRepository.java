/*
 * Spring Data JPA access to DirectoryEntry rows keyed by UUID, with derived queries by node id and
 * by source peer.
 */
package com.eldanix.network.directory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DirectoryEntryRepository extends JpaRepository<DirectoryEntry, UUID> {

    Optional<DirectoryEntry> findByNodeId(String nodeId);

    /**
     * Lists every entry, most recently seen first.
     */
    List<DirectoryEntry> findAllByOrderByLastSeenAtDesc();

    List<DirectoryEntry> findBySourcePeerId(UUID sourcePeerId);

}
