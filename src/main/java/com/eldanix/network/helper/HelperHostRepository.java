/*
 * Spring Data repository for HelperHost rows keyed by UUID, with derived finders by node, kind and
 * status, plus newest-first listing.
 */
package com.eldanix.network.helper;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HelperHostRepository extends JpaRepository<HelperHost, UUID> {

    List<HelperHost> findByNodeId(String nodeId);

    List<HelperHost> findByHostKind(String hostKind);

    /**
     * Compares the stored strings as given, without the trimming and upper-casing the enum parsers
     * apply.
     */
    List<HelperHost> findByHostKindAndStatus(String hostKind, String status);

    List<HelperHost> findAllByOrderByCreatedAtDesc();
}
