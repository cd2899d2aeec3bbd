/*
 * Spring Data JPA repository for WebPushSubscription rows with UUID keys; both finders are derived
 * queries built from their method names.
 */
package com.eldanix.webpush;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WebPushSubscriptionRepository extends JpaRepository<WebPushSubscription, UUID> {
    Optional<WebPushSubscription> findByEndpointHash(String endpointHash);

    /**
     * Returns only active rows, those whose disabledAt is null.
     */
    List<WebPushSubscription> findByUserIdAndDisabledAtIsNull(UUID userId);
}
