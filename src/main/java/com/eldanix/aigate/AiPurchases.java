/*
 * Sells token and credit resources on this node and tracks them from order to spending. There are
 * three kinds of order: an installation order priced from a quote, a money top-up of a project
 * account, and a price-list package paid by card, by invoice or by auto top-up. A card order gets
 * a payment row and a provider order from the `mayak` client. Confirmed payments go through
 * `applyPaid`, which creates the purchased lot, marks the order ALLOCATED, posts a ledger entry
 * and raises the buyer's balance; `payAuto` and `creditManually` call it directly. `consume` then
 * draws tokens from active lots, and `refund` reverses money up to what was paid. An hourly job
 * closes unpaid orders. Order and payment statuses are plain strings shared by every method, and
 * all numbers come from one in-memory counter.
 */
package com.eldanix.aigate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.credits.AiPackages;
import com.eldanix.ai.credits.InvoiceDetails;
import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.ai.registry.AiNodeSettingsRow;
import com.eldanix.payments.PaymentsProperties;
import com.eldanix.payments.mayak.MayakClient;
import com.eldanix.payments.service.PaymentCatalogService;

import java.time.LocalDate;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Покупка token-ресурса: расчёт стоимости, заказ, платёж, выдача, списание. */
@Service
public class AiPurchases {

    private static final Logger log = LoggerFactory.getLogger(AiPurchases.class);
    /** Покупатель — пространство: деньги ложатся на его счёт. */
    public static final String BUYER_PROJECT = "PROJECT";
    /** Покупатель — инсталляция: деньги ложатся на её баланс. */
    public static final String BUYER_INSTALLATION = "INSTALLATION";

    /** Минуты жизни открытого заказа. Не оплачен вовремя — {@link #expireOverdue} закрывает. */
    private static final long ORDER_TTL_MINUTES = 60;

