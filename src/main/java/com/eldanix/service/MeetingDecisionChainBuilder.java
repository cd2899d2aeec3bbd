package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Builds the decision chain out of the LLM graph links.
 *
 * <p>The extractor hands over links between indexed nodes. This layer
 * validates every link deterministically: source and target must be known
 * nodes, the direction must match the epistemic order (thesis → objection →
 * decision → assignment), both ends need a start moment in the recording,
 * the pair must be in chronological order (with small tolerance), and the
 * link must carry an evidence quote that validates against the transcript,
 * lies within the span of its ends and says neither end's own words. A link
 * failing any check is dropped with a reason.
 */
final class MeetingDecisionChainBuilder {


    /**
     * Role strings are matched exactly and case-sensitively by lane(); any other spelling makes
     * both relationFor() and the link fail.
     */
    static final String ROLE_THESIS = "THESIS";
    static final String ROLE_OBJECTION = "OBJECTION";
    static final String ROLE_DECISION = "DECISION";
    static final String ROLE_ASSIGNMENT = "ASSIGNMENT";

    /** How far a source may start after its target and still count as ordered. */
    private static final long CHRONOLOGY_TOLERANCE_MS = 2_000L;
    /** How far outside the two end moments a quote may sit before the link is ungrounded. */
    private static final long PLACEMENT_SLACK_MS = 5_000L;

    /**
     * Rejection reasons in the order build() tests them. Only the first failing check is recorded
     * for a link.
     */
    static final String REASON_UNKNOWN_NODE = "UNKNOWN_NODE";
    static final String REASON_SELF_LINK = "SELF_LINK";
    static final String REASON_WRONG_DIRECTION = "WRONG_DIRECTION";
    static final String REASON_UNANCHORED_END = "UNANCHORED_END";
    static final String REASON_BACKWARDS_IN_TIME = "BACKWARDS_IN_TIME";
    static final String REASON_EVIDENCE_NOT_FOUND = "EVIDENCE_NOT_FOUND";
    static final String REASON_EVIDENCE_OUT_OF_SPAN = "EVIDENCE_OUT_OF_SPAN";
    static final String REASON_EVIDENCE_RESTATES_END = "EVIDENCE_RESTATES_END";
    static final String REASON_DUPLICATE = "DUPLICATE";

    /** A node as seen by the builder: type, id, role and its time span. */
    record ChainNode(String nodeType, UUID id, String role, Long startMs, Long endMs) {
    }

    /** A link that passed every check, with its retained evidence quote. */
    record LinkDraft(
        ChainNode source,
        ChainNode target,
        String relation,
        String quote,
        int evidenceIndex,
        Long startMs,
        Long endMs
    ) {
    }

    /**
     * Indices are the raw "source"/"target" values, or -1 where the field was missing or not an
     * int.
     */
    record Rejected(int sourceIndex, int targetIndex, String reason) {
    }

    record Result(List<LinkDraft> accepted, List<Rejected> rejected) {
    }

    private MeetingDecisionChainBuilder() {
    }

