package com.eldanix.service;

import java.util.Optional;
import java.util.UUID;

/**
 * A requested cut of a meeting recording, validated.
 *
 * <p>The inputs come from the browser and are untrusted: the length is
 * bounded, a negative start is rejected, and a start past the end of the
 * recording is rejected.</p>
 *
 * @param startSec offset into the recording, where the cut begins
 * @param seconds  length of the cut
 * @param title    what to call the file, if anything
 */
public record MeetingClipRequest(double startSec, double seconds, String title) {

    /** Shortest allowed clip. */
    public static final double MIN_SECONDS = 1.0;

    /** Longest allowed clip: ten minutes. */
    public static final double MAX_SECONDS = 10 * 60;

    /**
     * Validates the requested range against the recording's actual length, or
     * returns an error. {@code Optional} rather than throwing: a bad range is a
     * normal answer the UI explains, not an exceptional path.
     */
    public static Optional<String> reject(Double startSec, Double endSec, Double recordingSeconds) {
        // The parameters are boxed so that a field missing from the request arrives as null and is
        // reported.
        if (startSec == null || endSec == null) {
            return Optional.of("startSec and endSec are required");
        }
        // NaN and infinities are rejected here because the comparisons below would not catch NaN.
        if (!Double.isFinite(startSec) || !Double.isFinite(endSec)) {
            return Optional.of("startSec and endSec must be numbers");
        }
        if (startSec < 0) {
            return Optional.of("startSec cannot be negative");
        }
        // Example: start 30 and end 30.5 pass this check but fail the minimum length below.
        if (endSec <= startSec) {
            return Optional.of("endSec must be greater than startSec");
        }
        double seconds = endSec - startSec;
        if (seconds < MIN_SECONDS) {
            return Optional.of("a clip must be at least " + MIN_SECONDS + "s long");
        }
        if (seconds > MAX_SECONDS) {
            return Optional.of("a clip cannot be longer than " + MAX_SECONDS + "s");
        }
        // An unknown or non-positive recording length skips this bound.
        if (recordingSeconds != null && recordingSeconds > 0 && startSec >= recordingSeconds) {
            return Optional.of("startSec is past the end of the recording");
        }
        return Optional.empty();
    }

    /**
     * Builds the request once it has been validated against the recording.
     *
     * <p>The end is clamped to the recording rather than rejected, and the
     * length never drops below {@link #MIN_SECONDS}.</p>
     */
    public static MeetingClipRequest of(double startSec, double endSec, Double recordingSeconds, String title) {
        // Example: start 50, end 70 and a 60-second recording give an end of 60 and a 10-second
        // clip.
        double end = recordingSeconds != null && recordingSeconds > 0
                ? Math.min(endSec, recordingSeconds) : endSec;
        // If the end clamps to less than a second past the start, the clip still lasts one second
        // and can run past the recording.
        double seconds = Math.max(MIN_SECONDS, end - startSec);
        return new MeetingClipRequest(startSec, seconds, sanitizeTitle(title));
    }

    /**
     * A title becomes a filename: path separators, reserved characters and
     * control characters become spaces, and it is capped at 80 characters.
     * A title left blank is no title.
     */
    private static String sanitizeTitle(String raw) {
        if (raw == null) {
            return null;
        }
        // Each run of these characters collapses to a single space.
        String value = raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", " ").trim();
        if (value.isBlank()) {
            return null;
        }
        // The second trim removes a space left at the cut.
        return value.length() > 80 ? value.substring(0, 80).trim() : value;
    }

    /** The title with {@code .mp4}, or a name built from the video and the start second. */
    public String fileName(UUID videoId) {
        if (title != null) {
            return title + ".mp4";
        }
        // The start is rounded, so 12.6 names the file with "-13s.mp4".
        return "clip-" + videoId + "-" + Math.round(startSec) + "s.mp4";
    }
}
