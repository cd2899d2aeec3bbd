/*
 * Sits in the servlet filter chain and, for POSTs to the three transfer endpoints, takes one token
 * from a bucket keyed by the caller's IP before letting the request through; all other requests
 * pass untouched. When the bucket is empty, the request ends here with 429, a Retry-After header
 * and a JSON error body, so the controller never sees it. Buckets live in one bounded Caffeine
 * cache that all requests share.
 */
package com.eldanix.network.transfer;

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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Per-remote-IP rate limit for the three node-to-node endpoints
 * (inbound / blob / receipts): a flat per-minute token bucket per source IP.
 */
@Component
public class TransferRateLimitFilter extends OncePerRequestFilter {

    private static final String PREFIX = "/v1/network/transfer/";

    private final ObjectMapper objectMapper;
    private final int tokensPerMinute;
    private final Cache<String, Bucket> buckets;

    public TransferRateLimitFilter(ObjectMapper objectMapper,
                                   @Value("${network.transfer.inbound.ratePerMinute:30}")
                                   int tokensPerMinute) {
        this.objectMapper = objectMapper;
        // Zero or a negative setting becomes 1, so every bucket has at least one token of
        // capacity.
        this.tokensPerMinute = Math.max(1, tokensPerMinute);
        // At most 4096 addresses are tracked; an entry evicted for size or left untouched for 5
        // minutes is dropped, and that address then starts again with a full bucket.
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
        // Caffeine's get with a loader builds the bucket once per key, so concurrent requests from
        // one address draw on the same bucket.
        Bucket bucket = buckets.get(key, k -> newBucket());

        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }

        // The wait is rounded up to whole seconds, so a 2.7 s wait reports 3 and a 0.4 s wait reports 1.
        // The floor of 1 keeps Retry-After positive.
        long retryAfterSec = Math.max(1, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(429);
        resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Retry-After", Long.toString(retryAfterSec));
        objectMapper.writeValue(resp.getWriter(), Map.of(
                "error", "RATE_LIMITED",
                "message", "слишком много обращений к передаче с этого адреса ("
                        + tokensPerMinute + " в минуту)",
                "retryAfterSeconds", retryAfterSec));
    }

    private static boolean shouldLimit(HttpServletRequest req) {
        // Only POST is limited; a GET to the same paths passes straight through.
        if (!HttpMethod.POST.matches(req.getMethod())) {
            return false;
        }
        String path = req.getServletPath();
        // The fallback is the full request URI, which also carries the context path, if any.
        if (path == null || path.isBlank()) {
            path = req.getRequestURI();
        }
        if (path == null) {
            return false;
        }
        path = normalize(path);
        if (!path.startsWith(PREFIX)) {
            return false;
        }
        String tail = path.substring(PREFIX.length());
        // Matches are exact, so inbound/x is not limited, and blob needs an id after the slash
        // because normalize turns a bare blob/ into blob.
        return tail.equals("inbound")
                || tail.equals("receipts")
                || tail.startsWith("blob/");
    }

    private static String normalize(String path) {
        // Drops path parameters, then trailing slashes: /v1/network/transfer/receipts;x=1 becomes
        // /v1/network/transfer/receipts. The length guard keeps a lone / from becoming empty.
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
        // Interval refill adds all tokens at once each minute rather than gradually: with the
        // default of 30, a 31st request in the first minute waits until that minute ends.
        Bandwidth limit = Bandwidth.classic(tokensPerMinute,
                Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }
}
