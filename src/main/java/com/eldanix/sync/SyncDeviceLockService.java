/*
 * Wraps the database lease service as a per user-and-device sync lock. Callers build a lock key
 * with lockKey, then acquire, extend and release leases through this class. Every key-based lookup
 * prefixes the key with a sync namespace before it reaches the lease service. The Lease handed
 * back keeps only the key and token of the underlying lease, and extend and release rebuild an
 * underlying lease from those two values.
 */
package com.eldanix.sync;

import com.eldanix.cluster.DbLeaseService;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Device sync lock facade backed by {@link DbLeaseService}.
 */
@Service
public class SyncDeviceLockService {

    /**
     * Its constructor is package-private, so callers outside the package obtain a Lease only from
     * tryAcquire or extend.
     */
    public static final class Lease {
        private final String key;
        private final String token;

        Lease(String key, String token) {
            this.key = key;
            this.token = token;
        }

        public String key() {
            return key;
        }

        public String token() {
            return token;
        }
    }

    private final DbLeaseService leaseService;

    public SyncDeviceLockService(DbLeaseService leaseService) {
        this.leaseService = Objects.requireNonNull(leaseService, "leaseService");
    }

    public String lockKey(final String userKey, final String deviceKey) {
        return userKey + "|" + deviceKey;
    }

    private String dbKey(final String lockKey) {
        return "sync:" + lockKey;
    }

    public boolean isLocked(final String lockKey) {
        return leaseService.isLocked(dbKey(lockKey));
    }

    public long remainingMs(final String lockKey) {
        return leaseService.remainingMs(dbKey(lockKey));
    }

    public Optional<Lease> tryAcquire(final String lockKey, final long ttlMs) {
        final var leaseOpt = leaseService.tryAcquire(dbKey(lockKey), ttlMs);
        if (leaseOpt.isEmpty()) {
            return Optional.empty();
        }
        final var lease = leaseOpt.get();
        // Stores the key exactly as the lease service returned it; extend and release pass it back
        // without prefixing it again, unlike isLocked and tryAcquire.
        return Optional.of(new Lease(lease.key(), lease.token()));
    }

    public Optional<Lease> extend(final Lease lease, final long ttlMs) {
        if (lease == null) return Optional.empty();
        final var leaseOpt = leaseService.extend(
                new DbLeaseService.Lease(lease.key(), lease.token(), "", 0L),
                ttlMs);
        if (leaseOpt.isEmpty()) {
            return Optional.empty();
        }
        final var extended = leaseOpt.get();
        return Optional.of(new Lease(extended.key(), extended.token()));
    }

    public boolean release(final Lease lease) {
        if (lease == null) return false;
        return leaseService.release(new DbLeaseService.Lease(lease.key(), lease.token(), "", 0L));
    }
}
