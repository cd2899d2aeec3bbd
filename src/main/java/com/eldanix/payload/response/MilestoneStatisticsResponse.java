/*
 * Lombok bean holding milestone summary counts and a per-status distribution. Both fields start
 * initialized, so an unfilled response carries a zeroed summary and an empty list.
 */
package com.eldanix.payload.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class MilestoneStatisticsResponse {

    @Data
    public static class Summary {
        private long totalMilestones;
        private long completed;
        /**
         * Boxed, so unlike the primitive counts it can be null.
         */
        private Integer overallProgress;
        private long tasksTotal;
        private long tasksCompleted;
        private long needAttention;
    }

    @Data
    public static class StatusDistributionItem {
        private String status;
        private long count;
        private double percentage;
    }

    private Summary summary = new Summary();
    private List<StatusDistributionItem> statusDistribution = new ArrayList<>();
}
