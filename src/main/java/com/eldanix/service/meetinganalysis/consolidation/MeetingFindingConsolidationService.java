package com.eldanix.service.meetinganalysis.consolidation;

import com.eldanix.service.meetinganalysis.domain.MeetingFindingKind;
import com.eldanix.service.meetinganalysis.evidence.MeetingEvidenceNormalizer;
import com.eldanix.service.meetinganalysis.evidence.ProposedEvidenceSpan;
import com.eldanix.service.meetinganalysis.extraction.ExtractedMeetingFinding;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Deterministic consolidation of one round before validation.
 *
 * <p>The same event often surfaces in several units. Duplicates are merged by rules: same kind and
 * domain, for actionable kinds the same owner and due date, the same negation, a high mutual text
 * overlap, and overlapping evidence unless the texts are near-identical.
 */
@Service
public class MeetingFindingConsolidationService {

    /** Minimum mutual text overlap for two findings to count as the same; configurable. */
    @Value("${meeting.analysis.v2.consolidation.text-threshold:0.85}")
    private double textThreshold = 0.85;

    public record MergedFinding(
            ExtractedMeetingFinding representative,
            List<ExtractedMeetingFinding> sources
    ) {
        /**
         * Spans are de-duplicated by their start:end ordinal pair. The first occurrence wins, in
         * source order.
         */
        public List<ProposedEvidenceSpan> allEvidence() {
            List<ProposedEvidenceSpan> spans = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (ExtractedMeetingFinding source : sources) {
                for (ProposedEvidenceSpan span : source.evidence()) {
                    String key = span.startOrdinal() + ":" + span.endOrdinal();
                    if (seen.add(key)) {
                        spans.add(span);
                    }
                }
            }
            return spans;
        }
    }

    /** Each finding joins the first group whose representative matches it; input order is kept. */
    public List<MergedFinding> consolidate(List<ExtractedMeetingFinding> findings) {
        List<MergedFinding> merged = new ArrayList<>();
        for (ExtractedMeetingFinding candidate : findings) {
            MergedFinding target = null;
            for (MergedFinding existing : merged) {
                if (sameFinding(existing.representative(), candidate)) {
                    target = existing;
                    break;
                }
            }
            if (target == null) {
                List<ExtractedMeetingFinding> sources = new ArrayList<>();
                sources.add(candidate);
                merged.add(new MergedFinding(candidate, sources));
            } else {
                // sources is the mutable ArrayList created when the group was opened. The record
                // exposes it and it is appended to in place.
                target.sources().add(candidate);
            }
        }
        return merged;
    }

    boolean sameFinding(ExtractedMeetingFinding a, ExtractedMeetingFinding b) {
        // Kind and domain compare case-insensitively. Two nulls count as equal.
        if (!equalsIgnoreCase(a.kind(), b.kind()) || !equalsIgnoreCase(a.domain(), b.domain())) {
            return false;
        }
        MeetingFindingKind kind = MeetingFindingKind.fromStored(a.kind());
        // Owner and due date only separate actionable kinds. Other kinds merge regardless of them.
        if (kind == MeetingFindingKind.ACTION || kind.canBecomeAction()) {
            if (!equalsNormalized(a.trimmedOwner(), b.trimmedOwner())) {
                return false;
            }
            if (!equalsNormalized(a.trimmedDueText(), b.trimmedDueText()) || !equalsNormalized(a.trimmedDueIso(), b.trimmedDueIso())) {
                return false;
            }
        }
        // Negated and non-negated statements read almost the same by words but say opposite things;
        // they are never merged.
        if (MeetingEvidenceNormalizer.hasNegation(a.text()) != MeetingEvidenceNormalizer.hasNegation(b.text())) {
            return false;
        }
        // Each text must cover the other's content at least up to the threshold.
        double overlap = Math.min(
                MeetingEvidenceNormalizer.contentOverlap(a.text(), b.text()),
                MeetingEvidenceNormalizer.contentOverlap(b.text(), a.text()));
        if (overlap < textThreshold) {
            return false;
        }
        // Text overlap alone is not enough: the evidence must overlap too, unless the texts are near-identical.
        if (!evidenceTouches(a, b) && overlap < 0.97) {
            return false;
        }

        return true;
    }

    /** True when any evidence span of one finding overlaps any evidence span of the other. */
    private static boolean evidenceTouches(ExtractedMeetingFinding a, ExtractedMeetingFinding b) {
        for (ProposedEvidenceSpan first : a.evidence()) {
            for (ProposedEvidenceSpan second : b.evidence()) {
                // Spans are closed intervals, so [3,5] and [5,8] count as overlapping. A finding
                // with no evidence never touches another.
                if (first.startOrdinal() <= second.endOrdinal() && second.startOrdinal() <= first.endOrdinal()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static boolean equalsNormalized(String a, String b) {
        return MeetingEvidenceNormalizer.normalize(a).equals(MeetingEvidenceNormalizer.normalize(b));
    }
}
