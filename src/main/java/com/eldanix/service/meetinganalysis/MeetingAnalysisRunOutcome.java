package com.eldanix.service.meetinganalysis;

import java.util.List;
import java.util.UUID;

/**
 * Итог одного прогона разбора.
 *
 * @param analysisRunId          идентификатор прогона
 * @param status                 COMPLETED — вся встреча прочитана и находки записаны;
 *                               PARTIAL — часть строк не прочитана;
 *                               EMPTY — всё прочитано, но находок не записано;
 *                               FAILED — не прочитано ни одно окно и ничего не записано,
 *                               либо читать было нечего
 * @param segmentCount           сколько активных строк расшифровки было
 * @param coveredSegmentCount    сколько из них прочитано
 * @param windowCount            сколько окон планировали
 * @param completedWindowCount   сколько вышли дочитанными до конца
 * @param findingCount           сколько находок записано
 * @param verifiedFindingCount   из них подтверждены расшифровкой
 * @param unverifiedFindingCount из них не подтверждены расшифровкой
 * @param missingOrdinals        активные строки, которые не прочитаны
 * @param warnings               предупреждения прогона
 */
public record MeetingAnalysisRunOutcome(UUID analysisRunId,
                                        String status,
                                        int segmentCount,
                                        int coveredSegmentCount,
                                        int windowCount,
                                        int completedWindowCount,
                                        int findingCount,
                                        int verifiedFindingCount,
                                        int unverifiedFindingCount,
                                        List<Integer> missingOrdinals,
                                        List<String> warnings) {

    /**
     * These strings are stored in run rows and compared by the progress service. Renaming one
     * breaks matching against rows already stored.
     */
    public static final String STATUS_COMPLETED = "COMPLETED";
    public static final String STATUS_PARTIAL = "PARTIAL";
    public static final String STATUS_EMPTY = "EMPTY";
    public static final String STATUS_FAILED = "FAILED";

    /** true, когда встреча прочитана целиком. */
    public boolean isWholeMeeting() {
        // EMPTY counts as whole because the pipeline assigns EMPTY only when no line is missing.
        return STATUS_COMPLETED.equals(status) || STATUS_EMPTY.equals(status);
    }

    public double coverageShare() {
        // Zero segments gives 0.0 rather than NaN, and 105 of 120 gives 0.875.
        return segmentCount == 0 ? 0.0 : (double) coveredSegmentCount / (double) segmentCount;
    }
}
