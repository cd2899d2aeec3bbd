/*
 * Keeps a smoothed throughput estimate and a failure streak, fed by reportSuccess and
 * reportFailure, and turns them into a concurrency limit in maxConcurrentDownloads. The counters
 * are atomics and the failure time is volatile, so reports and reads can come from different
 * threads without locking.
 */
package com.eldanix.desktop.sync;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopDownloadTuner {

    private static final int MIN = 1;
    private static final int MAX = 4;
    private static final long BPS_SLOW = 2L * 1024L * 1024L;
    private static final long BPS_MED = 8L * 1024L * 1024L;
    private static final long BPS_FAST = 20L * 1024L * 1024L;

    private final AtomicLong ewmaBps = new AtomicLong(0);
    private final AtomicInteger failureStreak = new AtomicInteger(0);
    private volatile Instant lastFailureAt = Instant.EPOCH;

    @Value("${desktop.downloads.max-concurrent:1}")
    private int configuredMaxConcurrent;

    public void reportSuccess(long bytesTransferred, Duration elapsed) {
        if (bytesTransferred <= 0 || elapsed == null) return;
        long ms = Math.max(1L, elapsed.toMillis());
        long bps = (bytesTransferred * 1000L) / ms;
        long prev = ewmaBps.get();
        // The first sample seeds the average and later samples weigh 15%: a previous 10 MiB/s and
        // a 2 MiB/s sample give 8.5 + 0.3 = 8.8 MiB/s.
        long next = prev <= 0 ? bps : (long) (prev * 0.85d + bps * 0.15d);
        ewmaBps.set(Math.max(0, next));
        failureStreak.set(0);
    }

    public void reportFailure() {
        failureStreak.incrementAndGet();
        lastFailureAt = Instant.now();
    }

    public long getEwmaBps() {
        return ewmaBps.get();
    }

    public int maxConcurrentDownloads() {
        // Three or more consecutive failures, the last one under 60 seconds ago, force a single
        // download; any success resets the streak.
        if (failureStreak.get() >= 3 && Duration.between(lastFailureAt, Instant.now()).toSeconds() < 60) {
            return 1;
        }
        long bps = ewmaBps.get();
        int dynamic;
        if (bps <= 0) dynamic = 1;
        else if (bps < BPS_SLOW) dynamic = 1;
        else if (bps < BPS_MED) dynamic = 2;
        else if (bps < BPS_FAST) dynamic = 3;
        else dynamic = 4;
        // The configured cap is clamped to 1..4 and defaults to 1, and it bounds the speed-based
        // value.
        return Math.min(dynamic, clamp(configuredMaxConcurrent));
    }

    public int clamp(int v) {
        if (v < MIN) return MIN;
        if (v > MAX) return MAX;
        return v;
    }
}
