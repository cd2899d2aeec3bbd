/*
 * Requests dashboard statistics for one required project, optionally narrowed by id lists, date
 * ranges and a due-date preset; @Valid cascades validation into the filters.
 */
package com.eldanix.payload.request;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class ProjectDashboardStatisticsRequest {

  @NotNull(message = "projectId is required")
  private UUID projectId;

  /** Optional filters. */
  @Valid private Filters filters;

  private Integer summaryPeriodDays;

  @Data
  public static class Filters {
    private List<UUID> assignees;

    private List<UUID> statuses;

    private List<UUID> taskTypes;

    private List<UUID> priorities;

    /**
     * Date bounds stay raw strings; nothing here checks their format or that from precedes to.
     */
    private String createdFrom;

    private String createdTo;

    private String updatedFrom;

    private String updatedTo;

    private String dueDateFrom;

    private String dueDateTo;

    private DueDatePreset dueDatePreset;
  }

  public enum DueDatePreset {
    overdue,
    due_today,
    due_this_week
  }
}
