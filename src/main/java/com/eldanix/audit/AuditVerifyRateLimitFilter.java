/*
 * Rate-limits verify calls on workspace audit logs per signed-in user, with the same token-bucket
 * scheme as AuditSupportBundleRateLimitFilter. It keeps its own config values, cache, metric and
 * JSON error body. shouldNotFilter keeps only requests with the limit enabled whose path starts
 * with /v1/audit/workspaces/ and ends with /verify. doFilterInternal takes one token per such
 * request and answers 429 with Retry-After when none is left.
 */
package com.eldanix.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.RequestPathUtil;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.Refill;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Order value 26 places it just after AuditSupportBundleRateLimitFilter at 25. Their path rules
 * never overlap and each has its own cache, so a user's export and verify allowances are
 * independent.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 26)
public class AuditVerifyRateLimitFilter extends OncePerRequestFilter {

    private final ObjectMapper objectMapper;
    private final AuditConfig auditConfig;
    private final AuditMetrics metrics;

    private final Cache<String, Bucket> buckets;

    public AuditVerifyRateLimitFilter(
            ObjectMapper objectMapper,
            AuditConfig auditConfig,
            AuditMetrics metrics
    ) {
        this.objectMapper = objectMapper;
        this.auditConfig = auditConfig;
        this.metrics = metrics;

        // Clamped like the export cache: at least one entry and at least 60 seconds of idle
        // expiry.
        this.buckets = Caffeine.newBuilder()
                .maximumSize(Math.max(1, auditConfig.getVerifyRateLimitCacheMaxSize()))
                .expireAfterAccess(Duration.ofSeconds(Math.max(60, auditConfig.getVerifyRateLimitCacheTtlSeconds())))
                .build();
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        if (!auditConfig.isVerifyRateLimitEnabled()) return true;

        String uri = com.eldanix.util.RequestPathUtil.normalizedPath(request);
        if (uri == null) return true;

        // /v1/audit/workspaces/<id>/verify is limited, but a path ending /events or /verify/ is
        // not; any path under this prefix that ends in /verify counts, however deep.
        if (!uri.startsWith("/v1/audit/workspaces/")) return true;
        // Only limit verify endpoint touchpoints
        return !uri.endsWith("/verify");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // Callers without a UserPrincipal pass with no limit.
        UserPrincipal principal = getPrincipal();
        if (principal == null) {
            filterChain.doFilter(request, response);
            return;
        }

        // Applied only when a user's bucket is first created, so a changed setting reaches users
        // with cached buckets only after eviction.
        long perMinute = Math.max(1L, auditConfig.getVerifyRateLimitPerMinute());
        String key = principal.getId().toString();

        Bucket bucket = buckets.get(key, k -> newBucket(perMinute));

        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (!probe.isConsumed()) {
            long retryMs = nanosToMsCeil(probe.getNanosToWaitForRefill());
            metrics.verifyRateLimitedCounter.increment();
            write429Json(response, retryMs);
            return;
        }

        filterChain.doFilter(request, response);
    }

    private Bucket newBucket(long perMinute) {
        long cap = Math.max(1, perMinute);
        // Full at start and refilled in one step each minute: with a limit of 3, a fourth call in
        // that minute is refused until the refill.
        Bandwidth bw = Bandwidth.classic(cap, Refill.intervally(cap, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(bw).build();
    }

    private void write429Json(HttpServletResponse response, long retryAfterMs) throws IOException {
        response.setStatus(429);

        // Rounds up to whole seconds, at least 1, so 1,200 ms gives 2.
        long secs = Math.max(1, (long) Math.ceil(retryAfterMs / 1000.0));
        response.setHeader(HttpHeaders.RETRY_AFTER, String.valueOf(secs));
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");

        // The body is a fixed error object. The wait appears only in the Retry-After header,
        // unlike the ZIP response, which also carries retryAfterSeconds.
        ApiErrorResponse body = new ApiErrorResponse(
                false,
                "Rate limit exceeded",
                "RATE_LIMITED"
        );

        response.getWriter().write(objectMapper.writeValueAsString(body));
    }

    /**
     * Ceiling conversion with a floor of 1 ms: 2,000,001 ns gives 2 + 1 = 3 ms.
     */
    private long nanosToMsCeil(long nanos) {
        return Math.max(1, java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(nanos) + (nanos % 1_000_000L > 0 ? 1 : 0));
    }

    private UserPrincipal getPrincipal() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) return null;
        Object p = auth.getPrincipal();
        if (p instanceof UserPrincipal up) return up;
        return null;
    }
}