    /**
     * @param linksNode  the "links" array of the extractor graph
     * @param nodes      typed nodes; a link's source/target is an index into this list
     * @param lineStartsMs parallel to transcriptLines, null where not given
     * @param lineEndsMs   parallel to transcriptLines, null where not given
     */
    static Result build(
        JsonNode linksNode,
        List<ChainNode> nodes,
        List<String> transcriptLines,
        List<Long> lineStartsMs,
        List<Long> lineEndsMs
    ) {
        List<LinkDraft> accepted = new ArrayList<>();
        List<Rejected> rejected = new ArrayList<>();
        // With no nodes every link would be UNKNOWN_NODE, yet nothing is recorded: the result is
        // empty, not a list of rejections.
        if (linksNode == null || !linksNode.isArray() || nodes == null || nodes.isEmpty()) {
            return new Result(List.of(), List.of());
        }
        // Holds only pairs that were accepted. A pair rejected for its evidence can still be
        // accepted from a later link entry.
        Set<String> seenPairs = new LinkedHashSet<>();
        for (JsonNode link : linksNode) {
            // Non-object entries are skipped without a rejection record.
            if (link == null || !link.isObject()) {
                continue;
            }
            int sourceTriad = link.path("source").asInt(-1);
            int targetTriad = link.path("target").asInt(-1);
            if (!inRange(sourceTriad, nodes) || !inRange(targetTriad, nodes)) {
                rejected.add(new Rejected(sourceTriad, targetTriad, REASON_UNKNOWN_NODE));
                continue;
            }
            // Checked after the range test, so a link from -1 to -1 reports UNKNOWN_NODE, not
            // SELF_LINK.
            if (sourceTriad == targetTriad) {
                rejected.add(new Rejected(sourceTriad, targetTriad, REASON_SELF_LINK));
                continue;
            }
            ChainNode source = nodes.get(sourceTriad);
            ChainNode target = nodes.get(targetTriad);
            // The direction must follow the lane order. A link that would
            // flip it (a decision "challenging" its own thesis, an assignment
            // "grounding" anything) is dropped.
            String relation = relationFor(source.role(), target.role());
            if (relation == null) {
                rejected.add(new Rejected(sourceTriad, targetTriad, REASON_WRONG_DIRECTION));
                continue;
            }
            // Nodes without a start moment cannot be placed on the
            // recording's timeline, so a link between them cannot be traced.
            if (!anchored(source, target)) {
                rejected.add(new Rejected(sourceTriad, targetTriad, REASON_UNANCHORED_END));
                continue;
            }
            // A relation runs forward in time: a link whose source starts
            // after its target is dropped.
            if (!ordered(source, target)) {
                rejected.add(new Rejected(sourceTriad, targetTriad, REASON_BACKWARDS_IN_TIME));
                continue;
            }
            // Directional key: "2>5" and "5>2" are different pairs.
            String pairKey = sourceTriad + ">" + targetTriad;
            // Tested before the evidence search, so a repeated pair is rejected without looking at
            // its quotes.
            if (seenPairs.contains(pairKey)) {
                rejected.add(new Rejected(sourceTriad, targetTriad, REASON_DUPLICATE));
                continue;
            }
            LinkDraft candidate = null;
            // Reports the last span or restate failure seen. It stays EVIDENCE_NOT_FOUND only when
            // no quote matched the transcript.
            String candidateFailure = REASON_EVIDENCE_NOT_FOUND;
            for (JsonNode evidence : link.path("evidence")) {
                int index = evidence.path("index").asInt(-1);
                String quote = evidence.path("quote").asText("");
                if (!MeetingEvidenceValidator.saysAtOrNextTo(transcriptLines, index, quote)) {
                    continue;
                }
                // Timing comes from the cited line even when the quote continues onto the next
                // line.
                Long quoteStart = at(lineStartsMs, index);
                Long quoteEnd = at(lineEndsMs, index);
                // A quote that sits outside the time span of both ends cannot
                // be what grounds the link; keep looking.
                if (!withinSpan(source, target, quoteStart)) {
                    candidateFailure = REASON_EVIDENCE_OUT_OF_SPAN;
                    continue;
                }
                // A quote that says an end's own words is the node talking,
                // not the transcript grounding the node.
                if (restatesEnd(source, quoteStart, quoteEnd)
                    || restatesEnd(target, quoteStart, quoteEnd)) {
                    candidateFailure = REASON_EVIDENCE_RESTATES_END;
                    continue;
                }
                candidate = new LinkDraft(source, target, relation, quote.trim(),
                    index, quoteStart, quoteEnd);
                // The first quote that passes all checks is kept, and later evidence entries are
                // not read.
                break;
            }
            if (candidate == null) {
                rejected.add(new Rejected(sourceTriad, targetTriad, candidateFailure));
                continue;
            }
            // Marked as seen only on acceptance, which is what lets a failed pair be retried.
            seenPairs.add(pairKey);
            accepted.add(candidate);
        }
        return new Result(List.copyOf(accepted), List.copyOf(rejected));
    }

