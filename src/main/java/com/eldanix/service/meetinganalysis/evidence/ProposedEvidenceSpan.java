package com.eldanix.service.meetinganalysis.evidence;

/**
 * Диапазон, возвращённый LLM, ещё не проверенный текстом стенограммы.
 *
 * @param quote      цитата, предложенная моделью
 * @param endOrdinal включительно
 */
public record ProposedEvidenceSpan(int startOrdinal, int endOrdinal, String quote) {
}
