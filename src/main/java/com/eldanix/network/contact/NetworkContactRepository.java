/*
 * Spring Data repository for contacts keyed by UUID; the lookup by remote node id also returns
 * soft-deleted rows, while the listing query leaves them out.
 */
package com.eldanix.network.contact;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NetworkContactRepository extends JpaRepository<NetworkContact, UUID> {

    Optional<NetworkContact> findByRemoteNodeId(String remoteNodeId);

    /** The live address book, most recently touched first. */
    List<NetworkContact> findAllByDeletedAtIsNullOrderByUpdatedAtDesc();
}
