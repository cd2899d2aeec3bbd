/*
 * Defines the V2 meeting analysis response as nested immutable records holding run health, the
 * current brief, the visible findings with their evidence, and the relations between findings.
 * Besides carrying values, the records offer three derived checks that read only their own string
 * fields.
 */
package com.eldanix.service.meetinganalysis.api;

import java.util.List;
import java.util.UUID;

/**
 * Ответ V2 API анализа встречи.
 *
 * <p>Провал чтения виден в {@code health}.
 */
public record MeetingAnalysisV2Response(
        Health health,
        Brief brief,
        List<Finding> findings,
        List<Relation> relations
) {

    /**
     * The counters are primitives, so a missing source value shows up as 0. coverageShare is
     * covered divided by total segments.
     */
    public record Health(
            UUID analysisRunId,
            String status,
            String pipelineVersion,
            int segmentCount,
            int coveredSegmentCount,
            double coverageShare,
            int windowCount,
            int completedWindowCount,
            int findingCount,
            int verifiedFindingCount,
            int unverifiedFindingCount,
            /** Диапазоны, которые не удалось прочитать. */
            List<String> missingRanges,
            List<String> warnings
    ) {
        /** Всю ли встречу видела модель. */
        public boolean wholeMeeting() {
            // Any other status, including the FAILED status set when no run exists, counts as a
            // partial view.
            return "COMPLETED".equals(status) || "EMPTY".equals(status);
        }
    }

    public record Brief(
            UUID id,
            String status,
            String executiveSummary,
            String sectionsJson,
            List<String> highlightedFindingIds
    ) {}

    public record Finding(
            UUID id,
            String kind,
            String domain,
            String assertionStatus,
            String verificationStatus,
            String importance,
            String text,
            String subtype,
            String speakerKey,
            Double confidence,
            Boolean actionable,
            String reviewStatus,
            Long startMs,
            Long endMs,
            List<Evidence> evidence
    ) {
        /** Можно ли пересказывать как подтверждённый факт. */
        public boolean settled() {
            // Only CONFIRMED and AGREED_IN_PRINCIPLE qualify; a null or any other assertion status
            // returns false.
            return "CONFIRMED".equals(assertionStatus) || "AGREED_IN_PRINCIPLE".equals(assertionStatus);
        }

        public boolean anchored() {
            // True for any verification status beginning with VERIFIED, so suffixed variants count
            // too; null gives false.
            return verificationStatus != null && verificationStatus.startsWith("VERIFIED");
        }
    }

    public record Relation(
            UUID id,
            UUID sourceFindingId,
            UUID targetFindingId,
            String relation,
            Double confidence,
            String verificationStatus
    ) {}

    /**
     * startSegmentId may hold the stored transcriptSegmentId when the evidence has no start
     * segment of its own.
     */
    public record Evidence(
            UUID startSegmentId,
            UUID endSegmentId,
            Integer startOrdinal,
            Integer endOrdinal,
            Long startMs,
            Long endMs,
            String quote,
            String verificationStatus,
            Double similarity,
            String rejectionReason
    ) {}
}
