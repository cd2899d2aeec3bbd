/*
 * Guards database calls with a three-state breaker kept in atomics. An openUntilMs of 0 means
 * closed, a future time means open, and a past nonzero time means half-open, where tryAcquire lets
 * a single probe through by setting probing. Callers ask tryAcquire before the call and report
 * afterwards with onSuccess or onFailure; onSuccess hands calls at or above the slow threshold to
 * onSlow. Enough consecutive failures or slow calls open the breaker, a fast successful probe
 * closes it, and a failed or slow probe opens it again.
 */
package com.eldanix.audit;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * Circuit breaker ligero para proteger a la BD.
 *
 * <p>Comportamiento:
 * - En half-open, se permite 1 probe. Si falla o es lento -> re-open.
 */
@Component
public class AuditDbCircuitBreaker {

    private final AuditConfig config;
    private final AuditMetrics metrics;

    /**
     * Stays at the expired end time after the open period ends; only a successful probe sets it
     * back to 0.
     */
    private final AtomicLong openUntilMs = new AtomicLong(0L);
    private final AtomicBoolean probing = new AtomicBoolean(false);

    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    private final AtomicInteger consecutiveSlow = new AtomicInteger(0);

    public AuditDbCircuitBreaker(AuditConfig config, AuditMetrics metrics) {
        this.config = config;
        this.metrics = metrics;
    }

    public boolean isEnabled() {
        return config.isDbCircuitEnabled();
    }

    public boolean tryAcquire() {
        if (!isEnabled()) return true;

        long now = System.currentTimeMillis();
        long until = openUntilMs.get();
        if (until <= 0) {
            return true; // closed
        }
        if (now < until) {
            metrics.dbCircuitBlockedCounter.increment();
            return false; // open
        }

        // half-open: permitir 1 probe
        if (probing.compareAndSet(false, true)) {
            // Only the caller whose compareAndSet won gets here, so concurrent callers in
            // half-open see at most one probe admitted.
            metrics.dbCircuitProbeCounter.increment();
            return true;
        }

        // ya hay probe en ejecución
        metrics.dbCircuitBlockedCounter.increment();
        return false;
    }

    public void onSuccess(long elapsedMs) {
        if (!isEnabled()) return;
        // With the default 8000 ms, a call that succeeded in 9000 ms is handled by onSlow rather
        // than as a success. A value of 0 or less turns slow detection off.
        int slowMs = Math.max(0, config.getDbCircuitSlowCallMs());
        if (slowMs > 0 && elapsedMs >= slowMs) {
            onSlow(elapsedMs);
            return;
        }

        consecutiveFailures.set(0);
        consecutiveSlow.set(0);

        if (probing.get()) {
            // cerrar
            probing.set(false);
            openUntilMs.set(0L);
        }
    }

    public void onSlow(long elapsedMs) {
        if (!isEnabled()) return;

        // Each kind of event resets the other counter, so only unbroken runs count: with a
        // threshold of 3, the sequence slow, failure, slow leaves the slow count at 1.
        int slowCount = consecutiveSlow.incrementAndGet();
        consecutiveFailures.set(0);

        if (probing.get()) {
            reopen("half_open_slow");
            return;
        }

        int toOpen = Math.max(1, config.getDbCircuitSlowCallsToOpen());
        if (slowCount >= toOpen) {
            open("slow_calls");
        }
    }

    public void onFailure(Throwable t, long elapsedMs) {
        if (!isEnabled()) return;

        int failureCount = consecutiveFailures.incrementAndGet();
        consecutiveSlow.set(0);

        if (probing.get()) {
            reopen("half_open_failure");
            return;
        }

        int toOpen = Math.max(1, config.getDbCircuitFailuresToOpen());
        if (failureCount >= toOpen) {
            open("failures");
        }
    }

    public long retryAfterSeconds() {
        long until = openUntilMs.get();
        if (until <= 0) return 0;
        long now = System.currentTimeMillis();
        if (now >= until) return 0;
        long ms = until - now;
        // Truncates to whole seconds with a floor of 1: 1500 ms left gives 1, and 400 ms gives 1
        // rather than 0.
        return Math.max(1, TimeUnit.MILLISECONDS.toSeconds(ms));
    }

    private void open(String reason) {
        long ms = Math.max(1000L, config.getDbCircuitOpenMs());
        openUntilMs.set(System.currentTimeMillis() + ms);
        // Clearing probing and both counters lets the first tryAcquire after the new period ends
        // start a fresh probe, with counting restarting from zero.
        probing.set(false);
        consecutiveFailures.set(0);
        consecutiveSlow.set(0);
        metrics.dbCircuitOpenCounter.increment();
    }

    private void reopen(String reason) {
        open(reason);
    }

    /**
     * Heurística simple: nos interesa proteger BD, no errores de validación/autorización/parseo.
     */
    public static boolean isDbException(Throwable t) {
        // t and its causes are tested as DataAccessException and matched by package prefix, and
        // the walk stops after 8 cause levels, which also ends cyclic cause chains.
        if (t == null) return false;
        if (t instanceof DataAccessException) return true;

        // recorrer la cadena de causas (máx. 8 niveles)
        Throwable cause = t;
        int depth = 0;
        // For example, a java.sql.SQLException wrapped in a RuntimeException matches at depth 1,
        // while an IllegalArgumentException with no cause returns false.
        while (cause != null && depth <= 8) {
            if (cause instanceof DataAccessException) return true;
            // Hibernate/JPA/JDBC
            String name = cause.getClass().getName();
            if (name.startsWith("org.hibernate.")
                    || name.startsWith("jakarta.persistence.")
                    || name.startsWith("java.sql.")) {
                return true;
            }
            cause = cause.getCause();
            depth++;
        }
        return false;
    }
}
