/*
 * Limits inbound POSTs per client address with one token bucket per address, kept in a bounded
 * Caffeine cache. A request that gets a token goes on down the chain. One that does not ends here
 * with a 429 JSON body and a Retry-After header. Requests that are not POSTs, and any path other
 * than the three exact endpoints, pass through untouched.
 */
package com.eldanix.network.users;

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
 * Лимит входящих POST-запросов на {@code /v1/network/users/resolve}, {@code .../call} и {@code .../profile}
 * по адресу клиента: {@code network.users.inbound.ratePerMinute} (по умолчанию 30) в минуту. Превышение — 429 с
 * {@code Retry-After}.
 */
@Component
public class NetworkUserResolveRateLimitFilter extends OncePerRequestFilter {

    private static final String PREFIX = "/v1/network/users/";

    private final ObjectMapper objectMapper;
    private final int tokensPerMinute;
    private final Cache<String, Bucket> buckets;

    public NetworkUserResolveRateLimitFilter(ObjectMapper objectMapper,
                                             @Value("${network.users.inbound.ratePerMinute:30}") int tokensPerMinute) {
        this.objectMapper = objectMapper;
        // A configured value below 1 is raised to 1. For example, 0 or -5 gives one request per
        // minute, so the bucket never has zero capacity.
        this.tokensPerMinute = Math.max(1, tokensPerMinute);
        // At most 4096 addresses are tracked. An entry left idle for 5 minutes, or evicted under
        // size pressure, is dropped, and that client's next request starts with a fresh full
        // bucket.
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
        String key = "ip:" + clientIp(req);
        // The bucket is created on the first request for a key, and later requests from the same
        // address share it.
        Bucket bucket = buckets.get(key, k -> newBucket());
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }
        // The division rounds up and the floor is 1 s. For example, a 1.9 s wait sends
        // Retry-After 2.
        long retryAfterSec = Math.max(1L, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(429);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Retry-After", Long.toString(retryAfterSec));
        objectMapper.writeValue(resp.getWriter(), Map.of(
                "error", "RATE_LIMITED",
                "message", "слишком много обращений к поиску людей с этого адреса ("
                        + tokensPerMinute + " в минуту)",
                "retryAfterSeconds", retryAfterSec));
    }

    private static boolean shouldLimit(HttpServletRequest req) {
        if (!HttpMethod.POST.matches(req.getMethod())) return false;
        String path = req.getServletPath();
        // Falls back to the full request URI when the servlet path is empty.
        if (path == null || path.isBlank()) path = req.getRequestURI();
        if (path == null) return false;
        String normalized = normalize(path);
        if (!normalized.startsWith(PREFIX)) return false;
        String tail = normalized.substring(PREFIX.length());
        // The tail must match exactly. For example, ".../call/" normalizes to ".../call" and is
        // limited, while ".../call/control" leaves the tail "call/control" and is not limited.
        return tail.equals("resolve") || tail.equals("call") || tail.equals("profile");
    }

    /** Drops path parameters after ';' and trailing slashes. */
    private static String normalize(String path) {
        int semicolon = path.indexOf(';');
        if (semicolon >= 0) path = path.substring(0, semicolon);
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String clientIp(HttpServletRequest req) {
        return ClientIpResolver.resolve(req);
    }

    private Bucket newBucket() {
        // Capacity and refill are both tokensPerMinute, and intervally adds them all at once each
        // minute. With 30, a client can send a burst of 30 and then waits for the next refill.
        Bandwidth limit = Bandwidth.classic(tokensPerMinute, Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }
}
