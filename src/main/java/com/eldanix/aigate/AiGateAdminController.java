/*
 * Operator REST endpoints for the compute gateway: installations, their tokens, balances, usage,
 * per-buyer terms and the planned price. Every handler first asks NetworkAdminGuard.isAdmin and
 * answers 403 when it says no, then reads or changes installation rows through
 * AiGateInstallationRepository. Balances are whole microdollar counts and are divided into dollars
 * only when a response is built. Creating an installation returns the plain token once and stores
 * only its SHA-256 digest, which AiGateService.sha256 computes. Price planning goes through
 * AiDonorPricing, while topup builds an order with MayakClient from the first
 * PaymentCatalogService offer and depends on those two optional beans.
 */
package com.eldanix.aigate;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.payments.mayak.MayakClient;
import com.eldanix.payments.service.PaymentCatalogService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Операторское управление шлюзом вычислений: установки, их токены, баланс,
 * условия и цена.
 * <p>
 * Покупатель получает свой токен; в базе хранится только его отпечаток.
 * <p>
 * Цена берётся из {@link AiDonorPricing}: «завтра» планируется,
 * «сегодня» не меняется.
 */
@RestController
@RequestMapping("/v1/ai-gate/admin")
@Profile("!desktop")
public class AiGateAdminController {

    /** Стартовый баланс новой установки — миллион микродолларов = 1 USD. */
    private static final long STARTER_MICRO_USD = 1_000_000L;

    /**
     * The service is used for the gateway's enabled flag, the global per-token price and the real
     * completion call in selftest.
     */
    private final AiGateService gate;
    private final AiGateInstallationRepository installations;
    private final AiGateUsageRepository usages;
    private final NetworkAdminGuard adminGuard;
    private final AiDonorPricing pricing;
    private final PaymentCatalogService catalog;
    private final MayakClient mayak;

    /**
     * A single SecureRandom instance is shared by all requests and supplies the random bytes of
     * every new token.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Because catalog and mayak are injected with required = false, Spring passes null when no
     * such bean exists and the controller still starts; only topup uses them, and it checks for
     * null first.
     */
    public AiGateAdminController(
            AiGateService gate,
            AiGateInstallationRepository installations,
            AiGateUsageRepository usages,
            NetworkAdminGuard adminGuard,
            AiDonorPricing pricing,
            @Autowired(required = false) PaymentCatalogService catalog,
            @Autowired(required = false) MayakClient mayak
    ) {
        this.gate = gate;
        this.installations = installations;
        this.usages = usages;
        this.adminGuard = adminGuard;
        this.pricing = pricing;
        this.catalog = catalog;
        this.mayak = mayak;
    }

