/*
 * Spring Data JPA repository keyed by binding UUID, whose finders are derived from their method
 * names and match each named column by equality.
 */
package com.eldanix.network.helper;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailboxBindingRepository extends JpaRepository<MailboxBinding, UUID> {

    List<MailboxBinding> findByNodeId(String nodeId);

    List<MailboxBinding> findByNodeIdAndStatus(String nodeId, String status);

    List<MailboxBinding> findByHelperHostId(UUID helperHostId);

    List<MailboxBinding> findByHelperHostIdAndNodeIdAndStatus(UUID helperHostId, String nodeId, String status);

    /**
     * Returns every binding, newest creation time first.
     */
    List<MailboxBinding> findAllByOrderByCreatedAtDesc();
}
