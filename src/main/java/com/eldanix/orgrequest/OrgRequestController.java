package com.eldanix.orgrequest;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * "Connect your organization" form. A public POST that mails the submission to
 * {@code layers.org-request.to} through {@code ReminderMailer}.
 *
 * <p>Login-free and anonymous, so the abuse controls are the guard in {@link OrgRequestService}
 * (honeypot, length caps, syntax email check) plus the per-address and node-wide rate limits in
 * {@link #allow}. Only active when {@code layers.org-request.enabled=true}.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.org-request.enabled", havingValue = "true")
@RequestMapping(OrgRequestController.PATH)
public class OrgRequestController {

    public static final String PATH = "/v1/public/org-request";

    /** Per-source-address budget: 3 requests per hour. */
    static final int PER_ADDRESS_PER_HOUR = 3;
    /** Node-wide cap across all sources. */
    static final int PER_HOUR = 100;

    /** Loose shape check on the resolved client IP; anything else is counted as "unknown". */
    private static final Pattern IP_LIKE = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");

    private final OrgRequestService service;
    private final Clock clock;
    /** Fixed per-IP window: counter keyed by source, auto-expiring so the map cannot grow unbounded. */
    private final Cache<String, AtomicInteger> byAddress = Caffeine.newBuilder()
            .maximumSize(50_000)
            .expireAfterWrite(Duration.ofHours(1))
            .build();
    private long windowStartMs;
    private int inWindow;

    @Autowired
    public OrgRequestController(ReminderMailer mailer,
                                @Value("${layers.org-request.to:orgs@inbox.example}") String to) {
        this(new OrgRequestService(mailer, to), Clock.systemUTC());
    }

    /**
     * The clock only drives the node-wide window. The per-address cache expires on Caffeine's own
     * time source.
     */
    OrgRequestController(OrgRequestService service, Clock clock) {
        this.service = service;
        this.clock = clock;
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, String>> submit(
            @RequestBody(required = false) OrgRequestService.Request body, HttpServletRequest request) {
        if (!allow(ClientIpResolver.resolve(request))) {
            // 3600 seconds matches the one-hour windows and is an upper bound on the wait.
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header(HttpHeaders.RETRY_AFTER, "3600")
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("code", "ERR_ORG_LIMIT"));
        }
        // The body may be null because it is not required, and the service answers that with 400.
        OrgRequestService.Outcome out = service.submit(body);
        return ResponseEntity.status(out.status()).cacheControl(CacheControl.noStore()).body(out.body());
    }

    /** True while both the per-source and node-wide budgets have room. */
    boolean allow(String ip) {
        // Addresses that are null or fail the shape check all share the "unknown" key, so together
        // those clients get 3 requests per hour.
        String key = (ip == null || !IP_LIKE.matcher(ip).matches()) ? "unknown" : ip;
        // The window runs from when the entry was created, because incrementing the AtomicInteger
        // does not rewrite the cache entry. A blocked address is freed one hour after its first
        // request.
        AtomicInteger perIp = byAddress.get(key, k -> new AtomicInteger());
        // The per-address count is taken before the node-wide check, so a request later refused by
        // the node-wide cap still uses up per-address budget. The count keeps rising past the
        // limit.
        if (perIp.incrementAndGet() > PER_ADDRESS_PER_HOUR) {
            return false;
        }
        // windowStartMs and inWindow are plain fields shared by all requests, so the reset and the
        // increment must happen under one lock.
        synchronized (this) {
            long now = clock.millis();
            // windowStartMs starts at 0, so the first call always opens a window. For example, a
            // window opened at t resets on a request at t + 3,600,000 ms.
            if (now - windowStartMs >= Duration.ofHours(1).toMillis()) {
                windowStartMs = now;
                inWindow = 0;
            }
            if (inWindow >= PER_HOUR) {
                return false;
            }
            inWindow++;
            return true;
        }
    }
}
