/*
 * Caps how often each signed-in user may call the audit support-bundle endpoints, using one
 * in-memory token bucket per user id. shouldNotFilter skips requests when the limit is switched
 * off or the path lies outside /v1/support/bundle/audit/. doFilterInternal then takes one token
 * from the caller's bucket and passes the request on if it gets one. When the bucket is empty, the
 * rejection is counted in AuditMetrics and the caller gets a 429 with Retry-After and a small ZIP
 * holding two JSON entries.
 */
package com.eldanix.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 25)
public class AuditSupportBundleRateLimitFilter extends OncePerRequestFilter {

    private final ObjectMapper objectMapper;
    private final AuditConfig auditConfig;
    private final AuditMetrics metrics;

    /**
     * Keyed by the user id string; a bucket is created on that user's first limited request, and
     * eviction by idle time or size starts the user over with a full allowance.
     */
    private final Cache<String, Bucket> buckets;

    public AuditSupportBundleRateLimitFilter(
            ObjectMapper objectMapper,
            AuditConfig auditConfig,
            AuditMetrics metrics
    ) {
        this.objectMapper = objectMapper;
        this.auditConfig = auditConfig;
        this.metrics = metrics;

        // Config values are clamped so that zero or negative settings still give a working cache:
        // at least one entry and at least 60 seconds of idle expiry, so a TTL of 10 becomes 60 s.
        this.buckets = Caffeine.newBuilder()
                .maximumSize(Math.max(1, auditConfig.getExportRateLimitCacheMaxSize()))
                .expireAfterAccess(Duration.ofSeconds(Math.max(60, auditConfig.getExportRateLimitCacheTtlSeconds())))
                .build();
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        if (!auditConfig.isExportRateLimitEnabled()) return true;

        String uri = com.eldanix.util.RequestPathUtil.normalizedPath(request);
        if (uri == null) return true;

        // The prefix includes the trailing slash, so /v1/support/bundle/audit/x is limited but
        // /v1/support/bundle/audit alone is not.
        return !uri.startsWith("/v1/support/bundle/audit/");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // Without a UserPrincipal there is no id to key a bucket on, so such requests pass with no
        // limit.
        UserPrincipal principal = getPrincipal();
        if (principal == null) {
            filterChain.doFilter(request, response);
            return;
        }

        // Read on every request but used only when a bucket is created. A changed rate therefore
        // reaches only users whose bucket is new or was evicted, and values below 1 become 1.
        long perMinute = Math.max(1L, auditConfig.getExportRateLimitPerMinute());
        String key = principal.getId().toString();

        // Cache.get with a loader creates the bucket atomically, so concurrent first requests from
        // one user share a single bucket.
        Bucket bucket = buckets.get(key, k -> newBucket(perMinute));

        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (!probe.isConsumed()) {
            long retryMs = nanosToMsCeil(probe.getNanosToWaitForRefill());
            metrics.exportRateLimitedCounter.increment();
            write429Zip(response, retryMs);
            return;
        }

        filterChain.doFilter(request, response);
    }

    private Bucket newBucket(long perMinute) {
        long cap = Math.max(1, perMinute);
        // Starts full with cap tokens and adds all cap tokens back in one step each minute rather
        // than gradually. With perMinute 5, a sixth call within the minute is refused until that
        // refill.
        Bandwidth bw = Bandwidth.classic(cap, Refill.intervally(cap, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(bw).build();
    }

    private void write429Zip(HttpServletResponse response, long retryAfterMs) throws IOException {
        response.setStatus(429);

        // Rounds up to whole seconds with a floor of 1: 2 ms gives 1, and 61,500 ms gives 62.
        long secs = Math.max(1, (long) Math.ceil(retryAfterMs / 1000.0));
        response.setHeader(HttpHeaders.RETRY_AFTER, String.valueOf(secs));
        response.setContentType(MediaType.parseMediaType("application/zip").toString());
        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");

        // Minimal ZIP response
        byte[] zip = buildRateLimitedZip(secs);
        // The whole body is built in memory first, so Content-Length can be set exactly before
        // anything is written.
        response.setContentLength(zip.length);
        response.getOutputStream().write(zip);
    }

    private byte[] buildRateLimitedZip(long retryAfterSeconds) {
        try {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(4096);
            try (ZipOutputStream zos = new ZipOutputStream(baos, StandardCharsets.UTF_8)) {
                putJson(zos, "meta.json", Map.of(
                        "generatedAt", Instant.now().toString(),
                        "kind", "support_bundle",
                        "type", "audit",
                        "rateLimited", true
                ));
                putJson(zos, "error.json", Map.of(
                        "code", "RATE_LIMITED",
                        "message", "Too many export requests",
                        "retryAfterSeconds", retryAfterSeconds
                ));
            }
            // Read only after the try-with-resources has closed the ZipOutputStream, because
            // closing writes the archive's central directory; bytes taken earlier would form an
            // incomplete ZIP.
            return baos.toByteArray();
        } catch (Exception e) {
            // Don't throw inside filter; return a tiny JSON fallback
            return ("{\"error\":\"RATE_LIMITED\",\"retryAfterSeconds\":" + retryAfterSeconds + "}").getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes one pretty-printed JSON entry and closes it, so the next call can open a new entry on
     * the same stream. Serialization or I/O errors propagate to the fallback in
     * buildRateLimitedZip.
     */
    private void putJson(ZipOutputStream zos, String path, Object obj) throws Exception {
        ZipEntry e = new ZipEntry(path);
        zos.putNextEntry(e);
        zos.write(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(obj));
        zos.closeEntry();
    }

    private long nanosToMsCeil(long nanos) {
        // Millisecond ceiling with a floor of 1: 1,500,000 ns gives 1 + 1 = 2 ms, and 0 ns gives 1
        // ms.
        return Math.max(1, java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(nanos) + (nanos % 1_000_000L > 0 ? 1 : 0));
    }

    /**
     * Returns null when there is no authentication, when it is not marked authenticated, or when
     * its principal is another type, such as the string principal of an anonymous token.
     */
    private UserPrincipal getPrincipal() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) return null;
        Object p = auth.getPrincipal();
        if (p instanceof UserPrincipal up) return up;
        return null;
    }
}
