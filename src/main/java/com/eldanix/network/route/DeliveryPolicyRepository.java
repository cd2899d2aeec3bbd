package com.eldanix.network.route;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Store for the delivery-policy singleton ({@code network_delivery_policy}). */
public interface DeliveryPolicyRepository extends JpaRepository<DeliveryPolicy, UUID> {

    /**
     * Empty when no row carries the key; the unique column allows at most one match.
     */
    Optional<DeliveryPolicy> findByPolicyKey(String policyKey);
}
