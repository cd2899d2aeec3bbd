package com.eldanix.aigate;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Заказы на покупку. */
public interface AiPurchaseOrderRepository extends JpaRepository<AiPurchaseOrder, UUID> {

    /**
     * Optional result: if more than one row has the same key, Spring Data throws instead of
     * picking one.
     */
    Optional<AiPurchaseOrder> findByIdempotencyKey(String idempotencyKey);

    Optional<AiPurchaseOrder> findByOrderNumber(String orderNumber);

    /**
     * Capped at the 100 newest orders across all acceptors.
     */
    List<AiPurchaseOrder> findTop100ByOrderByCreatedAtDesc();

    /**
     * Unbounded: returns every order of the acceptor.
     */
    List<AiPurchaseOrder> findByAcceptorIdOrderByCreatedAtDesc(UUID acceptorId);

    /** Заказы, пополняющие проект, от новых к старым. */
    List<AiPurchaseOrder> findByProjectIdOrderByCreatedAtDesc(UUID projectId);

    /** Заказы проекта с одним из заданных статусов, от новых к старым. */
    List<AiPurchaseOrder> findByProjectIdAndStatusInOrderByCreatedAtDesc(UUID projectId, List<String> statuses);

    /** Заказы с одним из заданных статусов, срок которых истёк до указанного момента. */
    List<AiPurchaseOrder> findByStatusInAndExpiresAtBefore(
            List<String> statuses, Date deadline);

    /** Заказы по статусу, от новых к старым. */
    List<AiPurchaseOrder> findByStatusOrderByCreatedAtDesc(String status);
}
