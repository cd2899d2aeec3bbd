/*
 * Counts actions per client address in a sliding one-hour window and refuses any beyond perHour.
 * Each address maps, in a Caffeine cache, to a deque of millisecond timestamps. allow both checks
 * the limit and records the action in one call. Addresses idle for an hour, or pushed out past
 * 50,000 keys, are evicted.
 */
package com.eldanix.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

/**
 * Per-address limiter: at most N actions within a rolling 1h window.
 * State is kept in memory and is not shared across instances.
 */
public final class AddressHourlyLimiter {
    private static final Pattern IP_LIKE = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");
    private static final Duration WINDOW = Duration.ofHours(1);

    private final int perHour;
    private final Clock clock;
    private final Cache<String, Deque<Long>> hits = Caffeine.newBuilder()
            .maximumSize(50_000)
            .expireAfterAccess(WINDOW)
            .build();

    public AddressHourlyLimiter(int perHour, Clock clock) {
        if (perHour < 1) {
            throw new IllegalArgumentException("perHour must be >= 1");
        }
        this.perHour = perHour;
        this.clock = clock;
    }

    public boolean allow(String ip) {
        // Null input, input under 2 or over 45 characters, and input with characters other than
        // hex digits, colons and dots all share one "unknown" bucket.
        String key = ip != null && IP_LIKE.matcher(ip.trim()).matches() ? ip.trim() : "unknown";
        long now = clock.millis();
        Deque<Long> q = hits.get(key, k -> new ArrayDeque<>());
        // Locking the deque makes prune, check and append one atomic step for concurrent calls on
        // the same address.
        synchronized (q) {
            // Drops timestamps exactly one hour old or older; with perHour=3 and hits at 0, 10 and
            // 20 minutes, a call at 60 minutes removes the first and is allowed.
            while (!q.isEmpty() && q.peekFirst() <= now - WINDOW.toMillis()) {
                q.pollFirst();
            }
            // A refused call records nothing, so rejected attempts do not extend the window.
            if (q.size() >= perHour) {
                return false;
            }
            q.addLast(now);
            return true;
        }
    }
}
