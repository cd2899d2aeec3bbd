package com.eldanix.service.meetinganalysis.extraction;

import com.eldanix.service.meetinganalysis.evidence.ProposedEvidenceSpan;

import java.util.List;

/**
 * One finding as the extraction model returned it, before consolidation and
 * before its evidence is checked against the transcript.
 *
 * @param evidence never null; may be empty
 */
public record ExtractedMeetingFinding(
        String kind,
        String subtype,
        String domain,
        String text,
        String speakerKey,
        String owner,
        String dueText,
        String dueIso,
        String assertionStatus,
        String importance,
        String actionStrength,
        Double confidence,
        List<ProposedEvidenceSpan> evidence) {

    public ExtractedMeetingFinding {
        evidence = evidence == null ? List.of() : List.copyOf(evidence);
    }

    public String trimmedOwner() {
        return trimmed(owner);
    }

    public String trimmedDueText() {
        return trimmed(dueText);
    }

    public String trimmedDueIso() {
        return trimmed(dueIso);
    }

    public String trimmedSubtype() {
        return trimmed(subtype);
    }

    /** Blank reads as null. */
    private static String trimmed(String value) {
        if (value == null) {
            return null;
        }
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }
}
