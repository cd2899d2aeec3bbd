package com.eldanix.network.knowledge;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.util.ClientIpResolver;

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
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Per-source-address rate limiting for the core knowledge-exchange
 * endpoints — snapshots, observations, claims, sync and anti-entropy.
 *
 * <p>Each client IP gets an in-memory token bucket refilled every minute
 * with {@code network.knowledge.inbound.ratePerMinute} tokens (default 20).
 * When the bucket is empty the request is answered with HTTP 429, a
 * {@code Retry-After} header and a JSON error body.</p>
 *
 * <p>Runs only for {@code POST}s on exactly the five knowledge paths
 * below; every other request passes through untouched.</p>
 */
@Component
public class KnowledgeRateLimitFilter extends OncePerRequestFilter {

    private static final String PREFIX = "/v1/network/knowledge/";

    private final ObjectMapper objectMapper;
    private final int tokensPerMinute;
    private final Cache<String, Bucket> buckets;

    public KnowledgeRateLimitFilter(
            ObjectMapper objectMapper,
            @Value("${network.knowledge.inbound.ratePerMinute:20}") int tokensPerMinute) {
        this.objectMapper = objectMapper;
        // A zero or negative setting is raised to 1, so every bucket holds at least one token per
        // minute.
        this.tokensPerMinute = Math.max(1, tokensPerMinute);
        // At most 4,096 addresses are tracked, and a bucket idle for 5 minutes is dropped. A
        // bucket idle that long would already be full after the one-minute refill, so idle expiry
        // loses nothing. Size eviction, however, hands that address a fresh full bucket.
        this.buckets = Caffeine.newBuilder()
                .maximumSize(4_096)
                .expireAfterAccess(Duration.ofMinutes(5))
                .build();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    FilterChain chain) throws ServletException, IOException {
        if (!shouldLimit(req)) {
            chain.doFilter(req, resp);
            return;
        }
        String key = "ip:" + clientIp(req);
        // Caffeine runs the mapping function atomically per key, so concurrent first requests from
        // one address share a single bucket.
        Bucket bucket = buckets.get(key, k -> newBucket());
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }
        // The division rounds up, so a 2.7 s wait becomes 3 and a wait under one second becomes
        // 1; the floor of 1 keeps it positive.
        long retryAfterSec = Math.max(1L, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(429);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Retry-After", Long.toString(retryAfterSec));
        // Status and headers are set before the body is written, because writing may commit the
        // response.
        objectMapper.writeValue(resp.getWriter(), Map.of(
                "error", "RATE_LIMITED",
                "message", "слишком много обращений к обмену знанием с этого адреса ("
                        + tokensPerMinute + " в минуту)",
                "retryAfterSeconds", retryAfterSec));
    }

    /** Only the five core knowledge-exchange POST endpoints are limited. */
    private static boolean shouldLimit(HttpServletRequest req) {
        if (!HttpMethod.POST.matches(req.getMethod())) {
            return false;
        }
        // When the servlet path is empty, the full request URI is used. The URI includes any
        // context path, so the prefix match then assumes the root context.
        String path = req.getServletPath();
        if (path == null || path.isBlank()) {
            path = req.getRequestURI();
        }
        if (path == null) {
            return false;
        }
        // Strips ";" path parameters and trailing slashes, so ".../sync/" and ".../sync;x=1" are
        // still limited.
        String normalized = normalize(path);
        if (!normalized.startsWith(PREFIX)) {
            return false;
        }
        String tail = normalized.substring(PREFIX.length());
        // The tail must match exactly, so sub-paths such as "claims/abc" are not limited.
        return tail.equals("snapshots")
                || tail.equals("observations")
                || tail.equals("claims")
                || tail.equals("sync")
                || tail.equals("anti-entropy");
    }

    private static String normalize(String path) {
        int semicolon = path.indexOf(';');
        if (semicolon >= 0) {
            path = path.substring(0, semicolon);
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String clientIp(HttpServletRequest req) {
        return ClientIpResolver.resolve(req);
    }

    private Bucket newBucket() {
        Bandwidth limit = Bandwidth.classic(
                tokensPerMinute,
                Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }
}
