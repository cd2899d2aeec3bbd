/*
 * Throttles how often an authenticated user can open the sync stream from one device. Requests
 * whose normalized path is the stream endpoint, or a path below it, reach doFilterInternal, which
 * keys a per-minute allowance on the user id plus the resolved device key. It draws from the
 * distributed store when that store reports itself enabled, and otherwise from an in-memory cache
 * of token buckets built in init. Over-limit requests get a 429 with a JSON body and a Retry-After
 * header in whole seconds, and the rest continue down the chain. A scheduled task evicts stale
 * cache entries, and snapshot reports how many limiters exist.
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

import jakarta.annotation.PostConstruct;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 18)
public class SyncStreamConnectRateLimitFilter extends OncePerRequestFilter {

    /**
     * Number of live limiter entries, taken from the distributed store or from the local cache's
     * size estimate.
     */
    public record Snapshot(long buckets) {}

    private final ObjectMapper objectMapper;
    private final SyncDistributedRateLimitStore distributedStore;

    /**
     * Local buckets keyed by user and device, assigned in init; other methods check for null in
     * case init has not run yet.
     */
    private Cache<String, Bucket> buckets;

    @Value("${sync.sse.stream.ratelimit.enabled:true}")
    private boolean enabled;

    @Value("${sync.sse.stream.ratelimit.connect-per-minute:60}")
    private int connectPerMinute;

    @Value("${sync.sse.stream.ratelimit.cache-max-size:10000}")
    private int cacheMaxSize;

    @Value("${sync.sse.stream.ratelimit.cache-ttl-seconds:300}")
    private int cacheTtlSeconds;

    @Value("${sync.sse.stream.ratelimit.distributed.enabled:true}")
    private boolean distributedEnabled;

    public SyncStreamConnectRateLimitFilter(
            ObjectMapper objectMapper,
            SyncDistributedRateLimitStore distributedStore
    ) {
        this.objectMapper = objectMapper;
        this.distributedStore = distributedStore;
    }

    @PostConstruct
    public void init() {
        // Clamps the config so the cache holds at least one entry and expires entries after at
        // least 60 idle seconds; a TTL of 0 becomes one minute, and an idle key's bucket is
        // dropped and later recreated full.
        buckets = Caffeine.newBuilder()
                .maximumSize(Math.max(1, cacheMaxSize))
                .expireAfterAccess(Duration.ofSeconds(Math.max(60, cacheTtlSeconds)))
                .build();
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // When limiting is disabled or the path cannot be resolved, the filter is skipped
        // entirely.
        if (!enabled) return true;
        String uri = RequestPathUtil.normalizedPath(request);
        if (uri == null) return true;
        // Matches the exact endpoint or its subpaths only, so a path such as /v1/sync/streamX is
        // not limited.
        return !(uri.equals("/v1/sync/stream") || uri.startsWith("/v1/sync/stream/"));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        UserPrincipal principal = getPrincipal();
        // Anonymous requests, and principals that are not a UserPrincipal, pass through without
        // being counted.
        if (principal == null) {
            filterChain.doFilter(request, response);
            return;
        }

        String userKey = principal.getId().toString();
        String deviceKey = SyncDeviceKeyResolver.resolveDeviceKey(request);
        if (useDistributedStore()) {
            // The shared key is prefixed and separated by colons, and a configured limit of 0 or
            // less is raised to 1.
            SyncDistributedRateLimitStore.ConsumeDecision decision = distributedStore.tryConsume(
                    "sync:sse:" + userKey + ":" + deviceKey,
                    Math.max(1, connectPerMinute)
            );
            if (!decision.consumed()) {
                write429(response, decision.retryAfterMs(), SyncErrorResponseDTO.rateLimited(decision.retryAfterMs()));
                return;
            }
        } else {
            String key = userKey + "|" + deviceKey;
            Cache<String, Bucket> localBuckets = this.buckets;
            // Covers a request that arrives before the post-construct hook has built the cache.
            if (localBuckets == null) {
                init();
                localBuckets = this.buckets;
            }

            // Each key's bucket is created on first use with the limit current at that moment, so
            // buckets already cached keep their old limit.
            Bucket bucket = localBuckets.get(key, k -> newBucket(Math.max(1, connectPerMinute)));
            ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);

            if (!probe.isConsumed()) {
                // The wait is rounded up to whole milliseconds; for example, 1,500,001 ns becomes
                // 2 ms.
                long retryMs = nanosToMsCeil(probe.getNanosToWaitForRefill());
                write429(response, retryMs, SyncErrorResponseDTO.rateLimited(retryMs));
                return;
            }
        }

        filterChain.doFilter(request, response);
    }

    private boolean useDistributedStore() {
        return distributedEnabled && distributedStore != null && distributedStore.isDistributedEnabled();
    }

    private Bucket newBucket(long perMinute) {
        long cap = Math.max(1, perMinute);
        // Refills the full capacity in one step each minute rather than gradually, so with 60 per
        // minute a client can open 60 streams back to back and must then wait for the next refill.
        Bandwidth bw = Bandwidth.classic(cap, Refill.intervally(cap, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(bw).build();
    }

    private void write429(HttpServletResponse response, long retryAfterMs, Object body) throws IOException {
        response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        // Rounds up to whole seconds with a minimum of 1, so 1 ms gives 1 and 2500 ms gives 3.
        long secs = Math.max(1, (long) Math.ceil(retryAfterMs / 1000.0));
        response.setHeader("Retry-After", String.valueOf(secs));
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(objectMapper.writeValueAsString(body));
    }

    private long nanosToMsCeil(long nanos) {
        // toMillis truncates, so any leftover nanoseconds add 1; the floor of 1 makes 0 ns come
        // out as 1 ms.
        return Math.max(1, TimeUnit.NANOSECONDS.toMillis(nanos) + (nanos % 1_000_000L > 0 ? 1 : 0));
    }

    private UserPrincipal getPrincipal() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.isAuthenticated()) {
            Object p = auth.getPrincipal();
            if (p instanceof UserPrincipal up) return up;
            return null;
        }
        return null;
    }

    @Scheduled(fixedDelayString = "${sync.sse.stream.ratelimit.cleanup-ms:60000}")
    public void cleanupCache() {
        Cache<String, Bucket> local = this.buckets;
        // Runs Caffeine's pending maintenance so expired entries are removed even while no
        // requests touch the cache.
        if (local != null) local.cleanUp();
    }

    public Snapshot snapshot() {
        if (useDistributedStore()) {
            SyncDistributedRateLimitStore.Snapshot snapshot = distributedStore.snapshot();
            return new Snapshot(snapshot.entries());
        }
        Cache<String, Bucket> local = this.buckets;
        // Reports zero when init has never run.
        if (local == null) return new Snapshot(0);
        return new Snapshot(Math.max(0, local.estimatedSize()));
    }
}