    @GetMapping("/installations")
    @Operation(summary = "Кому проданы вычисления и сколько у них осталось")
    public ResponseEntity<?> list(HttpServletRequest request) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // Each installation becomes one ordered row, so the JSON keys keep the insertion order
        // given here.
        List<Map<String, Object>> rows = installations.findAll().stream()
                .map(i -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", i.getId());
                    row.put("name", i.getName());
                    row.put("balanceMicroUsd", i.getBalanceMicroUsd());
                    // The dollar figure is a double, so 2_500_000 microdollars is shown as 2.5.
                    row.put("balanceUsd", i.getBalanceMicroUsd() / 1_000_000.0);
                    // Tokens left are worked out from the global per-token price in AiGateService,
                    // not from the installation's own per-million price reported in
                    // priceMicroUsdPerM.
                    row.put("tokensLeft", i.getBalanceMicroUsd() / AiGateService.priceMicroUsdPerToken());
                    row.put("disabled", i.isDisabled());
                    // A row whose status was never set is reported as ACTIVE.
                    row.put("status", i.getStatus() == null ? "ACTIVE" : i.getStatus());
                    row.put("priceMicroUsdPerM", i.getPriceMicroUsdPerMillion());
                    row.put("limitTokensHour", i.getLimitTokensHour());
                    row.put("limitTokensDay", i.getLimitTokensDay());
                    row.put("limitTokensMonth", i.getLimitTokensMonth());
                    return row;
                })
                .toList();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("gateEnabled", gate.enabled());
        body.put("priceMicroUsdPerToken", AiGateService.priceMicroUsdPerToken());
        body.put("priceTodayMicroUsdPerM", pricing.priceToday());
        body.put("priceTomorrowMicroUsdPerM", pricing.priceTomorrow());
        body.put("tomorrowPlanned", pricing.plannedForTomorrow().isPresent());
        // The moment a planned price takes effect is the start of the day after pricing.today(),
        // rendered with toString.
        body.put("effectiveFrom", pricing.today().plusDays(1).atStartOfDay().toString());
        body.put("installations", rows);
        return ResponseEntity.ok(body);
    }

    @PostMapping("/installations")
    @Operation(
            summary = "Завести установку и выдать ей токен",
            description = "Токен показывается один раз: в базе лежит только его отпечаток."
    )
    public ResponseEntity<?> create(HttpServletRequest request, @RequestBody Map<String, String> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // A missing body, a missing name or a blank name all produce the same 400 response.
        String name = body == null ? null : body.get("name");
        if (name == null || name.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "нужно имя установки"));
        }
        // Twenty-four random bytes in URL-safe Base64 without padding make exactly 32 characters,
        // because 24 divides by 3 and leaves no remainder. The token is therefore the prefix
        // followed by 32 characters.
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        String token = "sk-layers-" + Base64.getUrlEncoder().withoutPadding().encodeToString(raw);

        AiGateInstallation installation = new AiGateInstallation();
        installation.setId(UUID.randomUUID());
        installation.setName(name.trim());
        // Only the digest is saved, so the plain token cannot be rebuilt from the database and
        // this response is the only place it appears.
        installation.setTokenHash(AiGateService.sha256(token));
        // Every new installation starts with the starter balance of one dollar.
        installation.setBalanceMicroUsd(STARTER_MICRO_USD);
        installation.setCreatedAt(new Date());
        installation.setUpdatedAt(new Date());
        installations.save(installation);

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", installation.getId());
        answer.put("name", installation.getName());
        answer.put("token", token);
        answer.put("balanceUsd", installation.getBalanceMicroUsd() / 1_000_000.0);
        answer.put("hint", "Токен больше не показывается. Сохраните его сейчас.");
        return ResponseEntity.ok(answer);
    }

    @PostMapping("/installations/{id}/credit")
    @Operation(summary = "Пополнить пакет установки")
    public ResponseEntity<?> credit(HttpServletRequest request, @PathVariable UUID id,
                                    @RequestBody Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        Object amount = body == null ? null : body.get("microUsd");
        // A value that is not a JSON number, such as the string "500", becomes 0 and is rejected.
        // A fractional amount is cut down by longValue, so 1.9 credits 1 microdollar.
        long micro = amount instanceof Number ? ((Number) amount).longValue() : 0L;
        if (micro <= 0) {
            return ResponseEntity.badRequest().body(Map.of("error", "сумма должна быть больше нуля"));
        }
        // Пополнение добавляет к остатку, а не перезаписывает его.
        return installations.findById(id).map(installation -> {
            installation.setBalanceMicroUsd(installation.getBalanceMicroUsd() + micro);
            installation.setUpdatedAt(new Date());
            installations.save(installation);
            // The reply carries the balance after the addition, converted to dollars.
            return ResponseEntity.ok(Map.<String, Object>of(
                    "id", installation.getId(),
                    "balanceUsd", installation.getBalanceMicroUsd() / 1_000_000.0
            ));
        }).orElseGet(() -> ResponseEntity.notFound().build());
    }

    @GetMapping("/installations/{id}/usage")
    @Operation(summary = "Расход установки за последние сутки")
    public ResponseEntity<?> usage(HttpServletRequest request, @PathVariable UUID id) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The window is a rolling 24 hours, 24 × 3,600,000 = 86,400,000 ms back from now, not a
        // calendar day. An unknown id is not reported as 404; the reply is simply an empty list
        // with count 0.
        Date since = new Date(System.currentTimeMillis() - 24L * 3600_000);
        List<Map<String, Object>> rows = usages
                .findByInstallationIdAndCreatedAtAfterOrderByCreatedAtDesc(id, since)
                .stream()
                .map(u -> {
                    // A LinkedHashMap is used here because fields such as the error text can be
                    // null, and Map.of would refuse null values.
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("at", u.getCreatedAt());
                    row.put("model", u.getModel());
                    row.put("status", u.getStatus());
                    row.put("totalTokens", u.getTotalTokens());
                    row.put("costMicroUsd", u.getCostMicroUsd());
                    row.put("workspaceId", u.getWorkspaceId());
                    row.put("error", u.getErrorText());
                    return row;
                })
                .toList();
        return ResponseEntity.ok(Map.of("count", rows.size(), "items", rows));
    }

    /**
     * Проверяет шлюз настоящим вопросом к модели от имени этой установки.
     * <p>
     * Тратит несколько токенов и показывает баланс до и после запроса.
     */
    @PostMapping("/installations/{id}/selftest")
    @Operation(
            summary = "Проверить шлюз настоящим запросом",
            description = "Короткий вопрос модели от имени этой установки. Тратит несколько токенов — ровно затем, чтобы видеть, что тратит: показать работающий шлюз без списания нельзя."
    )
    public ResponseEntity<?> selftest(HttpServletRequest request, @PathVariable UUID id) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        AiGateInstallation installation = installations.findById(id).orElse(null);
        if (installation == null) {
            return ResponseEntity.notFound().build();
        }
        // The balance is recorded before the call so the cost can be derived afterwards.
        long before = installation.getBalanceMicroUsd();

        // The request is a fixed body with max_tokens set to 24, which caps how long the answer
        // can be and so keeps the test cheap.
        String body = "{\"model\":\"deepseek-ai/DeepSeek-V4-Flash-0731\",\"max_tokens\":24,"
                + "\"messages\":[{\"role\":\"user\",\"content\":\"Ответь одной фразой: шлюз вычислений работает?\"}]}";
        // The completion is made on behalf of this installation, so any charge falls on its
        // balance just as a buyer's request would.
        AiGateService.Answer answer = gate.complete(installation, body, null);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", answer.status());
        result.put("raw", answer.body());

        // The balance is read again from the repository rather than from the object already in
        // hand, so the figure is the one stored after the call. If the row is gone by then, the
        // value falls back to the earlier balance and the spend shows as 0.
        long after = installations.findById(id)
                .map(AiGateInstallation::getBalanceMicroUsd)
                .orElse(before);
        result.put("balanceBeforeMicroUsd", before);
        result.put("balanceAfterMicroUsd", after);
        // For example, 1,000,000 before and 999,940 after gives 60 microdollars spent.
        result.put("spentMicroUsd", before - after);
        return ResponseEntity.ok(result);
    }

    /**
     * Ссылка на оплату пакета вычислений.
     * <p>
     * Позиция берётся первой из каталога платёжки; возвращаемая ссылка ведёт
     * на страницу оплаты Маяка.
     */
    @PostMapping("/installations/{id}/topup")
    @Operation(
            summary = "Ссылка на оплату пакета вычислений",
            description = "Заводит заказ у платёжки по позиции её каталога и возвращает ссылку. Начисление после оплаты пока делается вручную — платёжка о нашем пакете ещё не знает."
    )
    public ResponseEntity<?> topup(HttpServletRequest request, @PathVariable UUID id) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // This check runs before the id lookup, so a node without the payment beans answers 503
        // even for an unknown installation.
        if (catalog == null || mayak == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("error", "платёжка на этом узле не настроена"));
        }
        // The installation is only checked for existence; its id is not passed into the order.
        if (installations.findById(id).isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        List<PaymentCatalogService.Offer> offers = catalog.offers();
        if (offers.isEmpty()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("error", "в каталоге платёжки нет ни одной позиции"));
        }
        // The first offer in the list is used whatever it contains, and its plan, price and
        // currency are echoed back to the operator.
        PaymentCatalogService.Offer offer = offers.get(0);

        // Плательщика ещё не знаем: отпечаток заказа берём случайный.
        UUID orderKey = UUID.randomUUID();
        // A fresh random UUID yields the fingerprint, and that same fingerprint is used for both
        // the login and the order.
        String fingerprint = MayakClient.fingerprintOf(orderKey);
        try {
            // The bearer value returned by login authorises the createOrder call that follows.
            String bearer = mayak.login(fingerprint);
            MayakClient.Created created = mayak.createOrder(bearer, fingerprint, new MayakClient.OrderRequest(
                    offer.productId(),
                    offer.tariffId(),
                    "https://app.example/return/",
                    "https://app.example/return/",
                    "billing@shop.example",
                    "+70000000000",
                    "Пакет вычислений"
            ));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("orderId", created.orderId());
            answer.put("paymentUrl", created.paymentUrl());
            answer.put("offerPlan", offer.plan());
            answer.put("price", offer.price());
            answer.put("currency", offer.currency());
            answer.put("hint", "Позиция взята из каталога платёжки как есть. Начисление после оплаты — вручную, пока в каталоге нет пакета вычислений.");
            return ResponseEntity.ok(answer);
        } catch (RuntimeException failure) {
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body(Map.of("error", "платёжка не ответила: " + failure.getMessage()));
        }
    }

    @PostMapping("/price")
    @Operation(
            summary = "Запланировать цену на следующие сутки",
            description = "Сегодняшняя цена не меняется никогда: покупатель должен заранее знать, останется ли ресурс в его пределах после полуночи, а уже выполненные операции — сохранить свою стоимость."
    )
    public ResponseEntity<?> planPrice(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        Object raw = body == null ? null : body.get("priceMicroUsdPerM");
        // A missing or non-numeric price is passed on as 0. Deciding whether to accept it is left
        // to scheduleForTomorrow, and an IllegalArgumentException from it is turned into a 400.
        long price = raw instanceof Number ? ((Number) raw).longValue() : 0L;
        try {
            // The subject the guard extracts from the request is handed to the scheduler alongside
            // the price.
            AiDonorPrice planned = pricing.scheduleForTomorrow(price, adminGuard.subject(request));
            return ResponseEntity.ok(Map.<String, Object>of(
                    "effectiveOn", planned.getEffectiveOn().toString(),
                    "priceMicroUsdPerM", planned.getPriceMicroUsdPerMillion(),
                    "priceTodayMicroUsdPerM", pricing.priceToday()
            ));
        } catch (IllegalArgumentException wrong) {
            return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
        }
    }

    @PostMapping("/installations/{id}/terms")
    @Operation(
            summary = "Условия покупателя: индивидуальный тариф и лимиты",
            description = "Лимиты часа, суток и месяца независимы. Пусто в любом поле означает «без ограничения», а не ноль: ноль запретил бы работу совсем."
    )
    public ResponseEntity<?> terms(HttpServletRequest request, @PathVariable UUID id,
                                   @RequestBody Map<String, Object> body) {
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // All four numeric terms are overwritten on every call, so a field left out of the body
        // becomes null and removes any value set earlier.
        return installations.findById(id).map(row -> {
            row.setPriceMicroUsdPerMillion(longOrNull(body, "priceMicroUsdPerM"));
            row.setLimitTokensHour(longOrNull(body, "limitTokensHour"));
            row.setLimitTokensDay(longOrNull(body, "limitTokensDay"));
            row.setLimitTokensMonth(longOrNull(body, "limitTokensMonth"));
            Object status = body == null ? null : body.get("status");
            // Status changes only when a non-blank string is given. It is trimmed and upper-cased
            // with Locale.ROOT, so " suspended " is stored as "SUSPENDED".
            if (status instanceof String s && !s.isBlank()) {
                row.setStatus(s.trim().toUpperCase(Locale.ROOT));
            }
            row.setUpdatedAt(new Date());
            installations.save(row);
            // The cast to Object makes the success branch and the orElseGet branch share one
            // ResponseEntity type.
            return ResponseEntity.ok((Object) Map.of(
                    "id", row.getId(),
                    "status", row.isDisabled() ? "SUSPENDED" : "ACTIVE"
            ));
        }).orElseGet(() -> ResponseEntity.notFound().build());
    }

    /**
     * A field that is absent, or that is not a number (a numeric string, for example), gives null.
     * A fractional number is cut down by longValue, so 2.7 becomes 2.
     */
    private static Long longOrNull(Map<String, Object> body, String field) {
        Object raw = body == null ? null : body.get(field);
        if (raw instanceof Number n) {
            // 0 и отрицательное значение считаются «без ограничения».
            return n.longValue() <= 0 ? null : n.longValue();
        }
        return null;
    }
}
