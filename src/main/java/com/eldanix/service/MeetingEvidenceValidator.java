package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.video.TranscriptQualityGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Deterministically validates the LLM extraction facts after parsing.
 *
 * <p>A claim is accepted only when its classification is exact, its text is not
 * empty, and at least one LLM-selected transcript index validates against a cited quote
 * on a non-empty, non-artifact transcript line. Quote text is validated; it is not used as
 * the source of truth.</p>
 */
final class MeetingEvidenceValidator {

    /** Keeps tiny sentence fragments from validating incidentally. */
    private static final int MIN_NORMALIZED_QUOTE_LENGTH = 6;
    /** Longer proposed due dates are dropped. */
    private static final int MAX_DUE_DATE_LENGTH = 32;

    enum ClaimType {
        DECISION,
        ACTION_ITEM
    }

    /**
     * @param decisionClaims accepted decision claims with preserved evidence
     * @param actionItemClaims accepted action-item claims with preserved evidence and
     *                         proposed fields (decisions()/actionItems() return
     *                         text-only views)
     */
    record Result(
        List<ValidatedClaim> decisionClaims,
        List<ValidatedClaim> actionItemClaims,
        List<ValidationIssue> issues
    ) {
        /**
         * Text-only views, rebuilt on each call.
         */
        List<String> decisions() { return decisionClaims.stream().map(ValidatedClaim::text).toList(); }
        List<String> actionItems() { return actionItemClaims.stream().map(ValidatedClaim::text).toList(); }
    }

    /**
     * An accepted claim: the text plus the transcript lines it was grounded in.
     *
     * @param proposedAssigneeKey optional participant key or display name the
     *                    extractor proposed; null when absent
     * @param proposedDueDate optional proposed due date; null when absent
     */
    record ValidatedClaim(
        String text,
        String classification,
        List<Evidence> evidence,
        String proposedAssigneeKey,
        String proposedDueDate
    ) {
    }

    /** One validated evidence location: transcript line index plus the quoted text. */
    record Evidence(int index, String quote) {
    }

    /** Reason a claim was not accepted. */
    record ValidationIssue(ClaimType type, int claimIndex, String reason) {
    }

    private MeetingEvidenceValidator() {
    }

    static Result validate(
        JsonNode decisions,
        JsonNode actionItems,
        List<String> transcriptLines
    ) {
        List<ValidatedClaim> decisionClaims = new ArrayList<>();
        List<ValidatedClaim> actionItemClaims = new ArrayList<>();
        List<ValidationIssue> issues = new ArrayList<>();

        // Decisions are checked before action items, so their issues come first. claimIndex counts
        // within each array separately.
        validateClaims(
            decisions,
            transcriptLines,
            "status",
            "CONFIRMED",
            ClaimType.DECISION,
            decisionClaims,
            issues
        );
        validateClaims(
            actionItems,
            transcriptLines,
            "commitmentType",
            "EXPLICIT_COMMITMENT",
            ClaimType.ACTION_ITEM,
            actionItemClaims,
            issues
        );
        return new Result(
            List.copyOf(decisionClaims),
            List.copyOf(actionItemClaims),
            List.copyOf(issues)
        );
    }

    /**
     * Evidence policy for optional commentary.
     *
     * <p>Evidence, when present, is checked against the transcript. Invalid evidence is
     * removed; a claim with no surviving evidence is still kept.</p>
     */
    static List<ValidatedClaim> validateOptionallyCited(
        JsonNode node,
        List<String> transcriptLines
    ) {
        List<ValidatedClaim> accepted = new ArrayList<>();
        if (node == null || !node.isArray()) {
            return List.of();
        }
        for (JsonNode claim : node) {
            // Bare strings are accepted as text with no evidence. Object claims take their "text"
            // field.
            String text = claim.isObject()
                ? claim.path("text").asText("").trim()
                : claim.asText("").trim();
            if (text.isBlank()) {
                continue;
            }
            List<Evidence> evidence = claim.isObject()
                ? validEvidence(claim.path("evidence"), transcriptLines)
                : List.of();
            // Classification and proposed fields are always null for optional commentary.
            accepted.add(new ValidatedClaim(text, null, evidence, null, null));
        }
        return List.copyOf(accepted);
    }

