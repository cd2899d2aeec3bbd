/*
 * Rate-limits by key: each key may pass at most perKey times while its cache entry lives, and all
 * keys together at most total times per fixed window.
 */
package com.eldanix.guestdraft;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

final class WindowCounter {
    private static final Pattern KEY = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");
    private final Cache<String, AtomicInteger> byKey;
    private final int perKey, total; private final long windowMs; private long windowStartMs; private int inWindow;
    WindowCounter(int perKey, int total, Duration window) {
        this.perKey=perKey; this.total=total; this.windowMs=window.toMillis(); this.byKey=Caffeine.newBuilder().maximumSize(50_000).expireAfterWrite(window).build();
    }
    boolean allow(String key) {
        // Keys not made of 2 to 45 hex digits, colons or dots share the bucket "unknown".
        if (key==null || !KEY.matcher(key).matches()) key = "unknown";
        // The entry expires a window after creation, since incrementing the AtomicInteger is not a
        // cache write; a call counts against its key before the global check.
        int count = byKey.get(key, k -> new AtomicInteger()).incrementAndGet(); if (count>perKey) return false;
        // The global window restarts on the first call after windowMs has elapsed, not on a fixed
        // clock boundary.
        synchronized(this) { long now=System.currentTimeMillis(); if (now-windowStartMs>=windowMs) { windowStartMs=now; inWindow=0; } if (inWindow>=total) return false; inWindow++; return true; }
    }
}
