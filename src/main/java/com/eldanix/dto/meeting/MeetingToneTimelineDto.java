/*
 * Bucketed tone timeline: a double bucket width, a bucket count, and per-bucket lists of positive,
 * negative and span-index values.
 */
package com.eldanix.dto.meeting;

import java.util.List;

public record MeetingToneTimelineDto(
        double bucketMs,
        int bucketCount,
        List<Double> positive,
        List<Double> negative,
        List<Integer> spanIndex
) {}
