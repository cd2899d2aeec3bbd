/*
 * Binds audit settings from Spring properties into one immutable component that other beans read
 * through getters; each property has a default in its @Value placeholder. The constructor
 * normalizes only a few values. The mode and read policy are trimmed, uppercased and turned into
 * enums, and the secret and temp directory are trimmed to non-null strings. The allowed-roles CSV
 * becomes an unmodifiable role set that is never empty. Numeric limits are stored as given with no
 * range checks here, so any clamping happens in the classes that read them, as the circuit breaker
 * does.
 */
package com.eldanix.audit;

import com.eldanix.model.RoleType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Getter
public class AuditConfig {
    private final AuditMode mode;
    private final int retentionDays;

    private final boolean tamperEvidentEnabled;
    /**
     * Trimmed and never null; an unset property yields an empty string.
     */
    private final String tamperEvidentSecret;

    private final AuditReadPolicy readPolicy;
    /**
     * Unmodifiable and never empty, since parseRoles falls back to three roles when nothing valid
     * is configured.
     */
    private final Set<RoleType> readAllowedRoles;

    private final int exportMaxEvents;
    /**
     * Default 26214400 is 25 x 1024 x 1024 bytes, i.e. 25 MiB.
     */
    private final int exportMaxBytes;
    private final int exportMaxMs;

    private final boolean exportPartialEnabled;
    /**
     * Default 16384 bytes is 16 KiB.
     */
    private final int exportPartialFooterReserveBytes;
    /**
     * Empty string, never null, when the property is unset.
     */
    private final String exportTempDir; // optional

    private final boolean exportRateLimitEnabled;
    private final int exportRateLimitPerMinute;
    private final int exportRateLimitCacheMaxSize;
    private final int exportRateLimitCacheTtlSeconds;

    private final boolean exportConcurrencyEnabled;
    private final int exportConcurrencyPerKey;
    private final int exportConcurrencyAcquireTimeoutMs;
    private final int exportConcurrencyRetryAfterSeconds;
    private final int exportConcurrencyCacheMaxSize;
    private final int exportConcurrencyCacheTtlSeconds;

    private final boolean dbCircuitEnabled;
    /**
     * The circuit breaker raises this and slow-calls-to-open to at least 1 and raises open-ms to
     * at least 1000 ms. It treats a slow-call-ms of 0 or less as turning slow-call detection off.
     */
    private final int dbCircuitFailuresToOpen;
    private final int dbCircuitSlowCallsToOpen;
    private final int dbCircuitOpenMs;
    private final int dbCircuitSlowCallMs;

    private final int verifyMaxWindow;
    private final int verifyPageSize;

    private final boolean verifyRateLimitEnabled;
    private final int verifyRateLimitPerMinute;
    private final int verifyRateLimitCacheMaxSize;
    private final int verifyRateLimitCacheTtlSeconds;

    private final boolean deniedAuditEnabled;
    private final boolean mutationsAlwaysFull;

