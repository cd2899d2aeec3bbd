/*
 * Builds the list of purchasable offers by pairing each configured plan with its Mayak product and
 * tariff, and prices each one from the product schedule fetched from Mayak. offers() logs in once,
 * walks the product map and hands each entry to offerOf, which reads price and currency from the
 * schedule. The result is kept in an AtomicReference for five minutes. When login fails, a
 * price-less list built from node settings is returned instead and the cache is left untouched, so
 * the next call tries Mayak again.
 */
package com.eldanix.payments.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.model.PlanType;
import com.eldanix.payments.PaymentsProperties;
import com.eldanix.payments.mayak.MayakClient;
import com.eldanix.payments.mayak.MayakException;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Каталог услуг: план ↔ продукт и тариф Маяка с ценой из расписания продукта.
 *
 * <p>Собранный каталог держится в кэше, чтобы не ходить в Маяк при каждом
 * запросе.
 */
@Service
@Profile("server")
public class PaymentCatalogService {

    private static final Logger log = LoggerFactory.getLogger(PaymentCatalogService.class);

    /** Через сколько пересобрать каталог из ответа Маяка. */
    private static final Duration CACHE_FOR = Duration.ofMinutes(5);

    private final PaymentsProperties properties;
    private final MayakClient mayak;
    /**
     * Holds the last built list and its expiry, and is null until the first successful build.
     * Concurrent callers that see an expired entry each rebuild the list, and the last set wins.
     */
    private final AtomicReference<Cached> cache = new AtomicReference<>(null);

    public PaymentCatalogService(PaymentsProperties properties, MayakClient mayak) {
        this.properties = properties;
        this.mayak = mayak;
    }

    /** Услуги с ценой — по одной на настроенный план. */
    public List<Offer> offers() {
        // With payments disabled the catalog is empty and Mayak is never contacted.
        if (!properties.enabled()) {
            return List.of();
        }
        Cached known = cache.get();
        if (known != null && known.until().isAfter(Instant.now())) {
            return known.offers();
        }

        List<Offer> offers = new ArrayList<>();
        // A fresh random fingerprint is made for each rebuild, and the same value is passed to
        // login and to every schedule request of that rebuild.
        String fingerprint = MayakClient.fingerprintOf(UUID.randomUUID());
        try {
            String token = mayak.login(fingerprint);
            for (var product : properties.getMayak().getProduct().entrySet()) {
                PlanType plan;
                try {
                    // Map keys must match PlanType constant names exactly; any other key is logged
                    // and skipped.
                    plan = PlanType.valueOf(product.getKey());
                } catch (IllegalArgumentException unknown) {
                    log.warn(
                            "[Payments] \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u0443\u0437\u043b\u0430 \u043f\u043b\u0430\u043d {} \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0435\u043d, \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u044e",
                            product.getKey()
                    );
                    continue;
                }
                String tariffId = properties.getMayak().getTariff().get(product.getKey());
                if (tariffId == null) {
                    continue; // тариф не задан — услугу к плану не привязать
                }
                // A failed price lookup for one product yields a price-less offer rather than
                // stopping the rest, because offerOf catches its own MayakException; only a failed
                // login reaches the outer catch.
                Offer offer = offerOf(token, fingerprint, plan, product.getValue(), tariffId);
                if (offer != null) {
                    offers.add(offer);
                }
            }
        } catch (MayakException unavailable) {
            log.warn("[Payments] \u043a\u0430\u0442\u0430\u043b\u043e\u0433 \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d: {}", unavailable.getMessage());
            // Без Маяка отдаём каталог из настроек узла.
            return fromSettings();
        }
        // Кэш обновляется только если вход в Маяк удался.
        cache.set(new Cached(offers, Instant.now().plus(CACHE_FOR)));
        return offers;
    }

    /**
     * Одна услуга: цена — из расписания продукта у Маяка. Если расписание
     * недоступно или тариф в нём не найден, услуга возвращается без цены.
     */
    private Offer offerOf(String token, String fingerprint, PlanType plan, String productCode, String tariffId) {
        try {
            var schedule = mayak.productSchedule(token, fingerprint, productCode);
            for (var period : schedule) {
                // Each schedule period carries a tariff_list array. A missing field reads as an
                // empty node, so such a period is skipped, and the first tariff whose id equals
                // the configured one wins.
                for (var tariff : period.path("tariff_list")) {
                    if (!tariffId.equals(tariff.path("id").asText())) {
                        continue;
                    }
                    // A missing price reads as 0, and a missing currency defaults to 643, which
                    // currencyOf turns into RUB.
                    return new Offer(
                            plan.name(),
                            productCode,
                            tariffId,
                            tariff.path("price").asLong(0L),
                            currencyOf(tariff.path("currency").asText("643"))
                    );
                }
            }
            log.warn("[Payments] \u0442\u0430\u0440\u0438\u0444 {} \u0443 \u043f\u0440\u043e\u0434\u0443\u043a\u0442\u0430 {} \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0432 \u0440\u0430\u0441\u043f\u0438\u0441\u0430\u043d\u0438\u0438", tariffId, productCode);
        } catch (MayakException unavailable) {
            log.warn("[Payments] \u0446\u0435\u043d\u0430 \u043f\u0440\u043e\u0434\u0443\u043a\u0442\u0430 {} \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0430: {}", productCode, unavailable.getMessage());
        }
        return new Offer(plan.name(), productCode, tariffId, null, null);
    }

    /** Числовой код валюты {@code 643} → {@code RUB}, остальные как есть. */
    private static String currencyOf(String code) {
        // For example, 643 gives RUB, while any other code, including an empty string, passes
        // through unchanged.
        return "643".equals(code) ? "RUB" : code;
    }

    /** Запасной каталог — из настроек узла, без цен. */
    private List<Offer> fromSettings() {
        List<Offer> offers = new ArrayList<>();
        // Plan keys are copied as they are, without the PlanType check that offers() applies, and
        // only entries that also have a tariff are kept.
        properties.getMayak().getProduct().forEach((plan, product) -> {
            String tariffId = properties.getMayak().getTariff().get(plan);
            if (tariffId != null) {
                offers.add(new Offer(plan, product, tariffId, null, null));
            }
        });
        return offers;
    }

    /** Услуга, которую можно выбрать на странице оплаты. */
    public record Offer(String plan, String productId, String tariffId, Long price, String currency) {
    }

    private record Cached(List<Offer> offers, Instant until) {
    }
}
