package com.eldanix.network.notice;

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
 * Caps how many signed notices one source address may push at us per minute
 * (default 10).
 *
 * <p>This is an <strong>abuse limiter</strong>: it stops a single client from
 * flooding the notice endpoints. Over the limit the request is answered with
 * 429 and a Retry-After header.
 */
@Component
public class NoticeRateLimitFilter extends OncePerRequestFilter {

    private static final String PREFIX = "/v1/network/notices/";

    private final ObjectMapper objectMapper;
    private final int tokensPerMinute;
    private final Cache<String, Bucket> buckets;

    public NoticeRateLimitFilter(ObjectMapper objectMapper,
                                 @Value("${network.notices.inbound.ratePerMinute:10}") int tokensPerMinute) {
        this.objectMapper = objectMapper;
        // A configured value of 0 or less becomes 1, so the bucket always has capacity.
        this.tokensPerMinute = Math.max(1, tokensPerMinute);
        // At most 4096 sources are tracked, each dropped after 5 idle minutes. An evicted source
        // comes back with a fresh, full bucket.
        this.buckets = Caffeine.newBuilder()
                .maximumSize(4096)
                .expireAfterAccess(Duration.ofMinutes(5))
                .build();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
            throws ServletException, IOException {
        if (!shouldLimit(req)) {
            chain.doFilter(req, resp);
            return;
        }
        // One bucket per resolved client address, shared by both limited endpoints.
        String key = "ip:" + clientIp(req);
        Bucket bucket = buckets.get(key, k -> newBucket());
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }
        // Rounded up to whole seconds and never below 1, e.g. 1.9 s gives 2 and 30.5 s gives 31.
        long retryAfterSec = Math.max(1, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(429);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Retry-After", Long.toString(retryAfterSec));
        objectMapper.writeValue(resp.getWriter(), Map.of(
                "error", "RATE_LIMITED",
                "message", "слишком много notice с этого адреса (" + tokensPerMinute + " в минуту)",
                "retryAfterSeconds", retryAfterSec
        ));
    }

    /**
     * Only the two POSTs ({@code relocation} and {@code tombstone}) are limited;
     * matrix parameters and trailing slashes are ignored when matching the path.
     */
    private static boolean shouldLimit(HttpServletRequest req) {
        // Every non-POST request passes unlimited.
        if (!HttpMethod.POST.matches(req.getMethod())) {
            return false;
        }
        // Falls back to the full request URI when the servlet path is empty.
        String path = req.getServletPath();
        if (path == null || path.isBlank()) {
            path = req.getRequestURI();
        }
        if (path == null) {
            return false;
        }
        path = normalize(path);
        if (!path.startsWith(PREFIX)) return false;
        String tail = path.substring(PREFIX.length());
        // Exact match only, e.g. "/v1/network/notices/relocation/;x=1" is limited, while
        // ".../relocation/extra" is not.
        return tail.equals("relocation") || tail.equals("tombstone");
    }

    private static String normalize(String path) {
        int semi = path.indexOf(';');
        if (semi >= 0) path = path.substring(0, semi);
        // Stops at "/", so the root path is never reduced to an empty string.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String clientIp(HttpServletRequest req) {
        return ClientIpResolver.resolve(req);
    }

    private Bucket newBucket() {
        // Interval refill (not greedy): the whole quota comes back once per minute.
        Bandwidth limit = Bandwidth.classic(tokensPerMinute,
                Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }
}
