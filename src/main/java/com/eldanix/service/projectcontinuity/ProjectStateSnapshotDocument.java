package com.eldanix.service.projectcontinuity;

import java.util.List;
import java.util.UUID;

/**
 * Снэпшот состояния проекта: сжатое «текущее состояние» на момент {@code asOf}.
 */
public record ProjectStateSnapshotDocument(
        UUID projectId,
        long version,
        String asOf,
        List<StateEntry> gaps,
        List<StateEntry> principles,
        List<StateEntry> requirements,
        List<StateEntry> decisions,
        List<StateEntry> plans,
        List<StateEntry> openQuestions,
        List<StateEntry> risks,
        List<StateEntry> dependencies,
        List<StateEntry> constraints,
        List<StateEntry> activeActions,
        /** Результаты, пришедшие из наблюдаемого мира. */
        List<StateEntry> observedResults,
        /** Пары утверждений, которые подтверждённая связь пометила как противоречащие. */
        List<Conflict> conflicts,
        /** Сводка текущего состояния. */
        String currentStateSummary,
        /** Ближайшее решение и следующий шаг. */
        String nextDecision,
        String nextStep) {

    /**
     * provenance carries the item's source label; kind, lifecycle and reviewStatus are the raw
     * stored strings, not enums, so values outside the known enums pass through unchanged. The
     * field order here matches the constructor call in the reducer.
     */
    public record StateEntry(UUID id,
                             String kind,
                             String text,
                             String lifecycle,
                             String provenance,
                             String reviewStatus) {
    }

    /**
     * Пара противоречащих друг другу утверждений.
     *
     * <p>Оставлена как пара, а не как решение «кто прав»: пока спор открыт, его положено видеть.</p>
     */
    public record Conflict(StateEntry one, StateEntry other) {
    }

}
