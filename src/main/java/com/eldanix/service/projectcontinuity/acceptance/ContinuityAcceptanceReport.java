package com.eldanix.service.projectcontinuity.acceptance;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public record ContinuityAcceptanceReport(List<ContinuityAcceptanceReport.Meeting> meetings,
        ContinuityAcceptanceReport.Summary summary) {

    /** Стадия отработала. */
    public static final String WORKED = "WORKED";
    /** Стадия прошла, но ничего не выписала. */
    public static final String SILENT = "SILENT";
    /**
     * Marks a stage that ended in an error. Stage.outcome is a plain String, so nothing here
     * limits it to these three values.
     */
    public static final String FAILED = "FAILED";

    public record Meeting(
            UUID videoId,
            /** Что шаг 1 сделал с этой встречей. */
            AnalysisV2 analysisV2,
            /** Запуск непрерывности, если сценарий дошёл до него. */
            Continuity continuity,
            /** По записи на каждую стадию — в том числе на те, что молчали или не запускались. */
            List<Stage> stages,
            Produced produced,
            Provenance provenance,
            Invariants invariants,
            /** Шаги обработки записи. */
            List<ProcessingStep> processing) {
    }

    /** То, что шаг 1 уже сделал с этой встречей, ещё до всякой непрерывности. */
    public record AnalysisV2(
            UUID analysisRunId,
            String status,
            String pipelineVersion,
            String progressState,
            String failureReason,
            int segmentCount,
            int coveredSegmentCount,
            /** Доля покрытых сегментов. */
            double coverageShare,
            int windowCount,
            int completedWindowCount,
            int findingCount,
            int verifiedFindingCount,
            int unverifiedFindingCount,
            int settledFindingCount,
            /** Число находок по видам. */
            Map<String, Integer> findingsByKind,
            List<String> warnings,
            String unreadable) {
    }

    /**
     * @param reason причина, если шаг не запускался.
     */
    public record Continuity(
            UUID continuityRunId,
            String status,
            String runMode,
            UUID workspaceId,
            String reason) {
    }

    /**
     * One entry per stage and meeting. The entry exists even when the stage stayed silent or never
     * ran, and reason then says why.
     */
    public record Stage(String key, String title, String outcome, int produced, String reason) {
    }

    public record Produced(
            int communicationFrames,
            int participantIntents,
            int activityStructures,
            int activityThreadLinks,
            int projectLinks,
            int stateDeltas,
            int valueObservations,
            int portfolioIntents) {
    }

    public record Provenance(
            int quotes,
            int reconstructions,
            int hypotheses,
            int recommendations,
            int unknown) {
    }

    /**
     * Counts of what was created or confirmed without a human on this meeting. Any entries in
     * violations are collected into Summary.invariantViolations.
     */
    public record Invariants(
            int tasksCreated,
            int linksConfirmedWithoutHuman,
            int deltasAppliedWithoutHuman,
            boolean held,
            List<String> violations) {
    }

    public record ProcessingStep(String key, String state, String detail, String failureReason) {
    }

    public record Summary(
            int meetingCount,
            /** Стадии, которые ни на одной встрече не отработали. */
            List<StageGap> stagesNeverWorked,
            List<String> invariantViolations,
            String note) {
    }

    /**
     * A stage that worked on no meeting at all, with the reason it gave.
     */
    public record StageGap(String key, String title, String reason) {
    }
}
