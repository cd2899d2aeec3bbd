package com.eldanix.aigate;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Тариф шлюза на токены: журнал цен по дням и тариф конкретной установки.
 */
@Service
public class AiDonorPricing {

    private static final Logger log = LoggerFactory.getLogger(AiDonorPricing.class);

    /** Стартовый тариф — 1 USD за миллион токенов — действует до первой записи в журнале тарифа. */
    private static final long DEFAULT_PRICE_MICRO_USD_PER_M = 1_000_000L;

    private final AiDonorPriceRepository prices;
    private final Clock clock;

    @Autowired
    public AiDonorPricing(AiDonorPriceRepository prices,
                          @Value("${ai.gate.zone:UTC}") String zone) {
        this.prices = prices;
        // An unknown zone id throws here and fails startup. The zone decides where each tariff day
        // begins.
        this.clock = Clock.system(ZoneId.of(zone));
    }

    /**
     * A fixed clock pins today(), so scheduling and lookups become deterministic.
     */
    AiDonorPricing(AiDonorPriceRepository prices, Clock clock) {
        this.prices = prices;
        this.clock = clock;
    }

    public LocalDate today() {
        return LocalDate.now(clock);
    }

    /** Действующая цена на дату: самый поздний тариф не позже её, иначе — стартовая. */
    public long priceOn(LocalDate day) {
        // An empty journal, or one holding only future dates, yields the default 1_000_000
        // micro-USD (1 USD) per million.
        return prices.findFirstByEffectiveOnLessThanEqualOrderByEffectiveOnDesc(day)
                .map(AiDonorPrice::getPriceMicroUsdPerMillion)
                .orElse(DEFAULT_PRICE_MICRO_USD_PER_M);
    }

    public long priceToday() {
        return priceOn(today());
    }

    public long priceTomorrow() {
        // Returns the row planned for tomorrow if one exists. Otherwise today's effective price
        // carries over.
        return priceOn(today().plusDays(1));
    }

    /** Уже назначенный на завтра тариф — строка на дату {@code сегодня + 1}, если есть. */
    public Optional<AiDonorPrice> plannedForTomorrow() {
        return prices.findByEffectiveOn(today().plusDays(1));
    }

    /** Назначает завтрашний тариф; на одну дату — одна строка, повторное сохранение перезаписывает. */
    @Transactional
    public AiDonorPrice scheduleForTomorrow(long priceMicroUsdPerMillion, String setBy) {
        // Zero or negative prices are rejected, which keeps every journal row above zero.
        if (priceMicroUsdPerMillion <= 0) {
            throw new IllegalArgumentException("Цена должна быть больше нуля");
        }
        LocalDate tomorrow = today().plusDays(1);
        // An existing row for tomorrow is reused. Its id, date and createdAt stay, and only the
        // price and author change.
        AiDonorPrice row = prices.findByEffectiveOn(tomorrow).orElseGet(AiDonorPrice::new);
        if (row.getId() == null) {
            row.setId(UUID.randomUUID());
            row.setEffectiveOn(tomorrow);
            row.setCreatedAt(new Date());
        }
        row.setPriceMicroUsdPerMillion(priceMicroUsdPerMillion);
        row.setSetBy(setBy);
        log.info("ai-gate: цена на {} назначена {} мкд за миллион, автор {}",
                tomorrow, priceMicroUsdPerMillion, setBy);
        return prices.save(row);
    }

    /**
     * Тариф клиента: явная положительная цена установки, иначе сегодняшняя общая цена.
     */
    public long tariffFor(AiGateInstallation acceptor) {
        // An installation price that is null, zero or negative falls back to the shared price for
        // today.
        if (acceptor != null
                && acceptor.getPriceMicroUsdPerMillion() != null
                && acceptor.getPriceMicroUsdPerMillion() > 0) {
            return acceptor.getPriceMicroUsdPerMillion();
        }
        return priceToday();
    }

    /** Цена вызова в мкд USD: токены × тариф / 1_000_000, округление вверх. */
    public static long costOf(long contentTokens, long tariffMicroUsdPerMillion) {
        if (contentTokens <= 0) {
            return 0L;
        }
        // Rounds up. Example: 1_500 tokens at 1_000_000 gives 1_500 micro-USD. A single token at
        // any positive tariff costs at least 1.
        return Math.ceilDiv(contentTokens * tariffMicroUsdPerMillion, 1_000_000L);
    }
}
