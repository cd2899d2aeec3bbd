/*
 * Applies a per-address token bucket to exactly two POST paths; every other request goes straight
 * down the chain. Buckets live in a Caffeine cache keyed "ip:" plus the resolved client address.
 * Each is created on first use and dropped after five minutes without access or when more than
 * 4096 are held, so an evicted address starts again with a full bucket. A refused request gets
 * 429, a Retry-After in whole seconds and a JSON body written straight to the response, and the
 * chain is not called.
 */
package com.eldanix.network.confirmation;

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
 * Throttles the node-to-node contact-request endpoints ({@code POST /v1/network/contact-requests/inbound}
 * and {@code /decisions}): a per-minute token bucket per source IP, answered with 429 and
 * {@code Retry-After} when spent. The per-sender daily quota is charged separately, after the
 * signature check, by {@link ContactConfirmationService}.
 */
@Component
public class ContactRequestRateLimitFilter extends OncePerRequestFilter {

    /**
     * Ends in a slash so that appending "inbound" or "decisions" gives the full path compared in
     * shouldLimit.
     */
    private static final String PREFIX = "/v1/network/contact-requests/";

    private final ObjectMapper objectMapper;
    private final int tokensPerMinute;
    private final Cache<String, Bucket> buckets = Caffeine.newBuilder()
            .maximumSize(4096)
            .expireAfterAccess(Duration.ofMinutes(5))
            .build();

    public ContactRequestRateLimitFilter(
            ObjectMapper objectMapper,
            @Value("${network.contacts.inbound.ratePerMinute:30}") int tokensPerMinute
    ) {
        this.objectMapper = objectMapper;
        // A configured 0 or negative rate becomes 1, so Bandwidth always gets a positive capacity.
        this.tokensPerMinute = Math.max(1, tokensPerMinute);
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest req, HttpServletResponse resp, FilterChain chain
    ) throws ServletException, IOException {
        if (!shouldLimit(req)) {
            chain.doFilter(req, resp);
            return;
        }
        // All requests that resolve to the same address share one bucket; the cache's get with a
        // loader builds a missing bucket only once per key.
        Bucket bucket = buckets.get("ip:" + ClientIpResolver.resolve(req), k -> newBucket());
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (probe.isConsumed()) {
            chain.doFilter(req, resp);
            return;
        }
        // Ceiling division of the nanosecond wait into seconds, at least 1. For example,
        // 1,500,000,000 ns gives (1,500,000,000 + 999,999,999) / 1,000,000,000 = 2, and a wait of
        // 0 gives 1.
        long retryAfterSec = Math.max(1, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
        resp.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader(HttpHeaders.RETRY_AFTER, Long.toString(retryAfterSec));
        // The body repeats the header's seconds value and the configured per-minute rate.
        objectMapper.writeValue(resp.getWriter(), Map.of(
                "error", "RATE_LIMITED",
                "message", "слишком много запросов на контакт с этого адреса ("
                        + tokensPerMinute + " в минуту)",
                "retryAfterSeconds", retryAfterSec));
    }

    /**
     * Only POST is limited. The servlet path is preferred, and the full request URI is used when
     * it is blank. Matrix parameters after ';' and trailing slashes are cut off, so ".../inbound/"
     * and ".../inbound;x=1" both count as ".../inbound".
     */
    private static boolean shouldLimit(HttpServletRequest req) {
        if (!HttpMethod.POST.matches(req.getMethod())) return false;
        String path = req.getServletPath();
        if (path == null || path.isBlank()) path = req.getRequestURI();
        if (path == null) return false;
        int semicolon = path.indexOf(';');
        if (semicolon >= 0) path = path.substring(0, semicolon);
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path.equals(PREFIX + "inbound") || path.equals(PREFIX + "decisions");
    }

    /**
     * Capacity equals the per-minute rate, and intervally adds the whole rate at once each minute
     * rather than gradually. At 30 per minute, a burst of 30 passes and the 31st waits until that
     * bucket's minute ends.
     */
    private Bucket newBucket() {
        Bandwidth limit = Bandwidth.classic(tokensPerMinute,
                Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }
}
