/*
 * Spring Data derives each query from its method name over MailboxItem rows.
 */
package com.eldanix.network.helper;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailboxItemRepository extends JpaRepository<MailboxItem, UUID> {

    Optional<MailboxItem> findByEnvelopeId(String envelopeId);

    /**
     * Status is passed as text, for example Status.PARKED.name().
     */
    List<MailboxItem> findByRecipientNodeIdAndStatus(String recipientNodeId, String status);

    long countByRecipientNodeIdAndStatus(String recipientNodeId, String status);

    /**
     * Before matches rows whose expiry is strictly earlier.
     */
    List<MailboxItem> findByStatusAndExpiresAtBefore(String status, Date expiresAt);

}