    private final AiPurchaseOrderRepository orders;
    private final AiPaymentTransactionRepository payments;
    private final AiPurchasedResourceRepository resources;
    private final AiGateInstallationRepository installations;
    private final AiDonorPricing pricing;
    private final AiMarkupRules markupRules;
    private final AiLedger ledger;
    private final AiProjectAccounts projects;
    /**
     * Optional bean and may be null; `sendReceipt` and `sendClosingDocument` then skip mail
     * without error.
     */
    private final AiReceiptSender receipts;
    private final PaymentCatalogService catalog;
    private final AiNodeSettings settings;
    private final AiPackages packages;
    private final ObjectMapper mapper;
    /**
     * Field-injected by Spring only when a `PaymentsProperties` bean exists, and no constructor
     * sets it. When it is null, `startPayment` refuses card payments and `rublesOf` returns 0.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    PaymentsProperties paymentsProperties;
    /**
     * Optional provider client and may be null; `startPayment` then refuses card payments with an
     * IllegalStateException.
     */
    private final MayakClient mayak;
    /**
     * Passed as both return addresses of every provider order created in `startPayment`.
     */
    private final String returnUrl;
    /** Своя инсталляция узла — на неё уходит оплата. Пусто — берём единственную. */
    private final String selfInstallationId;
    /**
     * One counter shared by all number prefixes. It starts at the current milliseconds modulo
     * 100,000 when the bean is built. With a start of 41,207, the first number ends in "-41208"
     * and the next in "-41209", whatever the prefix. `AtomicLong` keeps concurrent calls from
     * getting the same value within one running instance.
     */
    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis() % 100_000);

    @org.springframework.beans.factory.annotation.Autowired
    public AiPurchases(AiPurchaseOrderRepository orders, AiPaymentTransactionRepository payments,
                       AiPurchasedResourceRepository resources, AiGateInstallationRepository installations,
                       AiDonorPricing pricing, AiMarkupRules markupRules, AiLedger ledger,
                       AiProjectAccounts projects,
                       @org.springframework.beans.factory.annotation.Autowired(required = false)
                       AiReceiptSender receipts,
                       @org.springframework.beans.factory.annotation.Autowired(required = false)
                       PaymentCatalogService catalog,
                       @org.springframework.beans.factory.annotation.Autowired(required = false)
                       MayakClient mayak,
                       AiNodeSettings settings,
                       AiPackages packages,
                       ObjectMapper mapper,
                       @org.springframework.beans.factory.annotation.Value(
                               "${ai.gate.return-url:https://shop-node.example/godmode/}") String returnUrl,
                       @org.springframework.beans.factory.annotation.Value(
                               "${ai.gate.self-installation-id:}") String selfInstallationId) {
        this.orders = orders;
        this.payments = payments;
        this.resources = resources;
        this.installations = installations;
        this.pricing = pricing;
        this.markupRules = markupRules;
        this.ledger = ledger;
        this.projects = projects;
        this.receipts = receipts;
        this.catalog = catalog;
        this.mayak = mayak;
        this.settings = settings;
        this.packages = packages;
        this.mapper = mapper;
        this.returnUrl = returnUrl;
        this.selfInstallationId = selfInstallationId;
    }

    /** Конструктор со стандартным ObjectMapper. */
    public AiPurchases(AiPurchaseOrderRepository orders, AiPaymentTransactionRepository payments,
                       AiPurchasedResourceRepository resources, AiGateInstallationRepository installations,
                       AiDonorPricing pricing, AiMarkupRules markupRules, AiLedger ledger,
                       AiProjectAccounts projects, AiReceiptSender receipts,
                       PaymentCatalogService catalog, MayakClient mayak,
                       AiNodeSettings settings, AiPackages packages,
                       String returnUrl, String selfInstallationId) {
        // Delegates with a freshly constructed `ObjectMapper`. Objects built this way outside
        // Spring keep `paymentsProperties` null until it is assigned.
        this(orders, payments, resources, installations, pricing, markupRules, ledger,
                projects, receipts, catalog, mayak, settings, packages,
                new ObjectMapper(), returnUrl, selfInstallationId);
    }

    /** Конструктор без своей инсталляции в конфигурации: берётся единственная. */
    public AiPurchases(AiPurchaseOrderRepository orders, AiPaymentTransactionRepository payments,
                       AiPurchasedResourceRepository resources, AiGateInstallationRepository installations,
                       AiDonorPricing pricing, AiMarkupRules markupRules, AiLedger ledger,
                       AiProjectAccounts projects, AiReceiptSender receipts,
                       PaymentCatalogService catalog, MayakClient mayak,
                       String returnUrl,
                       com.eldanix.ai.credits.AiPackages packages,
                       com.eldanix.ai.registry.AiNodeSettings settings,
                       com.fasterxml.jackson.databind.ObjectMapper mapper) {
        // Passes an empty installation id, so `selfInstallation` resolves only when exactly one
        // installation exists. The parameter order differs from the other constructors: returnUrl,
        // packages, settings, mapper.
        this(orders, payments, resources, installations, pricing, markupRules, ledger,
                projects, receipts, catalog, mayak, settings, packages, mapper, returnUrl, "");
    }

    /** Котировка пополнения: стоимость объёма, наценка и итог. */
    public record Quote(long tokens, long tariffMicroUsdPerMillion,
                        long donorAmountMicroUsd, long markupAmountMicroUsd,
                        long totalAmountMicroUsd, UUID markupRuleId) {
    }

    /**
     * Prices a volume for one acceptor without saving anything, and `createOrder` stores its
     * values. `costOf` turns the tokens and the acceptor's tariff into the base amount.
     */
    public Quote quote(AiGateInstallation acceptor, long tokens) {
        long tariff = pricing.tariffFor(acceptor);
        long donor = AiDonorPricing.costOf(tokens, tariff);
        // The markup rule is looked up by acceptor id and today's local date. With no rule, markup
        // is 0, the rule id is null and the total equals the base amount; for example, a base of
        // 3,000,000 with a rule markup of 450,000 gives a total of 3,450,000.
        java.util.Optional<AiMarkupRule> rule = markupRules.ruleFor(acceptor.getId(), java.time.LocalDate.now());
        long markup = rule.map(r -> AiMarkupRules.markupForTokens(tokens, donor, r)).orElse(0L);
        return new Quote(tokens, tariff, donor, markup, donor + markup, rule.map(AiMarkupRule::getId).orElse(null));
    }

    /** Создаёт заказ. Идемпотентен по ключу: повтор возвращает уже созданный. */
    @Transactional
    public AiPurchaseOrder createOrder(AiGateInstallation acceptor, long tokens,
                                       String idempotencyKey, String createdBy) {
        // Zero and negative volumes are rejected before any lookup or pricing.
        if (tokens <= 0) throw new IllegalArgumentException("Объём должен быть больше нуля");
        // A null or blank key skips the lookup, so every such call creates a new order. A found
        // order is returned as stored, even if its acceptor or volume differ from this call's
        // arguments.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            Optional<AiPurchaseOrder> already = orders.findByIdempotencyKey(idempotencyKey.trim());
            if (already.isPresent()) return already.get();
        }
        // Pricing runs only after the idempotency check, so a repeated key returns the original
        // price.
        Quote quote = quote(acceptor, tokens);
        AiPurchaseOrder order = new AiPurchaseOrder();
        order.setId(UUID.randomUUID());
        order.setOrderNumber(nextNumber("Z"));
        // No buyer type is set here, so `applyPaid` adds the total to the acceptor installation's
        // balance rather than to a project account.
        order.setAcceptorId(acceptor.getId());
        order.setTokens(tokens);
        order.setDonorAmountMicroUsd(quote.donorAmountMicroUsd());
        order.setMarkupAmountMicroUsd(quote.markupAmountMicroUsd());
        order.setTotalAmountMicroUsd(quote.totalAmountMicroUsd());
        order.setCurrency("USD");
        order.setTariffMicroUsdPerMillion(quote.tariffMicroUsdPerMillion());
        order.setMarkupRuleId(quote.markupRuleId());
        order.setStatus("NEW");
        order.setIdempotencyKey(idempotencyKey == null || idempotencyKey.isBlank()
                ? null : idempotencyKey.trim());
        order.setCreatedBy(createdBy);
        order.setCreatedAt(new java.util.Date());
        // Expiry is 60 × 60,000 = 3,600,000 ms from now. After that, `expireOverdue` marks the
        // order EXPIRED if it is still NEW or AWAITING_PAYMENT.
        order.setExpiresAt(new java.util.Date(System.currentTimeMillis() + ORDER_TTL_MINUTES * 60_000));
        return orders.save(order);
    }

    /** Заказ на пополнение счёта пространства (покупатель — пространство). */
    @Transactional
    public AiPurchaseOrder createProjectOrder(UUID projectId, AiGateInstallation acceptor,
                                              long amountMicroUsd, String email, String createdBy) {
        // Free projects are refused before the minimum or price is checked.
        if (projects.isFree(projectId)) {
            throw new IllegalArgumentException("Вычисления для участников этого проекта бесплатны —"
                    + " пополнять баланс не нужно");
        }
        // Amounts are in micro-USD. An amount equal to the minimum passes, and anything below it
        // throws.
        long minimum = projects.minTopUpMicroUsd(projectId);
        if (amountMicroUsd < minimum) {
            throw new IllegalArgumentException("Меньше минимальной суммы пополнения: " + minimum + " мкд");
        }
        // The offer turns the money amount into a token count and prices. A zero token count means
        // the sum buys nothing and is rejected.
        AiProjectAccounts.Offer offer = projects.offerFor(projectId, acceptor.getId(), amountMicroUsd);
        if (offer.tokens() <= 0) {
            throw new IllegalArgumentException("На эту сумму не выходит ни одного токена");
        }
        /* Открытый заказ на ту же сумму переиспользуется, а не создаётся заново. */
        java.util.List<AiPurchaseOrder> open = orders.findByProjectIdAndStatusInOrderByCreatedAtDesc(
                projectId, java.util.List.of("NEW", "AWAITING_PAYMENT"));
        // Open orders arrive newest first, and the first whose total equals the requested amount
        // is returned. The match looks only at the total, so an open order of the project made by
        // `buyPackage` with the same total also matches. The email and acceptor of the reused
        // order are left as they were.
        for (AiPurchaseOrder existing : open) {
            if (existing.getTotalAmountMicroUsd() == amountMicroUsd) return existing;
        }
        AiPurchaseOrder order = new AiPurchaseOrder();
        order.setId(UUID.randomUUID());
        order.setOrderNumber(nextNumber("U"));
        order.setBuyerType(BUYER_PROJECT);
        order.setProjectId(projectId);
        order.setBuyerEmail(email);
        order.setAcceptorId(acceptor.getId());
        order.setTokens(offer.tokens());
        // The base is the cost of the offered tokens at the base price, and markup is the rest of
        // the paid amount, never below zero. Example: amount 5,000,000 and base 4,200,000 give
        // markup 800,000; a base of 5,300,000 gives markup 0.
        long base = AiDonorPricing.costOf(offer.tokens(), offer.basePriceMicroUsdPerMillion());
        order.setDonorAmountMicroUsd(base);
        order.setMarkupAmountMicroUsd(Math.max(0, amountMicroUsd - base));
        // The total is the requested amount itself, not a sum of base and markup. Because
        // `packageId` stays null, `creditedMicroUsdOf` later credits this whole total to the
        // project.
        order.setTotalAmountMicroUsd(amountMicroUsd);
        order.setCurrency(offer.currency());
        // The tariff field holds the user price per million tokens from the offer, not the base
        // price.
        order.setTariffMicroUsdPerMillion(offer.userPriceMicroUsdPerMillion());
        order.setStatus("NEW");
        order.setCreatedBy(createdBy);
        order.setCreatedAt(new java.util.Date());
        order.setExpiresAt(new java.util.Date(System.currentTimeMillis() + ORDER_TTL_MINUTES * 60_000));
        return orders.save(order);
    }

    /**
     * Lists every order of the project, newest first, including package orders.
     */
    public java.util.List<AiPurchaseOrder> ordersOfProject(UUID projectId) {
        return orders.findByProjectIdOrderByCreatedAtDesc(projectId);
    }

    /** View-запись заказа пакета: что клиент показывает плательщику. */
    public record Order(UUID id, String orderNumber, String packageId, long credits,
                        Long priceMinor, String currency, String method, String status,
                        String paymentUrl, String invoice,
                        java.util.Date expiresAt, java.util.Date createdAt) {
    }

    /** Клиент нажал «Пополнить»: находим пакет, создаём/находим заказ, выставляем счёт или заводим платёж Маяка. */
    @Transactional
    public Order buyPackage(UUID workspaceId, UUID buyer, String packageId, String method,
                            InvoiceDetails details) {
        // Settings are read once, and the same row supplies the mode, the payment provider,
        // invoice days, currency and rate below. Only mode SALE allows buying.
        AiNodeSettingsRow node = settings.get();
        if (!"SALE".equals(node.getMode())) {
            throw new IllegalStateException("на этом узле кредиты не продаются");
        }
        AiPackages.Package chosen = packages.find(packageId).orElseThrow(() ->
                new IllegalArgumentException("такого пакета нет в прайс-листе узла"));
        // A null or blank method means CARD. Otherwise the method is trimmed and upper-cased in
        // the root locale, so " invoice " becomes INVOICE.
        String how = method == null || method.isBlank()
                ? "CARD" : method.trim().toUpperCase(java.util.Locale.ROOT);
        if (!"CARD".equals(how) && !"INVOICE".equals(how)) {
            throw new IllegalArgumentException("неизвестный способ оплаты: " + how);
        }
        // The acceptor is resolved before the method branch, so an unresolved installation fails
        // both card and invoice purchases.
        AiGateInstallation acceptor = selfInstallation().orElseThrow(() ->
                new IllegalStateException("продажа кредитов на этом узле не настроена"));
        if ("INVOICE".equals(how)) {
            // Invoices need the provider setting equal to "invoice", compared without regard to
            // case.
            if (!"invoice".equalsIgnoreCase(node.getPaymentProvider())) {
                throw new IllegalStateException("оплата по счёту на этом узле не включена");
            }
            // Legal name and INN are required, and email is optional. Without an email, no receipt
            // or closing document is sent for this order.
            if (details == null || details.name() == null || details.inn() == null) {
                throw new IllegalArgumentException("для счёта нужны название юрлица и ИНН");
            }
            // The invoice path never reuses an open order; every call creates and saves a new one.
            AiPurchaseOrder invoice = packageOrder(node, acceptor, workspaceId, buyer, chosen, how);
            invoice.setBuyerEmail(details.email());
            invoice.setInvoiceDetails(json(details));
            invoice.setStatus("AWAITING_PAYMENT");
            // Invoice days below 1 are raised to 1. Example: 0 days gives 86,400,000 ms, and 14
            // days gives 1,209,600,000 ms. The result is long arithmetic, so large day counts do
            // not overflow int.
            invoice.setExpiresAt(new java.util.Date(System.currentTimeMillis()
                    + Math.max(1, node.getInvoiceDays()) * 86_400_000L));
            orders.save(invoice);
            // The invoice snapshot is built after the number, dates and price are set, so it
            // carries the final due date. The view has no payment URL.
            return view(invoice, null, invoiceOf(invoice, node, details));
        }
        // The card flag is checked here before an order is created, and `startPayment` checks it
        // again.
        if (!settings.cardPayments()) throw new IllegalStateException("оплата картой на этом узле не включена");
        /* Повтор клика по тому же пакету переиспользует открытый заказ. */
        AiPurchaseOrder order = openOrderFor(workspaceId, chosen.id(), how)
                .orElseGet(() -> orders.save(packageOrder(node, acceptor, workspaceId, buyer, chosen, how)));
        // Each call starts a new payment attempt, even on a reused order, so the attempt number
        // grows with repeated clicks. A provider failure propagates to the caller as a runtime
        // exception.
        return view(order, startPayment(order, "CARD").getPaymentUrl(), null);
    }

    /** Автопополнение: заказ под ключом идемпотентности, повтор возвращает уже созданный. */
    @Transactional
    public AiPurchaseOrder autoOrder(UUID workspaceId, UUID buyer, String buyerEmail,
                                     String packageId, String idempotencyKey) {
        // The key is used exactly as given, not trimmed. A repeat returns before the mode and
        // package checks, so retries still get their order after sale is switched off.
        java.util.Optional<AiPurchaseOrder> already = orders.findByIdempotencyKey(idempotencyKey);
        if (already.isPresent()) return already.get();
        AiNodeSettingsRow node = settings.get();
        if (!"SALE".equals(node.getMode())) {
            throw new IllegalStateException("на этом узле кредиты не продаются");
        }
        AiPackages.Package chosen = packages.find(packageId).orElseThrow(() ->
                new IllegalArgumentException("такого пакета нет в прайс-листе узла"));
        AiGateInstallation acceptor = selfInstallation().orElseThrow(() ->
                new IllegalStateException("продажа кредитов на этом узле не настроена"));
        // Method "AUTO" makes `packageOrder` leave the expiry unset, and this method sets none
        // either. The order waits in AWAITING_PAYMENT for `payAuto`.
        AiPurchaseOrder order = packageOrder(node, acceptor, workspaceId, buyer, chosen, "AUTO");
        order.setBuyerEmail(buyerEmail);
        order.setIdempotencyKey(idempotencyKey);
        order.setStatus("AWAITING_PAYMENT");
        return orders.save(order);
    }

    /** Автооплата прошла: заводим платёж и отмечаем заказ оплаченным. */
    @Transactional
    public void payAuto(AiPurchaseOrder order, String providerPaymentId) {
        // Only an ALLOCATED order short-circuits. Other statuses, EXPIRED included, go on to
        // record a payment and allocate.
        if ("ALLOCATED".equals(order.getStatus())) return;
        // The payment amount is copied from the order total. The provider's payment id is stored
        // as the provider order id, so `paymentByProviderOrder` can find this row.
        AiPaymentTransaction payment = newPayment(order, "PAYMENT");
        payment.setMethod("CARD");
        payment.setProvider("mayak");
        payment.setProviderOrderId(providerPaymentId);
        payment.setStatus("CREATED");
        payment.setIdempotencyKey("auto:" + order.getId());
        payments.save(payment);
        // `applyPaid` moves the payment from CREATED to SUCCEEDED and performs the allocation,
        // ledger entry, balance credit and receipt.
        applyPaid(payment.getId(), "автопополнение");
    }

    private AiPurchaseOrder packageOrder(AiNodeSettingsRow node, AiGateInstallation acceptor,
                                         UUID workspaceId, UUID buyer, AiPackages.Package chosen,
                                         String method) {
        // Example: 1,000 credits at a credit price of 2,000 µUSD give a cost of 2,000,000. A
        // non-positive credit price counts as 1 per credit.
        long cost = chosen.credits() * creditMicroUsd(node);
        // The sale price comes from the package's minor-unit price and the node's rate. Markup is
        // the sale price minus the credit cost, floored at 0; a price of 2,500,000 against the
        // cost above gives 500,000.
        long price = AiPackages.microUsdOf(chosen.priceMinor(), node.getRateMicroUsdPerUnit());
        AiPurchaseOrder order = new AiPurchaseOrder();
        order.setId(UUID.randomUUID());
        order.setOrderNumber(nextNumber("K"));
        // A PROJECT buyer with a package id makes `applyPaid` credit the workspace with credits ×
        // credit price, not with the sale price.
        order.setBuyerType(BUYER_PROJECT);
        order.setProjectId(workspaceId);
        order.setAcceptorId(acceptor.getId());
        order.setPackageId(chosen.id());
        order.setMethod(method);
        // The tokens field carries the package's credit count, and `view` reports it as credits.
        order.setTokens(chosen.credits());
        order.setPriceMinor(chosen.priceMinor());
        order.setCurrency(node.getCurrency());
        order.setRateMicroUsdPerUnit(node.getRateMicroUsdPerUnit());
        order.setDonorAmountMicroUsd(cost);
        order.setMarkupAmountMicroUsd(Math.max(0, price - cost));
        order.setTotalAmountMicroUsd(price);
        order.setStatus("NEW");
        order.setCreatedBy(buyer == null ? null : buyer.toString());
        order.setCreatedAt(new java.util.Date());
        /* Срок счёта задаёт buyPackage; заказ на оплату картой живёт час. */
        if ("CARD".equals(method)) {
            // Only CARD orders get the one-hour expiry here. INVOICE expiry is set by
            // `buyPackage`, and AUTO orders get none.
            order.setExpiresAt(new java.util.Date(System.currentTimeMillis() + ORDER_TTL_MINUTES * 60_000));
        }
        // Returned unsaved; callers decide status, extra fields and when to save.
        return order;
    }

    private Optional<AiPurchaseOrder> openOrderFor(UUID workspaceId, String packageId, String method) {
        // Only NEW and AWAITING_PAYMENT orders qualify, so expired or allocated orders are never
        // reused. Because the list is newest first, the most recent order with the same package
        // and method wins.
        java.util.List<AiPurchaseOrder> open = orders.findByProjectIdAndStatusInOrderByCreatedAtDesc(
                workspaceId, java.util.List.of("NEW", "AWAITING_PAYMENT"));
        return open.stream()
                .filter(o -> packageId.equals(o.getPackageId()))
                .filter(o -> method.equals(o.getMethod()))
                .findFirst();
    }

    private static Order view(AiPurchaseOrder order, String paymentUrl, String invoice) {
        // Maps the stored order to the client view. The stored token count becomes the credits
        // field, and the payment URL and invoice come from the caller.
        return new Order(order.getId(), order.getOrderNumber(), order.getPackageId(),
                order.getTokens(), order.getPriceMinor(), order.getCurrency(), order.getMethod(),
                order.getStatus(), paymentUrl, invoice, order.getExpiresAt(), order.getCreatedAt());
    }

    /** Инсталляция этого узла — куда уходит оплата: идентификатор из
        конфигурации ({@code ai.gate.self-installation-id}) или единственная инсталляция узла.
        Неоднозначность (ни одной / несколько без id) — не угадываем. */
    public Optional<AiGateInstallation> selfInstallation() {
        return selfInstallationOf(installations, selfInstallationId);
    }

    /** Та же логика по репозиторию. */
    static Optional<AiGateInstallation> selfInstallationOf(AiGateInstallationRepository installations,
                                                          String configuredId) {
        // A configured id always takes precedence and is trimmed. A value that is not a UUID gives
        // empty rather than falling back, and so does an id with no stored installation.
        if (configuredId != null && !configuredId.isBlank()) {
            try {
                return installations.findById(UUID.fromString(configuredId.trim()));
            } catch (IllegalArgumentException notAnId) {
                return Optional.empty();
            }
        }
        // Without a configured id, the single installation is used. Zero or several installations
        // give empty, and the selling methods then throw.
        java.util.List<AiGateInstallation> all = installations.findAll();
        return all.size() == 1 ? Optional.of(all.get(0)) : Optional.empty();
    }

    private static long creditMicroUsd(AiNodeSettingsRow node) {
        // Zero or negative settings become 1 µUSD, so package cost and credited amounts stay
        // positive; 500 credits with a setting of 0 give 500.
        return node.getCreditMicroUsd() <= 0 ? 1 : node.getCreditMicroUsd();
    }

    /** Раз в час закрывает заказы, не оплаченные в срок. */
    @org.springframework.scheduling.annotation.Scheduled(fixedDelay = 3_600_000)
    @Transactional
    public void expireOverdue() {
        // The delay of 3,600,000 ms is counted from the end of the previous run. One `now` is used
        // both for the cutoff and for `updatedAt`.
        java.util.Date now = new java.util.Date();
        // Invoices are included, so an unpaid invoice past its due date becomes EXPIRED and
        // `creditManually` will then refuse it.
        for (AiPurchaseOrder order : orders.findByStatusInAndExpiresAtBefore(
                java.util.List.of("NEW", "AWAITING_PAYMENT"), now)) {
            order.setStatus("EXPIRED");
            order.setUpdatedAt(now);
            orders.save(order);
            log.info("ai-credits: счёт {} не оплачен в срок и закрыт", order.getOrderNumber());
        }
    }

    /** Руками подтвердить оплату по счёту. Уже выданный счёт — мягкий no-op. */
    @Transactional
    public void creditManually(UUID orderId, UUID admin) {
        AiPurchaseOrder order = orders.findById(orderId)
                .orElseThrow(() -> new IllegalArgumentException("Заказ не найден"));
        // Only invoice orders can be confirmed by hand through this overload; card and auto orders
        // are refused.
        if (!"INVOICE".equals(order.getMethod())) {
            throw new IllegalStateException("Вручную подтверждается только оплата по счёту");
        }
        // A repeated confirmation of an allocated order returns without a new payment or letter.
        if ("ALLOCATED".equals(order.getStatus())) return; /* оплату уже подтверждали */
        // EXPIRED and any other closed status throw, so a late payment on an expired invoice is
        // not credited here.
        if (!"NEW".equals(order.getStatus()) && !"AWAITING_PAYMENT".equals(order.getStatus())) {
            throw new IllegalStateException("Счёт " + order.getOrderNumber() + " закрыт: кредиты по нему не выдаются");
        }
        // The order overload records a MANUAL_CREDIT payment and runs `applyPaid`, which already
        // sends a RECEIPT letter. The closing document then goes as a second letter, built from
        // the order re-read after `applyPaid` saved it.
        creditManually(order, "счёт подтвердил " + admin);
        /* Закрывающий документ — после выдачи; сбой письма выдачу не отменяет. */
        sendClosingDocument(orders.findById(orderId).orElse(order));
    }

    /** Снимок реквизитов продавца и покупки на момент выставления счёта: правки реквизитов
        узлом позже счёт не переписывают. */
    private String invoiceOf(AiPurchaseOrder order, AiNodeSettingsRow node, InvoiceDetails details) {
        // `LinkedHashMap` keeps insertion order, so the JSON keys come out in the order listed.
        // The buyer is the whole details record, and the seller is the node's requisites text at
        // this moment.
        java.util.Map<String, Object> invoice = new java.util.LinkedHashMap<>();
        invoice.put("number", order.getOrderNumber());
        invoice.put("issuedAt", order.getCreatedAt());
        invoice.put("dueAt", order.getExpiresAt());
        invoice.put("seller", node.getInvoiceRequisites());
        invoice.put("buyer", details);
        invoice.put("credits", order.getTokens());
        invoice.put("priceMinor", order.getPriceMinor());
        invoice.put("currency", order.getCurrency());
        return json(invoice);
    }

    private void sendClosingDocument(AiPurchaseOrder order) {
        // With no sender bean or no buyer email, nothing is sent and `closingDocumentSentAt` stays
        // unset.
        if (receipts == null || order.getBuyerEmail() == null || order.getBuyerEmail().isBlank()) {
            return;
        }
        try {
            receipts.sendReceipt(order.getBuyerEmail(), new AiLetters.Receipt(
                    AiLetters.Kind.CLOSING, order.getOrderNumber(), order.getTokens(),
                    money(order), null, order.getInvoiceDetails(), seller(), LocalDate.now()),
                    workspaceOf(order));
            // The sent time is saved only after the sender returns without error; a
            // RuntimeException is logged and the credit already made stands.
            order.setClosingDocumentSentAt(new java.util.Date());
            orders.save(order);
        } catch (RuntimeException undelivered) {
            log.warn("ai-credits: закрывающий документ по счёту {} не ушёл: {}",
                    order.getOrderNumber(), undelivered.toString());
        }
    }

    private String seller() {
        try {
            // Blank requisites become null. Any runtime failure while reading settings also gives
            // null, so a letter can still go out without seller details.
            String r = settings.get().getInvoiceRequisites();
            return r == null || r.isBlank() ? null : r.trim();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static UUID workspaceOf(AiPurchaseOrder order) {
        // Letters are tied to a workspace only for PROJECT buyers; installation orders pass null.
        return BUYER_PROJECT.equals(order.getBuyerType()) ? order.getProjectId() : null;
    }

    private static String money(AiPurchaseOrder order) {
        // Orders without a package price show the micro-USD total in dollars, for example
        // 2,500,000 as "2.50 USD". Package orders show the minor price divided by 100 with the
        // order currency, for example 149,900 as "1499.00". `Locale.US` forces a dot as the
        // decimal separator.
        if (order.getPriceMinor() == null) {
            return String.format(java.util.Locale.US, "%.2f", order.getTotalAmountMicroUsd() / 1_000_000.0)
                    + " USD";
        }
        return String.format(java.util.Locale.US, "%.2f", order.getPriceMinor() / 100.0)
                + " " + order.getCurrency();
    }

    private String json(Object value) {
        try {
            // Any serialization failure becomes an IllegalStateException. Inside a transactional
            // caller such as `buyPackage`, this runtime exception makes Spring roll back.
            return mapper.writeValueAsString(value);
        } catch (Exception unwritable) {
            throw new IllegalStateException("не смог собрать счёт: " + unwritable.getMessage());
        }
    }

    /** Ручное начисление администратором — аудируемый платёж, сразу проведённый как оплаченный. */
    @Transactional
    public AiPaymentTransaction creditManually(AiPurchaseOrder order, String by) {
        // Performs no method or status check of its own, since the UUID overload does those. Lots
        // created from this payment get source MANUAL.
        AiPaymentTransaction payment = newPayment(order, "MANUAL_CREDIT");
        payment.setMethod("MANUAL");
        payment.setStatus("CREATED");
        // The key is "manual:" plus the order id.
        payment.setIdempotencyKey("manual:" + order.getId());
        payments.save(payment);
        applyPaid(payment.getId(), "ручное начисление, " + by);
        // Re-reads the row to return the state `applyPaid` saved, and falls back to the local
        // object when the read finds nothing.
        return payments.findById(payment.getId()).orElse(payment);
    }

    /** Попытка оплаты: заводит платёж в Маяке и возвращает его со ссылкой на оплату. */
    @Transactional
    public AiPaymentTransaction startPayment(AiPurchaseOrder order, String method) {
        // Refuses any method when card payments are off in settings.
        if (!settings.cardPayments()) {
            throw new IllegalStateException("картой этот узел не принимает: платёжный провайдер другой");
        }
        // A provider order needs the client bean, the payment properties and a configured top-up
        // product; if any is missing, the final throw below explains the setup gap.
        if (mayak != null && paymentsProperties != null
                && paymentsProperties.getMayak().topupProductConfigured()) {
            // The amount is in whole units sent to the provider. Zero means there is neither a
            // package price nor a positive rate.
            int rubles = unitsOf(order);
            if (rubles <= 0) throw new IllegalStateException(
                    "платить нечего: у заказа нет цены в деньгах узла, а курс рубля не настроен");
            /* Платёж сохраняется до заказа в Маяке: отпечаток строится по его id. */
            AiPaymentTransaction payment = newPayment(order, "PAYMENT");
            payment.setMethod(method == null ? "CARD" : method);
            payment.setProvider("mayak");
            payment.setStatus("CREATED");
            payments.save(payment);
            // The fingerprint is derived from the payment id, which is why the row is saved first
            // with status CREATED.
            String fingerprint = MayakClient.fingerprintOf(payment.getId());
            try {
                // Login and order creation use the same fingerprint. Product, tariff and return
                // addresses come from configuration, and the description carries the order number.
                String token = mayak.login(fingerprint);
                MayakClient.Created created = mayak.createOrder(token, fingerprint,
                        new MayakClient.OrderRequest(
                                paymentsProperties.getMayak().getTopupProduct(),
                                paymentsProperties.getMayak().getTopupTariff(),
                                returnUrl, returnUrl,
                                "payments@shop-node.example", "+70000000000",
                                "Пакет вычислений " + order.getOrderNumber(), rubles));
                // On success, the payment becomes PENDING with the provider order id, the payment
                // URL and the key "mayak:" plus that id. The order moves to AWAITING_PAYMENT.
                payment.setProviderOrderId(created.orderId());
                payment.setPaymentUrl(created.paymentUrl());
                payment.setStatus("PENDING");
                payment.setIdempotencyKey("mayak:" + created.orderId());
                payment.setUpdatedAt(new java.util.Date());
                payments.save(payment);
                order.setStatus("AWAITING_PAYMENT");
                order.setUpdatedAt(new java.util.Date());
                orders.save(order);
                return payment;
            } catch (RuntimeException failure) {
                // On a provider failure, the payment is marked FAILED with the error text, and the
                // same exception is rethrown to the caller.
                payment.setStatus("FAILED");
                payment.setFailureText(failure.getMessage());
                payment.setUpdatedAt(new java.util.Date());
                payments.save(payment);
                throw failure;
            }
        }
        throw new IllegalStateException(
                "оплата вычислений на этом узле не настроена: нужен штучный товар (продукт и тариф)");
    }

    /** Провайдер подтвердил — идемпотентно: выдача создаётся ровно один раз. */
    @Transactional
    public Optional<AiPurchasedResource> applyPaid(UUID paymentId, String note) {
        // An unknown payment id gives empty, with nothing changed.
        AiPaymentTransaction payment = payments.findById(paymentId).orElse(null);
        if (payment == null) return Optional.empty();
        // A repeat for an already SUCCEEDED payment returns the order's first existing lot instead
        // of creating another.
        if ("SUCCEEDED".equals(payment.getStatus())) {
            return resources.findByOrderId(payment.getOrderId()).stream().findFirst();
        }
        AiPurchaseOrder order = payment.getOrderId() == null ? null
                : orders.findById(payment.getOrderId()).orElse(null);
        // A payment without an order, or whose order is missing, gives empty and stays in its
        // current status.
        if (order == null) return Optional.empty();

        payment.setStatus("SUCCEEDED");
        payment.setPaidAt(new java.util.Date());
        payment.setUpdatedAt(new java.util.Date());
        payments.save(payment);

        // The lot grants the order's full token count with none consumed. No expiry is set here,
        // so `consume`'s ordering by expiry depends on values set elsewhere.
        AiPurchasedResource lot = new AiPurchasedResource();
        lot.setId(UUID.randomUUID());
        lot.setOrderId(order.getId());
        lot.setPaymentId(payment.getId());
        lot.setAcceptorId(order.getAcceptorId());
        lot.setGrantedTokens(order.getTokens());
        lot.setConsumedTokens(0L);
        // MANUAL_CREDIT payments create MANUAL lots; all other types create PREPAID lots.
        lot.setSource("MANUAL_CREDIT".equals(payment.getTransactionType())
                ? "MANUAL" : "PREPAID");
        lot.setStatus("ACTIVE");
        lot.setValidFrom(new java.util.Date());
        lot.setCreatedAt(new java.util.Date());
        resources.save(lot);

        order.setStatus("ALLOCATED");
        order.setUpdatedAt(new java.util.Date());
        orders.save(order);

        // A balanced TOPUP entry keyed by the payment id moves the order total from EXTERNAL to
        // the acceptor's funds account.
        ledger.post("TOPUP", "PAYMENT", payment.getId(), java.util.List.of(
                AiLedger.Leg.debit("EXTERNAL", null, order.getTotalAmountMicroUsd()),
                AiLedger.Leg.credit("ACCEPTOR_FUNDS", order.getAcceptorId(), order.getTotalAmountMicroUsd())));

        /* Деньги — в учёт и на баланс: счёту пространства-покупателя или инсталляции. */
        if (BUYER_PROJECT.equals(order.getBuyerType()) && order.getProjectId() != null) {
            // Project buyers get `creditedMicroUsdOf`, which for packages can be less than the
            // total paid.
            projects.credit(order.getProjectId(), creditedMicroUsdOf(order));
        } else {
            // Other orders add the full total to the acceptor installation's balance. If the
            // installation is missing, no balance changes, but the lot and ledger entry remain.
            installations.findById(order.getAcceptorId()).ifPresent(acceptor -> {
                acceptor.setBalanceMicroUsd(acceptor.getBalanceMicroUsd() + order.getTotalAmountMicroUsd());
                acceptor.setUpdatedAt(new java.util.Date());
                installations.save(acceptor);
            });
        }

        // Mail failures are caught inside `sendReceipt`, so a failed receipt cannot undo the
        // allocation.
        sendReceipt(order, payment);
        log.info("ai-gate: заказ {} оплачен, начислено {} токенов покупателю {} ({})",
                order.getOrderNumber(), order.getTokens(), order.getAcceptorId(), note);
        return Optional.of(lot);
    }

    /** Сколько микродолларов зачислить пространству: за пакет — кредиты по цене кредита узла,
        иначе сумма заказа. */
    private long creditedMicroUsdOf(AiPurchaseOrder order) {
        // Non-package orders credit exactly their total.
        if (order.getPackageId() == null) return order.getTotalAmountMicroUsd();
        // Package orders credit credits × the current credit price. Example: 1,000 credits at
        // 2,000 µUSD credit 2,000,000 even if the buyer paid 2,500,000.
        return order.getTokens() * creditMicroUsd(settings.get());
    }

    /** Списывает токены с активных лотов по порядку истечения; возвращает первый затронутый лот. */
    @Transactional
    public Optional<AiPurchasedResource> consume(UUID acceptorId, long tokens) {
        // Zero or negative requests change nothing and return empty.
        if (tokens <= 0) return Optional.empty();
        // Lots expiring soonest are drained first, and ties go to the older lot.
        java.util.List<AiPurchasedResource> active =
                resources.findByAcceptorIdAndStatusOrderByExpiresAtAscCreatedAtAsc(acceptorId, "ACTIVE");
        long left = tokens;
        AiPurchasedResource first = null;
        for (AiPurchasedResource lot : active) {
            if (left <= 0) break;
            // Example: active lots with 300 and 1,000 remaining and a request for 500 take 300
            // from the first, which becomes EXHAUSTED, then 200 from the second.
            long take = Math.min(left, lot.remainingTokens());
            // Lots with nothing left are skipped without being saved.
            if (take <= 0) continue;
            lot.setConsumedTokens(lot.getConsumedTokens() + take);
            if (lot.remainingTokens() == 0) lot.setStatus("EXHAUSTED");
            lot.setUpdatedAt(new java.util.Date());
            resources.save(lot);
            if (first == null) first = lot;
            left -= take;
        }
        // Only the first touched lot is returned. A request larger than all remaining tokens takes
        // what exists, and the shortfall is not reported; with no tokens anywhere, the result is
        // empty.
        return Optional.ofNullable(first);
    }

    public java.util.List<AiPurchaseOrder> recentOrders() {
        // Newest 100 orders across all buyers.
        return orders.findTop100ByOrderByCreatedAtDesc();
    }

    public java.util.List<AiPaymentTransaction> recentPayments() {
        return payments.findTop100ByOrderByCreatedAtDesc();
    }

    public java.util.List<AiPurchasedResource> lotsOf(UUID acceptorId) {
        return resources.findByAcceptorIdOrderByCreatedAtDesc(acceptorId);
    }

    public Optional<AiPurchaseOrder> orderById(UUID id) {
        return orders.findById(id);
    }

    public Optional<AiPaymentTransaction> paymentById(UUID id) {
        return payments.findById(id);
    }

    public Optional<AiPaymentTransaction> paymentByProviderOrder(String providerOrderId) {
        // Looks up the payment row that holds this provider order id, as set by `startPayment` or
        // `payAuto`.
        return payments.findByProviderOrderId(providerOrderId);
    }

    /** Возврат: платёжная строка возврата + зеркальная проводка + коррекция остатка. */
    @Transactional
    public AiPaymentTransaction refund(UUID paymentId, long amountMicroUsd, String by) {
        AiPaymentTransaction paid = payments.findById(paymentId)
                .orElseThrow(() -> new IllegalArgumentException("Платёж не найден"));
        // REFUNDED payments pass this check, but once fully refunded, their refundable remainder
        // is 0, so any further amount is rejected below.
        if (!"SUCCEEDED".equals(paid.getStatus())
                && !"REFUNDED".equals(paid.getStatus())) {
            throw new IllegalStateException("Возврат возможен только по состоявшемуся платежу");
        }
        if (amountMicroUsd <= 0) {
            throw new IllegalArgumentException("Сумма возврата должна быть больше нуля");
        }
        AiPurchaseOrder order = orders.findById(paid.getOrderId())
                .orElseThrow(() -> new IllegalArgumentException("Заказ платежа не найден"));
        // Earlier refunds are summed over the whole order; only SUCCEEDED REFUND rows count.
        long refundedAlready = refundedFor(order.getId());
        // Example: paid 2,500,000 with 2,000,000 already refunded leaves at most 500,000; a
        // request of 600,000 throws.
        long refundable = refundable(paid.getAmountMicroUsd(), refundedAlready);
        if (amountMicroUsd > refundable) {
            throw new IllegalArgumentException("По этому платежу можно вернуть не больше "
                    + refundable + " мкд");
        }
        /* Со счёта пространства списывается пропорция от начисленного, а не от суммы платежа. */
        long fromAccount = accountShareOf(order, paid.getAmountMicroUsd(), amountMicroUsd);
        // A missing account or installation counts as balance 0, so any positive share fails.
        // Spent resource cannot be refunded.
        if (balanceOf(order) < fromAccount) {
            throw new IllegalStateException(
                    "На балансе меньше суммы возврата: ресурс уже израсходован и назад не возвращается");
        }

        // The refund row starts from the order total and then takes the requested amount. It is
        // created directly as SUCCEEDED with method MANUAL.
        AiPaymentTransaction refund = newPayment(order, "REFUND");
        refund.setAmountMicroUsd(amountMicroUsd);
        refund.setMethod("MANUAL");
        refund.setStatus("SUCCEEDED");
        refund.setPaidAt(new java.util.Date());
        refund.setUpdatedAt(new java.util.Date());
        // The key carries the running total after this refund; refunds of 200,000 and then 300,000
        // get keys ending in ":200000" and ":500000".
        refund.setIdempotencyKey("refund:" + paid.getId() + ":" + (refundedAlready + amountMicroUsd));
        payments.save(refund);

        // Mirror of the TOPUP entry: the amount leaves the acceptor's funds back to EXTERNAL.
        ledger.post("REFUND", "PAYMENT", refund.getId(), java.util.List.of(
                AiLedger.Leg.debit("ACCEPTOR_FUNDS", order.getAcceptorId(), amountMicroUsd),
                AiLedger.Leg.credit("EXTERNAL", null, amountMicroUsd)));

        // Project accounts lose the computed share.
        if (BUYER_PROJECT.equals(order.getBuyerType()) && order.getProjectId() != null) {
            projects.debit(order.getProjectId(), fromAccount);
        } else {
            installations.findById(order.getAcceptorId()).ifPresent(acceptor -> {
                // Installations lose the refunded amount itself, matching the full total
                // `applyPaid` added.
                acceptor.setBalanceMicroUsd(acceptor.getBalanceMicroUsd() - amountMicroUsd);
                acceptor.setUpdatedAt(new java.util.Date());
                installations.save(acceptor);
            });
        }
        // Only when cumulative refunds reach the paid amount is the payment marked REFUNDED and
        // every lot of the order revoked. Partial refunds leave the lots active.
        if (refundedAlready + amountMicroUsd >= paid.getAmountMicroUsd()) {
            paid.setStatus("REFUNDED");
            paid.setUpdatedAt(new java.util.Date());
            payments.save(paid);
            resources.findByOrderId(order.getId()).forEach(lot -> {
                lot.setStatus("REVOKED");
                resources.save(lot);
            });
        }
        log.info("ai-gate: возврат {} мкд по заказу {} ({})", amountMicroUsd, order.getOrderNumber(), by);
        return refund;
    }

    /** Остаток возвратного лимита: сколько ещё можно вернуть по платежу. */
    static long refundable(long paidMicroUsd, long refundedAlreadyMicroUsd) {
        // Never negative: refunds at or above the paid amount leave 0.
        return Math.max(0, paidMicroUsd - refundedAlreadyMicroUsd);
    }

    /** Доля счёта пространства, приходящаяся на сумму возврата; для инсталляции — сама сумма возврата. */
    private long accountShareOf(AiPurchaseOrder order, long paidMicroUsd, long refundMicroUsd) {
        // Installation orders were credited the full payment, so the share is the refund itself.
        if (!BUYER_PROJECT.equals(order.getBuyerType()) || order.getProjectId() == null) {
            return refundMicroUsd; /* инсталляции начислялась ровно сумма платежа */
        }
        return accountShareOf(creditedMicroUsdOf(order), paidMicroUsd, refundMicroUsd);
    }

    /** Пропорция через BigInteger, чтобы произведение сумм не переполнило long. */
    static long accountShareOf(long creditedMicroUsd, long paidMicroUsd, long refundMicroUsd) {
        // A non-positive paid amount or a refund covering the whole payment takes everything
        // credited.
        if (paidMicroUsd <= 0 || refundMicroUsd >= paidMicroUsd) {
            return creditedMicroUsd;
        }
        // Floor of credited × refund / paid. Example: 2,000,000 × 500,000 / 2,500,000 = 400,000.
        // Because the refund is below the paid amount here, the result never exceeds the credited
        // amount and fits in a long.
        return java.math.BigInteger.valueOf(creditedMicroUsd)
                .multiply(java.math.BigInteger.valueOf(refundMicroUsd))
                .divide(java.math.BigInteger.valueOf(paidMicroUsd))
                .longValueExact();
    }

    /** Первый состоявшийся (или уже возвращённый) платёж заказа, не считая строк возврата. */
    public Optional<UUID> succeededPaymentOf(UUID orderId) {
        // Rows come oldest first, so the earliest qualifying payment wins; REFUND rows are
        // excluded even when SUCCEEDED.
        return payments.findByOrderIdOrderByCreatedAtAsc(orderId).stream()
                .filter(row -> !"REFUND".equals(row.getTransactionType()))
                .filter(row -> "SUCCEEDED".equals(row.getStatus())
                        || "REFUNDED".equals(row.getStatus()))
                .map(AiPaymentTransaction::getId)
                .findFirst();
    }

    /** Сколько по заказу уже возвращено (только состоявшиеся возвраты). */
    public long refundedFor(UUID orderId) {
        // Only REFUND rows with status SUCCEEDED are summed, and an order without refunds gives 0.
        return payments.findByOrderIdOrderByCreatedAtAsc(orderId).stream()
                .filter(row -> "REFUND".equals(row.getTransactionType()))
                .filter(row -> "SUCCEEDED".equals(row.getStatus()))
                .mapToLong(AiPaymentTransaction::getAmountMicroUsd)
                .sum();
    }

    /** Баланс, с которого спишется возврат: счёт пространства или баланс инсталляции. */
    private long balanceOf(AiPurchaseOrder order) {
        // Same buyer test as `applyPaid` and `refund`, so the checked balance is the one that will
        // be debited.
        if (BUYER_PROJECT.equals(order.getBuyerType()) && order.getProjectId() != null) {
            return projects.find(order.getProjectId())
                    .map(AiProjectAccount::getBalanceMicroUsd)
                    .orElse(0L);
        }
        return installations.findById(order.getAcceptorId())
                .map(AiGateInstallation::getBalanceMicroUsd)
                .orElse(0L);
    }

    /** Чек после зачисления; сбой письма зачисление не ломает. */
    private void sendReceipt(AiPurchaseOrder order, AiPaymentTransaction payment) {
        // With no sender bean or no buyer email, nothing is sent and `receiptSentAt` stays unset.
        if (receipts == null || order.getBuyerEmail() == null || order.getBuyerEmail().isBlank()) {
            return;
        }
        try {
            // The amount is always the order total shown in USD, unlike `money`. The date is the
            // payment's paid time taken in UTC, or today when it is unset.
            receipts.sendReceipt(order.getBuyerEmail(), new AiLetters.Receipt(
                    AiLetters.Kind.RECEIPT, order.getOrderNumber(), order.getTokens(),
                    String.format(java.util.Locale.US, "%.2f", order.getTotalAmountMicroUsd() / 1e6)
                            + " USD", payment.getTransactionNumber(), order.getInvoiceDetails(),
                    seller(), payment.getPaidAt() == null ? java.time.LocalDate.now()
                    : payment.getPaidAt().toInstant().atZone(java.time.ZoneOffset.UTC).toLocalDate()),
                    workspaceOf(order));
            // The sent time is saved only after a successful send; failures are logged and the
            // payment stays SUCCEEDED.
            payment.setReceiptSentAt(new java.util.Date());
            payments.save(payment);
        } catch (RuntimeException undelivered) {
            log.warn("ai-gate: чек по заказу {} не ушёл: {}", order.getOrderNumber(), undelivered.toString());
        }
    }

    /**
     * Builds an unsaved row with a fresh "P" number, linked to the order's acceptor and currency;
     * each caller sets type-specific fields and saves it.
     */
    private AiPaymentTransaction newPayment(AiPurchaseOrder order, String type) {
        AiPaymentTransaction payment = new AiPaymentTransaction();
        payment.setId(UUID.randomUUID());
        payment.setTransactionNumber(nextNumber("P"));
        payment.setOrderId(order.getId());
        // The attempt number counts every earlier row of the order, refunds included. Two rows
        // already stored make this attempt 3.
        payment.setAttemptNo((int) payments.countByOrderId(order.getId()) + 1);
        payment.setTransactionType(type);
        payment.setAcceptorId(order.getAcceptorId());
        // Defaults to the order total; `refund` overrides it with the refund amount.
        payment.setAmountMicroUsd(order.getTotalAmountMicroUsd());
        payment.setCurrency(order.getCurrency());
        payment.setCreatedAt(new java.util.Date());
        return payment;
    }

    /**
     * Сколько рублей платить Маяку за сумму в микродолларах, по курсу ₽/USD из настроек платежей.
     * Округляем вверх до целого рубля. 0 у незаданного курса: {@link #startPayment} на таком
     * заказе вернёт понятную ошибку, а не заведёт платёж на 0 ₽.
     */
    int rublesOf(long amountMicroUsd) {
        // With no properties or a non-positive rate, the result is 0, which `startPayment`
        // rejects.
        double rate = paymentsProperties == null ? 0 : paymentsProperties.getMayak().getRubPerUsd();
        if (rate <= 0) return 0;
        double rubles = (amountMicroUsd / 1_000_000.0) * rate;
        // Rounded up to a whole unit. Example: 2,500,000 µUSD at a rate of 92.3 gives 230.75 and
        // then 231.
        return (int) Math.ceil(rubles);
    }

    /** Сумма к оплате в Маяке: по цене пакета, если она есть, иначе пересчёт суммы заказа в рубли. */
    int unitsOf(AiPurchaseOrder order) {
        Long priceMinor = order.getPriceMinor();
        // A positive package price is converted by `AiPackages.unitsOf`. A missing or zero price
        // falls back to converting the micro-USD total.
        if (priceMinor != null && priceMinor > 0) {
            return AiPackages.unitsOf(priceMinor);
        }
        return rublesOf(order.getTotalAmountMicroUsd());
    }

    private String nextNumber(String prefix) {
        // Format is prefix, dash, ISO local date, dash, counter value. The date comes from the JVM
        // default time zone.
        return prefix + "-" + java.time.LocalDate.now() + "-" + counter.incrementAndGet();
    }
}
