package com.eldanix.network.primarycontact;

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
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Rate limit for {@code POST /v1/network/primary-contacts/&lt;alias&gt;/message} and
 * {@code POST /v1/network/primary-contacts/&lt;alias&gt;/call}.
 *
 * <p>A Caffeine-backed per-key bucket map plus a 429 + {@code Retry-After} envelope. Only
 * these write paths consult the bucket.
 *
 * <p>Keying posture: one bucket per client IP, keyed {@code ip:&lt;addr&gt;} —
 * bucketing by a client-controlled header would let a caller rotate values to escape
 * the cap.
 */
@Component
public class PrimaryContactRateLimitFilter extends OncePerRequestFilter {

    private static final String PREFIX = "/v1/network/primary-contacts/";

    private final ObjectMapper objectMapper;
    private final int tokensPerMinute;
    /**
     * Bounded to 4096 keys, and a key idle for five minutes is evicted. An evicted client starts
     * over with a full bucket on its next request.
     */
    private final Cache<String, Bucket> buckets = Caffeine.newBuilder()
            .maximumSize(4096)
            .expireAfterAccess(Duration.ofMinutes(5))
            .build();

    public PrimaryContactRateLimitFilter(
            ObjectMapper objectMapper,
            @Value("${network.reception.inbound.ratePerMinute:30}") int tokensPerMinute
    ) {
        this.objectMapper = objectMapper;
        // A zero or negative setting becomes one request per minute, so the bucket never has zero
        // capacity.
        this.tokensPerMinute = Math.max(1, tokensPerMinute);
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest req, HttpServletResponse resp, FilterChain chain
    ) throws ServletException, IOException {
        // Only POSTs to the message and call paths are throttled; everything else passes through.
        if (!shouldLimit(req)) {
            chain.doFilter(req, resp);
            return;
        }

        String key = "ip:" + clientIp(req);
        // The loader runs only when the key is absent, so concurrent first requests from one
        // address share a single bucket.
        Bucket bucket = buckets.get(key, k -> newBucket());
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }

        // The division rounds up, so 2_500_000_000 ns gives 3 and anything under one second gives
        // 1, so Retry-After is always positive.
        long retryAfterSec = Math.max(1, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader(HttpHeaders.RETRY_AFTER, Long.toString(retryAfterSec));
        // Status and headers are set before the writer is used, because writing the body can
        // commit the response and later header changes would be lost.
        objectMapper.writeValue(resp.getWriter(), Map.of(
                "error", "RATE_LIMITED",
                "message", "слишком много обращений к приёмной с этого адреса ("
                        + tokensPerMinute + " в минуту)",
                "retryAfterSeconds", retryAfterSec));
    }

    private static boolean shouldLimit(HttpServletRequest req) {
        if (!HttpMethod.POST.matches(req.getMethod())) return false;
        // Prefer the servlet path; fall back to the request URI when it is blank.
        String path = req.getServletPath();
        if (path == null || path.isBlank()) path = req.getRequestURI();
        if (path == null) return false;
        String normalized = normalize(path);
        // The prefix is checked on the normalized path, so a trailing slash or a ";..." parameter
        // does not stop a match.
        if (!normalized.startsWith(PREFIX)) return false;
        String tail = normalized.substring(PREFIX.length());
        // tail must be "<alias>/<op>" with op one of {message,call}. One slash only.
        if (!(tail.endsWith("/message") || tail.endsWith("/call"))) return false;
        // The first and last slash are the same one only when exactly one slash remains.
        // "abc/message" is limited; "a/b/message" is not.
        return tail.indexOf('/') == tail.lastIndexOf('/');
    }

    /** Strip path-parameter segments (";...") and trailing slashes. Idempotent. */
    private static String normalize(String path) {
        // Everything from the first ';' onward is cut, not just that one segment.
        int semicolon = path.indexOf(';');
        if (semicolon >= 0) path = path.substring(0, semicolon);
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String clientIp(HttpServletRequest req) {
        return ClientIpResolver.resolve(req);
    }

    private Bucket newBucket() {
        // The refill is interval-based: all tokensPerMinute tokens return at once each minute, so
        // a client can spend the whole quota in a burst.
        Bandwidth limit = Bandwidth.classic(tokensPerMinute,
                Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }
}
