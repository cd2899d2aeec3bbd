/*
 * Throttles authenticated requests under /v1/sync/ with token buckets: one per user and endpoint,
 * and one per user, device and endpoint. Spring calls shouldNotFilter first to skip disabled,
 * cursor and stream traffic. doFilterInternal then asks the quarantine service, checks the user
 * bucket before the device bucket, and answers 429 with a jittered Retry-After when either is
 * empty. Buckets live in the distributed store when it reports itself enabled, otherwise in two
 * local Caffeine caches that a scheduled task cleans up. Each rejection is reported to the
 * quarantine service and counted in a Micrometer counter tagged by endpoint.
 */
package com.eldanix.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.dto.sync.SyncErrorResponseDTO;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.RequestPathUtil;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.Refill;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs at HIGHEST_PRECEDENCE + 15 in the filter order, and OncePerRequestFilter limits it to one
 * pass per request.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 15)
public class SyncRateLimitFilter extends OncePerRequestFilter {

    /**
     * Bucket counts from snapshot(); in distributed mode the store's entry count goes in
     * userBuckets and deviceBuckets is 0.
     */
    public record Snapshot(long userBuckets, long deviceBuckets) {}

    private final ObjectMapper objectMapper;
    private final SyncRateLimitProperties props;
    private final SyncQuarantineService quarantineService;
    private final SyncDistributedRateLimitStore distributedStore;
    private final io.micrometer.core.instrument.MeterRegistry meterRegistry;
    /**
     * Local buckets keyed "userId|endpoint", used only when the distributed store is off.
     */
    private final Cache<String, Bucket> userBuckets;
    /**
     * Local buckets keyed "userId|deviceKey|endpoint", used only when the distributed store is
     * off.
     */
    private final Cache<String, Bucket> deviceBuckets;

    /**
     * Upper bound in ms of the random delay added to each retry time; it defaults to 300, and 0 or
     * below turns jitter off.
     */
    @org.springframework.beans.factory.annotation.Value("${sync.ratelimit.retry-after.jitter-ms:300}")
    private long retryAfterJitterMs;

