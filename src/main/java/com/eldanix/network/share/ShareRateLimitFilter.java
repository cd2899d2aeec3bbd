package com.eldanix.network.share;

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
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Per-IP rate limit for the anonymous public-share surface. Each IP gets
 * a token bucket (Bucket4j, in-memory Caffeine cache) sized at
 * {@code network.shares.public.ratePerMinute}.
 * <p>
 * Without throttling a client could scrape the catalog at machine speed,
 * or hammer 404s to probe tokens.
 */
@Component
public class ShareRateLimitFilter extends OncePerRequestFilter {

    private static final String PUBLIC_PREFIX = "/v1/network/shares/public/";
    private static final String MIRROR_PATH = "/v1/network/shares/mirror";
    private static final String LISTED_PATH = "/v1/network/shares/listed";

    private final ObjectMapper objectMapper;
    private final int tokensPerMinute;
    private final Cache<String, Bucket> buckets;

    public ShareRateLimitFilter(ObjectMapper objectMapper,
                                @Value("${network.shares.public.ratePerMinute:60}") int tokensPerMinute) {
        this.objectMapper = objectMapper;
        // A zero or negative setting still gives a valid bucket of one token per minute.
        this.tokensPerMinute = Math.max(1, tokensPerMinute);
        // 5-minute idle eviction keeps the per-IP map from growing without bound under a
        // broad-scan attack — buckets that stop seeing traffic disappear by themselves.
        this.buckets = Caffeine.newBuilder()
                .maximumSize(4096)
                .expireAfterAccess(Duration.ofMinutes(5))
                .build();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
            throws ServletException, IOException {
        // Paths outside the open surface skip the bucket entirely and use no tokens.
        if (!shouldLimit(req)) {
            chain.doFilter(req, resp);
            return;
        }
        String key = "ip:" + clientIp(req);
        // The bucket is created lazily on first sight of a key and shared by all requests from
        // that IP.
        Bucket bucket = buckets.get(key, k -> newBucket());
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }
        // The division rounds up, and the floor of 1 keeps the header positive. For example,
        // 2.7 s left gives 3, and 0.4 s gives 1.
        long retryAfterSec = Math.max(1, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(429);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Retry-After", Long.toString(retryAfterSec));
        // The message states the configured per-minute limit; retryAfterSeconds repeats the
        // Retry-After header value.
        objectMapper.writeValue(resp.getWriter(), Map.of(
                "error", "RATE_LIMITED",
                "message", "слишком много запросов с этого адреса (" + tokensPerMinute + " в минуту)",
                "retryAfterSeconds", retryAfterSec));
    }

    /**
     * The open surface under the filter's protection:
     * <ul>
     *   <li>{@code /v1/network/shares/public/**} — anonymous token resolution;</li>
     *   <li>{@code /v1/network/shares/mirror} — the public door of a registry;</li>
     *   <li>{@code /v1/network/shares/listed} — the open catalog read.</li>
     * </ul>
     * <p>
     * The {@code startsWith} is by exact prefix (with the trailing slash), so
     * {@code /v1/network/mailbox/**} or any other {@code /v1/network/**} path is NOT touched by the filter.
     */
    private static boolean shouldLimit(HttpServletRequest req) {
        String path = req.getServletPath();
        // The servlet path can be empty depending on how the servlet is mapped, so the full
        // request URI is used instead.
        if (path == null || path.isBlank()) path = req.getRequestURI();
        if (path == null) return false;
        // Normalize once: strips the trailing "/" and ";" (path-param injection) — an open
        // endpoint must give the same limit to path variants.
        String normalized = normalize(path);
        return normalized.startsWith(PUBLIC_PREFIX)
                || normalized.equals(MIRROR_PATH)
                || normalized.equals(LISTED_PATH);
    }

    private static String normalize(String path) {
        // Everything from the first ";" is dropped, so "/v1/network/shares/listed;x=1" counts as
        // the listed path.
        int semicolon = path.indexOf(';');
        if (semicolon >= 0) path = path.substring(0, semicolon);
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String clientIp(HttpServletRequest req) {
        return ClientIpResolver.resolve(req);
    }

    private Bucket newBucket() {
        // Classic bucket: tokensPerMinute capacity, refilled in full once a minute.
        Bandwidth limit = Bandwidth.classic(tokensPerMinute,
                Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }
}
