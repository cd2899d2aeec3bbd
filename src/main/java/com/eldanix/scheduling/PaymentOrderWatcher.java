/*
 * Reconciles payment orders against actual payments on server nodes, under a cluster-wide DB
 * lease. Each tick returns early unless the confirmation service is enabled and the
 * payment-orders-scan lease is obtained. It then runs two passes in a fixed order:
 * checkPendingOrders expires or re-checks stale CREATED orders, and expireFinishedSubscriptions
 * moves lapsed paid subscriptions to FREE. The bean exists only when
 * app.jobs.paymentOrders.enabled is true or unset.
 */
package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.PlanType;
import com.eldanix.payments.model.PaymentOrder;
import com.eldanix.payments.model.PaymentOrderStatus;
import com.eldanix.payments.model.WorkspaceSubscription;
import com.eldanix.payments.repository.PaymentOrderRepository;
import com.eldanix.payments.repository.WorkspaceSubscriptionRepository;
import com.eldanix.payments.service.PaymentConfirmationService;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Сверка «заказ vs реальная оплата»: под DB-лизом проверяет через
 * {@link PaymentConfirmationService} созданные заказы, не обновлявшиеся
 * дольше {@code BETWEEN_CHECKS}, закрывает заказы старше суток как
 * {@code EXPIRED} и переводит в FREE подписки с истёкшим сроком.
 *
 * <p>Работает только под server-профилем и только если сервис
 * подтверждений включён.
 */
@Service
@Profile("server")
@ConditionalOnProperty(name = "app.jobs.paymentOrders.enabled",
        havingValue = "true", matchIfMissing = true)
public class PaymentOrderWatcher {

    private static final Logger log = LoggerFactory.getLogger(PaymentOrderWatcher.class);

    /**
     * At most this many orders are examined per tick; the rest wait for later ticks, oldest first.
     */
    private static final int BATCH = 20;
    /**
     * Only orders whose updatedAt is older than this are picked, so an order touched in the last
     * 30 seconds is skipped this tick.
     */
    private static final Duration BETWEEN_CHECKS = Duration.ofSeconds(30);
    /** Заказ без подтверждения оплаты дольше этого срока закрывается как EXPIRED. */
    private static final Duration GIVE_UP_AFTER = Duration.ofHours(24);

    private final PaymentOrderRepository orders;
    private final WorkspaceSubscriptionRepository subscriptions;
    private final PaymentConfirmationService confirmations;
    private final DbLeaseService leases;

    public PaymentOrderWatcher(PaymentOrderRepository orders,
                               WorkspaceSubscriptionRepository subscriptions,
                               PaymentConfirmationService confirmations,
                               DbLeaseService leases) {
        this.orders = orders;
        this.subscriptions = subscriptions;
        this.confirmations = confirmations;
        this.leases = leases;
    }

    @Scheduled(
            initialDelayString = "${app.jobs.paymentOrders.initialDelayMs:30000}",
            fixedDelayString = "${app.jobs.paymentOrders.delayMs:30000}"
    )
    public void tick() {
        if (!confirmations.enabled()) return;
        // Only the instance that obtains this lease for 60 seconds runs the tick; the others
        // return without doing any work.
        Optional<DbLeaseService.Lease> lease = leases.tryAcquire(
                "payment-orders-scan", Duration.ofSeconds(60));
        if (lease.isEmpty()) return;
        checkPendingOrders();
        expireFinishedSubscriptions();
    }

    private void checkPendingOrders() {
        Date before = Date.from(java.time.Instant.now().minus(BETWEEN_CHECKS));
        // Returns one page of up to BATCH CREATED orders, ordered by oldest updatedAt first, so
        // the longest-waiting orders are handled first.
        List<PaymentOrder> pending = orders.findByStatusAndUpdatedAtBeforeOrderByUpdatedAtAsc(
                PaymentOrderStatus.CREATED, before, PageRequest.of(0, BATCH));
        for (PaymentOrder order : pending) {
            // The deadline counts from creation, not from the last update: an order created at
            // 10:00 expires on any tick after 10:00 the next day, however recently it was checked.
            Instant stuck = order.getCreatedAt().toInstant().plus(GIVE_UP_AFTER);
            if (Instant.now().isAfter(stuck)) {
                order.setStatus(PaymentOrderStatus.EXPIRED);
                // The EXPIRED status removes the order from later CREATED queries, so it is never
                // checked again.
                order.setUpdatedAt(new Date());
                orders.save(order);
                log.warn("[Payments] заказ {} пространства {} закрыт без подтверждения "
                        + "оплаты за сутки — проверьте у платёжки, не прошёл ли платёж",
                        order.getId(), order.getWorkspaceId());
                continue;
            }
            confirmations.check(order);
        }
    }

    /**
     * Переводит в FREE подписки, у которых истёк {@code validUntil},
     * предварительно вызывая {@code confirmations.expire}.
     */
    private void expireFinishedSubscriptions() {
        // Unbatched: every subscription with validUntil in the past and a plan other than FREE is
        // handled in this single tick.
        for (WorkspaceSubscription subscription
                : subscriptions.findByValidUntilBeforeAndPlanNot(new Date(), PlanType.FREE)) {
            // expire runs while the subscription still has its paid plan; if it throws, the loop
            // stops before this subscription is set to FREE and saved.
            confirmations.expire(subscription);
            subscription.setPlan(PlanType.FREE);
            subscription.setUpdatedAt(new Date());
            subscriptions.save(subscription);
        }
    }
}
