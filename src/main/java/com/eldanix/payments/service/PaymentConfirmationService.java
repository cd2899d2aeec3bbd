/*
 * Confirms payment orders against Mayak and switches workspace plans to match. check asks Mayak
 * for the order status and, on status 4, marks the order PAID and calls applyPlan, which extends
 * or creates the workspace subscription by 30 days and sets the workspace plan. expire sets the
 * plan back to FREE. Both paths end in setWorkspacePlan, which also zeroes the storage limit.
 * check returns orders in any status other than CREATED, or without a Mayak order id, untouched.
 */
package com.eldanix.payments.service;

import com.eldanix.model.PlanType;
import com.eldanix.model.Workspace;
import com.eldanix.payments.PaymentsErrorCode;
import com.eldanix.payments.PaymentsException;
import com.eldanix.payments.PaymentsProperties;
import com.eldanix.payments.mayak.MayakClient;
import com.eldanix.payments.mayak.MayakException;
import com.eldanix.payments.model.PaymentOrder;
import com.eldanix.payments.model.PaymentOrderStatus;
import com.eldanix.payments.model.WorkspaceSubscription;
import com.eldanix.payments.repository.PaymentOrderRepository;
import com.eldanix.payments.repository.WorkspaceSubscriptionRepository;
import com.eldanix.repository.WorkspaceRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Проверка статуса заказа у Маяка и включение плана после оплаты.
 *
 * <p>При {@code status=4} заказ помечается оплаченным и пространству
 * включается план из заказа.
 */
@Service
@Profile("server")
public class PaymentConfirmationService {

    private static final Logger log = LoggerFactory.getLogger(PaymentConfirmationService.class);

    /** Статус «оплачен» в числовом словаре Маяка. */
    private static final int STATUS_PAID = 4;

    private final PaymentsProperties properties;
    private final PaymentOrderRepository orders;
    private final WorkspaceSubscriptionRepository subscriptions;
    private final WorkspaceRepository workspaces;
    private final MayakClient mayak;

    public PaymentConfirmationService(
            PaymentsProperties properties,
            PaymentOrderRepository orders,
            WorkspaceSubscriptionRepository subscriptions,
            WorkspaceRepository workspaces,
            MayakClient mayak
    ) {
        this.properties = properties;
        this.orders = orders;
        this.subscriptions = subscriptions;
        this.workspaces = workspaces;
        this.mayak = mayak;
    }

    /** Проверка по кнопке «Проверить статус»: только свой заказ пользователя. */
    @Transactional
    public PaymentOrder check(UUID userId, UUID orderId) {
        // An order that exists but belongs to another user gets the same not-found error as a
        // missing one, so other users' order ids are not revealed.
        PaymentOrder order = orders.findByIdAndUserId(orderId, userId)
                .orElseThrow(() -> new PaymentsException(PaymentsErrorCode.PAYMENTS_ORDER_NOT_FOUND));
        return check(order);
    }

    /** Проверка одного заказа; вызывается и вручную, и из регулярного опроса. */
    @Transactional
    public PaymentOrder check(PaymentOrder order) {
        if (order.getStatus() != PaymentOrderStatus.CREATED) {
            return order; // проверяется только заказ в статусе CREATED
        }
        if (order.getProviderOrderId() == null) {
            return order; // заказ не был принят Маяком — проверять нечего
        }
        // The fingerprint is derived from the order id, so every check of one order and its
        // creation in PaymentOrderService send the same fingerprint.
        String fingerprint = MayakClient.fingerprintOf(order.getId());
        try {
            String token = mayak.login(fingerprint);
            int status = mayak.orderStatus(
                    token, fingerprint, order.getProviderOrderId(), order.getContactEmail()
            );
            // Both outcomes bump checksDone and updatedAt. updatedAt is what the repository's
            // candidate query filters and sorts by, so a checked order moves behind orders checked
            // less recently.
            order.setChecksDone(order.getChecksDone() + 1);
            order.setUpdatedAt(new Date());
            // Any status other than 4 leaves the order in CREATED with its previous error text.
            if (status == STATUS_PAID) {
                order.setStatus(PaymentOrderStatus.PAID);
                order.setPaidAt(new Date());
                order.setErrorText(null);
                // This runs inside the current transaction, so the order update and the
                // subscription change commit together.
                applyPlan(order);
            }
        } catch (MayakException unavailable) {
            // Маяк недоступен или ответил ошибкой — заказ остаётся в CREATED,
            // ошибка сохраняется в заказе.
            order.setChecksDone(order.getChecksDone() + 1);
            order.setUpdatedAt(new Date());
            order.setErrorText(unavailable.getMessage());
            log.warn("[Payments] \u0441\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u043a\u0430\u0437\u0430 {} \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d: {}", order.getId(), unavailable.getMessage());
        }
        // The order is saved on every path that reached Mayak, whether the call succeeded or not.
        return orders.save(order);
    }

