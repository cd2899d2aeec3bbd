package com.eldanix.mobilepush;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Проверка ключей провайдеров пушей ({@link ApnsPushGateway} / {@link FcmPushGateway}): что заданный ключ
 * реально читается процессом.
 *
 * Результат для метрики кэшируется на {@link #CACHE_MS}; {@link #problems()} всегда проверяет заново.
 */
@Component
public class PushCredentialsCheck {

    /**
     * Results are cached for the gauge. problems() always checks again, so a startup or on-demand
     * check never returns a stale answer.
     */
    private static final Logger log = LoggerFactory.getLogger(PushCredentialsCheck.class);

    /** Как долго помнить результат проверки для метрики. */
    private static final long CACHE_MS = 60_000;

    // LinkedHashMap: проблемы идут в список и в лог в порядке объявления провайдеров.
    private final Map<String, Supplier<String>> providers = new LinkedHashMap<>();
    /**
     * The gauge callbacks and problems() can run on different threads, and both write to this map,
     * so it has to be concurrent.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private final Clock clock;

    @Autowired
    public PushCredentialsCheck(ApnsPushGateway apns,
                                FcmPushGateway fcm,
                                ObjectProvider<MeterRegistry> meterRegistry) {
        // When no MeterRegistry bean exists, this passes null and no gauges are registered. The
        // checks themselves still work.
        this(apns, fcm, meterRegistry.getIfAvailable(), Clock.systemUTC());
    }

    /**
     * Cache age is measured with this clock, so it decides when a gauge read checks the key again.
     */
    PushCredentialsCheck(ApnsPushGateway apns, FcmPushGateway fcm, MeterRegistry registry, Clock clock) {
        this.clock = clock;
        providers.put("apns", apns::credentialProblem);
        providers.put("fcm", fcm::credentialProblem);
        if (registry != null) {
            for (String provider : providers.keySet()) {
                // One gauge per provider, tagged with its name. The value is 1 when a problem is
                // present and 0 when the key reads. Each read may run a fresh check once the
                // cached result is older than CACHE_MS.
                Gauge.builder("layers.push.credentials.unreadable", this,
                                c -> c.cachedProblem(provider) != null ? 1 : 0)
                        .tag("provider", provider)
                        .description("1 — ключ провайдера пушей задан, но не читается")
                        .register(registry);
            }
        }
    }

    /** При старте пишет в лог каждую найденную проблему. */
    @EventListener(ApplicationReadyEvent.class)
    public void checkOnStartup() {
        problems().forEach((provider, problem) -> log.error("mobile push: {}", problem));
    }

    /** Проблемы по провайдерам — пустой словарь, если все исправно. Всегда проверяет заново, мимо кэша. */
    public Map<String, String> problems() {
        Map<String, String> problems = new LinkedHashMap<>();
        for (String provider : providers.keySet()) {
            String problem = fresh(provider);
            if (problem != null) {
                problems.put(provider, problem);
            }
        }
        return problems;
    }

    /** Для метрики: результат проверки не старше {@link #CACHE_MS}. */
    String cachedProblem(String provider) {
        Cached cached = cache.get(provider);
        // If the check ran at 10_000 ms, a read at 69_999 gets the cached result, and a read at
        // 70_000 checks again. A clock that moves backwards gives a negative age, which still
        // counts as fresh.
        if (cached != null && clock.millis() - cached.at() < CACHE_MS) {
            return cached.problem();
        }
        return fresh(provider);
    }

    /**
     * A provider name not in providers makes the lookup return null. The NPE that follows is
     * caught below and reported as a problem.
     */
    private String fresh(String provider) {
        String problem;
        try {
            problem = providers.get(provider).get();
        } catch (RuntimeException e) {
            // Сбой самой проверки тоже считается проблемой, а не роняет вызывающего.
            problem = "ключ " + provider + " не проверяется: " + e.getClass().getSimpleName();
        }
        // A null result is cached too, so a readable key is remembered as fine. Every fresh call,
        // including those from problems(), resets the gauge's cache age.
        cache.put(provider, new Cached(problem, clock.millis()));
        return problem;
    }

    private record Cached(String problem, long at) {
    }
}
