/*
 * Holds the decision list of one meeting as immutable records: totals at the top, then sections in
 * display order, each holding its item rows. hasAnything and totalCount count placed items, while
 * findingCount counts every visible finding, placed or not.
 */
package com.eldanix.service.meetinganalysis.decision;

import java.util.List;
import java.util.UUID;

public record MeetingDecisionListResponse(
        boolean hasAnything,
        int totalCount,
        int findingCount,
        List<Section> sections
) {

    /**
     * As the service builds it, count equals items.size(), and key is one of the service's section
     * constants.
     */
    public record Section(
            String key,
            int count,
            List<Item> items
    ) {}

    /** One row per finding. */
    public record Item(
            UUID findingId,
            String section,
            String kind,
            String subtype,
            String text,
            String who,
            Long startMs,
            Long endMs,
            String quote,
            boolean anchored,
            String verificationStatus,
            String assertionStatus,
            String importance,
            UUID candidateId,
            UUID taskId
    ) {}
}
