/*
 * Carries the project memory prepared for a model, tied to a project, a state version and a source
 * digest, and split into a mandatory part and a selective part. mandatoryOnly makes a copy that
 * keeps everything except the selective lists, which it replaces with empty ones. isEmpty depends
 * only on whether nothingStoredNote is set, not on any list.
 */
package com.eldanix.service.projectcontinuity.projection;

import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;

import java.util.List;
import java.util.UUID;

// Контекст для модели: обязательная и выборочная части памяти проекта.
public record OpenAiContinuityContext(
        UUID projectId,
        long stateVersion,
        String assembledAt,
        String sourceDigest,
        Mandatory mandatory,
        Selective selective,
        String nothingStoredNote) {

    // Обязательная часть контекста.
    public record Mandatory(
            List<ContextEntry> decisionsInForce,
            List<ContextEntry> constraints,
            List<ContextEntry> principles,
            List<ContextEntry> openQuestions,
            List<ContextEntry> risks,
            List<ContextEntry> activeCommitments,
            List<ContextPair> unresolvedConflicts,
            List<ContextChange> changesAwaitingAPerson,
            String coverageNote) {
    }

    /**
     * Lists that mandatoryOnly discards as a whole; unlike Mandatory, this part has no coverage
     * note.
     */
    public record Selective(
            List<ContextEntry> requirements,
            List<ContextEntry> plans,
            List<ContextEntry> dependencies,
            List<ContextEntry> observedResults,
            List<ContextEntry> gaps,
            List<MeetingRef> meetings) {

        /**
         * Built from List.of, so the lists are immutable and an add on them throws
         * UnsupportedOperationException.
         */
        public static Selective empty() {
            return new Selective(List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
        }
    }

    // Запись контекста с происхождением и цитатами.
    public record ContextEntry(UUID id, String kind, String text, String lifecycle,
                               ContinuityProvenance provenance, String reviewStatus,
                               String owner, String due, String importance, List<String> quotes) {
    }

    public record ContextPair(ContextEntry one, ContextEntry other) {
    }

    public record ContextChange(UUID deltaId, UUID videoId, String contributionSummary,
                                List<ContextChangeItem> items) {
    }

    public record ContextChangeItem(UUID id, String operation, String itemKind,
                                    String beforeText, String afterText, String reason,
                                    ContinuityProvenance provenance) {
    }

    /**
     * Unlike the briefing's meeting reference, this one also keeps the reason.
     */
    public record MeetingRef(UUID videoId, String primaryRole, String strength, String reason) {
    }

    // Копия контекста только с обязательной частью.
    public OpenAiContinuityContext mandatoryOnly() {
        // Reuses the version, the digest and the same Mandatory object, so the trimmed copy still
        // points to the same source snapshot.
        return new OpenAiContinuityContext(projectId, stateVersion, assembledAt, sourceDigest,
                mandatory, Selective.empty(), nothingStoredNote);
    }

    /**
     * A set note alone makes this true; lists with no entries do not.
     */
    public boolean isEmpty() {
        return nothingStoredNote != null;
    }
}
