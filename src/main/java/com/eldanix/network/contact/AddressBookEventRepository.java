/*
 * Spring Data repository for journal rows keyed by UUID, reading the journal newest first: paged
 * across all nodes, or in full for one remote node.
 */
package com.eldanix.network.contact;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AddressBookEventRepository extends JpaRepository<AddressBookEvent, UUID> {

    /** The journal, newest first, limited by the given page. */
    List<AddressBookEvent> findByOrderByCreatedAtDesc(Pageable pageable);

    /**
     * Not paged, so this returns every entry recorded for that node id, newest first.
     */
    List<AddressBookEvent> findByRemoteNodeIdOrderByCreatedAtDesc(String remoteNodeId);
}
