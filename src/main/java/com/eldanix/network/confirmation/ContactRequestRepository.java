package com.eldanix.network.confirmation;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data builds each query from its method name, so renaming a method changes or breaks its
 * query. Direction, status and delivery status are matched as plain strings. Before and After are
 * strict comparisons, so a row exactly at the given instant is left out.
 */
public interface ContactRequestRepository extends JpaRepository<ContactRequest, UUID> {

    Optional<ContactRequest> findByRequestId(UUID requestId);

    /**
     * The single newest request from this sender, or empty if it has made none.
     */
    Optional<ContactRequest> findFirstBySenderNodeIdOrderByCreatedAtDesc(String senderNodeId);

    List<ContactRequest> findByDirectionOrderByCreatedAtDesc(String direction);

    /** Everything, newest first. */
    List<ContactRequest> findAllByOrderByCreatedAtDesc();

    /** The requests tied to one contact, newest first. */
    List<ContactRequest> findByContactIdOrderByCreatedAtDesc(UUID contactId);

    /** The requests from this sender whose status is one of the given ones. */
    List<ContactRequest> findBySenderNodeIdAndStatusIn(String senderNodeId, List<String> statuses);

    /** The requests addressed to this recipient whose status is one of the given ones. */
    List<ContactRequest> findByRecipientNodeIdAndStatusIn(String recipientNodeId, List<String> statuses);

    /** The requests in one direction whose next delivery attempt is now due. */
    List<ContactRequest> findByDirectionAndDeliveryStatusInAndNextDeliveryAtBefore(
            String direction, List<String> deliveryStatuses, Date nextDeliveryAt);

    /** Decisions not yet delivered whose next delivery attempt is now due. */
    List<ContactRequest> findByDirectionAndStatusInAndDecisionDeliveredAtIsNullAndNextDeliveryAtBefore(
            String direction, List<String> statuses, Date nextDeliveryAt);

    /** Requests in the given statuses whose expiry has passed. */
    List<ContactRequest> findByStatusInAndExpiresAtBefore(List<String> statuses, Date expiresAt);

    /** How many requests this sender has made since the given time. */
    long countBySenderNodeIdAndCreatedAtAfter(String senderNodeId, Date since);

    /** How many requests in one direction are in the given statuses. */
    long countByDirectionAndStatusIn(String direction, List<String> statuses);
}