    /**
     * Spring injects every parameter from its placeholder; a property absent from the environment
     * takes the value after the colon, so for example audit.retention-days becomes 90.
     */
    public AuditConfig(
            @Value("${audit.mode:AGGREGATE}") String modeStr,
            @Value("${audit.retention-days:90}") int retentionDays,

            @Value("${audit.tamper-evident.enabled:false}") boolean tamperEvidentEnabled,
            @Value("${audit.tamper-evident.secret:}") String tamperEvidentSecret,

            @Value("${audit.read.policy:WORKSPACE_ADMIN}") String readPolicyStr,
            @Value("${audit.read.allowed-roles:mO,mSO,mA}") String allowedRolesStr,

            @Value("${audit.export.max-events:2000}") int exportMaxEvents,
            @Value("${audit.export.max-bytes:26214400}") int exportMaxBytes,
            @Value("${audit.export.max-ms:10000}") int exportMaxMs,

            @Value("${audit.export.partial.enabled:true}") boolean exportPartialEnabled,
            @Value("${audit.export.partial.footer-reserve-bytes:16384}") int exportPartialFooterReserveBytes,
            @Value("${audit.export.temp-dir:}") String exportTempDir,

            @Value("${audit.export.ratelimit.enabled:true}") boolean exportRateLimitEnabled,
            @Value("${audit.export.ratelimit.per-minute:10}") int exportRateLimitPerMinute,
            @Value("${audit.export.ratelimit.cache-max-size:50000}") int exportRateLimitCacheMaxSize,
            @Value("${audit.export.ratelimit.cache-ttl-seconds:600}") int exportRateLimitCacheTtlSeconds,

            // ========= EXPORT CONCURRENCY =========
            @Value("${audit.export.concurrency.enabled:true}") boolean exportConcurrencyEnabled,
            @Value("${audit.export.concurrency.per-key:1}") int exportConcurrencyPerKey,
            @Value("${audit.export.concurrency.acquire-timeout-ms:0}") int exportConcurrencyAcquireTimeoutMs,
            @Value("${audit.export.concurrency.retry-after-seconds:3}") int exportConcurrencyRetryAfterSeconds,
            @Value("${audit.export.concurrency.cache-max-size:50000}") int exportConcurrencyCacheMaxSize,
            @Value("${audit.export.concurrency.cache-ttl-seconds:600}") int exportConcurrencyCacheTtlSeconds,

            // ========= DB CIRCUIT BREAKER =========
            @Value("${audit.db.circuit.enabled:true}") boolean dbCircuitEnabled,
            @Value("${audit.db.circuit.failures-to-open:3}") int dbCircuitFailuresToOpen,
            @Value("${audit.db.circuit.slow-calls-to-open:3}") int dbCircuitSlowCallsToOpen,
            @Value("${audit.db.circuit.open-ms:30000}") int dbCircuitOpenMs,
            @Value("${audit.db.circuit.slow-call-ms:8000}") int dbCircuitSlowCallMs,

            @Value("${audit.verify.max-window:5000}") int verifyMaxWindow,
            @Value("${audit.verify.page-size:1000}") int verifyPageSize,
            @Value("${audit.verify.ratelimit.enabled:true}") boolean verifyRateLimitEnabled,
            @Value("${audit.verify.ratelimit.per-minute:30}") int verifyRateLimitPerMinute,
            @Value("${audit.verify.ratelimit.cache-max-size:50000}") int verifyRateLimitCacheMaxSize,
            @Value("${audit.verify.ratelimit.cache-ttl-seconds:600}") int verifyRateLimitCacheTtlSeconds,

            @Value("${audit.denied.enabled:true}") boolean deniedAuditEnabled,
            @Value("${audit.mutations.always-full:true}") boolean mutationsAlwaysFull
    ) {
        // valueOf needs an exact name match, so trimming and uppercasing let " aggregate " resolve
        // to AGGREGATE. An unknown name throws IllegalArgumentException and the bean fails to be
        // created.
        this.mode = AuditMode.valueOf(modeStr.trim().toUpperCase());
        this.retentionDays = retentionDays;

        this.tamperEvidentEnabled = tamperEvidentEnabled;
        this.tamperEvidentSecret = tamperEvidentSecret != null ? tamperEvidentSecret.trim() : "";

        // Same normalization as the mode; an unknown policy name also stops bean creation.
        this.readPolicy = AuditReadPolicy.valueOf(readPolicyStr.trim().toUpperCase());
        // Wrapped so callers of the getters cannot change the shared set.
        this.readAllowedRoles = Collections.unmodifiableSet(parseRoles(allowedRolesStr));

        this.exportMaxEvents = exportMaxEvents;
        this.exportMaxBytes = exportMaxBytes;
        this.exportMaxMs = exportMaxMs;

        this.exportPartialEnabled = exportPartialEnabled;
        this.exportPartialFooterReserveBytes = exportPartialFooterReserveBytes;
        this.exportTempDir = exportTempDir != null ? exportTempDir.trim() : "";

        this.exportRateLimitEnabled = exportRateLimitEnabled;
        this.exportRateLimitPerMinute = exportRateLimitPerMinute;
        this.exportRateLimitCacheMaxSize = exportRateLimitCacheMaxSize;
        this.exportRateLimitCacheTtlSeconds = exportRateLimitCacheTtlSeconds;

        this.exportConcurrencyEnabled = exportConcurrencyEnabled;
        this.exportConcurrencyPerKey = exportConcurrencyPerKey;
        this.exportConcurrencyAcquireTimeoutMs = exportConcurrencyAcquireTimeoutMs;
        this.exportConcurrencyRetryAfterSeconds = exportConcurrencyRetryAfterSeconds;
        this.exportConcurrencyCacheMaxSize = exportConcurrencyCacheMaxSize;
        this.exportConcurrencyCacheTtlSeconds = exportConcurrencyCacheTtlSeconds;

        this.dbCircuitEnabled = dbCircuitEnabled;
        this.dbCircuitFailuresToOpen = dbCircuitFailuresToOpen;
        this.dbCircuitSlowCallsToOpen = dbCircuitSlowCallsToOpen;
        this.dbCircuitOpenMs = dbCircuitOpenMs;
        this.dbCircuitSlowCallMs = dbCircuitSlowCallMs;

        this.verifyMaxWindow = verifyMaxWindow;
        this.verifyPageSize = verifyPageSize;
        this.verifyRateLimitEnabled = verifyRateLimitEnabled;
        this.verifyRateLimitPerMinute = verifyRateLimitPerMinute;
        this.verifyRateLimitCacheMaxSize = verifyRateLimitCacheMaxSize;
        this.verifyRateLimitCacheTtlSeconds = verifyRateLimitCacheTtlSeconds;

        this.deniedAuditEnabled = deniedAuditEnabled;
        this.mutationsAlwaysFull = mutationsAlwaysFull;
    }

    /**
     * Parses a comma-separated list of role names. For example "mO, bogus,,mA" gives {mO, mA}, and
     * a blank string or a list with no valid names gives the default {mO, mSO, mA}.
     */
    private Set<RoleType> parseRoles(String csv) {
        if (csv == null || csv.isBlank()) {
            return EnumSet.of(RoleType.mO, RoleType.mSO, RoleType.mA);
        }
        EnumSet<RoleType> out = EnumSet.noneOf(RoleType.class);
        // String.split never yields null elements, and the isEmpty check skips blank pieces from
        // doubled or spaced commas.
        for (String raw : csv.split(",")) {
            if (raw == null) continue;
            String t = raw.trim();
            if (t.isEmpty()) continue;
            try {
                // Unlike the mode and policy, role names are not uppercased, so they must match
                // the enum constant names exactly, including case; mismatches are silently
                // dropped.
                out.add(RoleType.valueOf(t));
            } catch (IllegalArgumentException ignored) {
                // ignorar valores inválidos (safe default)
            }
        }
        // Reached when every entry was invalid, so a misconfigured list falls back to the same
        // default as a blank one instead of yielding an empty set.
        if (out.isEmpty()) {
            out.add(RoleType.mO);
            out.add(RoleType.mSO);
            out.add(RoleType.mA);
        }
        return out;
    }

    /**
     * Returns the same unmodifiable set as the Lombok-generated getReadAllowedRoles.
     */
    public Set<RoleType> getAllowedRoles() {
        return readAllowedRoles;
    }
}
