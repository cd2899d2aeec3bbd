/*
 * Immutable report shapes: a window summary holding per-node entries, each broken down by kind and
 * by day, plus overall totals. Audio minutes are carried beside seconds at every level.
 */
package com.eldanix.network.compute;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Usage report of the work this installation has done for neighbouring nodes
 * over a window of days.
 */
public record NetworkComputeUsageReport(
        Instant generatedAt,
        int windowDays,
        List<NodeUsage> nodes,
        Totals totals
) {

    public record NodeUsage(
            String nodeId,
            String nodeName,
            UUID grantId,
            long jobsSucceeded,
            long jobsFailed,
            long audioSeconds,
            long audioMinutes,
            long mediaBytes,
            Instant firstAt,
            Instant lastAt,
            long inFlight,
            List<KindUsage> byKind,
            List<DayUsage> byDay
    ) {}

    public record KindUsage(String kind, long jobsSucceeded, long jobsFailed, long audioSeconds, long audioMinutes) {}

    public record DayUsage(LocalDate day, long jobsSucceeded, long jobsFailed, long audioSeconds, long audioMinutes) {}

    public record Totals(long jobsSucceeded, long jobsFailed, long audioSeconds, long audioMinutes, long mediaBytes) {}

    /** Seconds rounded up to whole minutes. */
    public static long minutesOf(long seconds) {
        // Adding 59 before integer division rounds any partial minute up: 61 s gives 120 / 60 = 2,
        // 60 s gives 119 / 60 = 1, and 0 s gives 0.
        return (seconds + 59L) / 60L;
    }
}
