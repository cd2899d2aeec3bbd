package com.eldanix.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.util.ClientIpResolver;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Refill;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Bucket4j rate limiter bounding online PIN guessing. Failures are throttled per (item, client IP): each bucket hands
 * out [failuresPerWindow] tokens, refills them as a whole once per [window], and a successful check resets the bucket.
 * Buckets live in a bounded Caffeine cache so a sweep over random item ids cannot exhaust memory.
 *
 * <p>Scope is per-instance: each node keeps its own counters.</p>
 */
@Service
public class PinAttemptLimiter {

    /** Upper bound on cached buckets. */
    private static final long MAX_BUCKETS = 100_000;

    /** Key fragment when the request carried no resolvable address: a shared bucket, never a pass. */
    private static final String NO_ADDRESS = "unknown";

    private final int failuresPerWindow;
    private final Duration window;
    private final Cache<String, Bucket> buckets;

    public PinAttemptLimiter(@Value("${security.pin.failuresPerWindow:10}") int failuresPerWindow,
                             @Value("${security.pin.windowMinutes:5}") int windowMinutes) {
        // Values below 1 from configuration are raised to 1, so a bucket always holds at least one
        // token.
        this.failuresPerWindow = Math.max(1, failuresPerWindow);
        this.window = Duration.ofMinutes(Math.max(1, windowMinutes));
        // Reads count as access. A bucket idle for four windows has already refilled, so evicting
        // it loses no failure count.
        this.buckets = Caffeine.newBuilder()
                .maximumSize(MAX_BUCKETS)
                .expireAfterAccess(window.multipliedBy(4))
                .build();
    }

    /**
     * True while the caller still has attempts left in the current window. An untouched bucket is full, so the first
     * attempt is always allowed.
     */
    public boolean allowAttempt(UUID workspaceItemId) {
        // Each allowed attempt takes a token up front, so parallel guesses cannot all pass on the
        // same token. recordSuccess gives the tokens back by resetting the bucket.
        return bucketFor(workspaceItemId).tryConsume(1);
    }

    /** HTTP Retry-After value for an exhausted bucket: whole seconds until one attempt refills, never below 1. */
    public long retryAfterSeconds(UUID workspaceItemId) {
        Bucket bucket = bucketFor(workspaceItemId);
        if (bucket.getAvailableTokens() > 0) return 0;
        // For example, with a 5-minute window emptied 2 minutes ago, about 180 seconds remain.
        long nanosToRefill = bucket.estimateAbilityToConsume(1).getNanosToWaitForRefill();
        // Rounded up to whole seconds, so a client that waits this long finds the attempt refilled.
        long seconds = (Math.max(0, nanosToRefill) + 999_999_999L) / 1_000_000_000L;
        return Math.max(1, seconds);
    }

    public void recordFailure(UUID workspaceItemId) {
        // allowAttempt already took this attempt's token, so a failure keeps it spent. Touching the
        // bucket keeps its count cached.
        bucketFor(workspaceItemId);
    }

    public void recordSuccess(UUID workspaceItemId) {
        // The next access creates a fresh, full bucket for this item and address.
        buckets.invalidate(key(workspaceItemId));
    }

    private Bucket bucketFor(UUID workspaceItemId) {
        return buckets.get(key(workspaceItemId), ignored -> newBucket());
    }

    private Bucket newBucket() {
        return Bucket.builder()
                .addLimit(Bandwidth.classic(failuresPerWindow, Refill.intervally(failuresPerWindow, window)))
                .build();
    }

    private String key(UUID workspaceItemId) {
        return workspaceItemId + "|" + callerAddress();
    }

    private String callerAddress() {
        // Outside a servlet request, all callers for an item share the single NO_ADDRESS bucket.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs) {
            HttpServletRequest request = attrs.getRequest();
            String resolved = ClientIpResolver.resolve(request);
            return resolved != null && !resolved.isBlank() ? resolved : NO_ADDRESS;
        }
        return NO_ADDRESS;
    }
}