    public SyncRateLimitFilter(ObjectMapper objectMapper,
                               SyncRateLimitProperties props,
                               SyncQuarantineService quarantineService,
                               SyncDistributedRateLimitStore distributedStore,
                               io.micrometer.core.instrument.MeterRegistry meterRegistry) {
        this.objectMapper = objectMapper;
        this.props = props;
        this.quarantineService = quarantineService;
        this.distributedStore = distributedStore;
        this.meterRegistry = meterRegistry;
        // Both caches hold at least 1 entry and expire entries idle for at least 60 s, so a
        // configured TTL of 30 s still gives 60 s; an evicted bucket is rebuilt full on the next
        // request.
        this.userBuckets = Caffeine.newBuilder()
                .maximumSize(Math.max(1, props.getCacheMaxSize()))
                .expireAfterAccess(Duration.ofSeconds(Math.max(60, props.getCacheTtlSeconds())))
                .build();
        this.deviceBuckets = Caffeine.newBuilder()
                .maximumSize(Math.max(1, props.getCacheMaxSize()))
                .expireAfterAccess(Duration.ofSeconds(Math.max(60, props.getCacheTtlSeconds())))
                .build();
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        if (!props.isEnabled()) {
            return true;
        }
        // A null path is let through rather than throttled.
        String uri = RequestPathUtil.normalizedPath(request);
        if (uri == null) {
            return true;
        }
        if (!uri.startsWith("/v1/sync/")) {
            return true;
        }
        // cursor and stream paths are not throttled here.
        if (uri.endsWith("/cursor")) {
            return true;
        }
        if (isStreamPath(uri)) {
            return true;
        }
        return false;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // Anonymous requests pass through unthrottled.
        UserPrincipal principal = getPrincipal();
        if (principal == null) {
            filterChain.doFilter(request, response);
            return;
        }

        String endpoint = endpointKey(request);
        String userKey = principal.getId().toString();
        String deviceKey = SyncDeviceKeyResolver.resolveDeviceKey(request);

        // The quarantine check comes before any token is taken, so a blocked client spends no
        // bucket tokens.
        if (!"cursor".equals(endpoint)) {
            SyncQuarantineService.Decision q = quarantineService.check(userKey, deviceKey);
            if (q.blocked()) {
                write429(response, q.retryAfterMs(), SyncErrorResponseDTO.quarantined(q.retryAfterMs(), q.blockUntilTs()));
                return;
            }
        }

        long deviceLpm = deviceLimitPerMinute(endpoint);
        // The user limit is never below the device limit: for push, device 60 and user 180 give
        // 180; for full, 10 and 18 give 18; a user full limit of 5 would become 10.
        long userLpm = Math.max(deviceLpm, userLimitPerMinute(endpoint));

        // If the user bucket rejects, the device bucket is left untouched; if the device bucket
        // rejects after the user bucket succeeded, the user token stays spent.
        if (useDistributedStore()) {
            // Store keys hold the endpoint before the IDs, so each endpoint has its own separate
            // limit.
            SyncDistributedRateLimitStore.ConsumeDecision userDecision = distributedStore.tryConsume("sync:user:" + endpoint + ":" + userKey, userLpm);
            if (!userDecision.consumed()) {
                long retryMs = addRetryJitter(userDecision.retryAfterMs());
                quarantineService.reportRateLimited(userKey, deviceKey);
                meterRegistry.counter("sync.rate_limited.count", "endpoint", endpoint).increment();
                write429(response, retryMs, SyncErrorResponseDTO.rateLimited(retryMs));
                return;
            }
            SyncDistributedRateLimitStore.ConsumeDecision deviceDecision = distributedStore.tryConsume("sync:device:" + endpoint + ":" + userKey + ":" + deviceKey, deviceLpm);
            if (!deviceDecision.consumed()) {
                long retryMs = addRetryJitter(deviceDecision.retryAfterMs());
                quarantineService.reportRateLimited(userKey, deviceKey);
                meterRegistry.counter("sync.rate_limited.count", "endpoint", endpoint).increment();
                write429(response, retryMs, SyncErrorResponseDTO.rateLimited(retryMs));
                return;
            }
        } else {
            // The bucket takes the limit in force when its key is first seen; a changed setting
            // applies only after the entry expires or is evicted.
            Bucket userBucket = userBuckets.get(userKey + "|" + endpoint, k -> newBucket(userLpm));
            ConsumptionProbe p1 = userBucket.tryConsumeAndReturnRemaining(1);
            if (!p1.isConsumed()) {
                // The wait until the next refill, rounded up to whole ms, plus jitter.
                long retryMs = addRetryJitter(nanosToMsCeil(p1.getNanosToWaitForRefill()));
                quarantineService.reportRateLimited(userKey, deviceKey);
                meterRegistry.counter("sync.rate_limited.count", "endpoint", endpoint).increment();
                write429(response, retryMs, SyncErrorResponseDTO.rateLimited(retryMs));
                return;
            }
            Bucket deviceBucket = deviceBuckets.get(userKey + "|" + deviceKey + "|" + endpoint, k -> newBucket(deviceLpm));
            ConsumptionProbe p2 = deviceBucket.tryConsumeAndReturnRemaining(1);
            if (!p2.isConsumed()) {
                long retryMs = addRetryJitter(nanosToMsCeil(p2.getNanosToWaitForRefill()));
                quarantineService.reportRateLimited(userKey, deviceKey);
                meterRegistry.counter("sync.rate_limited.count", "endpoint", endpoint).increment();
                write429(response, retryMs, SyncErrorResponseDTO.rateLimited(retryMs));
                return;
            }
        }

        filterChain.doFilter(request, response);
    }

    private boolean useDistributedStore() {
        return distributedStore != null && distributedStore.isDistributedEnabled();
    }

