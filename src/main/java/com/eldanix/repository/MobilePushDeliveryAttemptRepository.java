/*
 * Spring Data JPA repository for MobilePushDeliveryAttempt rows, with every query derived from its
 * method name.
 */
package com.eldanix.repository;

import com.eldanix.model.MobilePushDeliveryAttempt;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MobilePushDeliveryAttemptRepository extends JpaRepository<MobilePushDeliveryAttempt, UUID> {

    List<MobilePushDeliveryAttempt> findByStatusAndExpoTicketIdIsNotNull(String status);

    /**
     * Strictly before: an attempt whose nextRetryAt equals the given time is not returned.
     */
    List<MobilePushDeliveryAttempt> findByStatusAndNextRetryAtBefore(String status, Date before);

    List<MobilePushDeliveryAttempt> findByUserIdAndStatus(UUID userId, String status);

    List<MobilePushDeliveryAttempt> findByExpoTicketIdIn(Collection<String> tickets);

    /**
     * True when a row already holds this device and idempotency key pair.
     */
    boolean existsByDeviceIdAndIdempotencyKey(String deviceId, String idempotencyKey);
}
