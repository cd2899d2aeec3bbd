package com.eldanix.delo;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Tiny fixed-window counter for per-key throttling. Per-key counts live in a
 * self-expiring Caffeine cache; the global ceiling is one window.
 */
final class WindowCounter {

    /** Keys must look like an IP address; anything else counts as "unknown". */
    private static final Pattern KEY = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");

    private final Cache<String, AtomicInteger> byKey;
    private final int perKey;
    private final int total;
    private final long windowMs;
    /**
     * Starts at 0, so the first call always opens a new window.
     */
    private long windowStartMs;
    private int inWindow;

    WindowCounter(int perKey, int total, Duration window) {
        this.perKey = perKey;
        this.total = total;
        this.windowMs = window.toMillis();
        this.byKey = Caffeine.newBuilder()
                .maximumSize(50_000)
                .expireAfterWrite(window)
                .build();
    }

    boolean allow(String rawKey) {
        String key = (rawKey != null && KEY.matcher(rawKey).matches())
                ? rawKey : "unknown";
        // The counter is stored only when created, so each key's window runs from its first call.
        // It rises before the global check, so a call refused by the ceiling still uses up the
        // key's allowance.
        if (byKey.get(key, k -> new AtomicInteger()).incrementAndGet() > perKey)
            return false;
        synchronized (this) {
            long now = System.currentTimeMillis();
            // Windows start at the first call after the previous one ends, not on clock
            // boundaries.
            if (now - windowStartMs >= windowMs) {
                windowStartMs = now;
                inWindow = 0;
            }
            if (inWindow >= total) return false;
            inWindow++;
            return true;
        }
    }
}
