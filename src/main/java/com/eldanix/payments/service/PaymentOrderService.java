/*
 * Creates payment orders and submits them to Mayak. create validates the request and checks the
 * caller's EDIT right on the workspace. It then either reuses the order stored for the same
 * workspace and clientKey or saves a new one in NEW. sendToProvider logs in to Mayak and creates
 * the provider order; on success it stores the provider id and payment URL with status CREATED. A
 * failed send keeps the earlier status with a shortened error text, so a repeat call with the same
 * key retries it.
 */
package com.eldanix.payments.service;

import com.eldanix.model.AccessRight;
import com.eldanix.model.PlanType;
import com.eldanix.payments.PaymentsErrorCode;
import com.eldanix.payments.PaymentsException;
import com.eldanix.payments.PaymentsProperties;
import com.eldanix.payments.mayak.MayakClient;
import com.eldanix.payments.mayak.MayakException;
import com.eldanix.payments.model.PaymentOrder;
import com.eldanix.payments.model.PaymentOrderStatus;
import com.eldanix.payments.repository.PaymentOrderRepository;
import com.eldanix.service.AccessManager;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Создание заказа на оплату у Маяка.
 */
@Service
@Profile("server")
public class PaymentOrderService {

    private static final Logger log = LoggerFactory.getLogger(PaymentOrderService.class);

    private final PaymentsProperties properties;
    private final PaymentOrderRepository orders;
    private final MayakClient mayak;
    private final AccessManager accessManager;

    public PaymentOrderService(
            PaymentsProperties properties,
            PaymentOrderRepository orders,
            MayakClient mayak,
            AccessManager accessManager
    ) {
        this.properties = properties;
        this.orders = orders;
        this.mayak = mayak;
        this.accessManager = accessManager;
    }

    /**
     * Создание заказа, идемпотентное по {@code clientKey}: повторный запрос
     * (двойной клик, обрыв сети и повтор) не плодит счета — возвращается
     * уже созданный заказ. Пока Маяк не принял заказ, повтор добивает
     * отправку; заказ в {@code CREATED} или {@code PAID} возвращается как есть.
     */
    @Transactional
    public PaymentOrder create(
            UUID userId,
            UUID workspaceId,
            PlanType plan,
            String clientKey,
            String contactEmail,
            String contactPhone,
            String contactName,
            String successUrl,
            String failureUrl
    ) {
        // Checks run in this order, so a disabled node reports PAYMENTS_DISABLED before any plan,
        // contact or access error.
        if (!properties.enabled()) {
            throw new PaymentsException(PaymentsErrorCode.PAYMENTS_DISABLED);
        }
        // Only PAID and BUSINESS can be bought; FREE and any other plan are rejected.
        if (plan != PlanType.PAID && plan != PlanType.BUSINESS) {
            throw new PaymentsException(PaymentsErrorCode.PAYMENTS_PLAN_INVALID);
        }
        // Без адреса почты заказ не принимается вовсе.
        if (contactEmail == null || !contactEmail.contains("@")) {
            throw new PaymentsException(PaymentsErrorCode.PAYMENTS_CONTACT_REQUIRED);
        }
        // Ownership is checked before the lookup by clientKey, so a caller without EDIT on the
        // workspace gets PAYMENTS_FORBIDDEN even when the key already exists.
        requireWorkspaceOwner(userId, workspaceId);

        Optional<PaymentOrder> existing =
                orders.findByWorkspaceIdAndClientKey(workspaceId, clientKey);
        // A repeat is matched only by workspace and clientKey. The plan, contacts and other
        // arguments of the repeat are ignored; only its success and failure URLs are used when the
        // send is retried.
        if (existing.isPresent()) {
            PaymentOrder order = existing.get();
            // Повтор добивает отправку, только пока заказ не ушёл в Маяк
            // и не оплатился; после этого возвращаем уже созданное как есть.
            if (order.getStatus() == PaymentOrderStatus.CREATED
                || order.getStatus() == PaymentOrderStatus.PAID) {
                return order;
            }
            // Reached for a NEW order after a failed send, or for any status other than CREATED
            // and PAID.
            return sendToProvider(order, successUrl, failureUrl);
        }

        // Any email containing @ has passed the check above and is trimmed here. The provider name
        // is upper-cased with Locale.ROOT, so the result does not depend on the server's default
        // locale.
        PaymentOrder order = PaymentOrder.builder()
                .userId(userId)
                .workspaceId(workspaceId)
                .clientKey(clientKey)
                .plan(plan)
                .provider(properties.getProvider().toUpperCase(Locale.ROOT))
                .status(PaymentOrderStatus.NEW)
                .contactEmail(contactEmail.trim())
                .contactPhone(phoneOrFallback(contactPhone))
                .contactName(contactName)
                .build();
        // The order is saved before sending, and the saved instance is used from then on, so a
        // failed send still leaves a NEW row that a repeat with the same key finds and retries.
        order = orders.save(order);
        return sendToProvider(order, successUrl, failureUrl);
    }

