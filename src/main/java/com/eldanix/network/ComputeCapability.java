package com.eldanix.network;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * What a node is offering a peer.
 *
 * <p>Deliberately coarse: a capability is a statement in a node card and a line in an allowlist; it
 * is never, by itself, a promise of performance.
 */
public enum ComputeCapability {

    /** Turn an uploaded audio file into a transcript. */
    TRANSCRIPTION,

    /** Work out who spoke when, and label it. */
    DIARIZATION,

    /** Take a finished transcript and produce structured meeting output. */
    MEETING_ANALYSIS;

    /**
     * Parse a single token, returning empty rather than throwing.
     *
     * <p>Tolerant on purpose: a node card is foreign input, and one unrecognised capability must not
     * make us refuse the whole card. An unknown token is simply not a capability we can grant or check
     * against.
     */
    public static Optional<ComputeCapability> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Matching ignores case and surrounding spaces: " transcription " parses to TRANSCRIPTION.
        String trimmed = raw.trim().toUpperCase(Locale.ROOT);
        for (ComputeCapability c : values()) {
            if (c.name().equals(trimmed)) {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }

    /** Parse many, skipping anything unrecognised. Order is preserved, duplicates are not. */
    public static Set<ComputeCapability> parseAll(Iterable<String> raw) {
        // A LinkedHashSet keeps the first-seen order and drops repeats: [DIARIZATION,
        // TRANSCRIPTION, DIARIZATION] becomes {DIARIZATION, TRANSCRIPTION}.
        Set<ComputeCapability> out = new LinkedHashSet<>();
        if (raw == null) {
            return out;
        }
        for (String r : raw) {
            parse(r).ifPresent(out::add);
        }
        return out;
    }

    /** Comma-joined, in declaration order — so the stored value is stable regardless of input order. */
    public static String join(Set<ComputeCapability> caps) {
        // An empty or null set becomes "", which split turns back into an empty set.
        if (caps == null || caps.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Walking values() fixes the order: {MEETING_ANALYSIS, TRANSCRIPTION} joins to
        // "TRANSCRIPTION,MEETING_ANALYSIS".
        for (ComputeCapability c : values()) {
            if (caps.contains(c)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(c.name());
            }
        }
        return sb.toString();
    }

    /** Inverse of {@link #join}. */
    public static Set<ComputeCapability> split(String joined) {
        Set<ComputeCapability> out = new LinkedHashSet<>();
        if (joined == null || joined.isBlank()) {
            return out;
        }
        // Each part goes through parse, so spaces after commas and unknown names are tolerated;
        // unknown names are dropped.
        for (String part : joined.split(",")) {
            parse(part).ifPresent(out::add);
        }
        return out;
    }
}
