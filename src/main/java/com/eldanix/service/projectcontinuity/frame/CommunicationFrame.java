package com.eldanix.service.projectcontinuity.frame;

import java.util.List;
import java.util.UUID;

/**
 * Рамка звонка: почему он случился, какой разрыв в состоянии дел увидели.
 */
public record CommunicationFrame(
        Statement oneSentence,
        Statement immediateOccasion,
        Statement practicalNeed,
        Gap gap,
        List<CommunicationFunction> communicationFunctions,
        List<ParticipantIntent> participantIntents,
        List<String> unresolvedInterpretationQuestions
) {

    /** Одно утверждение с происхождением и ссылками на выжимки. */
    public record Statement(
            String text,
            String provenance,
            List<UUID> supportFindingIds
    ) {
    }

    /** Зазор между тем, что есть, и тем, чего хотят. */
    public record Gap(
            Statement currentState,
            Statement desiredState,
            /** Чего не хватает. */
            Statement missing
    ) {
    }

    /** Функция общения. */
    public record CommunicationFunction(
            String type,
            String text,
            String provenance,
            List<UUID> supportFindingIds
    ) {
    }

    /** Что каждый участник хотел получить. */
    public record ParticipantIntent(
            String speakerKey,
            UUID participantId,
            String displayName,
            String desiredChange,
            String expectedOutcome,
            List<String> offeredResources,
            List<String> constraints,
            List<String> avoidedOutcomes,
            String provenance,
            List<UUID> supportFindingIds,
            Double confidence
    ) {
    }
}