    /**
     * Телефон из формы, иначе резервный из настроек узла; если и он не
     * задан — заказ уходит без телефона.
     */
    private String phoneOrFallback(String contactPhone) {
        if (contactPhone != null && !contactPhone.isBlank()) {
            // A phone from the form is trimmed. The fallback from settings is returned untrimmed,
            // and a blank fallback becomes null.
            return contactPhone.trim();
        }
        String fallback = properties.getMayak().getFallbackPhone();
        return fallback == null || fallback.isBlank() ? null : fallback;
    }

    /**
     * Отправка заказа в Маяк. Успех переводит заказ в {@code CREATED} с
     * адресом оплаты, отказ оставляет прежний статус с текстом ошибки.
     */
    private PaymentOrder sendToProvider(PaymentOrder order, String successUrl, String failureUrl) {
        // Product and tariff are looked up by the plan's constant name, the same keys the catalog
        // service reads.
        String product = properties.getMayak().getProduct().get(order.getPlan().name());
        String tariff = properties.getMayak().getTariff().get(order.getPlan().name());
        // This is checked before logging in, so an unconfigured plan throws without contacting
        // Mayak and without changing the order's status or error text.
        if (product == null || tariff == null) {
            // Без продукта и тарифа заказ в Маяк не отправить.
            throw new PaymentsException(
                    PaymentsErrorCode.PAYMENTS_PLAN_NOT_CONFIGURED,
                    "\u0434\u043b\u044f \u043f\u043b\u0430\u043d\u0430 " + order.getPlan()
                            + " \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u044b \u043f\u0440\u043e\u0434\u0443\u043a\u0442 \u0438 \u0442\u0430\u0440\u0438\u0444 \u043f\u043b\u0430\u0442\u0451\u0436\u043a\u0438"
            );
        }

        String fingerprint = MayakClient.fingerprintOf(order.getId());
        try {
            String token = mayak.login(fingerprint);
            var request = new MayakClient.OrderRequest(
                    product,
                    tariff,
                    successUrl,
                    failureUrl,
                    order.getContactEmail(),
                    order.getContactPhone(),
                    order.getContactName()
            );
            // The status changes to CREATED only after Mayak returns the order id and payment URL;
            // a MayakException from login or creation keeps the earlier status.
            MayakClient.Created created = mayak.createOrder(token, fingerprint, request);
            order.setProviderOrderId(created.orderId());
            order.setPaymentUrl(created.paymentUrl());
            order.setStatus(PaymentOrderStatus.CREATED);
            order.setErrorText(null);
        } catch (MayakException refused) {
            order.setErrorText(cut(refused.getMessage()));
            log.warn("[Payments] \u0437\u0430\u043a\u0430\u0437 {} \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u043d \u043f\u043b\u0430\u0442\u0451\u0436\u043a\u043e\u0439: {}", order.getId(), refused.getMessage());
        }
        // updatedAt is set and the order is saved whether or not Mayak accepted it.
        order.setUpdatedAt(new Date());
        return orders.save(order);
    }

    private void requireWorkspaceOwner(UUID userId, UUID workspaceId) {
        // Владельцем считается тот, у кого есть право EDIT на пространство.
        if (!accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.EDIT)) {
            throw new PaymentsException(PaymentsErrorCode.PAYMENTS_FORBIDDEN);
        }
    }

    private static String cut(String text) {
        if (text == null) {
            return null;
        }
        // Example: a 750-character message keeps its first 500 characters, and a message of 500
        // characters or fewer stays unchanged.
        return text.length() > 500 ? text.substring(0, 500) : text;
    }
}
