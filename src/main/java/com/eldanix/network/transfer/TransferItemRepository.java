/*
 * Spring Data JPA repository for TransferItem keyed by UUID, where each finder's query is derived
 * from its method name, so renaming a method or a referenced property changes or breaks the query.
 * Direction and status are plain strings matched exactly, lists named OrderByCreatedAtDesc come
 * newest first, and Before compares strictly less than the given date.
 */
package com.eldanix.network.transfer;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TransferItemRepository extends JpaRepository<TransferItem, UUID> {

    Optional<TransferItem> findByEnvelopeId(UUID envelopeId);

    List<TransferItem> findByDirectionOrderByCreatedAtDesc(String direction);

    List<TransferItem> findByDirectionAndStatusOrderByCreatedAtDesc(String direction, String status);

    /** Items in the given delivery statuses whose next delivery time has passed. */
    List<TransferItem> findByDirectionAndDeliveryStatusInAndNextDeliveryAtBefore(String direction,
                                                                                 List<String> deliveryStatuses,
                                                                                 Date nextDeliveryAt);

    /** Items in the given statuses whose expiry time has passed. */
    List<TransferItem> findByDirectionAndStatusInAndExpiresAtBefore(String direction,
                                                                    List<String> statuses,
                                                                    Date expiresAt);

    long countByDirectionAndStatusIn(String direction, List<String> statuses);
}
