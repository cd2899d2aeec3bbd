/*
 * Holds the filter values for project dashboard statistics, filled through a Lombok builder whose
 * list fields start as empty lists. Callers use the has-methods to learn whether a list filter
 * applies, and read lists through the safe methods, which turn null into an empty list.
 */
package com.eldanix.service;

import com.eldanix.payload.request.ProjectDashboardStatisticsRequest;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

/**
 * Filter criteria for the project dashboard statistics.
 */
@Getter
@Builder
public class ProjectDashboardFilterCriteria {

    private UUID projectId;
    /**
     * Builder.Default only covers a field the builder never sets; passing null to the builder
     * still stores null, which the null checks below handle.
     */
    @Builder.Default
    private List<UUID> assignees = List.of();
    @Builder.Default
    private List<String> assigneeIdsAsStrings = List.of();
    @Builder.Default
    private List<UUID> statuses = List.of();
    @Builder.Default
    private List<UUID> taskTypes = List.of();
    @Builder.Default
    private List<UUID> priorities = List.of();
    @Builder.Default
    private List<UUID> excludedStatuses = List.of();
    private Date createdFrom;
    private Date createdTo;
    private Date updatedFrom;
    private Date updatedTo;
    private Date dueDateFrom;
    private Date dueDateTo;
    private ProjectDashboardStatisticsRequest.DueDatePreset dueDatePreset;

    /**
     * True only for a non-null, non-empty list, so an empty list means no assignee filter rather
     * than a filter that matches nothing.
     */
    public boolean hasAssigneeFilter() {
        return assignees != null && !assignees.isEmpty();
    }

    public boolean hasStatusExclusion() {
        return excludedStatuses != null && !excludedStatuses.isEmpty();
    }

    public List<UUID> safeExcludedStatuses() {
        return excludedStatuses == null ? List.of() : excludedStatuses;
    }

    public boolean hasStatusFilter() {
        return statuses != null && !statuses.isEmpty();
    }

    public boolean hasTaskTypeFilter() {
        return taskTypes != null && !taskTypes.isEmpty();
    }

    public boolean hasPriorityFilter() {
        return priorities != null && !priorities.isEmpty();
    }

    public List<UUID> safeAssignees() {
        return assignees == null ? Collections.emptyList() : assignees;
    }

    /**
     * Returns the stored list itself, not a copy, when it is non-null.
     */
    public List<String> safeAssigneeStrings() {
        return assigneeIdsAsStrings == null ? Collections.emptyList() : assigneeIdsAsStrings;
    }

    public List<UUID> safeStatuses() {
        return statuses == null ? Collections.emptyList() : statuses;
    }

    public List<UUID> safeTaskTypes() {
        return taskTypes == null ? Collections.emptyList() : taskTypes;
    }

    public List<UUID> safePriorities() {
        return priorities == null ? Collections.emptyList() : priorities;
    }
}
