package com.eldanix.service.meetinganalysis.heavy;

/**
 * Как относиться к запуску дорогого разбора встреч.
 */
public enum MeetingHeavyAnalysisMode {

    /**
     * Дорогие этапы ждут явного запроса. Режим по умолчанию.
     */
    ON_DEMAND,

    /**
     * Дорогие этапы идут сами, без запроса.
     */
    AUTO
}
