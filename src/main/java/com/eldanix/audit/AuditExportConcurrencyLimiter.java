package com.eldanix.audit;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Component;

/**
 * Caps concurrent audit exports per user and workspace ({@code audit.export.concurrency.*}):
 * at most {@code per-key} exports run at once for one key; a caller waits up to
 * {@code acquire-timeout-ms} for a slot.
 */
@Component
public class AuditExportConcurrencyLimiter {

    private final AuditConfig config;
    private final Cache<String, Semaphore> permits;

    public AuditExportConcurrencyLimiter(AuditConfig config) {
        this.config = config;
        this.permits = Caffeine.newBuilder()
                .weakValues()
                .build();
    }

    /** A held export slot; {@link #close()} gives it back (only once). */
    public static final class Lease implements AutoCloseable {
        private final Semaphore semaphore;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        private Lease(Semaphore semaphore) {
            this.semaphore = semaphore;
        }

        @Override
        public void close() {
            if (semaphore != null && closed.compareAndSet(false, true)) {
                semaphore.release();
            }
        }
    }

    /** A lease, or null when the key already runs its allowed number of exports. */
    public Lease tryAcquire(UUID userId, UUID workspaceId) {
        if (!config.isExportConcurrencyEnabled()) {
            return new Lease(null);
        }
        String key = userId + "|" + workspaceId;
        int perKey = Math.max(1, config.getExportConcurrencyPerKey());
        Semaphore semaphore = permits.get(key, k -> new Semaphore(perKey));
        try {
            int timeoutMs = Math.max(0, config.getExportConcurrencyAcquireTimeoutMs());
            boolean acquired = timeoutMs == 0
                    ? semaphore.tryAcquire()
                    : semaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
            return acquired ? new Lease(semaphore) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
