package com.eldanix.network.primarycontact;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PrimaryContactMessageRepository extends JpaRepository<PrimaryContactMessage, UUID> {

    Optional<PrimaryContactMessage> findByMessageId(UUID messageId);

    /**
     * The node's most recent record in a direction.
     */
    Optional<PrimaryContactMessage> findFirstBySenderNodeIdAndDirectionOrderByCreatedAtDesc(
            String senderNodeId, String direction);

    List<PrimaryContactMessage> findAllByOrderByCreatedAtDesc();

    List<PrimaryContactMessage> findByDirectionOrderByCreatedAtDesc(String direction);

    List<PrimaryContactMessage> findByDirectionAndStatusOrderByCreatedAtDesc(String direction, String status);

    List<PrimaryContactMessage> findByDirectionAndContactLabelOrderByCreatedAtDesc(String direction, String contactLabel);

    /**
     * Rows due for another delivery attempt. "Before" is strict, so a row due exactly at the given
     * moment waits for the next pass.
     */
    List<PrimaryContactMessage> findByDirectionAndDeliveryStatusInAndNextDeliveryAtBefore(
            String direction, List<String> deliveryStatuses, Date nextDeliveryAt);

    /**
     * Rows in the given states whose expiry is strictly earlier than the given moment.
     */
    List<PrimaryContactMessage> findByStatusInAndExpiresAtBefore(List<String> statuses, Date expiresAt);

    /**
     * How many records from a node were created since the given moment.
     */
    long countBySenderNodeIdAndCreatedAtAfter(String senderNodeId, Date since);

    /** How many records in a direction are in any of the given states. */
    long countByDirectionAndStatusIn(String direction, List<String> statuses);
}
