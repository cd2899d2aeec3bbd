package com.eldanix.appstore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.util.ClientIpResolver;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.Refill;
import io.jsonwebtoken.Claims;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

/**
 * Per-client rate limit for App Store mutation endpoints.
 *
 * <p>Caps install / start / stop / uninstall / forget / adopt / apply-drift /
 * cleanup / backup / restore at <b>10 requests per minute</b> using a Bucket4j
 * token bucket. Only POST requests are limited.
 *
 * <h3>Key</h3>
 *
 * The bucket is keyed by the subject of the {@code claims} request attribute
 * when present, falling back to the client IP. Each key gets its own
 * {@link Bucket} stored in a Caffeine cache with a 5-min post-access eviction.
 *
 * <h3>429 shape</h3>
 *
 * On limit: HTTP 429, {@code Retry-After: <seconds>} header, and an
 * {@code application/problem+json} body with {@code type, title, status,
 * detail, error, retryAfterSeconds}.
 */
@Component
@Profile("server")
@Order(Ordered.HIGHEST_PRECEDENCE + 27)
public class AppStoreRateLimitFilter extends OncePerRequestFilter {

    /**
     * The trailing slash means a POST to the bare app-store root is never limited.
     */
    private static final String PATH_PREFIX = "/data/auth/admin/api/app-store/";

    /**
     * This is both the bucket capacity and the per-minute refill, so a full burst of 10 is allowed
     * at once.
     */
    private static final int TOKENS_PER_MINUTE = 10;

    /** Mutation suffixes that consume the bucket. */
    private static final Set<String> LIMITED_SUFFIXES = Set.of(
        "install",
        "uninstall",
        "start",
        "stop",
        "forget",
        "adopt",
        "apply-drift"
    );

    /** Exact paths that consume the bucket even without an id prefix. */
    private static final Set<String> LIMITED_EXACT_PATHS = Set.of(
        "cleanup/images",
        "backup",
        "restore"
    );

    private final ObjectMapper objectMapper;

    /**
     * One {@link Bucket} per distinct rate-limit key. Caffeine config:
     * <ul>
     *   <li>{@code maximumSize(256)} — bound the memory cost.</li>
     *   <li>{@code expireAfterAccess(5,min)} — recycle stale buckets.</li>
     * </ul>
     */
    private final Cache<String, Bucket> buckets;

    public AppStoreRateLimitFilter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // Once 256 keys exist, old keys are evicted. An evicted or expired key gets a fresh, full
        // bucket on its next request.
        this.buckets = Caffeine.newBuilder()
            .maximumSize(256)
            .expireAfterAccess(Duration.ofMinutes(5))
            .build();
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest req,
            HttpServletResponse resp,
            FilterChain chain) throws ServletException, IOException {

        if (!shouldLimit(req)) {
            chain.doFilter(req, resp);
            return;
        }

        String key = bucketKey(req);
        // Caffeine computes the bucket at most once per key, so concurrent first requests share
        // one bucket.
        Bucket bucket = buckets.get(key, k -> newBucket());
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);

        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }

        // The division rounds up to whole seconds, and the result is floored at 1 so the header is
        // never 0. E.g. 0.4 s gives 1, and 59.9 s gives 60.
        long retryAfterSec = Math.max(1L, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(429);
        resp.setContentType(MediaType.APPLICATION_PROBLEM_JSON_VALUE);
        resp.setHeader(HttpHeaders.RETRY_AFTER, Long.toString(retryAfterSec));
        // The chain is not called, so the controller never runs for a rejected request.
        objectMapper.writeValue(resp.getWriter(), Map.of(
            "type", "https://problems.example/errors/rate-limited",
            "title", "Too Many Requests",
            "status", 429,
            "detail", "App Store rate limit exceeded (" + TOKENS_PER_MINUTE + " requests/min)",
            "error", "rate_limited",
            "retryAfterSeconds", retryAfterSec
        ));
    }

    /**
     * Determines whether this request is a "mutation" subject to the
     * per-key rate limit. Non-app-store requests + non-POSTs return false.
     */
    private static boolean shouldLimit(HttpServletRequest req) {
        // Only POST is limited; GETs on the same paths pass straight through.
        if (!HttpMethod.POST.matches(req.getMethod())) return false;
        // This is the request URI decoded and with path parameters removed, matched as a plain string.
        String uri = UrlPathHelper.defaultInstance.getRequestUri(req);
        if (uri == null || !uri.startsWith(PATH_PREFIX)) return false;
        String tail = uri.substring(PATH_PREFIX.length());

        // These tails are matched whole, e.g. "backup" or "cleanup/images".
        if (LIMITED_EXACT_PATHS.contains(tail)) return true;

        // Path must end in one of the mutation suffixes. Anchor on a
        // single trailing slash so `/foo/install-extra` does NOT match.
        int lastSlash = tail.lastIndexOf('/');
        // A tail without a slash, e.g. plain "install", is not limited.
        if (lastSlash < 0) return false;
        String action = tail.substring(lastSlash + 1);
        // "abc/install" matches, but "abc/install-extra" and "abc/install/" (empty action) do not.
        return LIMITED_SUFFIXES.contains(action);
    }

    /**
     * Derive a stable bucket key. Prefer the subject of the {@code claims}
     * request attribute and fall back to the client IP.
     */
    private static String bucketKey(HttpServletRequest req) {
        Claims claims = (Claims) req.getAttribute("claims");
        if (claims != null && claims.getSubject() != null) {
            // The "sub:" and "ip:" prefixes keep subject keys and IP keys from colliding.
            return "sub:" + claims.getSubject();
        }
        return "ip:" + ClientIpResolver.resolve(req);
    }

    private static Bucket newBucket() {
        // With intervally refill, all 10 tokens return together once a minute, so after a burst
        // the wait can be close to a full minute.
        Bandwidth limit = Bandwidth.classic(
            TOKENS_PER_MINUTE,
            Refill.intervally(TOKENS_PER_MINUTE, Duration.ofMinutes(1))
        );
        return Bucket.builder().addLimit(limit).build();
    }
}