    private Bucket newBucket(long perMinute) {
        long cap = Math.max(1, perMinute);
        // Capacity and refill both equal the limit, and the intervally refill adds all tokens at
        // once after each full minute: with 60 a minute, 60 requests can pass in a burst and the
        // 61st waits for the next refill.
        Bandwidth bw = Bandwidth.classic(cap, Refill.intervally(cap, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(bw).build();
    }

    /**
     * Clamped to at least 1, so a zero or negative setting still allows one request a minute.
     */
    private long deviceLimitPerMinute(String endpoint) {
        return switch (endpoint) {
            case "cursor" -> Math.max(1, props.getCursorLimitPerMinute());
            case "changes" -> Math.max(1, props.getChangesLimitPerMinute());
            case "push" -> Math.max(1, props.getPushLimitPerMinute());
            case "full" -> Math.max(1, props.getFullLimitPerMinute());
            case "init" -> Math.max(1, props.getInitLimitPerMinute());
            default -> Math.max(1, props.getDefaultLimitPerMinute());
        };
    }

    /**
     * Not clamped here; the caller takes the max with the device limit, which is at least 1.
     */
    private long userLimitPerMinute(String endpoint) {
        return switch (endpoint) {
            case "cursor" -> props.getUserCursorLimitPerMinute();
            case "changes" -> props.getUserChangesLimitPerMinute();
            case "push" -> props.getUserPushLimitPerMinute();
            case "full" -> props.getUserFullLimitPerMinute();
            case "init" -> props.getUserInitLimitPerMinute();
            default -> props.getUserDefaultLimitPerMinute();
        };
    }

    private void write429(HttpServletResponse response, long retryAfterMs, Object body) throws IOException {
        response.setStatus(429);
        // Rounds up to whole seconds with a floor of 1: 1500 ms gives 2, 200 ms gives 1, 3000 ms
        // gives 3.
        long secs = Math.max(1L, (long) Math.ceil(retryAfterMs / 1000.0));
        response.setHeader("Retry-After", String.valueOf(secs));
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(objectMapper.writeValueAsString(body));
    }

    private long nanosToMsCeil(long nanos) {
        // Rounds up to ms with a floor of 1: 1,500,000 ns gives 1 + 1 = 2, 2,000,000 ns gives
        // exactly 2, and 0 gives 1.
        return Math.max(1, TimeUnit.NANOSECONDS.toMillis(nanos) + (nanos % 1_000_000L > 0 ? 1 : 0));
    }

    private long addRetryJitter(long retryMs) {
        long baseMs = Math.max(1L, retryMs);
        long jitterMs = Math.max(0L, retryAfterJitterMs);
        if (jitterMs <= 0L) {
            return baseMs;
        }
        // nextLong(bound) excludes the bound, so the +1 makes jitter run from 0 to jitterMs
        // inclusive; with the default 300, a 1200 ms wait becomes 1200 to 1500 ms.
        long extraMs = java.util.concurrent.ThreadLocalRandom.current().nextLong(jitterMs + 1L);
        return baseMs + extraMs;
    }

    private String endpointKey(HttpServletRequest request) {
        String uri = RequestPathUtil.normalizedPath(request);
        if (uri == null) {
            return "unknown";
        }
        // Suffixes are tried in this order; any other path maps to "unknown", which takes the
        // default limits.
        if (uri.endsWith("/cursor")) return "cursor";
        if (uri.endsWith("/changes")) return "changes";
        if (uri.endsWith("/push")) return "push";
        if (uri.endsWith("/full")) return "full";
        if (uri.endsWith("/init")) return "init";
        return "unknown";
    }

    private boolean isStreamPath(String uri) {
        if (uri == null) {
            return false;
        }
        // Matches /v1/sync/stream and anything below it, but not a sibling such as
        // /v1/sync/streams.
        return uri.equals("/v1/sync/stream") || uri.startsWith("/v1/sync/stream/");
    }

    private UserPrincipal getPrincipal() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // An unauthenticated context or a principal of any other type yields null, which the
        // caller treats as anonymous.
        if (auth == null || !auth.isAuthenticated()) {
            return null;
        }
        Object p = auth.getPrincipal();
        return p instanceof UserPrincipal up ? up : null;
    }

    /**
     * Caffeine runs expiry as part of cache use; calling cleanUp on a fixed delay (default 60000
     * ms) drops idle buckets even when no traffic arrives.
     */
    @Scheduled(fixedDelayString = "${sync.ratelimit.cache.cleanup-ms:60000}")
    public void cleanupCaches() {
        userBuckets.cleanUp();
        deviceBuckets.cleanUp();
    }

    public Snapshot snapshot() {
        if (useDistributedStore()) {
            SyncDistributedRateLimitStore.Snapshot snapshot = distributedStore.snapshot();
            return new Snapshot(snapshot.entries(), 0L);
        }
        // Caffeine's sizes are estimates, not exact counts.
        return new Snapshot(Math.max(0, userBuckets.estimatedSize()), Math.max(0, deviceBuckets.estimatedSize()));
    }
}