    private static void validateClaims(
        JsonNode claims,
        List<String> transcriptLines,
        String classificationField,
        String expectedClassification,
        ClaimType type,
        List<ValidatedClaim> accepted,
        List<ValidationIssue> issues
    ) {
        if (claims == null || !claims.isArray()) {
            // A missing or non-array section yields no claims and no issues.
            return;
        }
        // Each claim produces either one accepted entry or exactly one issue.
        for (int claimIndex = 0; claimIndex < claims.size(); claimIndex++) {
            JsonNode claim = claims.get(claimIndex);
            if (!claim.isObject()) {
                // A missing wrapper cannot prove that a confirmation was verified.
                issues.add(new ValidationIssue(type, claimIndex, "LEGACY_OR_INVALID_SHAPE"));
                continue;
            }
            String text = claim.path("text").asText("").trim();
            String classification = claim.path(classificationField)
                .asText("")
                .trim()
                .toUpperCase(Locale.ROOT);
            if (text.isBlank()) {
                issues.add(new ValidationIssue(type, claimIndex, "EMPTY_TEXT"));
            } else if (!expectedClassification.equals(classification)) {
                issues.add(new ValidationIssue(type, claimIndex, "UNCONFIRMED_CLASSIFICATION"));
            } else {
                // Every valid evidence entry is kept, not only the first. Entries that fail are
                // dropped silently.
                List<Evidence> evidence = validEvidence(claim.path("evidence"), transcriptLines);
                if (evidence.isEmpty()) {
                    issues.add(new ValidationIssue(type, claimIndex, "EVIDENCE_NOT_FOUND"));
                } else {
                    accepted.add(new ValidatedClaim(
                        text,
                        classification,
                        evidence,
                        proposedAssignee(claim),
                        proposedDueDate(claim)
                    ));
                }
            }
        }
    }

    static boolean saysAtOrNextTo(
        List<String> transcriptLines,
        int index,
        String quote
    ) {
        if (transcriptLines == null || index < 0 || index >= transcriptLines.size()) {
            return false;
        }
        // A null quote normalizes like an empty one and then fails the length test.
        String quoted = TranscriptQualityGuard.normalize(quote == null ? "" : quote);
        String line = TranscriptQualityGuard.normalize(transcriptLines.get(index));
        // The length limit applies after normalization. Only the cited line is checked for being
        // an artifact, not the next one.
        if (quoted.length() < MIN_NORMALIZED_QUOTE_LENGTH
            || line.isBlank()
            || TranscriptQualityGuard.isLowQualityArtifactText(line)) {
            return false;
        }
        return says(line, quoted) || spillsIntoNextLine(quoted, index, transcriptLines);
    }

    private static List<Evidence> validEvidence(JsonNode evidence, List<String> transcriptLines) {
        List<Evidence> accepted = new ArrayList<>();
        // Same acceptance rule as saysAtOrNextTo(), but this one keeps each matching entry with
        // its normalized quote.
        if (evidence == null || !evidence.isArray() || transcriptLines == null || transcriptLines.isEmpty()) {
            return List.of();
        }
        for (JsonNode item : evidence) {
            int index = item.path("index").asInt(-1);
            if (index < 0 || index >= transcriptLines.size()) {
                continue;
            }
            String quote = item.path("quote").asText("");
            quote = TranscriptQualityGuard.normalize(quote);
            String line = TranscriptQualityGuard.normalize(transcriptLines.get(index));
            if (quote.length() >= MIN_NORMALIZED_QUOTE_LENGTH
                && !line.isBlank()
                && !TranscriptQualityGuard.isLowQualityArtifactText(line)
                && (says(line, quote) || spillsIntoNextLine(quote, index, transcriptLines))) {
                accepted.add(new Evidence(index, quote));
            }
        }
        return List.copyOf(accepted);
    }

    private static boolean says(String line, String quote) {
        if (line.contains(quote)) {
            return true;
        }
        // Otherwise accept a quote whose two halves, split at a space and each at least
        // six characters long, both occur in the line in that order.
        for (int boundary = quote.indexOf(' '); boundary > 0; boundary = quote.indexOf(' ', boundary + 1)) {
            String left = quote.substring(0, boundary);
            String right = quote.substring(boundary + 1);
            if (left.length() >= 6 && right.length() >= 6) {
                int leftStart = line.indexOf(left);
                // Searching for the right half after the end of the left keeps the halves in order
                // and prevents them from overlapping.
                if (leftStart >= 0 && line.indexOf(right, leftStart + left.length()) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean spillsIntoNextLine(
        String quote,
        int index,
        List<String> transcriptLines
    ) {
        int nextIndex = index + 1;
        if (nextIndex >= transcriptLines.size()) {
            return false;
        }
        // Raw lines are joined before normalizing, so a quote that crosses the line break can
        // match. Only one following line is considered.
        String combined = TranscriptQualityGuard.normalize(
            transcriptLines.get(index) + ' ' + transcriptLines.get(nextIndex)
        );
        return says(combined, quote);
    }

    /** Prefers the proposed display name over the proposed participant key. */
    private static String proposedAssignee(JsonNode claim) {
        String name = optionalText(claim, "proposedAssignee");
        return name != null ? name : optionalText(claim, "proposedAssigneeKey");
    }

    private static String proposedDueDate(JsonNode claim) {
        String dueDate = optionalText(claim, "proposedDueDate");
        // Dates that are too long are dropped, not truncated.
        return dueDate != null && dueDate.length() <= MAX_DUE_DATE_LENGTH ? dueDate : null;
    }

    private static String optionalText(JsonNode claim, String field) {
        // Missing, null and blank fields all become null.
        String value = claim.path(field).asText("").trim();
        return value.isBlank() ? null : value;
    }
}
