package com.eldanix.aigate;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiPurchasedResourceRepository extends JpaRepository<AiPurchasedResource, UUID> {

    /**
     * Ресурсы acceptor-а с заданным статусом: сначала ближайший к сгоранию,
     * при равном сроке — самый ранний по созданию.
     */
    List<AiPurchasedResource> findByAcceptorIdAndStatusOrderByExpiresAtAscCreatedAtAsc(UUID acceptorId, String status);

    /**
     * Returns resources of every status, newest first.
     */
    List<AiPurchasedResource> findByAcceptorIdOrderByCreatedAtDesc(UUID acceptorId);

    /**
     * One order can yield several resources.
     */
    List<AiPurchasedResource> findByOrderId(UUID orderId);
}
