/*
 * Immutable carrier for one meeting's evidence: participants, findings with their quotes,
 * relations between findings and a free-text coverage note, with two helpers that read the
 * findings list null-safely.
 */
package com.eldanix.service.projectcontinuity.frame;

import java.util.List;
import java.util.UUID;

/**
 * Сырьё для выжимки одной встречи: находки, участники и связи одного прогона разбора.
 */
public record ContinuityEvidenceBundle(
        UUID videoId,
        UUID analysisRunId,
        String meetingTitle,
        String meetingDate,
        List<Participant> participants,
        List<Finding> findings,
        List<Relation> relations,
        String coverageNote
) {

    public record Participant(String speakerKey, UUID userId, String displayName, Long spokenMs) {
    }

    public record Finding(
            UUID id,
            String kind,
            String text,
            String speakerKey,
            String speakerName,
            Long startMs,
            String assertionStatus,
            String verificationStatus,
            String importance,
            String reviewStatus,
            List<String> quotes
    ) {
    }

    /**
     * Direction runs from the first finding id to the second; type holds the relation name as a
     * plain string.
     */
    public record Relation(UUID fromFindingId, UUID toFindingId, String type) {
    }

    public boolean isEmpty() {
        return findings == null || findings.isEmpty();
    }

    /**
     * Returns ids in findings order, or an empty list when findings is null.
     */
    public List<UUID> findingIds() {
        return findings == null ? List.of() : findings.stream().map(Finding::id).toList();
    }
}
