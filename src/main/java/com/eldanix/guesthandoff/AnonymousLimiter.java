package com.eldanix.guesthandoff;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Abuse caps for the anonymous endpoints (issue + peek): a Caffeine
 * per-address hourly counter plus a simple global hourly ceiling. Counts are
 * held in memory on this node only.
 */
final class AnonymousLimiter {

    private static final Pattern IP_LIKE = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");
    private static final long HOUR_MS = Duration.ofHours(1).toMillis();

    private final Cache<String, AtomicInteger> byAddress = Caffeine.newBuilder()
            .maximumSize(50_000)
            .expireAfterWrite(Duration.ofHours(1))
            .build();
    private final int perAddressPerHour;
    int perHour;
    private long windowStartMs;
    private int inWindow;

    AnonymousLimiter(int perAddressPerHour, int perHour) {
        this.perAddressPerHour = perAddressPerHour;
        this.perHour = perHour;
    }

    boolean allow(String ip) {
        // Anything that doesn't look like an address shares one bucket.
        String key = (ip != null && IP_LIKE.matcher(ip).matches()) ? ip : "unknown";
        // The entry expires an hour after it is created, because incrementing never rewrites it,
        // so an address resets an hour after its first request. A request refused by the global
        // ceiling below has already been counted here.
        if (byAddress.get(key, k -> new AtomicInteger()).incrementAndGet() > perAddressPerHour) {
            return false;
        }
        synchronized (this) {
            long now = System.currentTimeMillis();
            // windowStartMs starts at 0, so the first call always opens a fresh window.
            if (now - windowStartMs >= HOUR_MS) {
                windowStartMs = now;
                inWindow = 0;
            }
            if (inWindow >= perHour) {
                return false;
            }
            inWindow++;
            return true;
        }
    }
}
