/*
 * Mutable response object for a project dashboard, with no logic of its own: a summary of six long
 * counters, plus five lists of breakdown items keyed by status, task type, assignee, priority and
 * milestone status, which callers fill through setters.
 */
package com.eldanix.payload.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ProjectDashboardStatisticsResponse {

    /**
     * Every field starts initialized, so a new instance exposes an empty Summary and empty lists
     * instead of null until a setter replaces them.
     */
    private Summary summary = new Summary();
    private List<StatusDistributionItem> statusDistribution = new ArrayList<>();
    private List<TaskTypeDistributionItem> taskTypeDistribution = new ArrayList<>();
    private List<AssigneeDistributionItem> assigneeDistribution = new ArrayList<>();
    private List<PriorityDistributionItem> priorityDistribution = new ArrayList<>();
    private List<MilestoneStatusDistributionItem> milestoneStatusDistribution = new ArrayList<>();

    @Data
    public static class Summary {
        private long completed;
        private long updated;
        private long created;
        private long dueSoon;
        private long overdue;
        private long totalTasks;
    }

    @Data
    public static class StatusDistributionItem {
        private String statusId;
        private String statusName;
        private String statusColor;
        private String statusGroup;
        private long count;
        private double percentage;
    }

    @Data
    public static class TaskTypeDistributionItem {
        private String taskTypeId;
        private String taskTypeName;
        private String taskTypeIcon;
        private long count;
        private double percentage;
    }

    @Data
    public static class AssigneeDistributionItem {
        private String memberId;
        private String memberName;
        private String memberEmail;
        private String memberAvatar;
        private long count;
        private double percentage;
    }

    /**
     * Unlike the other distribution items, this one carries only a count and no percentage.
     */
    @Data
    public static class PriorityDistributionItem {
        private String priorityId;
        private String priorityName;
        /**
         * This is a boxed Integer, so it can be null, unlike the primitive counts, which default
         * to zero.
         */
        private Integer priorityWeight;
        private String priorityColor;
        private long count;
    }

    @Data
    public static class MilestoneStatusDistributionItem {
        private String status;
        private long count;
        private double percentage;
    }
}
