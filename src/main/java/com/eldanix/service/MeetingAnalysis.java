/*
 * Immutable result of one meeting analysis, holding the summary, the extracted lists, the
 * transcript and the findings, plus whether AI produced it. commitments() turns the validated
 * action candidates into Commitment values. empty() builds a result that carries only a summary
 * text.
 */
package com.eldanix.service;

import java.util.ArrayList;
import java.util.List;

public record MeetingAnalysis(
        String summary,
        List<String> keyPoints,
        List<String> questions,
        List<String> decisions,
        List<MeetingEvidenceValidator.ValidatedClaim> decisionClaims,
        List<String> actionItems,
        List<MeetingEvidenceValidator.ValidatedClaim> actionCandidates,
        List<MeetingEditorialSection> editorialSections,
        List<TranscriptEntry> transcriptEntries,
        List<String> transcriptLines,
        List<MeetingFindingService.FindingDraft> findings,
        boolean aiGenerated
) {

    /**
     * A commitment proposed by the analysis as a future action.
     */
    public record Commitment(
            String text,
            String commitmentType,
            String proposedAssignee,
            String proposedDueDate,
            List<String> quotes
    ) {
    }

    /**
     * Commitments derived from the action candidates, each with the non-blank
     * quotes of its evidence.
     */
    public List<Commitment> commitments() {
        // Both null and empty candidate lists give an immutable empty list.
        if (actionCandidates == null || actionCandidates.isEmpty()) return List.of();
        List<Commitment> out = new ArrayList<>(actionCandidates.size());
        for (MeetingEvidenceValidator.ValidatedClaim claim : actionCandidates) {
            // Claims with missing or blank text are dropped. A claim with text but no evidence
            // still becomes a commitment, with an empty quote list.
            if (claim == null || claim.text() == null || claim.text().isBlank()) continue;
            List<String> quotes = new ArrayList<>();
            if (claim.evidence() != null) {
                for (MeetingEvidenceValidator.Evidence ev : claim.evidence()) {
                    if (ev != null && ev.quote() != null && !ev.quote().isBlank()) quotes.add(ev.quote());
                }
            }
            // The claim's classification becomes the commitment type and its proposed assignee key
            // becomes the proposed assignee.
            out.add(new Commitment(
                    claim.text(),
                    claim.classification(),
                    claim.proposedAssigneeKey(),
                    claim.proposedDueDate(),
                    List.copyOf(quotes)
            ));
        }
        // The result is immutable; this is safe because nulls were filtered out above.
        return List.copyOf(out);
    }

    /**
     * Every list is empty and aiGenerated is false, so callers can tell this placeholder from a
     * generated analysis.
     */
    public static MeetingAnalysis empty(String okText) {
        return new MeetingAnalysis(
                okText,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                false
        );
    }
}
