/*
 * Spring Data JPA derives each query here from its method name; the Optional lookups expect at
 * most one row per idempotency key or provider order id.
 */
package com.eldanix.aigate;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiPaymentTransactionRepository extends JpaRepository<AiPaymentTransaction, UUID> {

    Optional<AiPaymentTransaction> findByIdempotencyKey(String idempotencyKey);

    Optional<AiPaymentTransaction> findByProviderOrderId(String providerOrderId);

    List<AiPaymentTransaction> findByOrderIdOrderByCreatedAtAsc(UUID orderId);

    List<AiPaymentTransaction> findTop100ByOrderByCreatedAtDesc();

    long countByOrderId(UUID orderId);
}