    /** THESIS=0 … ASSIGNMENT=3, -1 for unknown roles. */
    static int lane(String role) {
        if (ROLE_THESIS.equals(role)) {
            return 0;
        }
        if (ROLE_OBJECTION.equals(role)) {
            return 1;
        }
        if (ROLE_DECISION.equals(role)) {
            return 2;
        }
        if (ROLE_ASSIGNMENT.equals(role)) {
            return 3;
        }
        return -1;
    }

    /** Source and target must climb the lanes; otherwise there is no relation (null). */
    static String relationFor(String sourceRole, String targetRole) {
        int sourceLane = lane(sourceRole);
        int targetLane = lane(targetRole);
        // Equal lanes (THESIS to THESIS) and unknown roles both give null. Example results: THESIS
        // to OBJECTION is CHALLENGES, THESIS to DECISION is GROUNDS, OBJECTION to DECISION is
        // RESOLVES, and anything to ASSIGNMENT is ASSIGNS.
        if (sourceLane < 0 || targetLane < 0 || sourceLane >= targetLane) {
            return null;
        }
        if (ROLE_ASSIGNMENT.equals(targetRole)) {
            return "ASSIGNS";
        }
        if (ROLE_OBJECTION.equals(targetRole)) {
            return "CHALLENGES";
        }
        return ROLE_OBJECTION.equals(sourceRole)
            ? "RESOLVES"
            : "GROUNDS";
    }

    private static boolean anchored(ChainNode source, ChainNode target) {
        return source.startMs() != null && target.startMs() != null;
    }

    /**
     * Compares start moments: the source may start at most
     * {@link #CHRONOLOGY_TOLERANCE_MS} after the target. Unknown times
     * cannot convict.
     */
    private static boolean ordered(ChainNode source, ChainNode target) {
        if (source.startMs() == null || target.startMs() == null) {
            return true;
        }
        return source.startMs() <= target.startMs() + CHRONOLOGY_TOLERANCE_MS;
    }

    private static boolean withinSpan(ChainNode source, ChainNode target, Long quoteStartMs) {
        if (quoteStartMs == null) {
            // No timing for the quote line: the span cannot be checked.
            return true;
        }
        // The grounding window is the span between source and target, widened
        // by the placement slack on both sides.
        Long spanStart = earliest(source.startMs(), target.startMs());
        Long spanEnd = latest(source.endMs(), target.endMs());
        // Example: with a source at 10_000–12_000 and a target at 20_000–22_000, a quote must
        // start within 5_000..27_000 ms. Only the quote's start is tested.
        if (spanStart != null && quoteStartMs < spanStart - PLACEMENT_SLACK_MS) {
            return false;
        }
        return spanEnd == null || quoteStartMs <= spanEnd + PLACEMENT_SLACK_MS;
    }

    private static boolean restatesEnd(ChainNode end, Long quoteStartMs, Long quoteEndMs) {
        if (quoteStartMs == null || end.startMs() == null) {
            // No moment on one side: overlap cannot be computed.
            return false;
        }
        // A node without an end is treated as zero-length at its start.
        long nodeStart = end.startMs();
        long nodeEnd = end.endMs() == null ? nodeStart : end.endMs();
        long lineStart = quoteStartMs;
        long lineEnd = quoteEndMs == null ? quoteStartMs : quoteEndMs;
        // Half-open overlap, so touching spans do not count. A node at 10_000–12_000 and a line at
        // 12_000–14_000 do not overlap. A zero-length node at 10_000 overlaps only a line that
        // starts before 10_000 and ends after it.
        return lineStart < nodeEnd && nodeStart < lineEnd;
    }

    private static boolean inRange(int index, List<ChainNode> nodes) {
        return index >= 0 && index < nodes.size();
    }

    private static Long at(List<Long> values, int index) {
        // A timing list that is shorter than the transcript gives null, so the span and restate
        // checks pass for that line.
        return values == null || index < 0 || index >= values.size() ? null : values.get(index);
    }

    private static Long earliest(Long left, Long right) {
        if (left == null) {
            return right;
        }
        return right == null ? left : Math.min(left, right);
    }

    private static Long latest(Long left, Long right) {
        if (left == null) {
            return right;
        }
        return right == null ? left : Math.max(left, right);
    }

}
