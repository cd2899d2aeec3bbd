package com.eldanix.service;

import java.util.List;
import java.util.Set;

/**
 * Anchors a recorded statement to the spoken line that carries it.
 *
 * <p>Kept free of every domain type: the caller hands it parallel lists (the
 * lines and their times) and gets back one record.
 */
final class MeetingStatementAnchor {
    // Below this a phrase is a few words ("вы знаете", "как бы") — too common
    // to identify a line.
    private static final int MIN_STATEMENT_TOKENS = 4;
    // Half of the statement's words must be present in the best line.
    private static final double MIN_COVERAGE = 0.5;
    // The runner-up must trail by this much; otherwise the match is ambiguous
    // and nothing is returned.
    private static final double MIN_MARGIN = 0.15;
    private static final int MIN_TOKEN_LENGTH = 4;
    private static final int STEM_LENGTH = 4;

    private MeetingStatementAnchor() {
    }

    /**
     * Where a statement was spoken.
     *
     * @param confidence share of the statement's words present in the line,
     *                   rounded to two decimals
     * @param speakerKey {@code null} when no speaker keys were given or the
     *                   line's key is missing or blank
     */
    record Anchor(long startMs, long endMs, String speakerKey, String quote, double confidence) {
    }

    static Anchor find(String statement, List<String> lines, List<Long> startsMs, List<Long> endsMs) {
        return find(statement, lines, startsMs, endsMs, null);
    }

    /**
     * @param speakerKeys parallel to {@code lines}; may be {@code null}
     */
    static Anchor find(
            String statement,
            List<String> lines,
            List<Long> startsMs,
            List<Long> endsMs,
            List<String> speakerKeys
    ) {
        if (statement == null || lines == null || startsMs == null || endsMs == null) {
            return null;
        }
        // The three lists are parallel, so they must be the same size and non-empty.
        if (lines.size() != startsMs.size() || lines.size() != endsMs.size() || lines.isEmpty()) {
            return null;
        }
        Set<String> wanted = tokens(statement);
        // Counts distinct stems, so repeated words do not help reach the minimum.
        if (wanted.size() < MIN_STATEMENT_TOKENS) {
            return null;
        }
        int bestIndex = -1;
        double bestCoverage = 0;
        double runnerUpCoverage = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Skipped lines never become the best or the runner-up.
            if (line == null || line.isBlank() || startsMs.get(i) == null || endsMs.get(i) == null) {
                continue;
            }
            double coverage = MeetingTextSimilarity.coverage(wanted, tokens(line));
            // The comparison is strict, so a later line that ties the best only raises the
            // runner-up. The tie then fails the margin check.
            if (coverage > bestCoverage) {
                runnerUpCoverage = bestCoverage;
                bestCoverage = coverage;
                bestIndex = i;
            } else if (coverage > runnerUpCoverage) {
                runnerUpCoverage = coverage;
            }
        }
        if (bestIndex < 0 || bestCoverage < MIN_COVERAGE) {
            return null;
        }
        // Example: best 0.6 and runner-up 0.5 differ by 0.1, below 0.15, so nothing is returned.
        if (bestCoverage - runnerUpCoverage < MIN_MARGIN) {
            return null;
        }
        // A speakerKeys list shorter than lines is tolerated, and the key is null past its end.
        String speakerKey = speakerKeys == null || bestIndex >= speakerKeys.size()
                ? null
                : speakerKeys.get(bestIndex);
        // Confidence is rounded to two decimals, so 0.666… becomes 0.67.
        return new Anchor(startsMs.get(bestIndex), endsMs.get(bestIndex),
                speakerKey == null || speakerKey.isBlank() ? null : speakerKey,
                lines.get(bestIndex),
                Math.round(bestCoverage * 100) / 100.0);
    }

    /** Stems, so differing word forms of the same word still match. */
    private static Set<String> tokens(String text) {
        return MeetingTextSimilarity.stems(text);
    }
}