    /**
     * Включение платного плана: +30 дней от оставшегося срока или от сейчас.
     * Идемпотентно — повторное применение того же заказа ничего не меняет.
     */
    @Transactional
    public void applyPlan(PaymentOrder order) {
        Optional<WorkspaceSubscription> existing = subscriptions.findByWorkspaceId(order.getWorkspaceId());
        // Only the most recently applied order id is kept on the subscription, so this check
        // recognises a repeat of that order alone.
        if (existing.isPresent() && order.getId().equals(existing.get().getOrderId())) {
            return; // этот заказ уже применён
        }

        // Если подписка ещё действует — новый платёж продлевает её с конца срока.
        Instant from = existing
                .map(WorkspaceSubscription::getValidUntil)
                .map(Date::toInstant)
                .filter(until -> until.isAfter(Instant.now()))
                .orElse(Instant.now());
        // Example: a subscription still valid for 10 more days ends 40 days from now after this
        // payment, while an expired or missing one ends 30 days from now.
        Date validUntil = Date.from(from.plus(30L, ChronoUnit.DAYS));

        WorkspaceSubscription subscription = existing.orElseGet(WorkspaceSubscription::new);
        // A new subscription gets a random id and a createdAt. An existing one keeps both, and its
        // plan, end date and order id are overwritten.
        if (subscription.getId() == null) {
            subscription.setId(UUID.randomUUID());
        }
        subscription.setWorkspaceId(order.getWorkspaceId());
        subscription.setPlan(order.getPlan());
        subscription.setValidUntil(validUntil);
        subscription.setOrderId(order.getId());
        subscription.setUpdatedAt(new Date());
        if (subscription.getCreatedAt() == null) {
            subscription.setCreatedAt(new Date());
        }
        subscriptions.save(subscription);

        // The workspace is switched even when the subscription already had this plan. If the
        // workspace is gone, the subscription is still saved and only a warning is logged.
        setWorkspacePlan(order.getWorkspaceId(), order.getPlan());
        log.info("[Payments] \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u0443 {} \u0432\u043a\u043b\u044e\u0447\u0451\u043d \u043f\u043b\u0430\u043d {} \u0434\u043e {}",
                order.getWorkspaceId(), order.getPlan(), validUntil);
    }

    /** Истечение подписки: план возвращается к FREE. */
    @Transactional
    public void expire(WorkspaceSubscription subscription) {
        // Only the workspace plan changes here; the subscription row, with its end date and plan,
        // stays as it was.
        setWorkspacePlan(subscription.getWorkspaceId(), PlanType.FREE);
        log.info("[Payments] \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u0430 {} \u0438\u0441\u0442\u0435\u043a\u043b\u0430 {}, \u043f\u043b\u0430\u043d \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0451\u043d \u043d\u0430 FREE",
                subscription.getWorkspaceId(), subscription.getValidUntil());
    }

    private void setWorkspacePlan(UUID workspaceId, PlanType plan) {
        Workspace workspace = workspaces.findById(workspaceId).orElse(null);
        if (workspace == null) {
            log.warn("[Payments] \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u0430 {} \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442, \u043f\u043b\u0430\u043d \u043d\u0435 \u043c\u0435\u043d\u044f\u044e", workspaceId);
            return;
        }
        workspace.setPlan(plan);
        // The storage limit is set to 0 both on upgrade and on the return to FREE.
        workspace.setStorageLimitGb(0);
        workspace.setUpdatedAt(new Date());
        workspaces.save(workspace);
    }

    /** Включён ли контур оплат вообще. */
    public boolean enabled() {
        // Delegates to properties.enabled(), the same switch that offers() and create() in the
        // other services consult.
        return properties.enabled();
    }
}
