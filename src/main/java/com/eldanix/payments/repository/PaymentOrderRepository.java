package com.eldanix.payments.repository;

import com.eldanix.payments.model.PaymentOrder;
import com.eldanix.payments.model.PaymentOrderStatus;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Every lookup here pairs an id or key with its owner, so one workspace's clientKey or another
 * user's order id never matches.
 */
public interface PaymentOrderRepository extends JpaRepository<PaymentOrder, UUID> {

    /** Идемпотентность: повторный create с тем же {@code clientKey} = тот же заказ. */
    Optional<PaymentOrder> findByWorkspaceIdAndClientKey(UUID workspaceId, String clientKey);

    /** Заказ только владельца — на его id статус можно спрашивать. */
    Optional<PaymentOrder> findByIdAndUserId(UUID id, UUID userId);

    /** Кандидаты на проверку: заказы в заданном статусе, не обновлявшиеся с заданного момента. */
    List<PaymentOrder> findByStatusAndUpdatedAtBeforeOrderByUpdatedAtAsc(
            PaymentOrderStatus status, Date updatedBefore, Pageable pageable
    );
}
