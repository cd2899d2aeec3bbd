/*
 * Throttles POST requests to the relay forward endpoint by client address and lets every other
 * request through untouched. Each address key maps to a token bucket held in a bounded in-memory
 * cache. A request that gets a token continues down the chain. One that does not gets a 429 JSON
 * body with a Retry-After value. Buckets live only in this filter instance's memory, so counts are
 * kept per running process.
 */
package com.eldanix.network.route;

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
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Per-IP rate limit для {@code POST /v1/network/relay/forward}. Лимит
 * {@code network.relay.inbound.ratePerMinute} токенов в минуту на адрес (бакеты в локальном кэше {@link Caffeine}).
 * 429 with {@code Retry-After} on violation.
 */
@Component
public class RelayRateLimitFilter extends OncePerRequestFilter {

    /**
     * shouldLimit also requires the remainder after this prefix to be exactly "forward".
     */
    private static final String PREFIX = "/v1/network/relay/";

    private final ObjectMapper objectMapper;
    private final int tokensPerMinute;
    private final Cache<String, Bucket> buckets;

    public RelayRateLimitFilter(
            ObjectMapper objectMapper,
            @Value("${network.relay.inbound.ratePerMinute:30}") int tokensPerMinute) {
        this.objectMapper = objectMapper;
        // Values of zero or below are raised to 1, so a bucket always holds at least one token.
        this.tokensPerMinute = Math.max(1, tokensPerMinute);
        // At most 4096 addresses are tracked, and an evicted address gets a fresh, full bucket on
        // its next request.
        this.buckets =
                Caffeine.newBuilder()
                        .maximumSize(4096)
                        // бакеты неактивных адресов вытесняются через 5 минут
                        .expireAfterAccess(Duration.ofMinutes(5))
                        .build();
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
            throws ServletException, IOException {

        // Requests that don't match never touch the cache, so they neither create buckets nor
        // spend tokens.
        if (!shouldLimit(req)) {
            chain.doFilter(req, resp);
            return;
        }

        String key = "ip:" + clientIp(req);
        // The mapping function runs only when the key is absent, so a bucket is created on an
        // address's first limited request.
        Bucket bucket = buckets.get(key, k -> newBucket());
        // Takes one token, and when none are left the probe reports how long until the refill.
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }

        // The division rounds up, for example 2.7 s becomes 3. The floor of 1 keeps
        // the header from ever reading 0.
        long retryAfterSec =
                Math.max(1, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Retry-After", Long.toString(retryAfterSec));
        objectMapper.writeValue(
                resp.getWriter(),
                Map.of(
                        "error",
                        "RATE_LIMITED",
                        "message",
                        "слишком много обращений к ретрансляции с этого адреса (" + tokensPerMinute
                                + " в минуту)",
                        "retryAfterSeconds",
                        retryAfterSec));
    }

    /** Только POST {@code /v1/network/relay/forward}. */
    private static boolean shouldLimit(HttpServletRequest req) {
        // The method is checked first, so non-POST requests skip path parsing entirely.
        if (!HttpMethod.POST.matches(req.getMethod())) {
            return false;
        }
        String path = req.getServletPath();
        // An empty servlet path falls back to the raw request URI.
        if (path == null || path.isBlank()) {
            path = req.getRequestURI();
        }
        if (path == null) {
            return false;
        }
        String normalized = normalize(path);
        if (!normalized.startsWith(PREFIX)) {
            return false;
        }
        return normalized.substring(PREFIX.length()).equals("forward");
    }

    private static String normalize(String path) {
        // Path parameters and trailing slashes are dropped, so "/v1/network/relay/forward/;x=1"
        // becomes "/v1/network/relay/forward" and is limited, while "/" stays as it is.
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

    /** Бакет на tokensPerMinute токенов с полным пополнением раз в минуту. */
    private Bucket newBucket() {
        // With the default of 30, an address may send 30 requests and the 31st is refused until
        // the minute ends. At that point all 30 tokens return at once rather than trickling back.
        Bandwidth limit =
                Bandwidth.classic(
                        tokensPerMinute, Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }
}
