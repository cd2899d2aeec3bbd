package com.eldanix.service.projectcontinuity.projection;

import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;

import java.util.List;
import java.util.UUID;

// Человеческая записка: то, в чём команде нужно решение человека.
public record HumanDecisionBrief(
        UUID projectId,
        long stateVersion,
        String assembledAt,
        String sourceDigest,
        List<BriefLine> lines,
        int omittedCount,
        String nothingStoredNote) {

    // Наибольшее число строк в записке.
    public static final int MAX_LINES = 7;

    // Наибольшая длина одной строки записки.
    public static final int MAX_LINE_CHARS = 180;

    // Причины, по которым строка попала в записку, в виде текста для показа.
    public static final class Reason {
        public static final String CONFLICT = "стороны противоречат друг другу, спор не сведён";
        public static final String PENDING_CHANGE = "изменение предложено и ждёт вашего решения";
        public static final String BLOCKED = "работа стоит: помечено как заблокированное";
        public static final String RISK = "риск открыт и ничем не снят";
        public static final String OPEN_QUESTION = "вопрос задан и остался без ответа";
        public static final String COMMITMENT_DUE = "обещание с сроком, исполнение не подтверждено";

        /**
         * Holds only constants and cannot be instantiated.
         */
        private Reason() {
        }
    }

    // Строка записки: узел памяти, его текст и происхождение, причина, по которой нужно решение
    // человека, и жизненный цикл узла.
    public record BriefLine(UUID id, String kind, String text,
                            ContinuityProvenance provenance, String needsYouBecause,
                            String lifecycle) {
    }

    /**
     * Emptiness is decided by the note alone, not by the lines. A brief that carries a note
     * reports empty even if lines are present.
     */
    public boolean isEmpty() {
        return nothingStoredNote != null;
    }
}
