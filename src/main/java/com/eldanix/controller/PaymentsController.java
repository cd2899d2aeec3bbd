/*
 * REST endpoints for buying plans are active only under the server profile. They list plan offers,
 * create a payment order for the caller, read one of the caller's orders, and ask the confirmation
 * service to check an order. Orders come back as a compact view of id, status name, payment URL
 * and error text. Every response is marked no-store, so caches keep no copy of offers or order
 * state. Reading and checking an order both pass the caller's user id along with the order id.
 */
package com.eldanix.controller;

import com.eldanix.model.PlanType;
import com.eldanix.payments.PaymentsErrorCode;
import com.eldanix.payments.PaymentsException;
import com.eldanix.payments.model.PaymentOrder;
import com.eldanix.payments.repository.PaymentOrderRepository;
import com.eldanix.payments.service.PaymentCatalogService;
import com.eldanix.payments.service.PaymentConfirmationService;
import com.eldanix.payments.service.PaymentOrderService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/payments")
@Profile("server")
@Tag(name = "Payments")
public class PaymentsController {

    private final PaymentOrderService orders;
    private final PaymentOrderRepository repository;
    private final PaymentConfirmationService confirmations;
    private final PaymentCatalogService catalog;

    public PaymentsController(
            PaymentOrderService orders,
            PaymentOrderRepository repository,
            PaymentConfirmationService confirmations,
            PaymentCatalogService catalog) {
        this.orders = orders;
        this.repository = repository;
        this.confirmations = confirmations;
        this.catalog = catalog;
    }

    @GetMapping("/plans")
    public ResponseEntity<List<PaymentCatalogService.Offer>> plans() {
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(catalog.offers());
    }

    @PostMapping("/orders")
    public ResponseEntity<OrderView> create(
            @CurrentUser UserPrincipal user,
            @RequestBody CreateOrder request) {
        // The user id comes from the principal, not the body, and every other field is forwarded
        // as sent, so keys missing from the JSON arrive as null.
        PaymentOrder order = orders.create(
                user.getId(),
                request.workspaceId(),
                request.plan(),
                request.clientKey(),
                request.contactEmail(),
                request.contactPhone(),
                request.contactName(),
                request.successUrl(),
                request.failureUrl());
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(OrderView.of(order));
    }

    @GetMapping("/orders/{orderId}")
    public ResponseEntity<OrderView> get(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID orderId) {
        // The lookup matches id and owner together, so a missing order and another user's order
        // both produce PAYMENTS_ORDER_NOT_FOUND.
        PaymentOrder order = repository.findByIdAndUserId(orderId, user.getId())
                .orElseThrow(() -> new PaymentsException(PaymentsErrorCode.PAYMENTS_ORDER_NOT_FOUND));
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(OrderView.of(order));
    }

    @PostMapping("/orders/{orderId}/check")
    public ResponseEntity<OrderView> check(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID orderId) {
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(OrderView.of(confirmations.check(user.getId(), orderId)));
    }

    /**
     * Request body for creating an order, which carries no user id because the owner is taken from
     * the principal.
     */
    public record CreateOrder(
            UUID workspaceId,
            PlanType plan,
            String clientKey,
            String contactEmail,
            String contactPhone,
            String contactName,
            String successUrl,
            String failureUrl) {}

    public record OrderView(
            UUID orderId,
            String status,
            String paymentUrl,
            String errorText) {

        /**
         * Status is exposed as its enum name, so the order's status must be non-null here or
         * name() throws.
         */
        static OrderView of(PaymentOrder order) {
            return new OrderView(
                    order.getId(),
                    order.getStatus().name(),
                    order.getPaymentUrl(),
                    order.getErrorText());
        }
    }
}
