/*
 * Collects one speaker's figures as segments are passed to observe one at a time: spoken time,
 * segment and turn counts, earliest start and latest end.
 */
package com.eldanix.service;

import com.eldanix.model.TranscriptSegment;

/** Per-speaker counters accumulated over transcript segments. */
final class SpeakerTally {

    /** A gap longer than this after the previous segment's end starts a new turn. */
    static final long TURN_GAP_MS = 2_000;

    private String displayName;
    private long spokenMs;
    private int segmentCount;
    private int turnCount;
    /**
     * MAX_VALUE marks "no segment seen"; firstMs() reports 0 in that case.
     */
    private long firstMs = Long.MAX_VALUE;
    private long lastMs;
    private long previousEndMs = Long.MIN_VALUE;

    void observe(TranscriptSegment segment) {
        if (displayName == null && segment.getSpeakerName() != null) {
            displayName = segment.getSpeakerName();
        }
        segmentCount++;
        // Segments whose end is before their start add nothing instead of a negative duration.
        spokenMs += Math.max(0L, segment.getEndMs() - segment.getStartMs());
        firstMs = Math.min(firstMs, segment.getStartMs());
        lastMs = Math.max(lastMs, segment.getEndMs());
        // The first segment always opens a turn, and a later one opens a turn only when it starts
        // more than 2000 ms after the latest end so far. For example, after an end at 5000, a
        // start at 7001 opens a turn and a start at 7000 does not.
        if (previousEndMs == Long.MIN_VALUE
                || segment.getStartMs() - previousEndMs > TURN_GAP_MS) {
            turnCount++;
        }
        previousEndMs = Math.max(previousEndMs, segment.getEndMs());
    }

    String displayName() {
        return displayName;
    }

    long spokenMs() {
        return spokenMs;
    }

    int segmentCount() {
        return segmentCount;
    }

    int turnCount() {
        return turnCount;
    }

    long firstMs() {
        return firstMs == Long.MAX_VALUE ? 0L : firstMs;
    }

    long lastMs() {
        return lastMs;
    }
}
